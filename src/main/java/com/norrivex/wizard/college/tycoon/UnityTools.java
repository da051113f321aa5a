/*
 * Bridges a Unity game to Android services. Unity calls public methods on an instance, and replies
 * go back through UnityPlayer.UnitySendMessage to the object named by callback. Init stores the
 * instance in ins and builds the verification and billing helpers. PurchaseInApp starts a purchase
 * whose outcome is relayed to Unity; the verification callbacks then fill in the record stored
 * earlier by SetPurchase and send it as a "purchase" analytics event. A SharedPreferences flag
 * lets the first verified purchase also be reported once as user properties, and the remaining
 * methods wrap ads via MainActivity, in-app review, device id, URL opening and analytics calls.
 */
package com.norrivex.wizard.college.tycoon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.fineboost.sdk.dataacqu.YFDataAgent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;
import com.yifants.sdk.purchase.GoogleBillingUtil;
import com.yifants.sdk.purchase.GooglePurchase;
import com.yifants.sdk.purchase.VerifyPurchaseUtil;

import java.util.List;
import java.util.Map;

public class UnityTools {
    /**
     * Used only as the suffix of the log tag in Adjust; while it is null the tag reads
     * "Adjust_null".
     */
    public static String ADJUST_P;
    /**
     * Returned as-is by GetAdsPlatform; empty until something assigns it.
     */
    public static String AdsPlatform = "";
    public static boolean hasLoadADSucceeded = false;
    /**
     * Assigned only in Init, so it stays null until Init has run once.
     */
    public static UnityTools ins;
    /**
     * Unity object that receives every Send2Unity message; it is static, so SetCallbackPath
     * changes it for all instances.
     */
    private static String callback = "Android2Unity";
    com.yifants.sdk.purchase.GoogleBillingUtil billingUtil;
    /**
     * Filled from Unity's JSON by SetPurchase. The verification callbacks then write price,
     * currency, order id and outcome into this same object, so one record is reused until the next
     * SetPurchase.
     */
    private UnityPurchaseJsonBase lastPurchase;
    VerifyPurchaseUtil verifyPurchaseUtil;

    public void SetCallbackPath(String path) {
        callback = path;
        log("InitCallbackPath..." + path);
    }

    /**
     * The stored key means the opposite of the method: it holds true once a first purchase has
     * been recorded. It defaults to false, so a fresh install returns true until
     * SaveFirstPurchaseTime runs.
     */
    public boolean IsFirstPurchaseTime() {
        SharedPreferences sp = MainActivity.ins.getSharedPreferences("ansd", Context.MODE_PRIVATE);
        return !sp.getBoolean("IsFirstPurchaseTime", false);
    }
    
