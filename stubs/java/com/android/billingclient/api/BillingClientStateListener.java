// Stand-in for Google Play Billing Library 3.x: the setup callback. The stand-in BillingClient
// always calls onBillingSetupFinished with BILLING_UNAVAILABLE.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
