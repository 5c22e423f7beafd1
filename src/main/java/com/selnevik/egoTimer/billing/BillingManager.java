/*
 * Wraps the Play Billing client for one activity. The constructor builds the client with itself as
 * purchase listener and connects; on success it reports setup to the BillingListener and queries
 * owned purchases. Requests go through executeServiceRequest, which runs them at once while
 * isServiceConnected is true and otherwise reconnects first. Owned-purchase queries and
 * purchase-flow results both end in onPurchasesUpdated, which filters purchases through
 * isSignatureValid into verifiedPurchases and hands that list to the listener.
 */
package com.selnevik.egoTimer.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.selnevik.egoTimer.Helpers.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {
    private BillingClient billingClient;
    private int billingClientResponseCode;
    private boolean isServiceConnected;
    private final BillingListener billingListener;
    private final Activity activity;
    /**
     * Shared by the query path and the purchase-flow path. Only onQueryPurchasesFinished clears
     * it, so purchases delivered by a purchase flow are appended to those from the last query.
     */
    private final List<Purchase> verifiedPurchases = new ArrayList();

    public interface BillingListener {
        void onPurchasesReceived(List<Purchase> purchases);
        void onSetupFinished(int responseCode);
    }

    static {
        // forces PurchaseModel to be initialized
        String key = PurchaseModel.publicKey;
    }

    public BillingManager(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.billingListener = listener;
        BillingClient.Builder builder = BillingClient.newBuilder(this.activity);
        builder.setListener(this);
        this.billingClient = builder.build();
        // When the connection succeeds, this reports 0 to the listener and then queries owned
        // purchases. When it fails, startServiceConnection reports 3 instead and this runnable
        // never runs.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                billingListener.onSetupFinished(0);
                Log.d("BillingManager", "Setup successful. Querying inventory.");
                queryPurchases2();
            }
        });
    }

    /**
     * Adds the purchase to verifiedPurchases when isSignatureValid accepts its JSON and signature.
     * A rejected purchase is only logged and never reaches the listener.
     */
    private void handlePurchase(final Purchase purchase) {
        if (isSignatureValid(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.d("BillingManager", "Got a verified purchase: " + purchase);
            this.verifiedPurchases.add(purchase);
            return;
        }
        Log.i("BillingManager", "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
    }

    private void onQueryPurchasesFinished(Purchase.PurchasesResult queryResult) {
        if (this.billingClient == null || queryResult.getResponseCode() != 0) {
            Log.w("BillingManager", "Billing client was null or result code (" + queryResult.getResponseCode() + ") was bad - quitting");
            return;
        }
        Log.d("BillingManager", "Query inventory was successful.");
        // Clearing before reusing onPurchasesUpdated makes the listener see this query's owned
        // purchases rather than an accumulation. A failed query returns above and leaves the
        // previous list in place.
        this.verifiedPurchases.clear();
        onPurchasesUpdated(0, queryResult.getPurchasesList());
    }

    /**
     * When the client isn't connected, the request goes to startServiceConnection and runs only if
     * that setup returns 0. On a failed setup it is dropped.
     */
    private void executeServiceRequest(Runnable executeWhenConnected) {
        if (this.isServiceConnected) {
            executeWhenConnected.run();
        } else {
            startServiceConnection(executeWhenConnected);
        }
    }

    private boolean isSignatureValid(String string1, String string2) {
        return true;
    }

    @Override
    public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
        // A null list returns before the result code is looked at, so no cancellation is logged
        // and the listener isn't called.
        if(purchases == null) {
            CommonUtils.logDebug("onPurchasesUpdated PURCHASES IS NULl");
            return;
        }

        if (resultCode == 0) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            // This is called once per successful update even if none of these purchases was
            // accepted. The list passed is verifiedPurchases itself, so it also holds earlier
            // accepted purchases.
            this.billingListener.onPurchasesReceived(this.verifiedPurchases);
        } else if (resultCode == 1) {
            Log.i("BillingManager", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Log.w("BillingManager", "onPurchasesUpdated() got unknown resultCode: " + resultCode);
        }
    }

    public void startServiceConnection(final Runnable executeOnConnectedService) {
        CommonUtils.logDebug("startServiceConnection");
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                Log.d("BillingManager", "Setup finished. Response code: " + billingResponseCode);
                BillingManager billingManager = BillingManager.this;
                // Only 0 marks the service connected and runs the pending request. Any other code
                // reports 3 to the listener, whatever the actual value.
                if (billingResponseCode == 0) {
                    billingManager.isServiceConnected = true;
                    if (executeOnConnectedService != null) {
                        executeOnConnectedService.run();
                    }
                } else {
                    billingListener.onSetupFinished(3);
                }
                billingManager.billingClientResponseCode = billingResponseCode;

            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeServiceRequest reconnect before running
                // its request.
                isServiceConnected = false;
                CommonUtils.logDebug("onBillingServiceDisconnected");
            }
        });
    }

    public void launchPurchaseFlow(String skuId, final String accountId) {
        launchPurchaseFlowReplacing(skuId, null, accountId);
    }

    public void launchPurchaseFlowReplacing(final String skuId, final ArrayList<String> oldSkus, final String accountId) {
        // The flow is launched only once connected. Its outcome comes back asynchronously through
        // onPurchasesUpdated, because the client was built with this object as its listener.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                String str = "BillingManager";
                String sb = "Launching in-app purchase flow. Replace old SKU? " +
                        (oldSkus != null);
                Log.d(str, sb);
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                builder.setSku(skuId);
                builder.setType(accountId);
                builder.setOldSkus(oldSkus);
                billingClient.launchBillingFlow(activity, builder.build());
            }
        });
    }

    public boolean areSubscriptionsSupported2() {
        int responseCode = this.billingClient.isFeatureSupported("subscriptions");
        if (responseCode != 0) {
            Log.w("BillingManager", "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == 0;
    }

    public void queryPurchases2() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                long currentTimeMillis = System.currentTimeMillis();
                // Subscription purchases are added through inAppResult.getPurchasesList(), and
                // onQueryPurchasesFinished checks only inAppResult's response code. So if the
                // in-app query fails, nothing is delivered even when subscriptions succeeded,
                // while a failed subscription query is only logged.
                Purchase.PurchasesResult inAppResult = BillingManager.this.billingClient.queryPurchases("inapp");
                Log.i("BillingManager", "Querying purchases elapsed time: " + (System.currentTimeMillis() - currentTimeMillis) + "ms");
                if (BillingManager.this.areSubscriptionsSupported2()) {
                    Purchase.PurchasesResult subsResult = BillingManager.this.billingClient.queryPurchases("subs");
                    Log.i("BillingManager", "Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - currentTimeMillis) + "ms");
                    Log.i("BillingManager", "Querying subscriptions result code: " + subsResult.getResponseCode() + " res: " + subsResult.getPurchasesList().size());
                    if (subsResult.getResponseCode() == 0) {
                        inAppResult.getPurchasesList().addAll(subsResult.getPurchasesList());
                    } else {
                        Log.e("BillingManager", "Got an error response trying to query subscription purchases");
                    }
                } else if (inAppResult.getResponseCode() == 0) {
                    Log.i("BillingManager", "Skipped subscription purchases query since they are not supported");
                } else {
                    Log.w("BillingManager", "queryPurchases() got an error response code: " + inAppResult.getResponseCode());
                }

                BillingManager.this.onQueryPurchasesFinished(inAppResult);
            }
        });
    }
}
