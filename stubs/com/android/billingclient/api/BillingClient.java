package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the Play billing library's client (com.android.billingclient 1.x, the v1 API that
 * billing/BillingManager calls and that no served version has). There is no Play store here: the
 * connection is set up, a purchase query answers the purchases this stand-in holds, which are none
 * (unpaid) unless a test calls {@link #setOwnedForTest}, and a purchase flow answers
 * BILLING_UNAVAILABLE without buying anything.
 */
public class BillingClient {

    /** Response codes of the v1 API. */
    public interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
        int DEVELOPER_ERROR = 5;
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    /** The purchases the store knows of (product id and type); only a test puts one here. */
    private static final List<Purchase> owned = new ArrayList<>();

    /** For tests only: the store holds a purchase of this product, as if it had been bought. */
    public static synchronized void setOwnedForTest(String sku, String skuType) {
        owned.add(new Purchase("{\"productId\":\"" + sku + "\",\"type\":\"" + skuType + "\",\"purchaseState\":0}", ""));
    }

    /** For tests only: the store forgets every purchase. */
    public static synchronized void clearForTest() {
        owned.clear();
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Ready at once, with no store to bind; the library's client binds the Play store service
        // and reports setup later.
        ready = true;
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    public int isFeatureSupported(String feature) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponse.OK : BillingResponse.DEVELOPER_ERROR;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase p : owned) {
                if (skuType.equals(p.getType())) {
                    list.add(p);
                }
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, list);
    }

    /** Nothing can be paid here: the flow ends at once with BILLING_UNAVAILABLE and no purchase. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The library opens the Play purchase screen; here no screen opens and the listener hears
        // the code at once.
        int code = ready ? BillingResponse.BILLING_UNAVAILABLE : BillingResponse.SERVICE_DISCONNECTED;
        listener.onPurchasesUpdated(code, null);
        return code;
    }
}
