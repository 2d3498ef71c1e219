/*
 * Robolectric tests of the account calls Login, Register, Un1758Register and PhoneStatus against a
 * local BillingServer. Each call starts from its constructor with the shared observer and is
 * delivered as its own ITaskResultS result, which the results list collects in order.
 * received(count) waits for the count-th result and returns it typed as the call's class. The
 * static settings URL and the ContentSetting observers are reset before each test because they
 * outlive it.
 */
package piwi.tw.inappbilling.factory.f1758play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import com.dalvedex.shermange.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import billingserver.BillingServer;
import piwi.tw.inappbilling.ingame.PiwiBillingMainActivity;
import piwi.tw.inappbilling.util.Setting;
import piwi.tw.inappbilling.util.urlcontent.ContentSetting;

@RunWith(RobolectricTestRunner.class)
public class AccountCallsTest {
    private BillingServer server;
    private Activity app;
    private final List<ITaskResultS> results = new ArrayList<>();
    /**
     * Method reference for update, so each delivered result is appended in arrival order.
     */
    private final ITaskResultO observer = results::add;

    @Before
    public void startServer() throws Exception {
        server = new BillingServer(0);
        Setting.GET_SETTING_URL = server.getSettingUrl();
        ContentSetting.createInstance().unRegisterAll();
        // A plain activity acts as the calling app, whose dialogs and finishing the tests observe.
        app = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The result the observer received last, once it has received count results. */
    private <T extends ITaskResultS> T received(int count) throws Exception {
        // Waits up to Host's limit, then asserts the exact count so an extra or missing delivery
        // fails.
        Host.await(() -> results.size() >= count);
        assertEquals(count, results.size());
        // T is inferred from the assignment, so a result of another type fails with
        // ClassCastException at the caller.
        @SuppressWarnings("unchecked")
        T last = (T) results.get(count - 1);
        return last;
    }

    @Test
    public void loginWithTheRightAndAWrongPassword() throws Exception {
        // CC123456 is the right password for AABB1234, and "wrong" is refused with the server's
        // message.
        new Login(app, "17app8", observer, "AABB1234", "CC123456", "piwi");
        Login right = received(1);
        assertTrue(right.getResult());
        assertEquals("1758000001", right.getUserId());

        new Login(app, "17app8", observer, "AABB1234", "wrong", "piwi");
        Login wrong = received(2);
        assertFalse(wrong.getResult());
        assertEquals("帳號或密碼錯誤", wrong.getMsg());
    }

    @Test
    public void loginReportsALoginServerThatDoesNotAnswer() throws Exception {
        Login login = new Login(app, "17app8", observer, "AABB1234", "CC123456", "piwi");
        received(1);
        // With the server stopped, calling update with the settings subject makes the Login ask
        // again, and that failure arrives as a second, negative result.
        server.stop();
        login.update(ContentSetting.createInstance());
        assertFalse(this.<Login>received(2).getResult());
    }

    @Test
    public void settingsThatAreNotJsonOrDoNotComeAreReportedOnTheCaller() throws Exception {
        PiwiBillingMainActivity.MAIN_ACTIVITY = null; // the game has not opened the billing screens
        // This path answers text that is not JSON, so the settings cannot be read, and OK on the
        // alert closes the calling app.
        Setting.GET_SETTING_URL = server.getBaseUrl() + "/notice?product=";
        new Login(app, "17app8", observer, "AABB1234", "CC123456", "piwi");
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isFinishing());

        server.stop();
        new Login(app, "17app8", observer, "AABB1234", "CC123456", "piwi");
        Host.await(() -> ShadowDialog.getShownDialogs().size() == 3); // the first report, then the task's and the settings' reports
        // No result reaches the observer when the settings never arrive.
        assertTrue(results.isEmpty());
    }

    @Test
    public void registerMakesANewAccountEachCall() throws Exception {
        new Register(app, "17app8", observer);
        Register first = received(1);
        new Register(app, "17app8", observer);
        Register second = received(2);
        assertTrue(first.getResult());
        assertTrue(second.getResult());
        // Each Register gets a new user id and a new account id.
        assertNotEquals(first.getUserId(), second.getUserId());
        assertNotEquals(first.getAccountId(), second.getAccountId());
    }

    @Test
    public void un1758RegisterBindsOneAccountToAnotherAlliancesUser() throws Exception {
        new Un1758Register(app, "17app8", "fb-42", "facebook", observer);
        Un1758Register first = received(1);
        new Un1758Register(app, "17app8", "fb-42", "facebook", observer);
        Un1758Register again = received(2);
        new Un1758Register(app, "17app8", "fb-43", "facebook", observer);
        Un1758Register other = received(3);
        assertTrue(first.getResult());
        // The same alliance user maps to the same account every time, while a different one gets
        // another.
        assertEquals(first.get1758UserId(), again.get1758UserId());
        assertEquals(first.getAccountId(), again.getAccountId());
        assertNotEquals(first.getAccountId(), other.getAccountId());
    }

    @Test
    public void phoneStatusIsReportedAndReachesItsObserver() throws Exception {
        new PhoneStatus(app, "17app8", observer);
        assertTrue(received(1) instanceof PhoneStatus);
        // The server records each report, and its gameId is the product passed in.
        assertEquals(1, server.getPhoneReports().size());
        assertEquals("17app8", server.getPhoneReports().get(0).get("gameId"));
    }
}
