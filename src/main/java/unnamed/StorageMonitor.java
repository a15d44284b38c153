/*
 * Tracks whether a supported camera is plugged in over USB, and which folder holds its media, and
 * reports both through Callback. UsbDeviceManager reports attach and detach for the registered
 * filters. StorageScanner reports camera-named folders on mounted storages. On Android 5.0 and
 * later, a background thread also polls the storage roots the user granted through the storage
 * access framework. All of these compete to set currentFolder: the first to find a media folder
 * sets it, and the others do nothing until a detach, a removal or stop() clears it. start() first
 * runs one synchronous scan so the current state is reported, and then begins monitoring.
 */
package unnamed;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import cz.sollaria.mobiusactioncam.utils.StorageAccessActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Watches USB camera attach/detach and mounted camera folders and reports the current media folder to the callback.
 */
public final class StorageMonitor {

	/**
	 * Guards the check-then-set of currentFolder between the polling thread and onFolderFound.
	 */
	final Object lock = new Object();
	Context context;
	Callback callback;
	private UsbDeviceManager usbWatcher;
	private StorageScanner storageScanner;
	/**
	 * The polling thread started on attach. A new attach interrupts the old one before replacing
	 * it.
	 */
	Thread scanThread;
	
	public interface Callback {
		void onDeviceAttached(UsbDevice device, CameraModel model);
		void onDeviceDetached();
		void onFolderLost();
		void onFolderReady(AbstractFile folder);
		void onScanFinished();
		void onScanTimeout();
		void onAccessDenied();
	}
	
	public StorageMonitor(Context context, Callback callback) {
		this.context = context;
		this.callback = callback;
		
		usbWatcher = new UsbDeviceManager(context, usbListener);
		// Update-mode filters are registered too, so a device in update mode reaches
		// onDeviceAttached and is routed to onDeviceDetached there.
		usbWatcher.addFilter(DevicePrefs.mobiusUpdateFilter);
		usbWatcher.addFilter(DevicePrefs.mobiusFilter);
		usbWatcher.addFilter(DevicePrefs.mobius2UpdateFilter);
		usbWatcher.addFilter(DevicePrefs.n16Filter);
		usbWatcher.addFilter(DevicePrefs.mobius2Filter);
		usbWatcher.addFilter(DevicePrefs.miniUpdateFilter);
		usbWatcher.addFilter(DevicePrefs.miniFilter);
		
		storageScanner = new StorageScanner(scanListener);
		// Each path is appended to every storage root the scanner finds; the last names are the
		// ones isMediaFolder accepts.
		storageScanner.addRelativePath("/DCIM");
		storageScanner.addRelativePath("/MOVIE");
		storageScanner.addRelativePath("/PHOTO");
		storageScanner.addRelativePath("/LOCK");
		storageScanner.addRelativePath("/VIDEO");
	}
	
	/**
	 * Null while no media folder is known; set by the first finder and cleared on detach, removal
	 * of that folder, or stop().
	 */
	public AbstractFile currentFolder;
	
