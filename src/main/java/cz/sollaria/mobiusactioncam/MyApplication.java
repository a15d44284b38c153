/*
 * Sets up the whole process once: it registers itself for activity lifecycle events, initialises
 * analytics with the configured URL, applies the stored settings language, starts a license check
 * whose callback gets that analytics instance, and uploads reports on a background thread.
 * runState goes up on each activity creation and down on each destruction; the other lifecycle
 * callbacks are empty.
 */
package cz.sollaria.mobiusactioncam;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import unnamed.Analytics;
import unnamed.AppUtils;
import unnamed.DevicePrefs;
import unnamed.LicenseChecker;
import unnamed.PiracyCheckCallback;
import unnamed.ReportUploadTask;

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static int runState;

    /**
     * Number of the app's activities that are alive.
     */
    public static int getRunState() {
        return runState;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The count is reset before the callbacks are registered, so it starts from zero before
        // any activity is created.
        runState = 0;
        registerActivityLifecycleCallbacks(this);
        Analytics analytics = Analytics.initialize(this, getString(R.string.analytics_url));
        AppUtils.setLocale(this, DevicePrefs.getSettingsLanguage(this));
        new LicenseChecker(this).check(new PiracyCheckCallback(analytics));
        // The upload runs on its own thread, so onCreate does not wait for it.
        new Thread(new ReportUploadTask(analytics)).start();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        runState++;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        runState--;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
