/*
 * Stand-in for the yifants purchase SDK's VerifyPurchaseUtil (not on Maven Central), which asks the
 * maker's server whether a Google Play order is genuine. There is no such server here, so every
 * order is reported not verified, except one whose token a test has passed to confirm(), as the
 * server would after checking it.
 */
package com.yifants.sdk.purchase;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.HashSet;
import java.util.Set;

public class VerifyPurchaseUtil {
    /** Error code reported when the server did not confirm the order. */
    public static final int ERROR_NOT_VERIFIED = 1;

    private static final VerifyPurchaseUtil instance = new VerifyPurchaseUtil();
    private final Set<String> confirmedTokens = new HashSet<>();
    private int maxVerifyTime;
    private OnVerifyPurchaseListener listener;

    public interface OnVerifyPurchaseListener {
        void onVerifyFinish(GooglePurchase purchase);

        void onVerifyError(int errorCode, GooglePurchase purchase);
    }

    public static VerifyPurchaseUtil getInstance() {
        return instance;
    }

    public VerifyPurchaseUtil setMaxVerifyTime(int maxVerifyTime) {
        this.maxVerifyTime = maxVerifyTime;
        return this;
    }

    public VerifyPurchaseUtil setOnVerifyPurchaseListener(OnVerifyPurchaseListener listener) {
        this.listener = listener;
        return this;
    }

    public VerifyPurchaseUtil build(Context context) {
        return this;
    }

    /** Plays the server's part for one order: it has checked this purchase token and found it genuine. */
    public void confirm(String purchaseToken) {
        confirmedTokens.add(purchaseToken);
    }

    /** Called by GoogleBillingUtil for each completed purchase when auto-verify is on. */
    void verify(Purchase purchase, SkuDetails details) {
        GooglePurchase googlePurchase = new GooglePurchase(purchase, details);
        if (confirmedTokens.contains(purchase.getPurchaseToken())) {
            listener.onVerifyFinish(googlePurchase);
        } else {
            listener.onVerifyError(ERROR_NOT_VERIFIED, googlePurchase);
        }
    }
}
