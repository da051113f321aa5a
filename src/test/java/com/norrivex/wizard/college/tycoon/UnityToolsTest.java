/*
 * Exercises the bridge methods the game's script layer calls on UnityTools: messages back to the
 * script layer, store purchases with server verification and analytics, event tracking, video ads,
 * rating, links, device id and time. Each test reads two static recorders in call order:
 * UnityPlayer.sent holds one {object, method, argument} array per message, and YFDataAgent.calls
 * holds one array per data-agent call with the method name first. Because these recorders and the
 * debug and ad-loaded flags are static, startGame resets them before a fresh activity is built.
 */
package com.norrivex.wizard.college.tycoon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.fineboost.sdk.dataacqu.YFDataAgent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;
import com.yifants.sdk.purchase.GoogleBillingUtil;
import com.yifants.sdk.purchase.VerifyPurchaseUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

/** Unity's part: calls UnityTools as the game's C# code does, on a MainActivity that Robolectric starts. */
@RunWith(RobolectricTestRunner.class)
public class UnityToolsTest {
    /**
     * The purchase context handed to SetPurchase; its purchase_id and rank_id reappear in the
     * first-purchase user properties checked in verifiedFirstPurchaseIsTrackedAndSavedOnce.
     */
    private static final String CONTEXT = "{\"dollar\":1.99,\"purchase_type\":2,\"purchase_id\":\"gem_1\",\"rank_id\":\"r5\"}";
    private MainActivity activity;
    private UnityTools tools;

    @Before
    public void startGame() {
        // Cleared first so messages and calls recorded by an earlier test don't shift the indexes
        // the assertions use.
        UnityPlayer.sent.clear();
        YFDataAgent.calls.clear();
        MainActivity.isDebug = false;
        UnityTools.hasLoadADSucceeded = false;
        // setup() takes the activity through create, start and resume, so UnityTools finds a
        // running MainActivity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tools = new UnityTools();
        // Every message then names "Android2Unity" as its target object, which assertSent expects.
        tools.SetCallbackPath("Android2Unity");
    }

    private void assertSent(String method, String arg) {
        // Removes the oldest message, so consecutive assertSent calls check messages in the order
        // they were sent.
        assertArrayEquals(new String[] {"Android2Unity", method, arg}, UnityPlayer.sent.remove(0));
    }

    /** Init, then the store answers OK with this purchase token for gem_1 at US$1.99. */
    private void buy(String token) throws Exception {
        tools.Init(new String[] {"gem_1"});
        // Queues the store's answer for the next PurchaseInApp: an OK result, a purchase whose
        // orderId is "GPA." plus the token, and details priced at 1990000 micros, which is 1990000
        // / 1000000 = 1.99 USD.
        GoogleBillingUtil.getInstance().answerNextPurchase(BillingResponseCode.OK,
                new Purchase("{\"orderId\":\"GPA." + token + "\",\"productId\":\"gem_1\",\"purchaseToken\":\"" + token + "\"}", "sig"),
                new SkuDetails("{\"productId\":\"gem_1\",\"type\":\"inapp\",\"price\":\"US$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}"));
        tools.PurchaseInApp("gem_1");
    }

    /**
     * Checks that the i-th data-agent call is trackEvents and parses its third element, the
     * event's property JSON.
     */
    private JsonObject event(int i) {
        Object[] call = YFDataAgent.calls.get(i);
        assertEquals("trackEvents", call[0]);
        return JsonParser.parseString((String) call[2]).getAsJsonObject();
    }

    /**
     * A map argument reaches the script layer as JSON text, a null argument as an empty string,
     * and Send2Unity's text unchanged.
     */
    @Test
    public void messagesGoToTheCallbackObject() {
        tools.SetCallbackPath("Shop");
        tools.CallUnity("OnData", Collections.singletonMap("a", 1));
        tools.CallUnity("OnNull", null);
        tools.Send2Unity("OnText", "hi");
        assertArrayEquals(new String[] {"Shop", "OnData", "{\"a\":1}"}, UnityPlayer.sent.get(0));
        assertArrayEquals(new String[] {"Shop", "OnNull", ""}, UnityPlayer.sent.get(1));
        assertArrayEquals(new String[] {"Shop", "OnText", "hi"}, UnityPlayer.sent.get(2));
    }

