/*
 * Keeps the app's settings in the default SharedPreferences and defines the USB filters that
 * identify each supported camera and its update mode. Most methods are a single read or write of
 * one key. The start-tracking part counts starts per Section and keeps the time of each Section's
 * first start. That time is mirrored into hidden marker files on external storage, one at the
 * storage root and one under Android/data. recordStart writes the preference first and then the
 * markers. restoreStartCount reads the markers back, keeps the earliest time, and rewrites both
 * sides, and isInGracePeriod is based on that result.
 */
package unnamed;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public final class DevicePrefs {
	public enum Section { CONFIGURATION, LIVE_VIDEO, MEDIA_PLAYER, FIRMWARE_UPDATE };

	/**
	 * Built once when the class loads, from the external storage directory at that moment.
	 */
	public static final String dcimPath = Environment.getExternalStorageDirectory() + "/DCIM/MobiusActionCam";
	
	public static final UsbDeviceFilter mobiusFilter = 
			new UsbDeviceFilter(0x0603, 0x1001, 0, 0, 0);
	/**
	 * StorageMonitor.isConfigDevice tests only the three update filters (this one,
	 * mobius2UpdateFilter and miniUpdateFilter); a device matching any of them is reported as
	 * detached rather than attached.
	 */
	public static final UsbDeviceFilter mobiusUpdateFilter =
			new UsbDeviceFilter(0x0603, 0x1002, 239, 2, 1);
	
	public static final UsbDeviceFilter n16Filter =
			new UsbDeviceFilter(0x0546, 0x3304, 0, 0, 0);
	
	public static final UsbDeviceFilter mobius2Filter = 
			new UsbDeviceFilter(0x0525, 0xA4A5, 0, 0, 0);
	public static final UsbDeviceFilter mobius2UpdateFilter =
			new UsbDeviceFilter(0x0603, 0x8612, 239, 2, 1);
	
	public static final UsbDeviceFilter miniFilter =
			new UsbDeviceFilter(0x2aad, 0x6351, 0, 0, 0);
	public static final UsbDeviceFilter miniUpdateFilter =
			new UsbDeviceFilter(0x2aad, 0x6353, 239, 2, 1);
	
	
	public static String getSettingsLanguage(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Null until setLanguage has stored a value.
		return prefs.getString("settings_language", null);
	}
	
	public static void setLanguage(Context context, String lang) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("settings_language", lang).apply();
		
		// The locale changes at once, while apply() writes the preference asynchronously.
		AppUtils.setLocale(context, lang);
	}
	

	public static int getLiveVideoPort(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to 1112 when no port has been stored.
		return prefs.getInt("live_video_stream_port", 1112);
	}

	public static void setLiveVideoPort(Context context, int port) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putInt("live_video_stream_port", port).apply();
	}
	

	public static int getBurstModeCount(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to 10 when no count has been stored.
		return prefs.getInt("live_video_burst_mode_count", 10);
	}

	public static void setBurstModeCount(Context context, int count) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putInt("live_video_burst_mode_count", count).apply();
	}
	

	public static String getUvcResolution(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Null until set; the value is whatever res.toString() produced, so parsing it back is up
		// to the caller.
		return prefs.getString("uvc_video_resolution", null);
	}

	public static void setUvcResolution(Context context, PreviewSize res) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("uvc_video_resolution", res.toString()).apply();
		
		// Tells the Android backup service that preferences changed, so the next backup includes
		// the new resolution.
		new BackupManager(context).dataChanged();
	}
	
	public static void setUvcResolutionChoiceShown(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("uvc_settings_resolution_choice_showed", true).apply();
	}
	
	public static boolean shouldShowResolutionChoice(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// True until setUvcResolutionChoiceShown has been called once.
		return !prefs.getBoolean("uvc_settings_resolution_choice_showed", false);
	}
	
	public static boolean isFirstSettingsPanelShow(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads and sets the flag in one call: the first call returns true and marks it shown, and
		// every later call returns false.
		boolean value = prefs.getBoolean("uvc_settings_panel_showed", false);
		if(!value) prefs.edit().putBoolean("uvc_settings_panel_showed", true).apply();
		return !value;
	}


	
	// start counter
	
	private static long getTotalStartCount(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Sums the counters of all four Section values; a section never started adds 0.
		long sum = 0;
		for(Section s: Section.values())
			sum += prefs.getLong(startCountKey(s), 0);
		return sum;
	}
	
	public static long getStartCount(Context context, Section s) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getLong(startCountKey(s), 0);
	}
	
	private static String startCountKey(Section s) {
		return "start_count_" + s.name();
	}

	public static long getPaidStartCount(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The stored value is a baseline total, with -1 meaning no baseline yet. Example: on the
		// first call the total is 7, so 7 is stored and 0 returned; after three more recordStart
		// calls the result is 10 - 7 = 3.
		long freeCount = prefs.getLong("start_count_paid_total", -1);
		if(freeCount == -1) {
			prefs.edit().putLong("start_count_paid_total", getTotalStartCount(context)).apply();
			return 0;
		}
		return getTotalStartCount(context) - freeCount;
	}
	
	private static String firstStartKey(Section s) {
		return "first_successful_start_" + s.name();
	}
	
	public static void recordStart(Context context, Section section) {
		String key = firstStartKey(section);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// -1 means no first start is stored for this section. Only then is the time recorded,
		// backup is notified, and markers are written.
		if(prefs.getLong(key, -1) == -1) {
			long time = System.currentTimeMillis();
			prefs.edit().putLong(key, time).apply();				
			new BackupManager(context).dataChanged();
			createMarkerFile(time, section);
		}
		
		key = startCountKey(section);
		// The counter grows on every call, including the first one.
		long count = prefs.getLong(key, 0) + 1;
		prefs.edit().putLong(key, count).apply();
	}
	
	private static void createMarkerFile(long time, Section section) {
		// For LIVE_VIDEO (ordinal 1) at time 1234 the name is ".mc11234". The prefix is four
		// characters because ordinals 0 to 3 are single digits; restoreStartCount relies on this
		// when it reads the time from index 4.
		String fileName = ".mc" + section.ordinal() + time;

		// a marker is only created where none exists yet
		File[] markers = findMarkerFiles(section);
		
		// Slot 0 is the storage root. An existing marker there is left as it is, even if its time
		// differs.
		if(markers[0] == null) {
			File watchFile = new File(Environment.getExternalStorageDirectory() + File.separator + fileName);
			if(!watchFile.exists()) {
				try {
					// Any failure to create the file is ignored.
					watchFile.createNewFile();
				} catch(Exception e) { }
			}
		}
		
		// Slot 1 is the files folder of the first Android/data directory, by name, whose name
		// starts with "com.google". Only that one directory is tried. If its files folder is
		// missing, creation fails silently.
		if(markers[1] == null) {
			File apk = new File(Environment.getExternalStorageDirectory() + "/Android/data");
			File[] files = apk.listFiles();
			if(files != null && files.length > 0) {
				// Sorting by name makes this choose the same directory that findMarkerFiles
				// searches first.
				Arrays.sort(files, new Comparator<File>() {
					public int compare(File f1, File f2) {
						return f1.getName().compareTo(f2.getName());
					}
				});
				
				for(File dir: files)
					if(dir.getName().startsWith("com.google")) {
						File watchFile = new File(dir + File.separator + "files" + File.separator + fileName);
						if(!watchFile.exists()) {
							try { watchFile.createNewFile(); } catch(Exception e) { }
						}
						break;
					}
			}
		}
	}

	public static boolean isInGracePeriod(Context context, Section section) {
		long count = restoreStartCount(context, section);
		// True when no first start is known (-1) or when less than 3600000 ms (one hour) has
		// passed. Example: first start at T, now T + 30 min, gives true.
		return count == -1 || System.currentTimeMillis() - count < 3600000;
	}
	
	/**
	 * Returns the first-start time in milliseconds, or -1. A time found in a marker overrides the
	 * stored preference, and an existing preference re-creates any missing marker.
	 */
	public static long restoreStartCount(Context context, Section section) {
		String prefsKey = firstStartKey(section);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		File[] markers = findMarkerFiles(section);

		long earliestDate = Long.MAX_VALUE;
		for(int i = 0; i < 2; i++) {
			if(markers[i] != null) {
				// Reads the digits after the four-character prefix. A name with other text there
				// makes parseLong throw NumberFormatException, which this method does not catch.
				long date = Long.parseLong(markers[i].getName().substring(4));
				// A time in the future or below zero becomes 0, which puts isInGracePeriod outside
				// the one-hour window.
				if(date > System.currentTimeMillis() || date < 0) date = 0;
				
				if(date < earliestDate)
					earliestDate = date;
			}
		}
		
		// if found, rewrite prefs
		if(earliestDate != Long.MAX_VALUE)
			prefs.edit().putLong(prefsKey, earliestDate).apply();
		
		// -1 when neither a marker nor the preference holds a time.
		long value = prefs.getLong(prefsKey, -1);
		
		// if the prefs have a date, write it to the file
		if(value != -1)
			createMarkerFile(value, section);
		
		return value;
	}
	
	private static File[] findMarkerFiles(Section section) {
		// Index 0 holds the root marker and index 1 the Android/data marker; either may be null.
		// Each slot takes the first name matching the prefix in listing order.
		File[] markers = new File[2];
		String filePrefix = ".mc" + section.ordinal();

		File[] files = Environment.getExternalStorageDirectory().listFiles();
		if(files != null)
			for(File file: files) {
				if(file.getName().startsWith(filePrefix)) {
					markers[0] = file;
					break;
				}
			}
		
		File apk = new File(Environment.getExternalStorageDirectory() + "/Android/data");

		files = apk.listFiles();
		if(files != null && files.length > 0) {
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File f1, File f2) {
					return f1.getName().compareTo(f2.getName());
				}
			});
			
			// get the folder in android/data
			for(File dir: files)
				if(dir.getName().startsWith("com.google")) {
					// Reassigning files does not affect the outer loop, which keeps iterating the
					// array it started with. Later "com.google" directories are still searched
					// when this one holds no marker.
					files = new File(dir + File.separator + "files").listFiles();
					if(files != null)
					for(File file: files) {
						if(file.getName().startsWith(filePrefix)) {
							markers[1] = file;
							return markers;
						}
					}
				}
		}
		
		return markers;
	}
	

	public static boolean isRateDialogDisplayed(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// False until setRateDialogDisplayed has been called.
		return prefs.getBoolean("rate_dialog_displayed", false);
	}

	public static void setRateDialogDisplayed(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("rate_dialog_displayed", true).apply();
	}
}
