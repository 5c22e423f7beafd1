/*
 * Adapts BillingManager callbacks to Freemium. Setup results are forwarded unchanged. Each
 * received purchase whose SKU is SKU_FULL or SKU_FULL_2 is recorded as PURCHASED through
 * PurchaseManager and followed by showPremiumEnabled.
 */
package com.selnevik.egoTimer.billing;

import com.android.billingclient.api.Purchase;
import com.selnevik.egoTimer.Freemium;
import com.selnevik.egoTimer.Helpers.CommonUtils;

import java.util.List;

public class BillingSetup implements BillingManager.BillingListener {

    Freemium freemium;

    public BillingSetup(Freemium freemium) {
        this.freemium = freemium;
    }

    @Override
    public void onSetupFinished(int responseCode) {
        CommonUtils.logDebug("CALLBACK: onBillingClientSetupFinished");
        freemium.onBillingSetupFinished(responseCode);

    }

    @Override
    public void onPurchasesReceived(List<Purchase> purchases) {

        if(purchases == null) return;

        for (Purchase purchase : purchases) {
            String productID = purchase.getSku();

            // Either full-upgrade SKU runs the same store-and-show steps once per matching
            // purchase, so two matching purchases call showPremiumEnabled twice. Other SKUs are
            // ignored.
            switch (productID) {
                case PurchaseModel.SKU_FULL:
                case PurchaseModel.SKU_FULL_2:
                    PurchaseManager.updatePurchase(freemium, purchase.getSku(), PurchaseModel.PurchaseState.PURCHASED);
                    freemium.showPremiumEnabled();
                    break;

                default:
                    break;

            }
        }
    }

}
