// Stand-in for Google Play Billing Library 3.x: the product details callback. The stand-in
// BillingClient calls it with BILLING_UNAVAILABLE and an empty list.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
