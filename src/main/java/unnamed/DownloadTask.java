/*
 * Downloads a URL into a file when run. It posts through HttpHelper.postRequest, replaces any
 * existing file and copies the body in 16 KB chunks, reporting whole percentages to the listener.
 * If a read throws ProtocolException, it waits 500 ms and reconnects with Range and If-Range
 * headers to continue from the bytes already written. The retry loop stops after three reconnects
 * with no percentage change between them. Cancellation is checked after every chunk; any other
 * exception closes the streams, deletes the file and calls onError.
 */
package unnamed;

import android.os.SystemClock;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

/**
 Simple Download Task class with download resumption support.
*/
public final class DownloadTask implements Runnable {
    final File file;
    final String url;
    final HttpHelper.DownloadListener listener;
    
    public DownloadTask(String url, File file, HttpHelper.DownloadListener l) {
        this.url = url;
        this.file = file;
        this.listener = l;
    }
    
    @Override
    public final void run() {
        HttpURLConnection connection = null;
        InputStream stream = null;
        OutputStream output = null;
        try {
            connection = HttpHelper.postRequest(url, null);
            if (file.exists()) file.delete();
            else file.getParentFile().mkdirs();
            
            // On resume, the Last-Modified value serves as the If-Range validator, so the server
            // sends only the missing bytes if the resource is unchanged.
            String etag = connection.getHeaderField("Last-Modified");
            stream = new BufferedInputStream(connection.getInputStream());
            output = new FileOutputStream(file);
            int totalLength = connection.getContentLength(), lastProgress = 0, progress = 0, retryCount = 0;
            // Example: with a Content-Length of 200000, ratio is 0.0005, and 50000 bytes received
            // give 25 percent.
            final double ratio = 100D / (double) totalLength;
            byte[] buffer = new byte[16384];
            int amount;
            while (retryCount < 3) {
                try {
                    while ((amount = stream.read(buffer)) > 0) {
                        output.write(buffer, 0, amount);
                        progress += amount;
                        int newPercentage = (int) (progress * ratio);
                        if (newPercentage != lastProgress) {
                            // Resetting here makes the three-attempt limit count reconnects made
                            // without the percentage moving, not reconnects in total.
                            retryCount = 0;
                            listener.onProgress(lastProgress = newPercentage);
                        }
                        if (listener.isCancelled()) {
                            output.close();
                            stream.close();
                            connection.disconnect();
                            listener.onCancelled();
                            return;
                        }
                    }
                } catch (final ProtocolException e) {
                    // Try to reconnect and resume the download
                    retryCount++;
                    SystemClock.sleep(500);
                    connection.disconnect();
                    // Resumes at the byte count already written, so 50000 bytes gives
                    // "bytes=50000-"; if this request fails, control leaves through the outer
                    // catch.
                    connection = HttpHelper.postRequest(url, null,
                        new Pair<String, String>(
                            "Range", "bytes=" + progress + '-'
                        ),
                        new Pair<String, String>(
                            "If-Range", etag
                        ));
                    stream = new BufferedInputStream(connection.getInputStream());
                    continue;
                }
                break;
            }
            // Truncation in the percentage math can leave the last report below 100, so 100 is
            // sent before onComplete.
            if (lastProgress != 100) {
                listener.onProgress(100);
            }
            output.flush();
            output.close();
            stream.close();
            connection.disconnect();
            listener.onComplete();
        } catch (final Exception e) {
            System.err.println("HttpHelper.saveDataResponse() " + e.getMessage());
            try {
                if (output != null) output.close();
                if (stream != null) stream.close();
            } catch (Exception ignored) { }
            if (connection != null) connection.disconnect();
            // The partial file is removed so a failed download leaves no file behind.
            if (file.exists()) file.delete();
            listener.onError();
        }
    }
}
