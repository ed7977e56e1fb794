/*
 * Drives the login screen under Robolectric against the shared server from BackendTestBase,
 * checking which screen each account type reaches, what the saved user and preferences hold
 * afterwards, the toast for each bad input, automatic login from saved credentials and the
 * password reminder by SMS. Tests either go through the inherited logIn or build LoginActivity
 * themselves and press its views through clickLogin. Server answers arrive asynchronously, so
 * results are polled with waitFor, often through expectToast. All tests share one server, so the
 * reminder test puts the seeded password back before it ends.
 */
package com.solrabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.solrabex.app.activities.ClientActivity;
import com.solrabex.app.activities.DriverActivity;
import com.solrabex.app.activities.LoginActivity;
import com.solrabex.app.entities.User;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends BackendTestBase {

    @Test
    public void riderLogsInToTheRiderScreen() {
        Activity next = logIn("rider@example.com", "rider123");
        assertTrue(next instanceof ClientActivity);
        assertEquals("rider", User.getSavedUser().get("type"));
        assertEquals("rider123", User.getSavedUser().get("password"));
        // A positive stored "srvTime" shows that logging in recorded the server's clock; 0 is the
        // default when the key is absent.
        assertTrue(MyApp.getPrefs().getLong("srvTime", 0) > 0);
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("rider123"))); // the device log keeps no password
    }

    @Test
    public void driverLogsInByPhoneToTheDriverScreen() {
        Activity next = logIn("+995555200002", "driver123");
        assertTrue(next instanceof DriverActivity);
        assertEquals("driver@example.com", User.getSavedUser().get("email"));
        assertEquals("driver123", User.getSavedUser().get("password"));
        // The tolerance of 60000 ms allows up to one minute between the server's clock and the
        // time the app derives from it.
        assertEquals(server.now(), MyApp.getCurSrvTime(), 60000);
    }

    @Test
    public void missingShortOrWrongCredentialsGiveTheirToasts() {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The three attempts run on one screen in turn: an empty login, a 3-character password
        // against the 5-symbol minimum the toast names, and a wrong password of valid length.
        clickLogin(screen, "", "rider123");
        expectToast(R.string.fill_required_fields);
        clickLogin(screen, "rider@example.com", "rid");
        expectToast(R.string.pass_must_be5symbols);
        clickLogin(screen, "rider@example.com", "rider124");
        expectToast(R.string.incorrect_login_or_password);
        // None of the three failures may start a next screen.
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }

    @Test
    public void savedLoginLogsInByItselfAtStart() {
        // Saving credentials before the screen is built makes it prefill the login field and log
        // in on its own.
        new User().set("email", "rider@example.com").set("password", "rider123").save();
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_screen).getVisibility());
        assertEquals("rider@example.com", ((EditText) screen.findViewById(R.id.login_edit_login)).getText().toString());
        // Advances the main looper by 2 s of simulated time so that delayed work on it runs; the
        // server's answer is then polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertTrue(startNext(screen) instanceof ClientActivity);
        // The name can only come from the server's answer, because the saved user held just the
        // email and password.
        assertEquals("Nino", User.getSavedUser().get("name"));
        assertEquals("rider123", User.getSavedUser().get("password"));
    }

    @Test
    public void remindPasswordSendsANewCodeBySms() throws Exception {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        screen.findViewById(R.id.login_text_remind_pass).performClick();
        EditText login = screen.findViewById(R.id.login_forgot_mail);
        assertEquals(View.VISIBLE, login.getVisibility());
        // Baseline count, so that only messages sent during this test are counted and indexed.
        int sent = server.sms.size();
        login.setText("nobody@example.com");
        screen.findViewById(R.id.login_forgot_remind).performClick();
        expectToast(R.string.mail_or_phone_not_registered);
        // An unknown login produces the toast but sends no SMS.
        assertEquals(sent, server.sms.size());

        login.setText("rider@example.com");
        screen.findViewById(R.id.login_forgot_remind).performClick();
        expectToast(R.string.password_sent);
        assertEquals(sent + 1, server.sms.size());
        assertEquals("+995555100001", server.sms.get(sent).phone);
        // The message must end in five digits, the new code.
        assertTrue(server.sms.get(sent).text.matches(".*\\d{5}"));
        // the other tests log in with the seed password
        server.findUser("rider@example.com").put("password", "rider123");
    }

    /**
     * Fills both fields and presses login without waiting; callers poll for the result themselves.
     */
    static void clickLogin(LoginActivity screen, String login, String password) {
        ((EditText) screen.findViewById(R.id.login_edit_login)).setText(login);
        ((EditText) screen.findViewById(R.id.login_edit_password)).setText(password);
        screen.findViewById(R.id.login_button_login).performClick();
    }

    static void expectToast(int id) {
        // Resolving the text from the app's resources makes the comparison hold under whatever
        // locale is active.
        String text = RuntimeEnvironment.getApplication().getString(id);
        // Passes only once the latest toast has this exact text, so an earlier toast with a
        // different text does not satisfy the wait.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
