// Stand-in for Google Play Billing Library 3.x: the purchase callback. The stand-in BillingClient
// never calls it, since it never completes a purchase.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