	private final UsbDeviceManager.UsbDeviceListener usbListener = new UsbDeviceManager.UsbDeviceListener() {
		public void onSessionClosed() {}
		
		public void onDeviceAttached(final UsbDevice device) {
			if(isConfigDevice(device)) {
				callback.onDeviceDetached();
				return;
			}
			
			// With a folder already known, a new attach is not reported and no polling starts.
			if(currentFolder != null) return;
			
			callback.onDeviceAttached(device, getDeviceModel(device));
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if(scanThread != null)
				scanThread.interrupt();
				
				scanThread = new Thread(new Runnable() {
					public void run() {
						Uri[] uris = StorageAccessActivity.StorageAccessHelper.getPersistedUris(context);
						AbstractFile[] roots = new AbstractFile[uris.length];
						// The granted roots are resolved once, before the waits, so a grant made
						// later is not polled by this thread.
						for(int i = 0; i < uris.length; i++) roots[i] = AbstractFile.fromObject(context, uris[i]);
						
						try {
							// Waits 3250 ms, then makes up to 20 passes 500 ms apart. Without a
							// find, onScanTimeout comes after about 3250 + 20 × 500 = 13250 ms
							// plus listing time.
							Thread.sleep(3250);
							
							for(int i = 0; i < 20; i++) {
								for(AbstractFile root: roots) {
									if(root.exists()) {
										synchronized(lock) {
											if(currentFolder != null) return;
											
											AbstractFile[] files = root.listFiles();
											if(files != null)
											for(AbstractFile file: files) {
												if(isMediaFolder(file)) {
													// The granted root itself becomes currentFolder, not
													// the matching child. onFolderReady runs on this
													// background thread while lock is held.
													currentFolder = root;
													callback.onFolderReady(currentFolder);
													return;
												}
											}
										}
									}
								}
								
								if(Thread.interrupted()) return;
								Thread.sleep(500);
							}
							
							// Only the timeout is moved to the main thread; a find is reported
							// from this thread.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									callback.onScanTimeout();
								}
							});
						} catch(InterruptedException e) {}
						// Reached after a timeout or an interrupted sleep. The returns after a
						// find skip it and leave the field pointing at the finished thread, where
						// a later interrupt has no effect.
						scanThread = null;
					}
				});
				scanThread.start();
			}
		}

		public void onSessionOpened(UsbDevice device, UsbDeviceManager.UsbDeviceSession session) {
		}
		
		public void onPermissionDenied(UsbDevice device) {
		}

		public void onDeviceDetached(UsbDevice device) {
			if(scanThread != null) scanThread.interrupt();
			// onFolderLost is reported on every detach, even if no folder was set.
			currentFolder = null;
			callback.onFolderLost();
		}
	};
	
	private final StorageScanner.FolderListener scanListener = new StorageScanner.FolderListener() {
		// Runs on the main thread because the scanner posts through a main-looper Handler. The
		// second check under lock covers the polling thread setting currentFolder in between.
		public synchronized void onFolderFound(File folder) {
			if(currentFolder != null) return;
			
			AbstractFile file = AbstractFile.fromObject(context, folder);
			if(isMediaFolder(file)) {
				// The scanner found a folder first, so the polling thread is stopped.
				if(scanThread != null) scanThread.interrupt();
				synchronized(lock) {
					if(currentFolder != null) return;
					currentFolder = AbstractFile.fromObject(context, folder);
				}
				callback.onFolderReady(currentFolder);
			}
		}
		
		public void onFolderRemoved(File f) {
			if(currentFolder == null) return;
			AbstractFile folder = AbstractFile.fromObject(context, f);
			// Depends on AbstractFile.equals; removal of any other folder is ignored.
			if(!folder.equals(currentFolder)) return;
			
			currentFolder = null;
			callback.onFolderLost();
		}
	};
	
	static boolean isConfigDevice(UsbDevice device) {
		return (DevicePrefs.mobiusUpdateFilter.matches(device) || DevicePrefs.mobius2UpdateFilter.matches(device) || DevicePrefs.miniUpdateFilter.matches(device));
	}
	
	static CameraModel getDeviceModel(UsbDevice device) {
		// Checks run in this order and the first match wins; NONE is returned when no filter
		// matches.
		if(DevicePrefs.mobius2Filter.matches(device))
			return CameraModel.MOBIUS_2; 
		
		if(DevicePrefs.mobiusFilter.matches(device))
			return CameraModel.MOBIUS;
		
		if(DevicePrefs.n16Filter.matches(device))
			return CameraModel.N16;
		
		if(DevicePrefs.miniFilter.matches(device))
			return CameraModel.MOBIUS_MINI;
			
		return CameraModel.NONE;
	}
	
	static AbstractFile findMediaFolder(AbstractFile root) {
		// Returns the first child that isMediaFolder accepts, or null when there is none or the
		// root can't be listed.
		AbstractFile[] files = root.listFiles();
		if(files != null)
		for(AbstractFile file: files)
			if(isMediaFolder(file))
				return file;
		
		return null;
	}
	
	/**
	 * Checks if the given folder is one of the media folders used by the camera.
	 */
	static boolean isMediaFolder(AbstractFile folder) {
		// Names are compared case-sensitively. DCIM and PHOTO also need a child folder whose
		// name contains a marker text. MOVIE, LOCK and VIDEO match by name alone.
		String name = folder.getName();
		
		if("DCIM".equals(name) && hasChildNamed(folder, "HDDVR"))
			return true;
		
		// The parentheses tie the MB child test to PHOTO only.
		if("MOVIE".equals(name) || "LOCK".equals(name) ||
			("PHOTO".equals(name) && hasChildNamed(folder, "MB")))
			return true;
		
		if("VIDEO".equals(name))
			return true;
		
		return false;
	}
	
	private static boolean hasChildNamed(AbstractFile parent, String txt) {
		AbstractFile[] children = parent.listFiles();
		if(children != null)
		for(AbstractFile child: children)
			if(child.isDirectory() && child.getName().contains(txt))
				return true;
		return false;
	}

	private void scanStorage() {
		// Only the first device found is considered.
		ArrayList<UsbDevice> devices = usbWatcher.findDevices();
		if(devices.size() > 0)
			if(isConfigDevice(devices.get(0)))
				callback.onDeviceDetached();
			else {
				CameraModel model = getDeviceModel(devices.get(0));
				if(model != CameraModel.NONE)
					callback.onDeviceAttached(devices.get(0), model);
			}
		
		// Reset so the result reflects only this scan.
		currentFolder = null;
		// Runs a silent scanner pass and empties its found set. Later background passes find these
		// folders again and report them through onFolderFound, which returns early once
		// currentFolder is set.
		for(File folder: storageScanner.takeFoundFolders()) {
			AbstractFile f = AbstractFile.fromObject(context, folder);
			if(isMediaFolder(f)) {
				currentFolder = f;
				break;
			}
		}
		
		if(currentFolder != null) {
			callback.onFolderReady(currentFolder);
		} else {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				for(Uri uri: StorageAccessActivity.StorageAccessHelper.getPersistedUris(context)) {
					AbstractFile root = AbstractFile.fromObject(context, uri);
					// The first existing root ends the search even when it holds no media folder.
					// Here currentFolder is the matching child, unlike the polling thread, which
					// uses the root.
					if(root.exists()) {
						currentFolder = findMediaFolder(root);
						break;
					}
				}
			}

			if(currentFolder != null) {
				callback.onFolderReady(currentFolder);
			} else {
				callback.onScanFinished();
			}
		}
	}
	
	public void start() {
		// Runs before monitoring starts, so the callback hears the current state first.
		scanStorage();
		usbWatcher.startMonitoring();
		storageScanner.startScanning();
	}
	
	public void stop() {
		usbWatcher.stopMonitoring();
		storageScanner.stopScanning();
		currentFolder = null;
		
		if(scanThread != null)
			scanThread.interrupt();
	}
	
	public void requestStorageAccess() {
        StorageAccessActivity.StorageAccessHelper.requestAccess(context, null, new StorageAccessActivity.StorageAccessHelper.ResultCallback() {
            public void onStorageResult(AbstractFile file, boolean accessGranted) {
            	if(!accessGranted) return;
            	
                // a root without camera folders or one that mirrors the internal storage is rejected
                AbstractFile mediaFolder = findMediaFolder(file);
                boolean accepted = false;
                if(mediaFolder != null) {
	                accepted = true;
	                File[] internalFiles = Environment.getExternalStorageDirectory().listFiles();
	                // Lists the storage root as seen through the regular file API, to compare it
	                // with the granted root.
	                AbstractFile[] externalFiles = file.listFiles();
	                // Rejected only when both listings have equal length and every internal name
	                // also appears in the granted root. Example: internal {A,B,C} and granted
	                // {A,B,C} is rejected, while granted {A,B,D} is accepted. An internal storage
	                // that can't be listed is not compared.
	                if(internalFiles != null && internalFiles.length == externalFiles.length) {
	                	accepted = false;
	                	loop: for(File internal: internalFiles) {
	                		for(AbstractFile external: externalFiles)
	                			if(internal.getName().equals(external.getName()))
	                				continue loop;
	                		accepted = true;
	                		break loop;
	                	}
	                }
                }

                if(accepted) {
                	// The granted root is stored, not the media folder found inside it.
                	currentFolder = file;
                	callback.onFolderReady(currentFolder);
                } else {
                	callback.onAccessDenied();
                }
            }
        });
	}
}