    /**
     * With no store answer queued the purchase fails as BILLING_UNAVAILABLE, and a sku not passed
     * to Init fails with an error text; neither tracks an event, even though a purchase context is
     * set.
     */
    @Test
    public void unpaidPurchaseFailsAndUnknownItemIsAnError() {
        tools.Init(new String[] {"gem_1"});
        tools.SetPurchase(CONTEXT);
        tools.PurchaseInApp("gem_1");
        tools.PurchaseInApp("gold_9");
        assertSent("OnPurchaseFailed", "onPurchaseFailed : " + BillingResponseCode.BILLING_UNAVAILABLE);
        assertSent("OnPurchaseFailed", "onPurchaseError : unknown in-app sku: gold_9");
        assertTrue(UnityPlayer.sent.isEmpty());
        assertTrue(YFDataAgent.calls.isEmpty());
    }

    /**
     * A USER_CANCELED answer is reported as a quit rather than a failure.
     */
    @Test
    public void cancelledPurchaseQuits() {
        tools.Init(new String[] {"gem_1"});
        GoogleBillingUtil.getInstance().answerNextPurchase(BillingResponseCode.USER_CANCELED, null, null);
        tools.PurchaseInApp("gem_1");
        assertSent("OnPurchaseQuit", "onPurchaseCanceled");
    }

    /**
     * tokA is never confirmed, so after OnPurchaseCompleted the verification reports OnVerifyError
     * carrying the purchase JSON, exactly one event is tracked with purchase_handle "failed", and
     * IsFirstPurchaseTime still returns true.
     */
    @Test
    public void purchaseNotConfirmedByServerIsAVerifyError() throws Exception {
        tools.SetPurchase(CONTEXT);
        buy("tokA");
        assertSent("OnPurchaseCompleted", "tokA");
        String[] verify = UnityPlayer.sent.remove(0);
        assertEquals("OnVerifyError", verify[1]);
        assertEquals("GPA.tokA", JsonParser.parseString(verify[2]).getAsJsonObject().get("orderId").getAsString());
        assertEquals("failed", event(0).get("purchase_handle").getAsString());
        assertEquals(1, YFDataAgent.calls.size());
        assertTrue(tools.IsFirstPurchaseTime());
    }

    /**
     * confirm makes verification accept that token; the first verified purchase tracks a success
     * event with price, currency and order id, sets the flag in the "ansd" preferences and sets
     * the first-purchase user properties once.
     */
    @Test
    public void verifiedFirstPurchaseIsTrackedAndSavedOnce() throws Exception {
        tools.SetPurchase(CONTEXT);
        VerifyPurchaseUtil.getInstance().confirm("tokB");
        buy("tokB");
        assertSent("OnPurchaseCompleted", "tokB");
        assertEquals("OnVerifyFinish", UnityPlayer.sent.remove(0)[1]);
        JsonObject purchase = event(0);
        assertEquals("success", purchase.get("purchase_handle").getAsString());
        assertEquals(1.99f, purchase.get("purchase_price").getAsFloat(), 0.001f);
        assertEquals("USD", purchase.get("purchase_currency").getAsString());
        assertEquals("GPA.tokB", purchase.get("purchase_order_id").getAsString());
        assertTrue(activity.getSharedPreferences("ansd", 0).getBoolean("IsFirstPurchaseTime", false));
        assertEquals("trackUserSetOnce", YFDataAgent.calls.get(1)[0]);
        JsonObject first = JsonParser.parseString((String) YFDataAgent.calls.get(1)[1]).getAsJsonObject();
        assertEquals("gem_1", first.get("first_purchase_id").getAsString());
        assertEquals("r5", first.get("first_purchase_rank").getAsString());

        VerifyPurchaseUtil.getInstance().confirm("tokC");
        buy("tokC");
        // The second purchase adds one call, for 3 in all (event, set-once, event), so the
        // first-purchase properties are not sent again.
        assertEquals(3, YFDataAgent.calls.size());
        assertEquals("success", event(2).get("purchase_handle").getAsString());
    }

    /**
     * An empty purchase context still lets verification finish, but no data-agent call is made and
     * IsFirstPurchaseTime stays true.
     */
    @Test
    public void emptyPurchaseJsonTracksNothing() throws Exception {
        tools.SetPurchase("");
        VerifyPurchaseUtil.getInstance().confirm("tokD");
        buy("tokD");
        assertSent("OnPurchaseCompleted", "tokD");
        assertEquals("OnVerifyFinish", UnityPlayer.sent.get(0)[1]);
        assertTrue(YFDataAgent.calls.isEmpty());
        assertTrue(tools.IsFirstPurchaseTime());
    }

