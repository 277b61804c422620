// Plain stand-in for the app's billing helper (Google Play Billing is not rebuilt here):
// there is no store, so nothing is ever bought and the user stays unpaid, with ads.
package helpers;

import android.app.Activity;

public class BillingHelper {

    private static BillingHelper instance;

    public static BillingHelper getInstance() {
        if (instance == null) {
            instance = new BillingHelper();
        }
        return instance;
    }

    // No store to query again: the user stays unpaid.
    public void refresh() {
    }

    // An ad was shown to the (unpaid) user: nothing to offer without a store.
    public void onAdShown(Activity activity) {
    }
}
