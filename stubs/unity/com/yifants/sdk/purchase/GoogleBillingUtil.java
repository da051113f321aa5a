/*
 * Stand-in for the yifants purchase SDK's GoogleBillingUtil (not on Maven Central), which wraps
 * Google Play Billing. There is no Play Store here: a purchase of a listed item fails with
 * BILLING_UNAVAILABLE unless a test has set what the store answers through answerNextPurchase().
 * A completed purchase goes to the auto-verify VerifyPurchaseUtil, as in the real SDK.
 */
package com.yifants.sdk.purchase;

import android.app.Activity;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.Arrays;
import java.util.List;

public class GoogleBillingUtil {
    private static final GoogleBillingUtil instance = new GoogleBillingUtil();
    private boolean debugAble;
    private boolean autoConsumeAsync;
    private VerifyPurchaseUtil verifyPurchaseUtil;
    private String[] inAppSkus;
    private String[] subsSkus;
    private OnStartSetupFinishedListener startSetupFinishedListener;
    private OnQueryFinishedListener queryFinishedListener;
    private OnQueryUnConsumeOrderListener queryUnConsumeOrderListener;
    private OnPurchaseFinishedListener purchaseFinishedListener;
    private OnConsumeFinishedListener consumeFinishedListener;
    private OnQueryHistoryQurchaseListener queryHistoryQurchaseListener;
    private OnQueryPurchasesAsyncListener queryPurchasesAsyncListener;
    private int requestCode;
    private int nextResponseCode = BillingResponseCode.BILLING_UNAVAILABLE;
    private Purchase nextPurchase;
    private SkuDetails nextDetails;

    public interface OnStartSetupFinishedListener {
        void onSetupSuccess();

        void onSetupFail(int billingResponseCode);

        void onSetupError();
    }

    public interface OnQueryFinishedListener {
        void onQuerySuccess(String itemType, List<SkuDetails> skuDetailsList);

        void onQueryFail(int errorCode, String itemType, List<SkuDetails> skuDetailsList);

        void onQueryError();
    }

    public interface OnQueryUnConsumeOrderListener {
        void onQueryUnConsumeSuccess(int consumeCount, List<GooglePurchase> unComsumeOrderInfos);

        void onQueryUnConsumeFail(int code, String msg);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseCompleted(int requestCode, Purchase purchase);

        void onPurchaseFailed(int code);

        void onPurchaseCanceled();

        void onPurchasePending(int requestCode, Purchase purchase);

        void onPurchaseError(String errorMsg);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeSuccess(String purchaseToken);

        void onConsumeFail(int code, String purchaseToken);

        void onRepeatConsume(String purchaseToken);
    }

    public interface OnQueryHistoryQurchaseListener {
        void onPurchaseHistoryResponse(String itemType, int code, List<Purchase> purchaseList);
    }

    public interface OnQueryPurchasesAsyncListener {
        void onQueryPurchasesAsyncCallback(String itemType, List<Purchase> purchaseList);
    }

    public static GoogleBillingUtil getInstance() {
        return instance;
    }

    public GoogleBillingUtil setDebugAble(boolean debugAble) {
        this.debugAble = debugAble;
        return this;
    }

    public GoogleBillingUtil setAutoVerifyPurchase(VerifyPurchaseUtil verifyPurchaseUtil) {
        this.verifyPurchaseUtil = verifyPurchaseUtil;
        return this;
    }

    public GoogleBillingUtil setInAppSKUS(String[] inAppSkus) {
        this.inAppSkus = inAppSkus;
        return this;
    }

    public GoogleBillingUtil setSubsSKUS(String[] subsSkus) {
        this.subsSkus = subsSkus;
        return this;
    }

    public GoogleBillingUtil setAutoConsumeAsync(boolean autoConsumeAsync) {
        this.autoConsumeAsync = autoConsumeAsync;
        return this;
    }

    public GoogleBillingUtil setOnStartSetupFinishedListener(OnStartSetupFinishedListener listener) {
        startSetupFinishedListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryFinishedListener(OnQueryFinishedListener listener) {
        queryFinishedListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryUnConsumeOrderListener(OnQueryUnConsumeOrderListener listener) {
        queryUnConsumeOrderListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnPurchaseFinishedListener(OnPurchaseFinishedListener listener) {
        purchaseFinishedListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnConsumeFinishedListener(OnConsumeFinishedListener listener) {
        consumeFinishedListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryHistoryQurchaseListener(OnQueryHistoryQurchaseListener listener) {
        queryHistoryQurchaseListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryPurchasesAsyncListener(OnQueryPurchasesAsyncListener listener) {
        queryPurchasesAsyncListener = listener;
        return this;
    }

    public GoogleBillingUtil build(Activity activity) {
        return this;
    }

    /**
     * Plays the store's part for the next purchase: its response code and, for OK, the purchase
     * and the bought item's details.
     */
    public void answerNextPurchase(int responseCode, Purchase purchase, SkuDetails details) {
        nextResponseCode = responseCode;
        nextPurchase = purchase;
        nextDetails = details;
    }

    /**
     * In this stub the purchase listener is called synchronously, before this method returns, with
     * the answer set by answerNextPurchase. That answer is used once and then reset to
     * BILLING_UNAVAILABLE. Google Play Billing instead launches a billing flow and delivers the
     * result later through its purchases-updated listener.
     */
    public boolean purchaseInApp(Activity activity, String sku) {
        if (inAppSkus == null || !Arrays.asList(inAppSkus).contains(sku)) {
            purchaseFinishedListener.onPurchaseError("unknown in-app sku: " + sku);
            return false;
        }
        requestCode++;
        int code = nextResponseCode;
        Purchase purchase = nextPurchase;
        SkuDetails details = nextDetails;
        answerNextPurchase(BillingResponseCode.BILLING_UNAVAILABLE, null, null);
        if (code == BillingResponseCode.USER_CANCELED) {
            purchaseFinishedListener.onPurchaseCanceled();
        } else if (code != BillingResponseCode.OK) {
            purchaseFinishedListener.onPurchaseFailed(code);
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            purchaseFinishedListener.onPurchasePending(requestCode, purchase);
        } else {
            purchaseFinishedListener.onPurchaseCompleted(requestCode, purchase);
            if (verifyPurchaseUtil != null) {
                verifyPurchaseUtil.verify(purchase, details);
            }
        }
        return true;
    }
}
