/*
 * Robolectric tests of the game activity and its bridge. Each test starts a fresh AppActivity with
 * setup(), then drives it through ExternalMethods static calls or a directly built BillingManager.
 * Most outcomes are checked by searching ShadowLog for phrases under the "zyclog" and
 * "BillingClient" tags, or by reading the newest alert dialog, so the assertions depend on those
 * exact log texts. BillingClient also takes addOwnedPurchase here to seed owned purchases.
 * Main-looper work runs only when idle() is called, so the order of posts and idles is part of
 * each scenario.
 */
package com.dalvedex.shermange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.WindowManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.dalvedex.base.ExternalMethods;
import com.dalvedex.util.BillingManager;
import com.dalvedex.util.Security;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private ActivityController<AppActivity> controller;
    private AppActivity game;

    /**
     * Clears the log first so logged() only sees this test's lines; setup() takes the activity
     * through create, start and resume.
     */
    @Before
    public void startGame() {
        ShadowLog.clear();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        game = controller.get();
    }

    /**
     * True when any message under the tag contains text as a substring, so a fragment such as
     * "o4#" matches a longer line.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    /**
     * Message of the newest alert dialog, or null when none has been shown; getMessage gives a
     * CharSequence, hence String.valueOf.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Runs every task already queued on the paused main looper, including callbacks posted there
     * by billing.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startKeepsScreenOnConnectsBillingAndQueriesSixProducts() {
        // Starting must set FLAG_KEEP_SCREEN_ON on the window and make the activity the bridge's
        // context.
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertSame(game, ExternalMethods.getContext());
        assertNull(dialogMessage());
        assertTrue(logged("zyclog", "Google Play Connection Setup successful"));
        // The details query that follows a successful connection must have returned six products.
        assertTrue(logged("zyclog", "details count: 6"));
    }

    @Test
    public void payLaunchesTheFlowForTheProductWithOrderChannelAndPrice() {
        // Traced by the expected log: price 6900 gives 69, and the 0 after it gives the middle
        // part, so the product is 69_0_shermange; the order string joins order42, 7 and that same
        // 0 with #.
        ExternalMethods.ActivatePayActivity("order42", "http://127.0.0.1/verify", 7, "shermange", "gem", 6900, 0, "sign");
        assertTrue(logged("BillingClient", "purchase flow for 69_0_shermange with order42#7#0"));
        // The flow's result arrives only after idling, and it is logged as a user cancel.
        idle();
        assertTrue(logged("zyclog", "user cancelled the purchase flow"));
    }

    @Test
    public void payRefusesBeforeBillingIsReadyWithoutDetailsAndForAProductNotSold() {
        // The calls are posted so they run while the second activity's setup() drains the main
        // looper: the outer one on the first drain, the nested one on a later drain, at the points
        // the inline comments name.
        List<String> shown = new ArrayList<>();
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            ExternalMethods.ActivatePayActivity("o1", "", 1, "", "", 600, 0, ""); // billing has not answered yet
            shown.add(dialogMessage());
            main.post(() -> {
                ExternalMethods.ActivatePayActivity("o2", "", 1, "", "", 600, 0, ""); // set up, no details yet
                shown.add(dialogMessage());
            });
        });
        // setup() drains the main looper between lifecycle steps, which is what runs the posted
        // calls.
        Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals(Arrays.asList("Google Play Init failed", "Query item details failed"), shown);
        // Neither refusal may reach the purchase flow.
        assertFalse(logged("BillingClient", "purchase flow"));

        ExternalMethods.ActivatePayActivity("o3", "", 1, "", "", 600, 0, ""); // the details were asked again
        // Price 600 gives product 6_0_shermange, and now that details exist the flow starts for
        // o3.
        assertTrue(logged("BillingClient", "6_0_shermange with o3#1#0"));
        // The 9 makes the id 6_9_shermange, which matches none of the queried details, so nothing
        // is launched for o4.
        ExternalMethods.ActivatePayActivity("o4", "", 1, "", "", 600, 9, "");
        assertTrue(logged("zyclog", "found no relative skuDetails"));
        assertFalse(logged("BillingClient", "o4#"));
    }

    @Test
    public void loginStatusChangeChecksOwnedPurchasesAndRefusesPendingAndForgedOnes() throws Exception {
        // One owned purchase has purchaseState 2, logged as pending; the other carries a signature
        // that fails verification, logged as bad.
        BillingClient.addOwnedPurchase(new Purchase("{\"purchaseToken\":\"pending\",\"purchaseState\":2}", "c2ln"));
        BillingClient.addOwnedPurchase(new Purchase("{\"purchaseToken\":\"forged\"}", "Zm9yZ2Vk"));

        // With the second argument 0 no purchase query is made; the call with 1 below triggers it.
        ExternalMethods.onAccountLoginStatusChanged("google", 0, "player", 0, "", "", "http://127.0.0.1:1/verify");
        idle();
        assertFalse(logged("zyclog", "Querying inApp purchases"));

        ExternalMethods.onAccountLoginStatusChanged("google", 1, "player", 0, "", "", "http://127.0.0.1:1/verify");
        idle();
        assertTrue(logged("zyclog", "Purchase still pending"));
        assertTrue(logged("zyclog", "signature is bad"));
        // Neither purchase may be sent to the verify address or consumed.
        assertFalse(logged("zyclog", "callGooglePayVerify"));
        assertFalse(logged("zyclog", "Consumption successful"));
    }

    @Test
    public void storeResultsReachTheListenerOnlyWhenOk() throws Exception {
        List<List<Purchase>> updates = new ArrayList<>();
        BillingManager manager = new BillingManager(game, new BillingManager.BillingUpdatesListener() {
            public void onPurchasesUpdated(List<Purchase> purchases) { updates.add(purchases); }
            public void onBillingClientSetupFinished() { }
            public void onConsumeFinished(BillingResult result, String token) { }
        });
        List<Purchase> bought = Arrays.asList(new Purchase("{\"purchaseToken\":\"t\"}", "s"));
        // Only an OK result passes its list to the listener; a cancel and other codes are only
        // logged, with the numeric code in the failure message.
        manager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), bought);
        manager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        // A raw code 6 shows that the failure log prints whatever code it gets.
        manager.onPurchasesUpdated(result(6), null);
        assertEquals(Arrays.asList(bought), updates);
        assertTrue(logged("zyclog", "user cancelled the purchase flow"));
        assertTrue(logged("zyclog", "purchase flow failed:6"));
    }

    @Test
    public void aTokenIsConsumedOnce() throws Exception {
        List<String> consumed = new ArrayList<>();
        BillingManager manager = new BillingManager(game, new BillingManager.BillingUpdatesListener() {
            public void onPurchasesUpdated(List<Purchase> purchases) { }
            public void onBillingClientSetupFinished() { }
            public void onConsumeFinished(BillingResult result, String token) { consumed.add(token + ":" + result.getResponseCode()); }
        });
        // Lets the new manager's connection finish before anything is consumed.
        idle();
        Purchase purchase = new Purchase("{\"purchaseToken\":\"once\"}", "s");
        BillingClient.addOwnedPurchase(purchase);
        // Two consumes of the same token before the looper runs give a single callback, so a token
        // already being consumed is not sent again.
        manager.consumeAsync(purchase);
        manager.consumeAsync(purchase);
        idle();
        assertEquals(Arrays.asList("once:0"), consumed);
        // Once consumed, the purchase is no longer owned, so a later consume is answered with 8,
        // the BillingResponseCode ITEM_NOT_OWNED.
        manager.consumeAsync(purchase);
        idle();
        assertEquals(Arrays.asList("once:0", "once:8"), consumed);
    }

    @Test
    public void securityAcceptsOnlyTheKeysOwnSignature() throws Exception {
        // Signs the way verifyPurchase checks, SHA1withRSA over the JSON bytes with a fresh RSA
        // pair; only the exact signed text may pass, and empty data or an empty key returns false
        // before any key is built.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update("{\"orderId\":\"1\"}".getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);

        assertTrue(Security.verifyPurchase(key, "{\"orderId\":\"1\"}", signature));
        assertFalse(Security.verifyPurchase(key, "{\"orderId\":\"2\"}", signature));
        assertFalse(Security.verifyPurchase(key, "", signature));
        assertFalse(Security.verifyPurchase("", "{\"orderId\":\"1\"}", signature));
    }

    @Test
    public void bridgeAnswersTheEngine() {
        // Package name and version come from the manifest as Robolectric loads it, and "en" is
        // Robolectric's default locale.
        assertEquals("com.dalvedex.shermange", ExternalMethods.getAppPackageName());
        assertEquals("1.0", ExternalMethods.getAppPackageVersion());
        assertEquals("en", ExternalMethods.getAppSystemLocalLanguage());
        assertNotNull(ExternalMethods.getAppExternalFilesPath());
        // With no active network the status string must be empty.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("", ExternalMethods.getSystemNetworkMainStatus());
        // Setting the orientation and reading it back must round-trip for both values.
        ExternalMethods.resetDeviceOrientation(3);
        assertEquals(3, ExternalMethods.getDeviceOrientation());
        ExternalMethods.resetDeviceOrientation(1);
        assertEquals(1, ExternalMethods.getDeviceOrientation());

        // Opening a URL must start an ACTION_VIEW intent carrying exactly that address.
        ExternalMethods.openURLInSystemExplorer("http://127.0.0.1/news");
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/news", browser.getDataString());
    }

    @Test
    public void alertShowsAndDestroyEndsTheBillingConnection() {
        game.alert("Thanks for playing");
        assertEquals("Thanks for playing", dialogMessage());
        // Destroying the activity must end the billing connection, which the client logs.
        controller.destroy();
        assertTrue(logged("BillingClient", "connection ended"));
    }

    /**
     * Builds a BillingResult with only a response code, for calling onPurchasesUpdated directly.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }
}
