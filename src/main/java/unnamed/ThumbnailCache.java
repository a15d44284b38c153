package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;

public final class ThumbnailCache extends LruCache<Integer, Bitmap> {

    private static ThumbnailCache instance;
    public String cacheDir;

    /**
     * Creates an instance of this class.
     * @param context Application context.
     */
    private ThumbnailCache(Context context) {
        super(20 * 1024); // maximum size (20 MB), in the kilobyte units returned by sizeOf
        if(context.getExternalCacheDir() != null) {
            cacheDir = context.getExternalCacheDir().getPath() + File.separator + "thumbnails";
            new File(cacheDir).mkdirs();
            cacheDir += "/";
            new CacheCleanupTask().execute();
        }
    }

    /**
     * Gets the current instance of this object. If it doesn't exist, creates a new one first.
     * @param context Parent context.
     * @return The shared thumbnail cache.
     */
    public static ThumbnailCache getInstance(Context context) {
        if(instance == null) instance = new ThumbnailCache(context);
        return instance;
    }

    /**
     * Renames the oldName thumbnail to newName.
     * @param oldName Current key of the thumbnail.
     * @param newName New key of the thumbnail.
     */
    public final void renameThumbnail(int oldName, int newName) {
        // rename file
        File oldFile = new File(cacheDir + oldName), newFile = new File(cacheDir + newName);
        oldFile.renameTo(newFile);

        // rename cache key
        Bitmap oldValue = remove(oldName);
        if(oldValue != null) {
            put(newName, oldValue);
        }
    }

    @Override
    protected final void entryRemoved(boolean evicted, Integer key, Bitmap oldValue, Bitmap newValue) {
        // remove thumbnail from storage, to make room for other items; a replaced entry keeps its file
        File file = new File(cacheDir + key);
        if(newValue == null && file.exists()) file.delete();
    }

    @Override
    /**
     * Calculates the real size of the thumbnail item.
     */
    protected final int sizeOf(Integer key, Bitmap value) {
        return value.getByteCount() / 1024;
    }

    final class CacheCleanupTask extends AsyncTask<Void, Void, Void> {
        @Override
        /**
         * Removes old files, if any exist.
         */
        protected final Void doInBackground(Void... voids) {
            long lastModifyTime = System.currentTimeMillis() - 262974600L; // entries older than about three days are removed
            File[] files = new File(cacheDir).listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.lastModified() < lastModifyTime) file.delete();
                }
            }
            return null;
        }
    }

    /**
     * Saves the thumbnail with the key as its name to storage.
     */
    public final class ThumbnailSaveTask extends AsyncTask<Void, Void, Void> {

        private int key;
        private Bitmap bitmap;

        /**
         * Creates an instance of this class.
         * @param key Key of the thumbnail, the item's hash code.
         * @param bitmap The thumbnail itself.
         */
        public ThumbnailSaveTask(int key, Bitmap bitmap) {
            super();
            this.key = key;
            this.bitmap = bitmap;
        }

        /**
         * Saves the thumbnail as a file, with key as its name. The type of the file is JPEG.
         */
        @Override
        protected final Void doInBackground(Void... voids) {
            try {
                FileOutputStream stream = new FileOutputStream(cacheDir + key);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
