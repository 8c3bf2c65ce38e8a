/*
 * Wraps a Play Billing client in a shared instance that is created on first use. Callers set the
 * three listeners, then call build(), which connects and, once connected, queries details for all
 * ten recharge products. purchaseInApp looks up one product's details and launches the purchase
 * flow with them, and the flow's outcome comes back through onPurchasesUpdated. Every result is
 * delivered only through the listeners, so each listener must be set before the event that calls
 * it.
 */
package com.zalrilin.dreamonepiece.platform.defaultplatform;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zalrilin.dreamonepiece.GameActivity;

import java.util.Arrays;
import java.util.List;

/**
 * Google Play 内购: 连接计费服务, 查询商品, 发起购买
 */
public class GoogleBillingUtil implements PurchasesUpdatedListener {

    //充值商品号, 按位置对应 toolId
    private static final String[] inAppSKUS = {"recharge_0", "recharge_1", "recharge_2", "recharge_3",
            "recharge_4", "recharge_5", "recharge_6", "recharge_7", "recharge_8", "recharge_9"};
    /**
     * Created on the first getInstance call and shared afterwards, so listeners set by one caller
     * replace those set by another.
     */
    private static GoogleBillingUtil instance;
    private BillingClient billingClient;
    private OnPurchaseFinishedListener onPurchaseFinishedListener;
    private OnQueryFinishedListener onQueryFinishedListener;
    private OnStartSetupFinishedListener onStartSetupFinishedListener;

    public static GoogleBillingUtil getInstance() {
        if (instance == null) {
            instance = new GoogleBillingUtil();
        }
        return instance;
    }

    public GoogleBillingUtil setOnPurchaseFinishedListener(OnPurchaseFinishedListener listener) {
        onPurchaseFinishedListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryFinishedListener(OnQueryFinishedListener listener) {
        onQueryFinishedListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnStartSetupFinishedListener(OnStartSetupFinishedListener listener) {
        onStartSetupFinishedListener = listener;
        return this;
    }

    /**
     * Each call replaces any earlier client with a new, connecting one. It needs
     * GameActivity.getContext() to return a context, so it must run after the game activity has
     * been created.
     */
    public GoogleBillingUtil build() {
        billingClient = BillingClient.newBuilder(GameActivity.getContext()).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A failed setup stops here, so onSetupSuccess is not called and no product query
                // runs.
                if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                    onStartSetupFinishedListener.onSetupFail(billingResult.getResponseCode());
                    return;
                }
                onStartSetupFinishedListener.onSetupSuccess();
                // Details of all ten products are fetched right after a successful connection; the
                // query listener gets either the list or the failing response code.
                querySkuDetails(Arrays.asList(inAppSKUS), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                        if (result.getResponseCode() == BillingResponseCode.OK) {
                            onQueryFinishedListener.onQuerySuccess(skuDetailsList);
                        } else {
                            onQueryFinishedListener.onQueryFail(result.getResponseCode());
                        }
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection is reported as onSetupError, which carries no code, unlike
                // onSetupFail.
                onStartSetupFinishedListener.onSetupError();
            }
        });
        return this;
    }

    private void querySkuDetails(List<String> skus, SkuDetailsResponseListener listener) {
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus)
                .setType(BillingClient.SkuType.INAPP).build(), listener);
    }

    /**
     * position is the toolId from 0 to 9, so 4 gives recharge_4; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getItemSkuByPosition(int position) {
        return inAppSKUS[position];
    }

    /**
     * Reports onPurchError at once when build() has not run or the client is not ready yet;
     * otherwise it queries this one product so the flow can be launched with its SkuDetails.
     */
    public void purchaseInApp(final Activity activity, String sku) {
        if (billingClient == null || !billingClient.isReady()) {
            onPurchaseFinishedListener.onPurchError();
            return;
        }
        querySkuDetails(Arrays.asList(sku), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                // An OK answer with a null or empty list (an id the store does not know) is also
                // an error; only one id was asked for, so the first entry is used.
                if (result.getResponseCode() == BillingResponseCode.OK && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                    billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build());
                } else {
                    onPurchaseFinishedListener.onPurchError();
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // An OK code with a null list still counts as a failure and is reported through
        // onPurchaseFail with code 0 (OK).
        if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
            onPurchaseFinishedListener.onPurchaseSuccess(purchases);
        } else {
            onPurchaseFinishedListener.onPurchaseFail(billingResult.getResponseCode());
        }
    }

    /**
     * onPurchError means the purchase never started (no client, not ready, or no product details),
     * while onPurchaseFail carries the store's response code from a flow that did start.
     */
    public interface OnPurchaseFinishedListener {
        void onPurchaseSuccess(List<Purchase> purchases);

        void onPurchaseFail(int errorCode);

        void onPurchError();
    }

    public interface OnQueryFinishedListener {
        void onQuerySuccess(List<SkuDetails> skuDetailsList);

        void onQueryFail(int errorCode);

        void onQueryError();
    }

    public interface OnStartSetupFinishedListener {
        void onSetupSuccess();

        void onSetupFail(int errorCode);

        void onSetupError();
    }
}
