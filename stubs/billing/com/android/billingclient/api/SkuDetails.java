// Stand-in for the Play Billing library (1.x API), which is not served here: only the members
// the app calls. It answers unpaid unless a test has called BillingClient.setTestPurchase.
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