    /**
     * commit writes synchronously, so the flag is on disk before the first-purchase record below
     * is built.
     */
    public void SaveFirstPurchaseTime() {
        SharedPreferences sp = MainActivity.ins.getSharedPreferences("ansd", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("IsFirstPurchaseTime", true);
        editor.commit();
    }
    
    /**
     * Always returns false, so Unity never sees an interstitial as available.
     */
    public boolean HasInterstitial(String position) {
        return false;
    }

    /**
     * Must run before PurchaseInApp, because billingUtil is null until here; a null skus array
     * throws at skus.length.
     */
    public void Init(String[] skus) {
        ins = this;
        log("Init..." + skus.length);
        for (int i = 0; i < skus.length; i++) {
            log("Init..." + skus[i]);
        }
        // Built first because the billing builder below takes it for automatic verification; 15 is
        // the limit handed to setMaxVerifyTime.
        verifyPurchaseUtil = VerifyPurchaseUtil.getInstance()
            .setMaxVerifyTime(15)
            .setOnVerifyPurchaseListener(new VerifyPurchaseUtil.OnVerifyPurchaseListener() {

                @Override
                public void onVerifyFinish(GooglePurchase purchase) {
                    log("onVerifyFinish : " + purchase.getPrice());
                    // Unity receives the whole GooglePurchase serialized to JSON by Gson.
                    CallUnity("OnVerifyFinish", purchase);
                    if (lastPurchase != null) {
                        // Example: "US$4.99" becomes "4.99", then 4.99f. If parsing fails, such as
                        // a price with no digits or "1.2.3", the exception is swallowed and
                        // purchase_price keeps the value from Unity's JSON.
                        try {
                            // Keep only digits and the decimal point of the formatted price
                            String priceStr = purchase.getPrice();
                            StringBuffer buffer = new StringBuffer();
                            for(int i=0; i<priceStr.length(); i++) {
                                char ch = priceStr.charAt(i);
                                if(ch == '.') {
                                    buffer.append(ch);
                                }else if(ch>='0' && ch <='9') {
                                    buffer.append(ch);
                                }
                            }
                            priceStr = buffer.toString();
                            lastPurchase.purchase_price = Float.parseFloat(priceStr);
                        } catch (Exception e) {
                        }
                        // Set outside the try, so currency, order id and the "success" status are
                        // still recorded when the price can't be parsed.
                        lastPurchase.purchase_currency = purchase.getPriceCurrencyCode();
                        lastPurchase.purchase_order_id = purchase.getOrderId();
                        lastPurchase.purchase_handle = "success";
                        TrackEvents("purchase", lastPurchase);
                    }
                    // The flag is saved before the record is built, so any later verified purchase
                    // skips this block.
                    if (lastPurchase != null && IsFirstPurchaseTime()) {
                        SaveFirstPurchaseTime();
                        
                        UnityFirstPurchaseJsonBase fj = new UnityFirstPurchaseJsonBase();
                        
                        // Date is Unix seconds as a string; the map is the constant "map01", not
                        // taken from lastPurchase.
                        fj.first_purchase_date = GetTimeString();
                        fj.first_purchase_map = "map01";
                        fj.first_purchase_dollar = lastPurchase.dollar;
                        fj.first_purchase_id = lastPurchase.purchase_id;
                        // The int purchase_type widens into a float field, for example 2 becomes
                        // 2.0.
                        fj.first_purchase_type = lastPurchase.purchase_type;
                        fj.first_purchase_rank = lastPurchase.rank_id;
                        
                        // Goes to the Object overload, which serializes fj with Gson.
                        TrackUserSetOnce(fj);
                    }
                }

                @Override
                public void onVerifyError(int errorCode, GooglePurchase purchase) {
                    // Unity gets the purchase as JSON, or "" if it is null. The tracked record
                    // keeps any price and currency from Unity and is marked "failed".
                    CallUnity("OnVerifyError", purchase);
                    if (lastPurchase != null) {
                        lastPurchase.purchase_handle = "failed";
                        TrackEvents("purchase", lastPurchase);
                    }
                }
            })
            .build(MainActivity.ins);

        // Every listener below either logs, forwards to Unity, or does nothing; query, consume and
        // history results are not used.
        billingUtil =
            com.yifants.sdk.purchase.GoogleBillingUtil.getInstance()
                .setDebugAble(MainActivity.isDebug) // 是否开启调试模式
                .setAutoVerifyPurchase(verifyPurchaseUtil) // 是否开启自动校验功能,校验谷歌服务器返回订单票据有效性
                .setInAppSKUS(skus)
                /**
                 *            SKU列表
                 */
                .setSubsSKUS(null) //订阅类商品列表
                .setAutoConsumeAsync(true) // 自动消耗一次性商品
                .setOnStartSetupFinishedListener(new GoogleBillingUtil.OnStartSetupFinishedListener() {
                    @Override
                    public void onSetupSuccess() {
                        // Setup results are only logged; Unity is not told whether billing is
                        // ready.
                        log("onSetupSuccess");
                    }

                    @Override
                    public void onSetupFail(int billingResponseCode) {
                        log("onSetupFail " + billingResponseCode);
                    }

                    @Override
                    public void onSetupError() {
                        log("onSetupError ");
                    }
                })
                .setOnQueryFinishedListener(new GoogleBillingUtil.OnQueryFinishedListener() {
                    @Override
                    public void onQuerySuccess(String itemType,
                                               List<SkuDetails> skuDetailsList) {}

                    @Override
                    public void onQueryFail(int errorCode, String itemType,
                                            List<SkuDetails> skuDetailsList) {}

                    @Override
                    public void onQueryError() {}
                })
                .setOnQueryUnConsumeOrderListener(new GoogleBillingUtil.OnQueryUnConsumeOrderListener() {

                    @Override
                    public void onQueryUnConsumeSuccess(int consumeCount,
                                                        List<GooglePurchase> unComsumeOrderInfos) {
                    }

                    @Override
                    public void onQueryUnConsumeFail(int code, String msg) {
                    }
                })
                .setOnPurchaseFinishedListener(new GoogleBillingUtil.OnPurchaseFinishedListener() {
                    @Override
                    public void onPurchaseCompleted(int requestCode, Purchase purchase) {
                        // Unity receives only the purchase token; verification and the purchase
                        // event follow through verifyPurchaseUtil.
                        log("onPurchaseCompleted  " + purchase.getPurchaseToken());
                       //商品购买成功逻辑处理
                    	Send2Unity("OnPurchaseCompleted", purchase.getPurchaseToken());
                    }

                    @Override
                    public void onPurchaseFailed(int code) {
                        // Failures and errors share the OnPurchaseFailed method; the prefix of the
                        // argument tells them apart.
                        log("onPurchaseFailed  " + code);
                        //商品购买失败逻辑处理
                        Send2Unity("OnPurchaseFailed", "onPurchaseFailed : " + code);
                    }

                    @Override
                    public void onPurchaseCanceled() {
                        //用户取消购买
                        log("onPurchaseCanceled  ");
                      // Cancellation uses its own Unity method, OnPurchaseQuit, not
                      // OnPurchaseFailed.
                      Send2Unity("OnPurchaseQuit", "onPurchaseCanceled");
                    }

                    // Pending purchases send nothing to Unity.
                    @Override
                    public void onPurchasePending(int requestCode, Purchase purchase) {
                        //商品购买等待中逻辑处理
                    }

                    @Override
                    public void onPurchaseError(String errorMsg) {
                        log("onPurchaseError  " + errorMsg);
                        //商品购买异常逻辑处理
                        Send2Unity("OnPurchaseFailed", "onPurchaseError : " + errorMsg);
                    }
                })
                .setOnConsumeFinishedListener(new GoogleBillingUtil.OnConsumeFinishedListener() {
                    @Override
                    public void onConsumeSuccess(String purchaseToken) {}

                    @Override
                    public void onConsumeFail(int code, String purchaseToken) {}

                    @Override
                    public void onRepeatConsume(String purchaseToken) {}
                })
                .setOnQueryHistoryQurchaseListener(new GoogleBillingUtil.OnQueryHistoryQurchaseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(String itemType, int code, List<Purchase> purchaseList) {}
                })
                .setOnQueryPurchasesAsyncListener(new GoogleBillingUtil.OnQueryPurchasesAsyncListener() {
                    @Override
                    public void onQueryPurchasesAsyncCallback(String itemType, List<Purchase> purchaseList) {}
                })
                .build(MainActivity.ins);
    }

