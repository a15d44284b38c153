package unnamed;

/**
 * Records whether the application has been purchased by the user.
 */
public final class PurchaseStatusTask implements Runnable {

    final Analytics analytics;
    final boolean purchased;

    /**
     * Creates an instance of this class.
     * @param analytics Analytics object to store the data.
     * @param purchased Determines whether the application has been purchased.
     */
    public PurchaseStatusTask(Analytics analytics, boolean purchased) {
        this.analytics = analytics;
        this.purchased = purchased;
    }

    @Override
    public final void run() {
        synchronized (Analytics.lock) {
            int purchasedLast = analytics.prefs.getInt("analytics_purchased_last", 0);
            if(purchasedLast == 0 || purchasedLast != (purchased ? 1 : -1)) {
                analytics.purchased = purchased ? 1 : -1;
                analytics.prefs.edit().putInt("analytics_purchased", analytics.purchased).putInt("analytics_purchased_last", analytics.purchased).apply();
            }
        }
    }
}