    /**
     * JSON strings pass through as given; a map given to TrackEvents arrives as JSON text, while a
     * map given to TrackUserSet arrives as the map itself, as the fifth call shows.
     */
    @Test
    public void trackingCallsReachTheDataAgent() {
        tools.TrackEvents("level", "{\"l\":2}");
        tools.TrackEvents("shop", (Object) Collections.singletonMap("coin", 5));
        tools.TrackUserSetOnce("{\"a\":1}");
        tools.TrackUserSet("{\"b\":2}");
        tools.TrackUserSet(Collections.singletonMap("c", (Object) 3));
        tools.TrackUserAdd("{\"d\":4}");
        assertArrayEquals(new Object[] {"trackEvents", "level", "{\"l\":2}"}, YFDataAgent.calls.get(0));
        assertArrayEquals(new Object[] {"trackEvents", "shop", "{\"coin\":5}"}, YFDataAgent.calls.get(1));
        assertArrayEquals(new Object[] {"trackUserSetOnce", "{\"a\":1}"}, YFDataAgent.calls.get(2));
        assertArrayEquals(new Object[] {"trackUserSet", "{\"b\":2}"}, YFDataAgent.calls.get(3));
        assertArrayEquals(new Object[] {"trackUserSet", Collections.singletonMap("c", 3)}, YFDataAgent.calls.get(4));
        assertArrayEquals(new Object[] {"trackUserAdd", "{\"d\":4}"}, YFDataAgent.calls.get(5));
    }

    /**
     * Adjust logs the event token under a tag built from UnityTools.ADJUST_P and logs nothing
     * under the error tag.
     */
    @Test
    public void adjustEventIsTracked() {
        tools.Adjust("ev1tok");
        assertEquals("ev1tok", ShadowLog.getLogsForTag("Adjust_" + UnityTools.ADJUST_P).get(0).msg);
        assertTrue(ShadowLog.getLogsForTag("Adjust.Error").isEmpty());
    }

    /**
     * HasVideo answers from the hasLoadADSucceeded flag; ShowVideo then reports OnVideoFailed with
     * "no ad network".
     */
    @Test
    public void videoGoesThroughMainActivity() {
        tools.Init(new String[] {"gem_1"});
        assertFalse(tools.HasVideo("shop"));
        UnityTools.hasLoadADSucceeded = true;
        assertTrue(tools.HasVideo("shop"));
        tools.ShowVideo("shop");
        assertSent("OnVideoFailed", "no ad network");
    }

    @Test
    public void showRateAsksPlayStoreForReview() throws Exception {
        tools.ShowRate();
        Intent bound = null;
        // Polls up to 100 times, 20 ms apart, about 2 seconds in all, for the service bind that
        // ShowRate starts.
        for (int i = 0; i < 100 && bound == null; i++) {
            Thread.sleep(20); // Play Core binds from its own thread
            bound = shadowOf(activity.getApplication()).peekNextStartedService();
        }
        assertEquals("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE", bound.getAction());
        assertEquals("com.android.vending", bound.getPackage());
    }

    /**
     * The first OpenUrl starts nothing because no activity resolves the VIEW intent; once a
     * resolver is registered for it, the second call starts the view.
     */
    @Test
    public void openUrlStartsViewerOnlyWhenOneExists() {
        tools.OpenUrl("https://example.org/game");
        assertNull(shadowOf(activity).getNextStartedActivity());
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "browser";
        viewer.activityInfo.name = "browser.View";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/game"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, viewer);
        tools.OpenUrl("https://example.org/game");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/game", started.getDataString());
    }

    /**
     * GetAndroidId returns the ANDROID_ID stored in the secure settings.
     */
    @Test
    public void androidIdFallsBackToSecureSetting() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", tools.GetAndroidId());
    }

    /**
     * CurrentTimeMillis and GetTimeString both give seconds, currentTimeMillis / 1000, compared
     * here within 2 seconds.
     */
    @Test
    public void debugFlagAndTimeInSeconds() {
        assertFalse(tools.IsDebug());
        MainActivity.isDebug = true;
        assertTrue(tools.IsDebug());
        long now = System.currentTimeMillis() / 1000;
        assertEquals(now, tools.CurrentTimeMillis(), 2);
        assertEquals(now, Long.parseLong(UnityTools.GetTimeString()), 2);
    }
}
