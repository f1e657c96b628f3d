// Stand-in for the Play Billing library (1.x API), which is not served here: only the members
// the app calls. It answers unpaid unless a test has called BillingClient.setTestPurchase.
package com.android.billingclient.api;

public class BillingFlowParams {

    String sku;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
