/*
 * Polls mounted storage for folders at fixed relative paths, such as /DCIM, under every candidate
 * storage root. It reports each new folder once and each vanished one through a listener on the
 * main thread. A background ScanThread repeats scanOnce every 500 ms. foundFolders remembers what
 * has been reported, so the same folder is not reported twice. Folders that mirror the internal
 * storage are skipped. takeFoundFolders runs one pass without notifying the listener and hands
 * back and empties the set. Both it and the background thread use the synchronized scanOnce.
 */
package unnamed;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Listens for folders with given paths inside mounted storages.
 */
public final class StorageScanner {
	
	public interface FolderListener {
		void onFolderFound(File folder);
		void onFolderRemoved(File folder);
	}
	
	FolderListener listener;
	Handler handler;
	/**
	 * Folders already reported; a folder is reported again only after it is removed from this set.
	 */
	HashSet<File> foundFolders;
	ArrayList<String> relativePaths;
	private ScanThread scanThread;
	/**
	 * Captured once, and used to recognise folders that are the internal storage rather than a
	 * separate volume.
	 */
	File externalRoot;
	

	
	public StorageScanner(FolderListener listener) {
		this.listener = listener;
		this.handler = new Handler(Looper.getMainLooper());
	
		foundFolders = new HashSet<File>();
		relativePaths = new ArrayList<String>();
		scanThread = new ScanThread();
		externalRoot = Environment.getExternalStorageDirectory();
	}
	
	// collects the candidate mount points of storage volumes
	public static HashSet<File> findStorageRoots() {
		// A HashSet, so a root reached by more than one route is kept once.
		HashSet<File> set = new HashSet<File>();
		if (new File("/system/etc/vold.fstab").exists()) {
			try {
				RandomAccessFile ras = new RandomAccessFile("/system/etc/vold.fstab", "r");
				for (String line = ras.readLine(); line != null; line = ras.readLine()) {
					if (line.startsWith("dev_mount")) {
						// The third space-separated field of a dev_mount line is taken as the
						// mount path, as in "dev_mount sdcard /mnt/sdcard auto ...". Read errors
						// are ignored.
						String path = line.split(" ", 4)[2];
						set.add(new File(path));
					}
				}
			} catch (Exception e) {	}
		}
		
		if(Environment.getExternalStorageDirectory() != null)
			set.add(Environment.getExternalStorageDirectory());
		if(System.getenv("EXTERNAL_STORAGE") != null)
			set.add(new File(System.getenv("EXTERNAL_STORAGE")));
		if(System.getenv("SECONDARY_STORAGE") != null)
			set.add(new File(System.getenv("SECONDARY_STORAGE")));
		if(System.getenv("EMULATED_STORAGE_TARGET") != null)
			set.add(new File(System.getenv("EMULATED_STORAGE_TARGET")));
		
		String[] mounts = {"/storage", "/mnt", "/mnt/media_rw", "/mnt/sdcard", "/storage/extSdCard"};
		for(String path: mounts) {
            File folder = new File(path);
            if (folder.exists()) {
                // Each non-empty subdirectory of these folders is added as a candidate root.
                File[] files = folder.listFiles();
                
                if (files != null)
                    for (File file : files) {
    	                if (file.isDirectory()) {
    	                    String[] list = file.list();
    	                    if (list != null && list.length > 0)
    	                        set.add(file);
    	                }
                    }
            }
        }
		return set;
	}
	
	public void startScanning() {
		// A thread can be started only once, so only a NEW thread is started. Both branches first
		// run one pass on the caller's thread.
		if(scanThread.getState() == Thread.State.NEW) {
			scanThread.scanOnce();
			scanThread.start();
		} else {
			scanThread.scanOnce();
		}
	}
	
	public void addRelativePath(String path) {
		relativePaths.add(path);
	}
	
	public File[] takeFoundFolders() {
		FolderListener temp = listener;
		// With the listener null, the pass below posts nothing. The folders it finds are returned,
		// and the clear lets the next background pass report them again.
		listener = null;
		scanThread.scanOnce();
		listener = temp;
		
		File[] arr = new File[foundFolders.size()];
		foundFolders.toArray(arr);
		foundFolders.clear();
		return arr;
	}
	
	public void stopScanning() {
		// Setting stopRequested ends the run loop after its current pass. A fresh thread waits
		// for the next startScanning.
		scanThread.stopRequested = true;
		// The new thread stays NEW until the next startScanning starts it.
		scanThread = new ScanThread();
	}
	
	final class ScanThread extends Thread {
		boolean stopRequested;
		
		public synchronized void scanOnce() {
			final HashSet<File> roots = findStorageRoots();
			long totalSpace = externalRoot.getTotalSpace();

			for(final File root: roots) {
				for(String relativePath: relativePaths) {
					final File file = new File(root + relativePath);
					
					if(!file.exists()) continue;
					if(foundFolders.contains(file)) continue;
					
					File internalFolder = new File(externalRoot, relativePath);

					// Skipped as internal storage when the total space equals the internal one and
					// the internal folder at the same path exists with the same lastModified. A
					// card with a different size always passes.
					if(file.getTotalSpace() != totalSpace || !(internalFolder.exists() && internalFolder.lastModified() == file.lastModified())) {
						// "/DCIM" splits into "" and "DCIM", so folderName is "DCIM".
						String[] array = relativePath.split("/");
						String folderName = array[array.length - 1];
						
						File parent = file.getParentFile();
						File[] test = parent.listFiles();
						if(test == null) continue;
						
						// The exact name must also appear in the parent's listing, in addition to
						// exists().
						for(File exists: test) {
							if(exists.getName().equals(folderName)) {
								foundFolders.add(file);
								
								if(listener != null)
								handler.post(new Runnable() {
									public void run() {
										listener.onFolderFound(file);
									}
								});
							}
						}
					}
				}
			}
			
			Iterator<File> it = foundFolders.iterator();
			while(it.hasNext()) {
				final File file = it.next();
				
				if(!file.exists()) {
					it.remove();
					
					if(listener != null)
					handler.post(new Runnable() {
						public void run() {
							listener.onFolderRemoved(file);
						}
					});
					// Ends after the first removal, so each pass drops at most one folder; any
					// others go on later passes.
					break;
				}
			}
		}
		
		public void run() {
			do {
				// Sleeps before each pass; startScanning has already run the first pass.
				SystemClock.sleep(500);
				scanOnce();
			} while(!stopRequested);
		}
	}
}
