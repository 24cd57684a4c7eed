// Stand-in for Google Play Billing Library 3.x: the acknowledgement callback. The stand-in
// BillingClient calls it with BILLING_UNAVAILABLE.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
