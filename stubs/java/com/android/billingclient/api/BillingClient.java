// Stand-in for in-app billing (the Play Store's billing service): nothing has been bought, and a
// purchase never completes.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(int responseCode, List<String> purchasedSkus);
    }

    private static final List<String> PURCHASED = new ArrayList<String>();
    private final PurchasesUpdatedListener listener;

    public BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** The products this user has bought. */
    public List<String> queryPurchases() {
        return new ArrayList<String>(PURCHASED);
    }

    public int launchBillingFlow(Activity activity, String sku) {
        listener.onPurchasesUpdated(USER_CANCELED, new ArrayList<String>());
        return USER_CANCELED;
    }
}
