/*
 * Groups a ContentResolver and a file with the MediaStore content URIs for external files and
 * images, all fixed at construction.
 */
package unnamed;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public final class MediaSource {
    public final Uri filesUri;
    public final File file;
    public final ContentResolver resolver;
    
    private final Uri imagesUri;

    public MediaSource(ContentResolver resolver, File file) {
        this.file = file;
        this.resolver = resolver;
        this.filesUri = MediaStore.Files.getContentUri("external");
        this.imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }
}
