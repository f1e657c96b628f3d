/*
 * Sells the premium subscription through the Play Billing library and also accepts coupon codes
 * that the app's server checks. On create it connects the billing client and queries the one
 * subscription SKU; the buy button is enabled only after that query succeeds. A completed purchase
 * is saved locally, sent to the server and passed to thanksPremium, which records the order ID
 * under LAST_PREMIUM_ORDER_ID. A valid coupon ends in the same place. Failures are shown as
 * alerts, and several of those alerts call finish in their callback.
 */
package org.calvanix.botsyncplus.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.calvanix.baron.Misc;
import org.calvanix.baron.callbacks.Callback;
import org.calvanix.baron.network.UniAPI;
import org.calvanix.baron.network.UniApiJSON;
import org.calvanix.botsyncplus.BotSyncPlus;
import org.calvanix.botsyncplus.R;

public class PurchaseActivity extends AppCompatActivity{

    /**
     * Used to query the price, to launch the billing flow and to recognise the premium purchase in
     * processPurchase.
     */
    private static final String SKU_PREMIUM = "bsp_subs_premium";

    private Context context;
    /**
     * Built in connectToGooglePlay. Its purchase listener passes each result to
     * onPurchasesUpdated.
     */
    private BillingClient mBillingClient;
    private Button buttonBuyPremium;
    private Button buttonCouponApply;
    private EditText couponCode;
    private TextView labelPremiumTitle;
    private TextView labelPremiumDescription;
    private TextView labelPricePremium;
    private TextView labelCoupon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.context = this;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.botsyncplus);
        getSupportActionBar().setTitle("Purchase");

        //labelPremiumTitle
        labelPremiumTitle = (TextView)findViewById(R.id.label_premium_title);
        labelPremiumTitle.setText(BotSyncPlus.t("PREMIUM package"));

        //labelPricePremium
        labelPricePremium = (TextView)findViewById(R.id.label_price_premium);

        //labelPremiumDescription
        labelPremiumDescription = (TextView)findViewById(R.id.label_premium_description);
        labelPremiumDescription.setText(BotSyncPlus.t("Subscription for 1 year"));

        //labelCoupon
        labelCoupon = (TextView)findViewById(R.id.label_coupon);
        labelCoupon.setText(BotSyncPlus.t("Coupon"));

        //buttonBuyPremium
        buttonBuyPremium = (Button)findViewById(R.id.button_buy_premium);
        buttonBuyPremium.setText(BotSyncPlus.t("Buy"));
        buttonBuyPremium.setOnClickListener((View v)->onBuyPremium());

        //buttonCouponApply
        buttonCouponApply = (Button)findViewById(R.id.button_coupon_apply);
        buttonCouponApply.setText(BotSyncPlus.t("Apply"));
        buttonCouponApply.setOnClickListener((View v)->onCouponApply());

        //couponCode
        couponCode = (EditText)findViewById(R.id.coupon_code);
        couponCode.setHint(BotSyncPlus.t("enter code of coupon"));

        // false always builds a new client. The buy button stays disabled until the price query
        // succeeds.
        connectToGooglePlay(false);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    /**
     * Disables the buy button, builds a client unless this is a reconnect with one already
     * present, and starts the connection. A successful setup queries the product; a failed one
     * only shows the response code and leaves the button disabled.
     */
    private void connectToGooglePlay(boolean reconnect){
        buttonBuyPremium.setEnabled(false);
        if(mBillingClient==null || !reconnect){
            mBillingClient = BillingClient.newBuilder(this).setListener((responseCode,purchases)->onPurchasesUpdated(responseCode,purchases)).build();
        }
        mBillingClient.startConnection(new BillingClientStateListener(){
            @Override
            public void onBillingSetupFinished(int responseCode){
                if(responseCode==BillingClient.BillingResponse.OK){
                    queryForProducts();
                }else{
                    Misc.Alert(context,BotSyncPlus.t("Connection failed"),BotSyncPlus.t("Connection to Google Play failed with response code")+" "+responseCode+".",new Callback() {
                        @Override public void Void(){}
                    });
                }
            }
            @Override
            public void onBillingServiceDisconnected(){
                // A reconnect reuses the same client, so its purchase listener stays in place. The
                // button is enabled again only after a new successful query.
                connectToGooglePlay(true);
            }
        });
    }

    /**
     * Asks for details of the single SKU as a subscription type; the answer goes to
     * processProductResponse.
     */
    private void queryForProducts(){
        List<String> skuList = new ArrayList<>();
        skuList.add(SKU_PREMIUM);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        mBillingClient.querySkuDetailsAsync(params.build(),new SkuDetailsResponseListener(){
            @Override
            public void onSkuDetailsResponse(int responseCode,List skuDetailsList){
                processProductResponse(responseCode,skuDetailsList);
            }
        });
    }

    /**
     * Shows the price of the entry whose SKU matches and ignores other entries. The buy button is
     * enabled for any OK response with a non-null list, even an empty one, which leaves the price
     * label with its layout text. Any other result shows an alert that closes the screen.
     */
    private void processProductResponse(int responseCode,List skuDetailsList){
        if(responseCode==BillingClient.BillingResponse.OK && skuDetailsList!=null){
            for(Object item : skuDetailsList){
                SkuDetails skuDetails = (SkuDetails)item;
                String sku = skuDetails.getSku();
                String price = skuDetails.getPrice();
                if(sku.equals(SKU_PREMIUM)){
                    labelPricePremium.setText(price);
                }
            }
            buttonBuyPremium.setEnabled(true);
        }else{
            Misc.AlertInfo(context,BotSyncPlus.t("Failed"),BotSyncPlus.t("Product response with error code")+" "+responseCode+".",new Callback(){
                @Override public void Void(){
                    finish();
                }
            });
        }
    }

    private void onBuyPremium(){
        // isFeatureSupported returns a response code. Only OK lets the flow start; any other code
        // is shown and the flow is skipped.
        int isSubscriptionSupported = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if(isSubscriptionSupported!=BillingClient.BillingResponse.OK){
            Misc.Alert(context,BotSyncPlus.t("Subscriptions failed"),BotSyncPlus.t("This device not supported SUBSCRIPTIONS with error code")+" "+isSubscriptionSupported+".");
            return;
        }
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSku(SKU_PREMIUM).setType(BillingClient.SkuType.SUBS).build();
        // The purchase result does not come back here; it arrives later through the client's
        // listener in onPurchasesUpdated.
        mBillingClient.launchBillingFlow(this,flowParams);
    }

    /**
     * OK with a purchase list handles each purchase in turn. OK with a null list falls through to
     * the generic error alert. Every alert branch here closes the screen from its callback.
     */
    private void onPurchasesUpdated(int responseCode,List<Purchase> purchases){
        if(responseCode==BillingClient.BillingResponse.OK && purchases!=null){
            for(Purchase purchase : purchases){
                processPurchase(purchase);
            }
        }else if(responseCode==BillingClient.BillingResponse.USER_CANCELED){
            Misc.AlertInfo(context,BotSyncPlus.t("Cancelled"),BotSyncPlus.t("User cancelled purchase."),new Callback(){
                @Override public void Void(){
                    finish();
                }
            });
        }else{
            Misc.AlertInfo(context,BotSyncPlus.t("Cancelled"),BotSyncPlus.t("Error code is")+" "+responseCode+".",new Callback(){
                @Override public void Void(){
                    finish();
                }
            });
        }
    }

    /**
     * Stores the raw purchase JSON under a key made of purchase_json_ and the current time to the
     * second. When the server replies, the returned purchase_id is stored under purchase_id_ with
     * the same time string, so the two entries can be matched. Two purchases in the same second
     * would share both keys.
     */
    private void processPurchase(Purchase purchase){
        String originalJson = purchase.getOriginalJson();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String now = sdf.format(new Date());
        BotSyncPlus.getInstance().dbh.option("purchase_json_"+now,originalJson);
        BotSyncPlus.getInstance().API().c("Licence").m("purchaseSave")
                .param("original_json",originalJson)
                .param("current_major",BotSyncPlus.versionMajor)
                .param("current_minor",BotSyncPlus.versionMinor)
                .param("device_id",Misc.deviceId())
                .setProgressLayer(context,BotSyncPlus.t("Processing..."))
                .getObjectAsync(new UniAPI.UniAPIonResult(){
                    @Override public void onResult(UniApiJSON json){
                        BotSyncPlus.getInstance().dbh.option("purchase_id_"+now,json.getString("purchase_id"));
                    }
                });
        // Only the premium SKU records an order ID and shows the thanks alert, and this does not
        // wait for the server reply above. Other SKUs are only saved and sent.
        if(purchase.getSku().equals(SKU_PREMIUM)){
            thanksPremium(purchase.getOrderId());
        }
    }

    /**
     * An empty code is rejected without a request. Otherwise the server's answer counts as valid
     * when its order_id is non-empty, and that ID is then handled the same way as a purchase.
     */
    private void onCouponApply(){
        String code = couponCode.getText().toString();
        if(code.length()>0){
            BotSyncPlus.getInstance().API().c("Licence").m("couponCheck")
                    .param("code",code)
                    .param("current_major",BotSyncPlus.versionMajor)
                    .param("current_minor",BotSyncPlus.versionMinor)
                    .param("device_id",Misc.deviceId())
                    .setProgressLayer(context,BotSyncPlus.t("Checking..."))
                    .getObjectAsync(new UniAPI.UniAPIonResult(){
                        @Override public void onResult(UniApiJSON json){
                            String order_id = json.getString("order_id");
                            if(order_id.length()>0){
                                thanksPremium(order_id);
                            }else{
                                Misc.AlertInfo(context,BotSyncPlus.t("Coupon"),BotSyncPlus.t("Coupon code is invalid!"));
                            }
                        }
                    });
        }else{
            Misc.AlertInfo(context,BotSyncPlus.t("Coupon code"),BotSyncPlus.t("Code is empty!"));
        }
    }

    /**
     * LAST_PREMIUM_ORDER_ID is shared by purchases and coupons, so each success overwrites the
     * previous order ID. The alert's callback then closes the screen.
     */
    private void thanksPremium(String order_id){
        BotSyncPlus.getInstance().dbh.option(BotSyncPlus.LAST_PREMIUM_ORDER_ID,order_id);
        Misc.AlertInfo(context,BotSyncPlus.t("Thank you!"),BotSyncPlus.t("Thanks for subscription."),new Callback(){
            @Override public void Void(){
                finish();
            }
        });
    }
}
