// Stand-in for the Play Billing library (1.x API), which is not served here: only the members
// the app calls. It answers unpaid unless a test has called BillingClient.setTestPurchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface SkuType {
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    /** Order id of the purchase the next billing flow reports; null means the user cancels. */
    private static String testOrderId;

    /** For tests only: makes the next billing flows pay with this order id (null: unpaid). */
    public static void setTestPurchase(String orderId) {
        testOrderId = orderId;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    public int isFeatureSupported(String feature) {
        return BillingResponse.OK;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku, "N/A"));
        }
        responseListener.onSkuDetailsResponse(BillingResponse.OK, details);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (testOrderId == null) {
            listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            return BillingResponse.OK;
        }
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", testOrderId)
                    .put("productId", params.sku)
                    .put("purchaseTime", System.currentTimeMillis());
            listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(new Purchase(json)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return BillingResponse.OK;
    }
}
