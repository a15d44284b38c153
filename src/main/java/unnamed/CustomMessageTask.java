package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores a custom key-value message to be sent with the analytics data.
 */
public final class CustomMessageTask implements Runnable {

    final Analytics analytics;
    final String key;
    final Object value;

    /**
     * Creates an instance of this class.
     * @param analytics Analytics object to store the data.
     * @param key Custom key to store the data.
     * @param value A data value.
     */
    public CustomMessageTask(Analytics analytics, String key, Object value) {
        this.analytics = analytics;
        this.key = key;
        this.value = value;
    }

    @Override
    public final void run() {
        synchronized (Analytics.lock) {
            if(analytics.customMessages == null) analytics.customMessages = new JSONArray();
            try {
                analytics.customMessages.put(new JSONObject().put(key, value));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            analytics.prefs.edit().putString("analytics_custom_message", analytics.customMessages.toString()).apply();
        }
    }
}
