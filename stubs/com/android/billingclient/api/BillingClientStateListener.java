package com.android.billingclient.api;

/** Stands in for the Play billing library's (v1) connection callback; see BillingClient. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
