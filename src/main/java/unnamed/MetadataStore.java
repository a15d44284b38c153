/*
 * Scans a storage volume for media files on a background AsyncTask and publishes the date-sorted
 * result in items, notifying the listener before and after. Per-file metadata is kept as
 * marshalled MediaItem parcels in metadataCache, keyed by a hash of path plus size. The map is
 * filled from the metadata directory on the first scan and reused after that. Cached files are
 * rebuilt from their parcel; other files are probed through the MediaItem constructor and added to
 * the map, and the dirty flag then triggers a background write of entries that have no file yet.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Asynchronous loader for {@link MediaItem} objects from a specific folder
 */
public final class MetadataStore {
    /**
     * Source scanning modes
     */
    public static final class Mode {
        /**
         * Ordered list of modes. values returns a clone, so changes to the returned array do not
         * reach VALUES.
         */
        private static final int[] VALUES;
        public static final int LOCAL = 2;
        public static final int ROOT = 1;

        static {
            int modes[] = new int[2];
            modes[0] = ROOT;
            modes[1] = LOCAL;
            VALUES = modes;
        }

        public static int[] values() {
            return VALUES.clone();
        }

        protected Mode() {
        }
    }

    /**
     * Used for communication with the Task
     */
    public interface Listener {
        void onLoadFinished();

        void onLoadStarted();
    }

    /**
     * A task for asynchronous scanning of a media folder
     */
    final class LoadTask extends AsyncTask {
        /**
         * The folder the scan starts from; once it is confirmed to exist, only its volume root is
         * used.
         */
        AbstractFile folder;
        // The list this scan builds. The shown list is replaced by it on the main thread.
        ArrayList<MediaItem> found = new ArrayList<>();

