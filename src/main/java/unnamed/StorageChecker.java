/*
 * Holds the context and an optional callback used by StorageCheckerClickListener, which passes it
 * each item paired with whether deleting it succeeded.
 */
package unnamed;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;

public final class StorageChecker {
    public Context context;
    public ResultCallback listener;

    public interface ResultCallback {
        void onResult(ArrayList<Pair<MediaItem, Boolean>> target);
    }

    public StorageChecker(Context context) {
        this.context = context;
    }

}
