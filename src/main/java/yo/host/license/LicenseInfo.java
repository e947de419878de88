package yo.host.license;

import billing.PlayBilling;

/**
 * Whether the full version was bought, as the store's billing service tells.
 */
public class LicenseInfo {
    public static final String FULL_VERSION = "full_version";

    public boolean isPurchased() {
        return PlayBilling.isPurchased(FULL_VERSION);
    }
}
