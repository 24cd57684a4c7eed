// Stand-in for Google Play Billing Library 3.x: an acknowledgement request. The stand-in
// BillingClient answers it with BILLING_UNAVAILABLE, so the token is not kept.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {

    public static final class Builder {
        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            // Builds with no token set, where the Play library's build() throws.
            return new AcknowledgePurchaseParams();
        }
    }

    private AcknowledgePurchaseParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
