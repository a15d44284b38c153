package unnamed;

import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Wrapper for java.io.File and document files
 */
public abstract class AbstractFile {
    /**
     * Kept open so the descriptor returned by openFileDescriptor stays valid until the next call.
     */
    private FileInputStream inputStream;
    /**
     * Math.abs never yields -1, so -1 can safely mark "not computed".
     */
    private int cachedHash = -1; // -1 means not computed yet

    /**
     * Creates an abstract file reference from an object.
     *
     * @param obj one of the following types: {@link File}, {@link Uri}, {@link DocumentFile}, {@link String} or {@link AbstractFile}
     * @return instance of AFile wrapping the specified object, or null for unsupported objects
     */
    public static AbstractFile fromObject(Context context, Object obj) {
        AbstractFile abstractFile;
        if (obj instanceof File) {
            abstractFile = new RawFileWrapper(context, (File) obj);
        } else if (obj instanceof DocumentFile) {
            abstractFile = new DocumentFileWrapper(context, (DocumentFile) obj);
        } else if (obj instanceof Uri) {
            Uri uri = (Uri) obj;

            // A Uri without a scheme switches on "null", which is unsupported.
            switch (String.valueOf(uri.getScheme())) {
                case "file":
                    abstractFile = new RawFileWrapper(context, uri.getPath());
                    break;
                case "content":
                    abstractFile = new DocumentFileWrapper(context, DocumentFile.fromTreeUri(context, uri));
                    break;
                default:
                    abstractFile = null;
            }
        } else if (obj instanceof String) {
            abstractFile = new RawFileWrapper(context, (String) obj);
        } else if (obj instanceof AbstractFile) {
            // An existing wrapper is returned as is.
            abstractFile = (AbstractFile) obj;
        } else {
            abstractFile = null;
        }
        return abstractFile;
    }

    public abstract long lastModified();

    public abstract Uri getUri();

    public abstract AbstractFile getParentFile();

    public abstract AbstractFile getChild(String name);

    /**
     * @return file descriptor of a freshly opened input stream of this file
     */
    public final FileDescriptor openFileDescriptor() {
        try {
            // The stream is kept open so that the returned descriptor stays valid
            if (inputStream != null && inputStream.getChannel().isOpen()) inputStream.close();
            inputStream = openInputStream();

            if (inputStream != null) return inputStream.getFD();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public abstract FileInputStream openInputStream() throws FileNotFoundException;

    public abstract FileOutputStream openOutputStream() throws FileNotFoundException;

    public abstract Object getRawObject();

    public abstract String getName();

    public abstract boolean delete();

    public abstract boolean setLastModified(long time);

    public final boolean copyTo(AbstractFile dest, FileCopyListener listener) {
        boolean copySucceeded = false;
        FileInputStream is = null;
        FileOutputStream os = null;

        final long totalSize = this.length();
        // At least 1 so that files smaller than 100 bytes do not divide by zero
        final long reportProgressInterval = Math.max(1, totalSize / 100);
        long lastReportedProgress = System.currentTimeMillis();
        int sentPercentage = -1;
        byte[] buffer = new byte[16384];

        try {
            is = this.openInputStream();
            os = dest.openOutputStream();

            int count;
            long copiedTotal = 0;

            while ((count = is.read(buffer)) > 0) {
                os.write(buffer, 0, count);
                copiedTotal += count;

                long currentTime = System.currentTimeMillis();
                long percentage = copiedTotal / reportProgressInterval;

                // Report at most once a second unless a new percentage has been reached
                if (currentTime - lastReportedProgress >= 1000 || percentage > sentPercentage) {
                    sentPercentage = (int) percentage;
                    listener.onProgress(copiedTotal);
                    lastReportedProgress = currentTime;
                }

                // Checked after each chunk. On cancel the partial destination is deleted and
                // onCanceled runs instead of onError.
                if (listener.isCancelled()) {
                    is.close();
                    os.close();
                    dest.delete();
                    listener.onCanceled(this);
                    return false;
                }
            }

            // Guarantees a final report of the full size unless the last report already reached
            // 100%.
            if (sentPercentage != 100) {
                listener.onProgress(totalSize);
            }

            is.close();
            os.close();

            copySucceeded = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only IOException reaches here. Any stream still open is closed and the partial
        // destination removed before onError runs.
        if (!copySucceeded) {
            try {
                if (is != null && is.getChannel().isOpen()) {
                    is.close();
                }
                if (os != null && os.getChannel().isOpen()) {
                    os.close();
                }
            } catch (IOException ignored) {
                // Nothing more can be done about the streams
            }

            // We don't need partially copied file
            if (dest.exists()) {
                dest.delete();
            }
            listener.onError();
        } else {
            listener.onCopied(this, dest);
        }

        return copySucceeded;
    }

    public interface FileCopyListener {

        void onError();

        void onProgress(long copiedSize);

        void onCanceled(AbstractFile source);

        void onCopied(AbstractFile source, AbstractFile dest);

        boolean isCancelled();
    }

    public abstract boolean renameTo(String newName);

    public abstract AbstractFile[] listFiles();

    public abstract long getFreeSpace();

    public abstract AbstractFile getVolumeRoot();

    public abstract AbstractFile createDirectory(String name);

    /**
     * Gets mime type of the file from extension
     *
     * @return e.g. text/html for index.html, null if this is not a file
     */
    public final String getMimeType() {
        String mimeType;
        if (this.isFile()) {
            MimeTypeMap mMime = MimeTypeMap.getSingleton();
            String fileName = this.getName();

            int lastIndexOf = fileName.lastIndexOf('.');
            if (lastIndexOf != -1) {
                // Example: "Movie.MP4" looks up "mp4".
                fileName = fileName.substring(lastIndexOf + 1);
            } else {
                // No extension: use the whole name with spaces replaced by underscores
                fileName = fileName.replace(' ', '_');
            }

            mimeType = mMime.getMimeTypeFromExtension(fileName.toLowerCase());
        } else {
            mimeType = null;
        }
        return mimeType;
    }

    public abstract boolean isDirectory();

    public abstract long length();

    public abstract AbstractFile createFile(String name);

    public abstract boolean isFile();

    public abstract boolean exists();

    public abstract boolean isFileBacked();

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        } else {
            AbstractFile that = (AbstractFile) obj;
            // Equal only for the same concrete class and the same Uri. A raw file and a document
            // wrapper with the same Uri are unequal.
            return this.getUri().equals(that.getUri());
        }
    }

    /**
     * @return hashcode based on the file's uri, as equals is, cached after the first call
     */
    @Override
    public int hashCode() {
        // Computed once.
        if (cachedHash == -1) {
            String s = this.getUri().toString();
            cachedHash = Math.abs(s.hashCode());
        }

        return cachedHash;
    }

    @Override
    public String toString() {
        return "AFile(Uri = " + getUri() + ")";
    }

}
