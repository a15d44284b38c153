/*
 * Binds to the in-app billing service when constructed, and once connected asks it which products
 * are owned to set hasPremium. A premium flag kept in preferences lets premium stay on when the
 * service cannot be bound or answers with state 2. startPurchase starts the buy flow with request
 * code 1001, and the host activity must pass its activity results to handleActivityResult so that
 * a finished purchase sets the flag. refreshPurchases also hands the outcome to Analytics on a new
 * thread.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Communicates with the service to purchase in-app products.
 */

public final class BillingManager {

    private final String productId;
    public final Activity activity;
    private SharedPreferences prefs;

    /**
     * Persisted flag: set once premium has been confirmed, and never cleared here.
     */
    private boolean premium;
    /**
     * Live answer read by callers; it stays false until the service connects, unless binding
     * failed and the stored flag is set.
     */
    public boolean hasPremium;
    public BillingService billingService;
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            billingService = BillingService.Stub.asInterface(service);
            // The first purchase query happens here, so hasPremium only reflects the service after
            // the connection arrives.
            refreshPurchases();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };

    public BillingManager(Activity activity, String productId) {
        this.activity = activity;
        this.productId = productId;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
        premium = prefs.getBoolean("premium_features", false);

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // bindService returns false when no service matches the intent; then only the stored flag
        // can grant premium.
        if (!this.activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            // Billing service not available, but has used premium before
            if (premium) {
                hasPremium = true;
            }
        }
    }

    /**
     * Determines the purchased status.
     */
    private int queryPurchaseState() {
        if (billingService == null) {
            return 0;
        }
        try {
            Bundle skuDetails = billingService.getPurchases(3, activity.getPackageName(), "inapp", null);
            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                if (responseList != null) {
                    if (responseList.size() > 0 && responseList.get(0).equals(productId)) {
                        return 1;
                    }
                }
            } else if (response == 3) {
                return 2;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public final void refreshPurchases() {
        int purchaseState = queryPurchaseState();
        // For example, stored premium with state 2 gives true, no stored premium with state 2
        // gives false, state 1 always gives true, and state 0 always gives false.
        hasPremium = (premium && purchaseState == 2) || purchaseState == 1;
        new Thread(new PurchaseStatusTask(Analytics.getInstance(), hasPremium)).start();
        // The flag is only ever raised, so a later state 0 does not erase it.
        if (hasPremium && !premium) {
            premium = true;
            prefs.edit().putBoolean("premium_features", true).apply();
        }
    }

    public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject purchased = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
                    if (purchased.getString("productId").equals(productId)) {
                        premium = true;
                        hasPremium = true;
                        prefs.edit().putBoolean("premium_features", true).apply();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // This returns true for request code 1001 even when the result is not OK, so the
            // caller knows the result was handled here.
            return true;
        }
        return false;
    }

    /**
     * Invokes the dialog for in-app purchase.
     */
    public final void startPurchase() {
        try {
            // If the service has not connected, billingService is null and the exception is
            // caught, so no dialog appears.
            PendingIntent intent = billingService.getBuyIntent(3, activity.getPackageName(), productId, "inapp", "").getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(intent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
