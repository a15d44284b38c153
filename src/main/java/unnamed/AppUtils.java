/*
 * Stateless static helpers for an Android app. They pull a video thumbnail with a fallback
 * decoder, build a tree DocumentFile by reflection, buffer a stream, find the top of the storage
 * volume that holds a path, format durations and timestamps, read the connected Wi-Fi name, switch
 * the resource locale, and check storage permission and write access. No method keeps state, so
 * each can be called on its own.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.provider.DocumentFile;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class AppUtils {

    /**
     * Tries the platform retriever's frame at time 0 first and downscales it to maxSize. If that
     * throws or gives no frame, the same descriptor goes to MjpegDecoder, and null comes back when
     * its header cannot be read.
     */
    public static Bitmap getVideoFrame(FileDescriptor fd, int maxSize) {
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(fd);
            Bitmap b = mmr.getFrameAtTime(0);
            mmr.release();

            if (b != null) {
                return BitmapUtils.downscaleBitmap(b, maxSize);
            }
        } catch (Exception cannotDecodeError) {
            // Fall back to the decoder below
        }

        // Fall back to the MJPEG decoder
        MjpegDecoder md = new MjpegDecoder();
        md.setDataSource(fd);

        if (md.readHeader()) {
            Bitmap bitmap = md.decodeFrame(maxSize);
            md.release();
            return bitmap;
        }
        return null;
    }

    /**
     * Instantiates TreeDocumentFile through its declared (DocumentFile, Context, Uri) constructor, passing
     * null as the parent argument. Any failure returns null.
     */
    public static DocumentFile createDocumentFile(Context context, String uriString) {
        // The class and its constructor are not public, hence setAccessible. A missing class or a
        // changed signature lands in the catch and yields null.
        try {
            Class<?> clazz = Class.forName("android.support.v4.provider.TreeDocumentFile");
            Constructor<?> c = clazz.getDeclaredConstructor(DocumentFile.class, Context.class, Uri.class);
            c.setAccessible(true);
            Uri uri = Uri.parse(uriString);
            return (DocumentFile) c.newInstance(null, context, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies in 1 KiB chunks until read returns -1 and returns the stream itself, not a byte
     * array. Any exception discards the partial data and returns null. The input stream is never
     * closed here.
     */
    public static ByteArrayOutputStream readAllBytes(InputStream inputStream) {
        byte[] buffer = new byte[1024];

        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Treats an unchanged free-space figure as staying on the same volume. It walks up to the
     * nearest existing folder, then climbs while the parent reports the same free space. It stops
     * at the filesystem root, at a different figure, or once the current folder is named "0".
     * Example: for /storage/emulated/0/DCIM/new, DCIM exists and its parent 0 matches, then the
     * "0" check stops the climb and /storage/emulated/0 is returned.
     */
    public static File getWritableRoot(File f) {
        // Go up to the nearest existing folder
        while (!f.exists()) {
            f = f.getParentFile();
        }

        File lastExistingFolder = f;

        long fs = lastExistingFolder.getFreeSpace();

        while (true) {
            f = lastExistingFolder.getParentFile();
            if (f == null) {
                break;
            } else if (lastExistingFolder.getName().equals("0")) {
                break;
            } else if (fs != f.getFreeSpace()) {
                break;
            }

            lastExistingFolder = f;
        }

        return lastExistingFolder;
    }

    /**
     * Seconds are rounded, minutes and hours truncated, and hours wrap at 24. Example: 3725400 ms
     * gives sec round(5.4) = 5, min 62 % 60 = 2 and hour 1, so "1h 2m 5s".
     */
    @SuppressLint("DefaultLocale")
    public static String formatDuration(long millis) {
        long sec, min, hour;

        sec = Math.round((float) millis / 1000 % 60);
        min = (int) ((float) millis / (1000 * 60)) % 60;
        hour = (int) ((float) millis / (1000 * 60 * 60)) % 24;

        if (hour > 0) {
            return String.format("%dh %dm %ds", hour, min, sec);
        } else if (min > 0) {
            return String.format("%dm %ds", min, sec);
        } else {
            return String.format("%ds", sec);
        }
    }

    /**
     * Builds a new formatter on each call with the default locale and the default time zone
     * through Calendar.
     */
    public static String formatTimestamp(long timestamp, String dateFormat) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);
        return dateFormatter.format(c.getTime());
    }

    public static String getWifiSsid(Context context) {
        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    String ssid = wifiInfo.getSSID();
                    // The platform wraps UTF-8 names in double quotes, so "\"Home\"" becomes Home.
                    // Unquoted names pass through unchanged.
                    if (ssid.charAt(0) == '"' && ssid.charAt(ssid.length() - 1) == '"') {
                        ssid = ssid.substring(1, ssid.length() - 1);
                    }
                    return ssid;
                }
            }
        }

        return null;
    }

    public static void setLocale(Context context, String lang) {
        final Resources resources = context.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        final Configuration configuration = resources.getConfiguration();

        // A null lang restores the system locale. Only this context's Resources are updated.
        configuration.locale = lang == null ? Resources.getSystem().getConfiguration().locale : new Locale(lang);
        resources.updateConfiguration(configuration, metrics);
    }

    public static boolean checkStoragePermission(Activity activity) {
        // When permission is not granted, a request is started and false comes back at once.
        if (PermissionHelper.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            return false;
        } else {
            return true;
        }
    }

    public static boolean hasWriteAccess(AbstractFile root) {
        // Only KitKat gets a real probe, creating and deleting a .temp file in root. Every other
        // version is assumed writable.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            AbstractFile tempFile = root.createFile(".temp");
            if (tempFile != null) {
                tempFile.delete();
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @SuppressLint("DefaultLocale")
    public static String formatShortTime(long millis) {
        // Minutes are not wrapped into hours: 3725400 ms rounds to 3725 s and prints "62:05".
        long seconds = Math.round((float) millis / 1000);
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

}