    /**
     * Needs Init first. The result arrives later as OnPurchaseCompleted, OnPurchaseFailed or
     * OnPurchaseQuit. Without an earlier SetPurchase, lastPurchase is null and verification tracks
     * no purchase event.
     */
    public void PurchaseInApp(String item) {
        log("PurchaseInApp -> " + item);
        billingUtil.purchaseInApp(MainActivity.ins, item);
    }

    /**
     * Malformed JSON is swallowed and keeps the previous lastPurchase. A null or empty string
     * makes Gson return null, which clears it.
     */
    public void SetPurchase(String json) {
        try {
            Gson gson = new Gson();
            lastPurchase = gson.fromJson(json, UnityPurchaseJsonBase.class);
        } catch (Exception e) {
        }
    }

    /**
     * e is the event token passed to AdjustEvent; any failure is logged and not rethrown.
     */
    public void Adjust(String e) {
        try {
            AdjustEvent adjustEvent = new AdjustEvent(e);
            Adjust.trackEvent(adjustEvent);
            Log.w("Adjust_" + ADJUST_P, e);
        } catch (Exception ex) {
            Log.e("Adjust.Error", ex.toString());
        }
    }

    public String GetAdsPlatform() {
        return AdsPlatform;
    }

    /**
     * Only logs the position; no ad is shown.
     */
    public void ShowInterstitial(String position, int pruchaseTime) {
        log("ShowInterstitial " + position);
    }

