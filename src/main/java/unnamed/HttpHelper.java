/*
 * Wraps HttpURLConnection use. postRequest opens a POST connection with fixed timeouts, optional
 * extra headers and an optional UTF-8 body, and returns it only for status 200 or 206.
 * readResponseBody then reads that connection's body as text, decompressing gzip when the server
 * says so, and disconnects. Both methods turn failures into an HttpException carrying a NETWORK,
 * BAD_STATUS or UNKNOWN code, disconnecting before they throw. DownloadListener is the callback
 * contract that DownloadTask drives during a download.
 */
package unnamed;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Helper Class for Networking Tasks.
 */
public final class HttpHelper {
    
    /**
     * Carries only one of the ErrorType codes; no message or cause is kept.
     */
    public static final class HttpException extends Exception {
    
        public static final class ErrorType {
            public static final int NETWORK = 1;
            public static final int BAD_STATUS = NETWORK + 1;
            public static final int UNKNOWN = BAD_STATUS + 1;
            
            private static final int[] codeValues = { NETWORK, BAD_STATUS, UNKNOWN };
        }
        
        private int errorCode;
        
        public HttpException(int code) {
            errorCode = code;
        }
    }
    
    public interface DownloadListener {
        public void onProgress(int percentage);
        public void onComplete();
        public void onError();
        public boolean isCancelled();
        public void onCancelled();
    }
    
    public static String readResponseBody(HttpURLConnection connection)
        throws HttpException {
        InputStream in = null;
        BufferedReader br = null;
        try {
            in = connection.getInputStream();
            // Decompression is done by hand because postRequest sets Accept-Encoding itself, which
            // turns off HttpURLConnection's transparent gzip handling.
            if ("gzip".equals(connection.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            // InputStreamReader without a charset decodes with the platform default.
            br = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            String line = "";
            // readLine drops each line terminator, so lines are rejoined with '\n', and a
            // non-empty body always ends in '\n'.
            while ((line = br.readLine()) != null) {
                sb.append(line).append('\n');
            }
            br.close();
            in.close();
            connection.disconnect();
            return sb.toString();
        } catch (Exception e) {
            // Any failure while reading, including a bad gzip stream, is reported as NETWORK.
            connection.disconnect();
            throw new HttpException(HttpException.ErrorType.NETWORK);
        }
    }

    @SafeVarargs
	public static HttpURLConnection postRequest(String url, String body,
                                                Pair<String, String>... headers)
        throws HttpException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting may take up to 15 s and each read up to 25 s before a timeout
            // IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(25000);
            // Caller headers are applied first, so an Accept-Encoding passed here is replaced by
            // the gzip value below.
            for (Pair<String, String> h : headers) {
                connection.setRequestProperty(h.first, h.second);
            }
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            // 206 is accepted so that Range requests made to resume a download count as success.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK
                    || connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                return connection;
            } else {
                throw new HttpException(HttpException.ErrorType.BAD_STATUS);
            }
        } catch (final HttpException e) {
            // The connection is non-null here because the only HttpException is thrown after it
            // was opened.
            connection.disconnect();
            throw e;
        } catch (final IOException e) {
            if (connection != null) connection.disconnect();
            throw new HttpException(HttpException.ErrorType.NETWORK);
        } catch (Exception e) {
            if (connection != null) connection.disconnect();
            throw new HttpException(HttpException.ErrorType.UNKNOWN);
        }
    }
}
