package unnamed;

import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Stand-in for the store's in-app billing service, which cannot be had here.
 * It answers "unpaid": response 0, an empty purchase list and no buy intent.
 * Only a test's own call to {@link Stub#setPurchasedProduct} makes it report a purchase.
 */
public interface BillingService {

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    final class Stub implements BillingService {

        private static String purchasedProduct;

        /** For tests only. */
        public static void setPurchasedProduct(String productId) {
            purchasedProduct = productId;
        }

        public static BillingService asInterface(IBinder binder) {
            return new Stub();
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = new Bundle();
            ArrayList<String> items = new ArrayList<>();
            if (purchasedProduct != null) items.add(purchasedProduct);
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            return bundle;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            return bundle;
        }
    }
}
