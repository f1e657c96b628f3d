// Stand-in for the Play Billing library (1.x API), which is not served here: only the members
// the app calls. It answers unpaid unless a test has called BillingClient.setTestPurchase.
package com.android.billingclient.api;

import org.json.JSONObject;

public class Purchase {

    private final JSONObject json;

    Purchase(JSONObject json) {
        this.json = json;
    }

    public String getOriginalJson() {
        return json.toString();
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }
}
