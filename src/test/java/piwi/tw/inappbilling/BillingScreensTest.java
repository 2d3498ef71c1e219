/*
 * Robolectric tests of the billing screens against a local BillingServer. Each test starts a fresh
 * server, points the settings URL at it and clears the ContentSetting observers, since both are
 * static and outlive a test. Robolectric records started activities without launching them, so
 * each next screen is built by hand from the intent the previous one started. Host.await drains
 * the main looper repeatedly until a view changes, an intent is started or an alert appears, and
 * the expected texts are the server's answers.
 */
package piwi.tw.inappbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvedex.shermange.Host;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import billingserver.BillingServer;
import piwi.tw.inappbilling.billingcp.ProductItemChoiceActivity;
import piwi.tw.inappbilling.billingcp.ServiceChoiceActivity;
import piwi.tw.inappbilling.ingame.InGameMainActivity;
import piwi.tw.inappbilling.ingame.PiwiBillingMainActivity;
import piwi.tw.inappbilling.util.PiwiInAppBillingMainActivity;
import piwi.tw.inappbilling.util.ResourceUtil;
import piwi.tw.inappbilling.util.Setting;
import piwi.tw.inappbilling.util.UIHandler;
import piwi.tw.inappbilling.util.WebViewActivity;
import piwi.tw.inappbilling.util.urlcontent.ContentSetting;

@RunWith(RobolectricTestRunner.class)
public class BillingScreensTest {
    private BillingServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 gives every test its own free port.
        server = new BillingServer(0);
        Setting.GET_SETTING_URL = server.getSettingUrl();
        ContentSetting.createInstance().unRegisterAll();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Finds a view by its resource id name, resolved through ResourceUtil.
     */
    private static <T extends View> T view(Activity activity, String name) {
        return activity.findViewById(ResourceUtil.getId(activity, name));
    }

    /**
     * Opens the main screen with the extras the game passes and returns once the notice has text,
     * which marks the settings reply as handled.
     */
    private PiwiBillingMainActivity openMain(String product) throws Exception {
        Intent intent = new Intent().putExtra("product", product).putExtra("userid", "u1")
                .putExtra("facextra", "fx").putExtra("acctsrc", "piwi");
        PiwiBillingMainActivity main = Robolectric.buildActivity(PiwiBillingMainActivity.class, intent).setup().get();
        TextView notice = view(main, "noticeTextView");
        Host.await(() -> notice.getText().length() > 0);
        return main;
    }

    /** The in-game screen of a server-side product, once it shows the card fields. */
    private InGameMainActivity openInGameServerSide() throws Exception {
        // For 17app8 the in-game path shows card fields, and the confirm button turning visible
        // marks them ready.
        PiwiBillingMainActivity main = openMain("17app8");
        view(main, "btnMyCardInGame").performClick();
        InGameMainActivity inGame = Robolectric.buildActivity(InGameMainActivity.class, awaitStarted(main)).setup().get();
        Button confirm = view(inGame, "btnInGameConfirm");
        Host.await(() -> confirm.getVisibility() == View.VISIBLE);
        return inGame;
    }

