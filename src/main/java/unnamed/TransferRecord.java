/*
 * Holds one transfer result's fields as public, mutable values.
 */
package unnamed;

import android.text.TextUtils;

public final class TransferRecord {
    public int code;
    public int flags;
    public String path;
    public String name;
    public String mimeType;
    public String hash;
    public long timestamp;

    @Override
    public final String toString() {
        // Joins the fields with "|" but leaves out hash.
        return TextUtils.join("|", new Object[]{
                code,
                flags,
                name,
                path,
                mimeType,
                timestamp
        });
    }
}
