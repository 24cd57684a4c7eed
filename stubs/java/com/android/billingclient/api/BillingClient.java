// Stand-in for Google Play Billing Library 3.x (com.android.billingclient:billing), which is not
// served here. No billing service is rebuilt: the client always answers unpaid. Setup, queries,
// the purchase flow and acknowledgement all report BILLING_UNAVAILABLE, and queryPurchases
// returns an empty list, so nothing the app calls can produce a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static final String UNAVAILABLE = "Google Play Billing is not available in this build";

    public static final class Builder {
        private Builder() {
        }

        // No purchase is ever made, so the listener is never called and is not kept.
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            // Builds without checks; the Play library's build() throws when no listener is set or
            // pending purchases are not enabled.
            return new BillingClient();
        }
    }

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult unavailable() {
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, UNAVAILABLE);
    }

    public void startConnection(BillingClientStateListener listener) {
        // The listener runs at once on the caller's thread, before startConnection returns; the
        // Play library calls it asynchronously.
        listener.onBillingSetupFinished(unavailable());
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        listener.onSkuDetailsResponse(unavailable(), new ArrayList<SkuDetails>());
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return unavailable();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(unavailable());
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<Purchase>());
    }
}
