package yo.host.purchase;

import android.app.Activity;
import android.os.Bundle;

import billing.PlayBilling;
import common.base.AppRuntime;
import yo.host.license.LicenseInfo;

/**
 * Opens the store's purchase flow of the full version.
 */
public final class PurchaseLauncher {
    private PurchaseLauncher() {
    }

    /**
     * source: the screen that asks (3 = radar), sent to analytics.
     */
    public static void startPurchase(Activity activity, int source) {
        Bundle params = new Bundle();
        params.putInt("source", source);
        AppRuntime.getInstance().analytics.logEvent("purchase_start", params);
        PlayBilling.launchPurchaseFlow(activity, LicenseInfo.FULL_VERSION);
    }
}
