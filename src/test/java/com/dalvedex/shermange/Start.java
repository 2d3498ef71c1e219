/*
 * Runnable entry points that print rather than assert: each test starts one part of the app inside
 * Robolectric and writes what it logs and shows to standard output. game resolves the launcher
 * activity through the package manager and reports its keep-screen-on flag and any dialog. billing
 * and login start a local BillingServer on a free port, point the static Setting.GET_SETTING_URL
 * at it, wait through Host.await for a result, print it and stop the server.
 */
package com.dalvedex.shermange;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import billingserver.BillingServer;
import piwi.tw.inappbilling.factory.f1758play.ITaskResultS;
import piwi.tw.inappbilling.factory.f1758play.Login;
import piwi.tw.inappbilling.ingame.PiwiBillingMainActivity;
import piwi.tw.inappbilling.util.Setting;

/**
 * The start: runs the game and the billing screens in Robolectric, their Android host, and prints
 * what they log and show. mvn test -Dtest=Start#game (or #billing, #login).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The Robolectric application, used for the package manager and for building intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void printLogs() {
        // Routes every log line to the console so a run shows what the app logged.
        ShadowLog.stream = System.out;
    }

    /** The game, from its launcher intent. */
    @Test
    public void game() throws Exception {
        // Uses the launcher intent from the manifest, so whichever activity it names is started
        // rather than a fixed class.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity game = Robolectric.buildActivity(type, launcher).setup().get();
        // Drains work the start posted before the window flags and dialog are read.
        shadowOf(Looper.getMainLooper()).idle();
        boolean screenOn = (game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        System.out.println("started " + type.getName() + ", screen kept on: " + screenOn + ", dialog: " + dialog());
    }

    /** The billing screens, opened by an app with its extras, against the server stand-in. */
    @Test
    public void billing() throws Exception {
        // Port 0 lets the server take a free port; the settings URL must point at it before the
        // screen is built.
        BillingServer server = new BillingServer(0);
        Setting.GET_SETTING_URL = server.getSettingUrl();
        Intent intent = new Intent(context, PiwiBillingMainActivity.class).putExtra("product", "17app8")
                .putExtra("userid", "demo_user").putExtra("facextra", "start").putExtra("acctsrc", "piwi");
        Activity main = Robolectric.buildActivity(PiwiBillingMainActivity.class, intent).setup().get();
        TextView notice = main.findViewById(main.getResources().getIdentifier("noticeTextView", "id", main.getPackageName()));
        // The notice gets text only once the settings reply has been handled, so it serves as the
        // ready signal.
        Host.await(() -> notice.getText().length() > 0);
        System.out.println("notice: " + notice.getText());
        print((ViewGroup) main.getWindow().getDecorView());
        server.stop();
    }

    /** An app's login through the account calls, against the server stand-in. */
    @Test
    public void login() throws Exception {
        BillingServer server = new BillingServer(0);
        Setting.GET_SETTING_URL = server.getSettingUrl();
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        ITaskResultS[] received = new ITaskResultS[1];
        // The constructor starts the call; the lambda keeps the result the observer receives,
        // which await polls for.
        new Login(app, "17app8", result -> received[0] = result, "AABB1234", "CC123456", "piwi");
        Host.await(() -> received[0] != null);
        // The delivered result is the Login itself, so it is cast back to read its fields.
        Login login = (Login) received[0];
        System.out.println("login result: " + login.getResult() + ", msg: " + login.getMsg() + ", userId: " + login.getUserId());
        server.stop();
    }

    /**
     * Walks the view tree depth first, printing each WebView's visibility and last loaded URL and
     * each visible TextView's text; Buttons and EditTexts are TextViews and print too, while
     * hidden text views are skipped.
     */
    private static void print(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            if (view instanceof WebView) {
                System.out.println("ad view " + (view.getVisibility() == View.VISIBLE ? "shows " : "hidden, ")
                        + shadowOf((WebView) view).getLastLoadedUrl());
            } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
                System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
            } else if (view instanceof ViewGroup) {
                print((ViewGroup) view);
            }
        }
    }

    /**
     * Title and message of the newest alert dialog, or "none".
     */
    private static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "none" : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }
}
