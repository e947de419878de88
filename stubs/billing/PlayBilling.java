// Stand-in for Google Play Billing (the Play Store's purchase service, not to be had here): it
// holds no purchases, so every product is unpaid, and a purchase flow ends at once without a
// purchase.
package billing;

import android.app.Activity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lib.core.Logger;

public final class PlayBilling {
    private static final Set<String> purchased = ConcurrentHashMap.newKeySet();

    private PlayBilling() {
    }

    public static boolean isPurchased(String productId) {
        return purchased.contains(productId);
    }

    /**
     * Shows no payment sheet: false, nothing was bought.
     */
    public static boolean launchPurchaseFlow(Activity activity, String productId) {
        Logger.info("PlayBilling", "purchase flow for %s: not available here", productId);
        return false;
    }
}