    /**
     * Waits until the activity has started another one and takes that intent off the queue, so a
     * later call waits for a fresh one.
     */
    private static Intent awaitStarted(Activity activity) throws Exception {
        Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Returns the newest shown AlertDialog other than previous, skipping ProgressDialogs because
     * they are AlertDialog subclasses; passing the last alert seen makes a test wait for the next
     * one.
     */
    private static AlertDialog awaitAlert(AlertDialog previous) throws Exception {
        AlertDialog[] shown = new AlertDialog[1];
        Host.await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                    shown[0] = (AlertDialog) dialog;
                }
            }
            return shown[0] != null && shown[0] != previous;
        });
        return shown[0];
    }

    /**
     * Presses the positive button and drains the looper so its handler's effects, such as
     * finishing the screen, can be seen.
     */
    private static void ok(AlertDialog alert) {
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fires the client's callbacks for a successful load, then runs what they posted.
     */
    private static void pageLoaded(WebView page) {
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Reads a page from the server over HTTP, outside the WebView.
     */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void mainScreenShowsTheNoticeAndTheAdAndSavesTheUser() throws Exception {
        PiwiBillingMainActivity main = openMain("17app8");
        assertEquals("17app8 公告：MyCard 儲值加贈 10% 點數", ((TextView) view(main, "noticeTextView")).getText().toString());
        WebView ad = view(main, "advWebView");
        assertEquals(View.VISIBLE, ad.getVisibility());
        // The ad URL carries the product from the extras.
        assertEquals(server.getBaseUrl() + "/adv?product=17app8", shadowOf(ad).getLastLoadedUrl());
        assertEquals("u1", main.getSharedPreferences(Setting.APPNAME, 0).getString("userid", null));

        // A main screen started without extras stores the defaults, overwriting the saved user and
        // product.
        Robolectric.buildActivity(PiwiBillingMainActivity.class).setup();
        SharedPreferences saved = main.getSharedPreferences(Setting.APPNAME, 0);
        assertEquals(Setting.USERIDDEFAULT, saved.getString("userid", null));
        assertEquals(Setting.PRODUCTDEFAULT, saved.getString("product", null));
    }

    @Test
    public void myCardBillingLeadsFromTheProductsToTheServicesToThePaymentPage() throws Exception {
        PiwiBillingMainActivity main = openMain("17app8");
        // Each step builds the next screen from the intent the previous click started.
        view(main, "btnMyCardBilling").performClick();
        ProductItemChoiceActivity products = Robolectric.buildActivity(ProductItemChoiceActivity.class, awaitStarted(main)).setup().get();
        LinearLayout productList = view(products, "billingLayout");
        assertEquals(3, productList.getChildCount()); // the ad and two products
        // Child 0 is the ad, so the first product is at index 1.
        Button first = (Button) productList.getChildAt(1);
        assertEquals("金幣 數量:100 價格 30元", first.getText().toString());

        first.performClick();
        ActivityController<ServiceChoiceActivity> services =
                Robolectric.buildActivity(ServiceChoiceActivity.class, awaitStarted(products)).setup();
        // A pause and resume cycle, to check that the service buttons are not added again.
        services.pause().resume();
        LinearLayout serviceList = view(services.get(), "serviceLayout");
        assertEquals(2, serviceList.getChildCount()); // the ad and the one service selling at 30, once
        assertEquals("MyCard 會員扣點", ((Button) serviceList.getChildAt(1)).getText().toString());

        serviceList.getChildAt(1).performClick();
        Intent page = shadowOf(services.get()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The page opens with CLEAR_TOP, and its URL joins the service MCMEM01, price 30 and item
        // gold100 chosen on the way with the main screen's extras u1, fx and piwi.
        assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(server.getBaseUrl() + "/billing?serviceid=MCMEM01&price=30&item=gold100&trackId=shermange-android"
                + "&product=17app8&userid=u1&facextra=fx&acctSrc=piwi", page.getStringExtra("url"));
    }

    @Test
    public void paymentPageShowsCloseOnlyOnceTheResultHasLoaded() throws Exception {
        String url = server.getBaseUrl() + "/billing?serviceid=CREDIT02&price=100&item=gold350&product=17app8";
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", url)).setup().get();
        WebView page = view(web, "webvInGame");
        Button close = view(web, "btnCloseWebView");
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        pageLoaded(page);
        // After the first page loads, the close button stays invisible.
        assertEquals(View.INVISIBLE, close.getVisibility());

        // The result link is taken from the page's own HTML and given to the client as a
        // navigation; loading that result page is what shows close.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(fetch(url));
        assertTrue(link.find());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.getBaseUrl() + link.group(1));
        pageLoaded(page);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void paymentPageReportsATimeoutAndAMissingAddress() throws Exception {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", "http://127.0.0.1:9/slow")).setup().get();
        WebView page = view(web, "webvInGame");
        // The limit is static, so it is restored in finally to keep it from reaching later tests.
        Setting.LOAD_PAGE_TIMEOUT_SEC = 0;
        try {
            // The timeout is driven by calling onPageStarted directly; the alert text is -1,
            // "timeout" and the URL joined by colons.
            shadowOf(page).getWebViewClient().onPageStarted(page, "http://127.0.0.1:9/slow", null);
            AlertDialog first = awaitAlert(null);
            assertEquals("-1:timeout:http://127.0.0.1:9/slow", message(first));
            // A second page start shows a second alert naming the new URL.
            shadowOf(page).getWebViewClient().onPageStarted(page, "http://127.0.0.1:9/next", null);
            assertEquals("-1:timeout:http://127.0.0.1:9/next", message(awaitAlert(first)));
        } finally {
            Setting.LOAD_PAGE_TIMEOUT_SEC = 20;
        }

        // Takes the alert still showing so the next wait skips it.
        AlertDialog timeout = awaitAlert(null);
        // A null url extra is reported by an alert instead of a load.
        Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", (String) null)).setup();
        assertEquals("url == null", message(awaitAlert(timeout)));
    }

    @Test
    public void inGameServerSideSendsTheCardAndShowsTheServersAnswer() throws Exception {
        InGameMainActivity inGame = openInGameServerSide();
        Button confirm = view(inGame, "btnInGameConfirm");

        ((EditText) view(inGame, "edtID")).setText("MCA0000001");
        ((EditText) view(inGame, "edtPWD")).setText("0000000000");
        // The first password is refused, and the screen stays open after OK.
        confirm.performClick();
        AlertDialog refused = awaitAlert(null);
        assertEquals("卡號或密碼錯誤", message(refused));
        ok(refused);
        assertFalse(inGame.isFinishing());

        ((EditText) view(inGame, "edtPWD")).setText("1234567890");
        // The second password gives the success alert, and OK on it closes the screen.
        confirm.performClick();
        AlertDialog paid = awaitAlert(refused);
        assertEquals("儲值成功", message(paid));
        ok(paid);
        assertTrue(inGame.isFinishing());
    }

    @Test
    public void inGameServerSideReportsACardServerThatDoesNotAnswer() throws Exception {
        InGameMainActivity inGame = openInGameServerSide();
        Button confirm = view(inGame, "btnInGameConfirm");

        // Stopping the server before confirm makes the card call fail.
        server.stop();
        confirm.performClick();
        // the task reports the failure, then the screen reports the reply that is not there
        Host.await(() -> ShadowDialog.getShownDialogs().stream().filter(d -> !(d instanceof ProgressDialog)).count() == 2);
        // awaitAlert picks the last shown alert; OK on it finishes the screen, and no progress
        // dialog may still be showing.
        ok(awaitAlert(null));
        assertTrue(inGame.isFinishing());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void inGameWebSideOpensThePaymentPageWithTheServersCodes() throws Exception {
        // For product piwi the in-game screen starts the payment page itself and finishes.
        PiwiBillingMainActivity main = openMain("piwi");
        view(main, "btnMyCardInGame").performClick();
        InGameMainActivity inGame = Robolectric.buildActivity(InGameMainActivity.class, awaitStarted(main)).setup().get();
        String url = awaitStarted(inGame).getStringExtra("url");
        // The URL must carry an authCode and hash from the server, facId GFD0001 and the user id
        // u1 as facMemId.
        assertTrue(url, url.matches(Pattern.quote(server.getBaseUrl()) + "/ingameweb\\?authCode=\\w+&facId=GFD0001&facMemId=u1&hash=\\w+"));
        assertTrue(fetch(url).contains("AppBillingResult"));
        assertTrue(inGame.isFinishing());
    }

    @Test
    public void aFailingServerAndBadJsonAreReportedByAnAlertThatClosesTheScreen() throws Exception {
        // Opening and closing a socket on port 0 gives a port with nothing listening, so the
        // settings fetch cannot connect.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Setting.GET_SETTING_URL = "http://127.0.0.1:" + closed + "/GetSettingsSv?product=";
        UIHandler.UI_HANDLER = null; // the first handler is then made on the task's background thread
        // The failure shows an Error alert and a toast, and OK on the alert finishes the screen.
        PiwiBillingMainActivity main = Robolectric.buildActivity(PiwiBillingMainActivity.class).setup().get();
        AlertDialog alert = awaitAlert(null);
        assertEquals("Error", String.valueOf(shadowOf(alert).getTitle()));
        assertNotNull(ShadowToast.getTextOfLatestToast());
        ok(alert);
        assertTrue(main.isFinishing());

        // A result extra that is not JSON makes the products screen show an alert, and OK closes
        // that screen too.
        Intent badJson = new Intent().putExtra("result", "<html>maintenance</html>");
        ProductItemChoiceActivity products = Robolectric.buildActivity(ProductItemChoiceActivity.class, badJson).setup().get();
        ok(awaitAlert(alert));
        assertTrue(products.isFinishing());
    }

    @Test
    public void theBaseActivitysBackKeyMovesTheTaskToTheBack() {
        // Back must be consumed and move the task to the back without finishing the activity.
        PiwiInAppBillingMainActivity screen = Robolectric.buildActivity(PiwiInAppBillingMainActivity.class).setup().get();
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(screen).isTaskMovedToBack());
        assertFalse(screen.isFinishing());
    }
}