    public void ShowRate(){
        log( "ShowRate" );

        ReviewManager manager = MainActivity.isDebug ? ReviewManagerFactory.create( MainActivity.ins) : ReviewManagerFactory.create( MainActivity.ins);
        // The review takes two steps: request ReviewInfo asynchronously, then launch with it. If
        // the request fails, nothing happens and Unity isn't told.
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                manager.launchReviewFlow(MainActivity.ins, reviewInfo);
            }
        });

    }

    public void ShowVideo(String position) {
        // HasVideo is called only for this log line; ShowAD runs whether or not an ad is ready.
        log("ShowVideo " + HasVideo(position));
        MainActivity.ins.ShowAD();
    }

    /**
     * Any exception from HasAD results in false.
     */
    public boolean HasVideo(String position) {
        log("HasVideo.Start :  " + position);
        boolean hasVideo = false;
        try {
            hasVideo = MainActivity.ins.HasAD();
            log("HasVideo.end " + position + "    " + hasVideo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasVideo;
    }

    public boolean IsDebug() {
        return MainActivity.isDebug;
    }

    /**
     * Returns whole seconds, not milliseconds: for example 12345678 ms divides to 12345.
     */
    public long CurrentTimeMillis() {
        long nowMillis = System.currentTimeMillis()/1000;
        return nowMillis;
    }

    /**
     * Prefers the advertising id. getAdvertisingIdInfo throws when called on the main thread or
     * when Play services fail, and any exception falls back to Settings.Secure.ANDROID_ID.
     */
    public String GetAndroidId() {
        String androidId = "";
        try {
            androidId = AdvertisingIdClient
                    .getAdvertisingIdInfo(MainActivity.ins).getId();
        } catch (Exception e) {
            androidId = Settings.Secure.getString(MainActivity.ins.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    public void OpenUrl(String url) {
        Uri u = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, u);
        // If no installed activity can handle the URI, the call does nothing.
        if (i.resolveActivity(MainActivity.ins.getPackageManager()) != null) {
            MainActivity.ins.startActivity(i);
        }
    }

    /**
     * Calls methodName on the Unity object named by callback; any exception is logged, not thrown.
     */
    protected void Send2Unity(String methodName, String args) {
        try {
            UnityPlayer.UnitySendMessage(callback, methodName, args);
            Log.w("Send2Unity", callback + "_" +methodName + "_" + args);
        } catch (Exception e) {
            Log.w("Send2Unity Error", e.toString());
        }
    }

    /**
     * A null object is sent as an empty string; serialization errors are swallowed without a log.
     */
    protected void CallUnity(String methodName, Object o) {
        try {
            if (o != null) {
                String json = new Gson().toJson(o);
                Send2Unity(methodName, json);
            } else
                Send2Unity(methodName, "");
        } catch (Exception e) {
        }
    }

    /**
     * Same seconds unit as CurrentTimeMillis, as a decimal string.
     */
    public static String GetTimeString() {
        return String.valueOf(System.currentTimeMillis()/1000);
    }
    
    /**
     * SDK exceptions are logged along with the event id and payload.
     */
    public void TrackEvents(String eventId, String json) {
        try {

            log("Android TrackEvents : " + eventId + "    " + json);
            YFDataAgent.trackEvents(eventId, json);
        } catch (Exception e) {
            log("Android TrackEvents Error: " + eventId + "    " + json + "    " + e.toString());
        }
    }
    /**
     * Calls such as TrackEvents("purchase", lastPurchase) resolve here because the argument is not
     * a String; null is sent as "".
     */
    public void TrackEvents(String eventId, Object data) {
        try {
            if (data != null) {
                String json = new Gson().toJson(data);
                TrackEvents(eventId, json);
            } else {
                TrackEvents(eventId, "");
            }
        } catch (Exception e) {
            log("Android TrackEvents Error: " + eventId + "    " + data + "    " + e.toString());
        }
    }
    /**
     * Null data is ignored; the object is serialized twice, once to send and once to log.
     */
    public void TrackUserSetOnce(Object data) {
        if(data != null) {
            try {
                Gson gson = new Gson();
                YFDataAgent.trackUserSetOnce(  gson.toJson(data));
                log("Android TrackUserSetOnce Gson: " + gson.toJson(data));
            } catch (Exception e) {
                log("Android TrackUserSetOnce Error: " + data + "    " + e.toString());
            }
        }
    }
    /**
     * The size call is inside the try, so a null map ends in a logged error rather than an
     * exception to the caller.
     */
    public void TrackUserSetOnce(Map<String, Object> maps) {
        try {
            YFDataAgent.trackUserSetOnce(maps);
            log("Android TrackUserSetOnce: Map<String, Object> maps : " + maps.size());
        } catch (Exception e) {
            log("Android TrackUserSetOnce Error: " + e.toString());
        }
    }
    /**
     * Unlike the overloads above, this one and the ones below have no try, so SDK exceptions reach
     * the caller.
     */
    public void TrackUserSetOnce(String json) {
        YFDataAgent.trackUserSetOnce(  json);
    }
    public void TrackUserSet(String json) {
        YFDataAgent.trackUserSet(json);
        log("Android TrackUserSet:   "+json);
    }
    public void TrackUserSet(Map<String, Object> map) {
        YFDataAgent.trackUserSet(map);
        log("Android TrackUserSet: Map<String, Object> maps : " + map.size());
    }
    public void TrackUserAdd(String json) {
        YFDataAgent.trackUserAdd(json);
    }

    /**
     * Gson payload for the one-time first-purchase properties; each field name becomes a JSON key.
     */
    public class UnityFirstPurchaseJsonBase{
        public String first_purchase_date ;
        public String first_purchase_map ;
        public float  first_purchase_dollar ;
        public String  first_purchase_id;
        /**
         * Holds the int purchase_type widened to float.
         */
        public float first_purchase_type;
        public String first_purchase_rank;
    }
    /**
     * Unity's JSON is mapped onto these fields by name; keys missing from the JSON leave 0 or
     * null. Non-static, so each instance belongs to a UnityTools.
     */
    public class UnityPurchaseJsonBase {
        public int coin;
        public int crystal;
        public int gem;
        public int holy_water;
        public float dollar;
        public int purchase_type;
        public String purchase_id;
        public String map_id ;
        public String rank_id;
        public String purchase_order_id;
        public String purchase_currency;
        public float purchase_price;
        public String purchase_handle;
        public int is_debug;
    }

    /**
     * All logging is at warn level under a single tag.
     */
    private void log(String s) {
        Log.w("--->Android UnityTools ", s);
    }

    /**
     * Only writes a log line.
     */
    public void TestStart() {
        Log.w("---> UnityTools ", "Test Start");
    }
}