        @SuppressLint("UseSparseArrays")
        private Void scanDirectory() {
            // Generate hashmap of metadata
            if (metadataCache == null) {
                metadataCache = new ConcurrentHashMap<>();
                File[] arr = new File(directory).listFiles();
                if (arr != null) {
                    for (File file : arr) {
                        try {
                            // Read metadata from file
                            int key = Integer.parseInt(file.getName());
                            RandomAccessFile fh = new RandomAccessFile(file, "r");
                            byte[] bytes = new byte[(int) fh.length()];
                            fh.read(bytes);
                            fh.close();
                            // Append to hashmap
                            metadataCache.put(key, bytes);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Enumerate all directories
            if (folder.exists()) {
                folder = folder.getVolumeRoot();
                // mode is read from the store here, so it holds the value from the latest
                // startLoad call.
                switch (mode) {
                    case Mode.LOCAL:
                        // Open DCIM folder
                        folder = folder.getChild("DCIM");
                        if (folder != null) {
                            // Append directories
                            AbstractFile subdir = folder.getChild("MobiusActionCam");
                            if (subdir != null) {
                                scanFiles(subdir.listFiles());
                            }
                            subdir = folder.getChild("UsbCAMERA");
                            if (subdir != null) {
                                scanFiles(subdir.listFiles());
                            }
                        }
                        break;
                    case Mode.ROOT:
                        // ROOT collects DCIM subfolders ending in HDDVR, DCIM/MobiusActionCam,
                        // PHOTO subfolders starting with MB, PHOTO itself, and then MOVIE, LOCK
                        // and VIDEO. The displayed order comes from the date sort below.
                        ArrayList<AbstractFile> dirs = new ArrayList<>();

                        // Open DCIM folder
                        AbstractFile dcim = folder.getChild("DCIM");
                        if (dcim != null) {
                            // Append HDDVR directories
                            AbstractFile[] subdirs = dcim.listFiles();
                            if (subdirs != null) {
                                for (AbstractFile subdir : subdirs) {
                                    if (subdir.getName().endsWith("HDDVR")) {
                                        dirs.add(subdir);
                                    }
                                }
                            }
                            // Append camera directory
                            AbstractFile device = dcim.getChild("MobiusActionCam");
                            if (device != null) {
                                dirs.add(device);
                            }
                        }
                        // Open PHOTO folder
                        AbstractFile photo = folder.getChild("PHOTO");
                        if (photo != null) {
                            // Append MB directories
                            AbstractFile[] subdirs = photo.listFiles();
                            if (subdirs != null) {
                                for (AbstractFile subdir : subdirs) {
                                    if (subdir.getName().startsWith("MB")) {
                                        dirs.add(subdir);
                                    }
                                }
                                // Append photo directory
                                dirs.add(photo);
                            }
                        }
                        // Find MOVIE
                        AbstractFile subdir = folder.getChild("MOVIE");
                        if (subdir != null) {
                            dirs.add(subdir);
                        }
                        // Find LOCK
                        subdir = folder.getChild("LOCK");
                        if (subdir != null) {
                            dirs.add(subdir);
                        }
                        // Find VIDEO
                        subdir = folder.getChild("VIDEO");
                        if (subdir != null) {
                            dirs.add(subdir);
                        }
                        // Scan all collected directories
                        for (AbstractFile dir : dirs) {
                            scanFiles(dir.listFiles());
                        }
                        break;
                }
            }

            // Sort media list
            Collections.sort(found, new Comparator<Object>() {
                @Override
                public final int compare(Object obj1, Object obj2) {
                    return ((MediaItem) obj1).compareByDate((MediaItem) obj2);
                }
            });

            // Write missing metadata
            if (dirty) {
                dirty = false;
                // Iterate over all metadata entries
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        for (Map.Entry<Integer, byte[]> entry : metadataCache.entrySet()) {
                            File meta = new File(directory + entry.getKey());
                            // Check if file exists
                            if (!meta.exists()) {
                                try {
                                    // Write file to cache
                                    FileOutputStream out = new FileOutputStream(meta);
                                    out.write(entry.getValue());
                                    out.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    meta.delete();
                                }
                            }
                        }
                    }
                }).start();
            }
            return null;
        }

        /**
         * Adds media items for the files in the given {@link AbstractFile} array
         */
        private void scanFiles(AbstractFile[] arr) {
            if (arr != null) {
                for (AbstractFile file : arr) {
                    // Only regular files count; subfolders of a scanned folder are not descended
                    // into.
                    if (file.isFile()) {
                        // Check if file is already loaded
                        boolean exists = false;
                        MediaItem item;
                        // Metadata is looked up under the key MediaItem.hashCode() writes: the path
                        // (or the document URI) followed by the size.
                        Object raw = file.getRawObject();
                        // Math.abs makes the key non-negative; for example, a string that hashes
                        // to -42 gives key 42. A parcel found under this key is unmarshalled and
                        // rebuilt through CREATOR.
                        int key = Math.abs(((raw instanceof File ? ((File) raw).getAbsolutePath() : file.getUri().toString()) + file.length()).hashCode());
                        // Get media item from metadata
                        byte[] bytes = metadataCache.get(key);
                        if (bytes != null) {
                            Parcel parcel = Parcel.obtain();
                            parcel.unmarshall(bytes, 0, bytes.length);
                            parcel.setDataPosition(0);
                            found.add(MediaItem.CREATOR.createFromParcel(parcel));
                            parcel.recycle();
                            exists = true;
                        }

                        // New media entry
                        if (!exists) {
                            item = new MediaItem(file);
                            // Files that MediaItem classifies as UNKNOWN are neither listed nor
                            // cached, so they are probed again on every scan. New entries are
                            // keyed by item.hashCode(), which must equal the key computed above
                            // for the next lookup to hit.
                            if (item.state != MediaItem.LoadState.UNKNOWN) {
                                found.add(item);
                                // Write cache
                                Parcel parcel = Parcel.obtain();
                                item.writeToParcel(parcel, 0);
                                metadataCache.put(item.hashCode(), parcel.marshall());
                                parcel.recycle();
                                dirty = true;
                            }
                        }
                    }
                }
            }
        }

        @Override
        @SuppressLint("UseSparseArrays")
        protected final Object doInBackground(Object[] arg1) {
            return scanDirectory();
        }

        @Override
        protected final void onPostExecute(Object res) {
            // Runs on the main thread, so items only changes there; the listener then sees the
            // complete new list.
            items.clear();
            items.addAll(found);
            if (listener != null) {
                listener.onLoadFinished();
            }
        }

        @Override
        protected final void onPreExecute() {
            if (listener != null) {
                // Posting makes onLoadStarted run in a later turn of the main loop, after
                // onPreExecute has returned.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        listener.onLoadStarted();
                    }
                });
            }
        }
    }

    // Directory for metadata cache
    String directory;
    // Received user-defined listener
    public Listener listener;
    // Set when new metadata has to be written to the cache directory
    boolean dirty;
    // Metadata cache
    ConcurrentHashMap<Integer, byte[]> metadataCache;
    // Source mode
    int mode;
    // Loaded files
    public ArrayList<MediaItem> items = new ArrayList<>();

    public MetadataStore(Context context) {
        if (context.getExternalCacheDir() != null) {
            // Metadata files live in the metadata folder of the external cache directory, named by
            // their key. The trailing slash lets a key be appended directly to form a path.
            directory = context.getExternalCacheDir().getPath() + File.separator + "metadata";
            new File(directory).mkdirs();
            directory = directory + "/";
        }
    }

    public final void removeMetadata(MediaItem item) {
        int key = item.hashCode();
        // The file is deleted along with the map entry, so the next first scan of a new store does
        // not load the entry back.
        if (metadataCache.remove(key) != null) {
            new File(directory + key).delete();
        }
    }

    /**
     * Starts loading files from directory asynchronously
     */
    public final void startLoad(AbstractFile folder, int mode) {
        // mode is stored on the store rather than on the task, so each call changes it for any
        // scan that reads it later. Earlier tasks are not cancelled, and each one's onPostExecute
        // replaces items, so the last task to finish decides the list.
        this.mode = mode;
        LoadTask task = new LoadTask();
        task.folder = folder;
        task.execute();
    }
}
