// Stand-in for the Play Billing library (1.x API), which is not served here: only the members
// the app calls. It answers unpaid unless a test has called BillingClient.setTestPurchase.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
