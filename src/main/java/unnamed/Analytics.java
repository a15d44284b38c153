package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for collecting and sending analytics data.
 */
public final class Analytics {

    private static Analytics instance;
    static final Object lock = new Object();

    String uploadUrl;
    int appVersionLast;
    String analyticsId;
    String piracyCheck;
    JSONObject featureUsage;
    JSONArray customMessages;
    JSONArray bugReports;
    int purchased;

    boolean deviceSent;
    SharedPreferences prefs;

    /**
     * Initializes the analytics object.
     * @param context Application context.
     * @param uploadUrl Address that the collected data is uploaded to.
     */
    private Analytics(Context context, String uploadUrl) {
        this.uploadUrl = uploadUrl;

        // open data stored in preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        analyticsId = prefs.getString("analytics_id", null);
        if(analyticsId == null) {
            // generate analytics id for the first time
            analyticsId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(analyticsId == null) analyticsId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("analytics_id", analyticsId).apply();
        }
        featureUsage = readJsonObject("analytics_feature_usage");
        customMessages = readJsonArray("analytics_custom_message");
        bugReports = readJsonArray("analytics_bug_report");
        piracyCheck = prefs.getBoolean("analytics_privacy_checker_sent", false) ? null : prefs.getString("analytics_privacy_checker", null);
        purchased = prefs.getInt("analytics_purchased", 0);
        int currentVersion = 78;
        int lastVersion = prefs.getInt("analytics_app_version_last", -1);
        appVersionLast = lastVersion == currentVersion ? -1 : currentVersion;
        deviceSent = prefs.getBoolean("analytics_device_sent", false);
    }

    /**
     * Gets analytics instance that has already been initialized.
     */
    public static Analytics getInstance() {
        return instance;
    }

    /**
     * Initializes analytics for collecting data.
     * @param context Application context.
     * @param uploadUrl Address that the collected data is uploaded to.
     * @return Analytics object.
     */
    public static Analytics initialize(Context context, String uploadUrl) {
        if (instance == null) {
            instance = new Analytics(context, uploadUrl);
        }
        return instance;
    }

    private JSONArray readJsonArray(String key) {
        JSONArray jsonArray = null;
        String jsonString = prefs.getString(key, null);
        if (jsonString != null) {
            try {
                jsonArray = new JSONArray(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    private JSONObject readJsonObject(String key) {
        JSONObject jsonObject = null;
        String jsonString = prefs.getString(key, null);
        if (jsonString != null) {
            try {
                jsonObject = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Tracks usage of a feature identified by the name parameter.
     * @param featureName Name of the tracked feature.
     */
    public final void trackFeatureUsage(final String featureName) {
        if(featureName == null) return;

        new Thread(new Runnable() {
            @Override
            public final void run() {
                synchronized (lock) {
                    if(featureUsage == null) featureUsage = new JSONObject();
                    try {
                        featureUsage.put(featureName, featureUsage.optInt(featureName) + 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    prefs.edit().putString("analytics_feature_usage", featureUsage.toString()).apply();
                }
            }
        }).start();
    }

    /**
     * Sends a message and a tag that will be passed along with the analytics data.
     * @param message The text message to be sent.
     * @param tag Tag that indicates the importance of the message.
     */
    public final void logMessage(String message, String tag) {
        logBugReport(null, message, tag, 0);
    }

    /**
     * Sends details of an error.
     * @param exception Exception to get its details.
     * @param message The text message to be sent.
     * @param tag Tag that indicates the source of the message.
     * @param priority Priority of this error.
     */
    public final void logBugReport(Throwable exception, String message, String tag, int priority) {
        new Thread(new LogMessageTask(exception, tag, message, priority)).start();
    }
    private class LogMessageTask implements Runnable {

        Throwable exception;
        String tag, message;
        int priority;

        public LogMessageTask(Throwable exception, String tag, String message, int priority) {
            this.exception = exception;
            this.tag = tag;
            this.message = message;
            this.priority = priority;
        }

        @Override
        public final void run() {
            synchronized (lock) {
                String exceptionDetails = null, stackTrace = null;
                if(exception != null) {
                    exceptionDetails = exception.toString();
                    StringBuilder traceBuilder = new StringBuilder();
                    for(StackTraceElement stackTraceElement : exception.getStackTrace())
                        traceBuilder.append(stackTraceElement.toString()).append('\n');
                    if (traceBuilder.length() > 0) traceBuilder.deleteCharAt(traceBuilder.length() - 1);
                    stackTrace = traceBuilder.toString();
                }
                JSONObject jsonObject;
                if(bugReports == null) bugReports = new JSONArray();
                else try {
                    for(int i = 0; i < bugReports.length(); i++) {
                        jsonObject = bugReports.getJSONObject(i);

                        // determine if object is equal
                         if(jsonObject.optString("details", "^&*").equals(message) &&
                                 priority == jsonObject.optInt("priority") &&
                                 jsonObject.optString("tag", "^&*").equals(tag) && (exception == null &&
                                        !jsonObject.has("exception") && !jsonObject.has("stackTrace") ||
                                (exception != null && exceptionDetails.equals(jsonObject.optString("exception")) &&
                                        stackTrace.equals(jsonObject.optString("stackTrace"))))) {

                             // same message, increment occurrenceCount
                             jsonObject.put("occurrenceCount", jsonObject.optInt("occurrenceCount", 1) + 1);
                            prefs.edit().putString("analytics_bug_report", bugReports.toString()).apply();
                            return;
                         }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    jsonObject = new JSONObject();
                    jsonObject.put("timeStamp", System.currentTimeMillis());
                    jsonObject.put("appVersion", 78);
                    jsonObject.put("osVersion", Build.VERSION.RELEASE);
                    if(priority != 0) jsonObject.put("priority", priority);
                    if(message != null) jsonObject.put("details", message);
                    if(tag != null) jsonObject.put("tag", tag);
                    if(exception != null) {
                        jsonObject.put("exception", exceptionDetails);
                        jsonObject.put("stackTrace", stackTrace);
                    }
                    bugReports.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                prefs.edit().putString("analytics_bug_report", bugReports.toString()).apply();
            }
        }
    }
}
