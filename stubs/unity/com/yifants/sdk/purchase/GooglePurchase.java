/*
 * Stand-in for the yifants purchase SDK's GooglePurchase (not on Maven Central): a bought item as
 * the verifier reports it, made from the store's Purchase and the item's SkuDetails. Gson turns it
 * into the JSON that UnityTools sends to Unity, so it holds plain strings and numbers only.
 */
package com.yifants.sdk.purchase;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

public class GooglePurchase {
    private final String orderId;
    private final String productId;
    private final String purchaseToken;
    private final String price;
    private final String priceCurrencyCode;
    private final long priceAmountMicros;

    GooglePurchase(Purchase purchase, SkuDetails details) {
        orderId = purchase.getOrderId();
        productId = purchase.getProducts().isEmpty() ? null : purchase.getProducts().get(0);
        purchaseToken = purchase.getPurchaseToken();
        price = details == null ? null : details.getPrice();
        priceCurrencyCode = details == null ? null : details.getPriceCurrencyCode();
        priceAmountMicros = details == null ? 0 : details.getPriceAmountMicros();
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getOrderId() {
        return orderId;
    }
}
