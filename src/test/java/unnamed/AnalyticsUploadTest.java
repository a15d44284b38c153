/*
 * Tests that Analytics stores feature usage and repeated log messages in the default
 * SharedPreferences and that ReportUploadTask posts them as JSON. The test expects stored data to
 * be cleared only after a 200 reply. Before each test a loopback HttpServer on a free port records
 * every request body and answers with the status the test sets. The Analytics singleton is then
 * reset and initialised with that server's URL. collect() records one feature use and one message
 * twice, then polls the preferences, because the stored values appear asynchronously. Each test
 * runs ReportUploadTask synchronously and checks both the posted body and what remains in the
 * preferences.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsUploadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Filled on the server's handler thread and read on the test thread, hence a thread-safe list.
     */
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    /**
     * Read by the handler thread when it replies, so volatile makes the test's assignment visible
     * there.
     */
    private volatile int status;
    private HttpServer server;
    private Analytics analytics;

    /** A loopback server that answers every post with the status the test sets. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the second 0 keeps the default backlog.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/analytics", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the request body until read reports no more bytes (-1 at end of stream).
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            bodies.add(body.toString("UTF-8"));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // Clearing the static instance first lets initialize build a new one for this test's
        // server address.
        ReflectionHelpers.setStaticField(Analytics.class, "instance", null);
        analytics = Analytics.initialize(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/analytics");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void collect() throws InterruptedException {
        analytics.trackFeatureUsage("LANGUAGE");
        analytics.logMessage("hello", "TEST");
        analytics.logMessage("hello", "TEST");
        // Polls at most 100 times 50 ms, about 5 s, until the bug report holds an occurrence count
        // and feature usage has been stored.
        for (int i = 0; i < 100 && (!prefs.getString("analytics_bug_report", "").contains("occurrenceCount") || prefs.getString("analytics_feature_usage", null) == null); i++)
            Thread.sleep(50);
        // The check runs under the same lock Analytics exposes, so it does not interleave with
        // code holding that lock.
        synchronized (Analytics.lock) {
            assertNotNull(prefs.getString("analytics_feature_usage", null));
        }
    }

    @Test
    public void uploadPostsCollectedDataAndClearsItOn200() throws Exception {
        status = 200;
        collect();
        // run() is called directly, so the upload happens on the test thread and is finished
        // before the assertions.
        new ReportUploadTask(analytics).run();

        assertEquals(1, bodies.size());
        JSONObject sent = new JSONObject(bodies.get(0));
        // One use of LANGUAGE and two identical messages are expected as one feature count of 1
        // and a single bug entry with occurrenceCount 2.
        assertEquals(1, sent.getJSONObject("featureUsage").getInt("LANGUAGE"));
        assertEquals(1, sent.getJSONArray("bugReport").length());
        assertEquals(2, sent.getJSONArray("bugReport").getJSONObject(0).getInt("occurrenceCount"));
        assertEquals(78, sent.getInt("appVersion"));
        assertTrue(sent.has("device"));
        // After a 200 reply the stored usage and bug report are gone, the device is marked as sent
        // and the app version is recorded.
        assertNull(prefs.getString("analytics_feature_usage", null));
        assertNull(prefs.getString("analytics_bug_report", null));
        assertTrue(prefs.getBoolean("analytics_device_sent", false));
        assertEquals(78, prefs.getInt("analytics_app_version_last", 0));

        // With nothing stored, a second run must not post at all, so the body count stays at 1.
        new ReportUploadTask(analytics).run();
        assertEquals("nothing pending, nothing sent", 1, bodies.size());
    }

    @Test
    public void uploadKeepsDataWhenServerFails() throws Exception {
        status = 500;
        collect();
        // A 500 reply still means exactly one post was made.
        new ReportUploadTask(analytics).run();

        assertEquals(1, bodies.size());
        assertNotNull(prefs.getString("analytics_feature_usage", null));
        // The in-memory feature usage survives too, so a later run can retry it.
        assertNotNull(analytics.featureUsage);
        assertFalse(prefs.getBoolean("analytics_device_sent", false));
        // The -1 default shows the last-sent app version was never written.
        assertEquals(-1, prefs.getInt("analytics_app_version_last", -1));
    }
}
