/*
 * Under Analytics.lock, builds one JSON payload from whatever analytics data is pending and posts
 * it to uploadUrl. On success it clears both the stored preferences and the in-memory fields so
 * the same data is not sent again. On HttpException everything stays queued for the next run.
 * Other tasks that take the lock wait until the upload returns.
 */
package unnamed;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the collected analytics data.
 */
public final class ReportUploadTask implements Runnable {

    final Analytics analytics;

    /**
     * Creates an instance of this class.
     * @param analytics Analytics object holding the data.
     */
    public ReportUploadTask(Analytics analytics) {
        this.analytics = analytics;
    }

    @Override
    public final void run() {
        synchronized (Analytics.lock) {
            // Nothing pending: -1 means the version was already reported, and null or 0 fields
            // hold no new data.
            if (analytics.appVersionLast == -1 && analytics.deviceSent && analytics.piracyCheck == null && analytics.featureUsage == null &&
                    analytics.customMessages == null && analytics.bugReports == null && analytics.purchased == 0) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("id", analytics.analyticsId);
                if (analytics.appVersionLast != -1)
                    jsonObject.put("appVersion", 78);
                if (!analytics.deviceSent)
                    jsonObject.put("device", Build.MANUFACTURER + " " + Build.MODEL);
                if (analytics.piracyCheck != null)
                    jsonObject.put("piracyChecker", analytics.piracyCheck);
                if (analytics.featureUsage != null)
                    jsonObject.put("featureUsage", analytics.featureUsage);
                if (analytics.customMessages != null)
                    jsonObject.put("customMessage", analytics.customMessages);
                if (analytics.bugReports != null)
                    jsonObject.put("bugReport", analytics.bugReports);
                // Stored as 1 or -1, so 1 becomes true and -1 becomes false.
                if (analytics.purchased != 0)
                    jsonObject.put("purchased", analytics.purchased == 1);
            } catch (JSONException e) {
                e.printStackTrace();
                // Nothing is sent if building the payload fails.
                return;
            }
            try {
                // upload collected data
                HttpHelper.postRequest(analytics.uploadUrl, jsonObject.toString());

                // success, clear all stored data
                analytics.prefs.edit().putString("analytics_feature_usage", null)
                        .putString("analytics_custom_message", null)
                        .putString("analytics_bug_report", null)
                        .putInt("analytics_purchased", 0)
                        .putInt("analytics_app_version_last", 78)
                        .putBoolean("analytics_device_sent", true)
                        .putBoolean("analytics_privacy_checker_sent", true).apply();
                // Storing version 78 as last and setting both sent flags makes the next Analytics
                // construction start with appVersionLast -1, deviceSent true and piracyCheck null.
                analytics.customMessages = null;
                analytics.bugReports = null;
                analytics.featureUsage = null;
                analytics.piracyCheck = null;
                analytics.purchased = 0;
                analytics.appVersionLast = -1;
                analytics.deviceSent = true;
            } catch (HttpHelper.HttpException ignored) {
            }
        }
    }
}
