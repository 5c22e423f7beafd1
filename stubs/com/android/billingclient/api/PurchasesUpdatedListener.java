package com.android.billingclient.api;

import java.util.List;

/** Stands in for the Play billing library's (v1) purchase callback; see BillingClient. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
