package unnamed;

import android.webkit.MimeTypeMap;

import java.text.DecimalFormat;

/**
 * Contains helper methods for file and content readers.
 */
public final class FileUtils {

    /**
     * Returns a human-readable format of number of bytes.
     * @param size Input size in bytes.
     * @return Human readable number of bytes.
     */
    public static String formatFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB", "PB", "EB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /** Tries to get the mime type of a file.
     * @param file Full path to the file.
     * @return MIME type of the file extension.
     */
    public static String getMimeType(String file) {
        MimeTypeMap typeMap = MimeTypeMap.getSingleton();
        int lastDot = file.lastIndexOf('.');
        file = lastDot != -1 ? file.substring(lastDot + 1) : file.replace(' ', '_');
        return typeMap.getMimeTypeFromExtension(file.toLowerCase());
    }

    public interface ExtractListener {
        void onProgress(int progress);
        void onComplete();
        boolean shouldCancel();
        void onCancelled();
    }
}
