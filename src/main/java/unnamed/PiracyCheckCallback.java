package unnamed;

/**
 * Receives the results of the piracy check and stores them for analytics.
 */
public final class PiracyCheckCallback implements LicenseChecker.Callback {

    final Analytics analytics;

    /**
     * Creates an instance of this class.
     * @param analytics Analytics object to store the data.
     */
    public PiracyCheckCallback(Analytics analytics) {
        this.analytics = analytics;
    }

    @Override
    public final void onResults(LicenseChecker.LicenseResult[] results) {
        synchronized (Analytics.lock) {
            analytics.piracyCheck = "";
            for (int i = 0; i < results.length; i++) {
                analytics.piracyCheck += results[i].name();
                if (i + 1 < results.length)
                    analytics.piracyCheck += ",";
            }
            if (!analytics.piracyCheck.equals(analytics.prefs.getString("analytics_privacy_checker", null)))
                analytics.prefs.edit().putBoolean("analytics_privacy_checker_sent", false)
                        .putString("analytics_privacy_checker", analytics.piracyCheck).apply();
            else analytics.piracyCheck = null; // not sending piracy answer again
        }
    }

    @Override
    public final void onFinished() {
        synchronized (Analytics.lock) {
            analytics.piracyCheck = null;
            analytics.prefs.edit().putString("analytics_privacy_checker", analytics.piracyCheck).apply();
        }
    }
}
