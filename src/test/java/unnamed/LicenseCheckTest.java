/*
 * Tests how license check outcomes are stored under the analytics preferences. Starting the
 * application itself is expected to leave "NOT_LICENSED" recorded and not marked as sent. A second
 * LicenseChecker run with a PiracyCheckCallback must neither queue that unchanged refusal on
 * Analytics nor accept the license. A LICENSED answer fed through TransferJob must empty the
 * checker's results and remove the stored record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** The application is created inside each test, after the analytics singleton is reset. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LicenseCheckTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void startApplication() {
        ReflectionHelpers.setStaticField(Analytics.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void applicationStartRecordsTheRefusal() {
        assertEquals("NOT_LICENSED", prefs.getString("analytics_privacy_checker", null));
        // The default is true, so reading false proves the flag was written as false.
        assertFalse(prefs.getBoolean("analytics_privacy_checker_sent", true));
    }

    @Test
    public void unchangedRefusalIsNotSentAgainAndNothingTurnsItIntoAPass() {
        Analytics analytics = Analytics.getInstance();
        LicenseChecker checker = new LicenseChecker(app);
        // check() and the read of piracyCheck both run under Analytics.lock, so no other holder of
        // the lock changes the field between them.
        synchronized (Analytics.lock) {
            checker.check(new PiracyCheckCallback(analytics));
            assertNull(analytics.piracyCheck);
        }
        assertEquals("NOT_LICENSED", prefs.getString("analytics_privacy_checker", null));
        assertFalse(checker.accepted);
        // The checker records exactly one result for this run.
        assertEquals(1, checker.results.size());
    }

    @Test
    public void licensedAnswerClearsTheRecord() {
        LicenseChecker checker = new LicenseChecker(app);
        // check() is never called here, so the callback and result list it would set up are
        // assigned directly.
        checker.callback = new PiracyCheckCallback(Analytics.getInstance());
        checker.results = new ArrayList<>();
        TransferJob job = new TransferJob(new StrictResultSink(), new NullTransferListener(),
                new LicenseCheckerListener(checker), 1, app.getPackageName(), "78");
        // Delivers a LICENSED result straight to the job, as the license service's reply would be
        // handled.
        job.handleResult(StrictResultSink.LICENSED, new TransferRecord());
        assertTrue(checker.results.isEmpty());
        assertFalse(prefs.contains("analytics_privacy_checker"));
    }
}
