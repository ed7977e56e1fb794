/*
 * Walks new riders through registration, from the login screen's register link to the
 * phone-verification dialog, reading codes from the SMS list the shared server records.
 * openRegistration and register fill in and submit the form, and smsCode takes the nth message to
 * a phone and pulls out its five-digit code. The dialog receives that code either by typing or
 * from an SMS_RECEIVED broadcast whose payload smsDeliverPdu builds. Further tests check that
 * destroying the screen unregisters the SMS receiver and that each form error gives its own toast
 * without creating an account.
 */
package com.solrabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.solrabex.app.activities.ClientActivity;
import com.solrabex.app.activities.LoginActivity;
import com.solrabex.app.activities.RegistrationActivity;
import com.solrabex.app.entities.User;
import com.solrabex.stubserver.StubServer;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RegistrationTest extends BackendTestBase {

    /** Opens the registration screen from the login screen's register link, as a user does. */
    private static Activity openRegistration() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button_register).performClick();
        Activity reg = startNext(login);
        assertTrue(reg instanceof RegistrationActivity);
        return reg;
    }

    /**
     * Only the name, email and phone vary; the surname is always the same.
     */
    private static void register(Activity reg, String name, String email, String phone) {
        ((EditText) reg.findViewById(R.id.registration_edit_name)).setText(name);
        ((EditText) reg.findViewById(R.id.registration_edit_surname)).setText("Beridze");
        ((EditText) reg.findViewById(R.id.registration_edit_email)).setText(email);
        ((EditText) reg.findViewById(R.id.registration_edit_phone)).setText(phone);
        reg.findViewById(R.id.registration_button_register).performClick();
    }

    /** Waits for the SMS stand-in's message to this phone and returns the 5-digit code in it. */
    private static String smsCode(String phone, int nth) {
        // Filtering by phone ignores messages that earlier tests sent to other numbers; the wait
        // ends once at least nth such messages exist.
        waitFor(() -> server.sms.stream().filter(s -> s.phone.equals(phone)).count() >= nth);
        // skip(nth - 1) followed by findFirst yields the nth message: for nth 1 nothing is
        // skipped.
        StubServer.Sms sms = server.sms.stream().filter(s -> s.phone.equals(phone)).skip(nth - 1).findFirst().get();
        Matcher m = Pattern.compile("\\d{5}").matcher(sms.text);
        // The message text is the assertion message, so a failure shows what was received.
        assertTrue(sms.text, m.find());
        // The code is the first run of five digits in the text.
        return m.group();
    }

    @Test
    public void newRiderRegistersAndTypesTheSmsCode() {
        Activity reg = openRegistration();
        register(reg, "Nino", "nino@example.com", "+995555300003");
        String code = smsCode("+995555300003", 1);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The phone number is already in the saved user while the dialog still waits for the code.
        assertEquals("+995555300003", User.getSavedUser().get("phoneNumber"));
        ((EditText) dialog.findViewById(R.id.verify_phone_edit_code)).setText(code);
        // Typing the code is enough; no button is pressed before the next screen starts.
        waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null);
        assertFalse(dialog.isShowing());
        Intent next = shadowOf(reg).peekNextStartedActivity();
        // Exactly NEW_TASK with CLEAR_TASK: the next screen starts a fresh task, replacing the
        // login and registration screens in the back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(startNext(reg) instanceof ClientActivity);
        // The SMS code becomes the saved password.
        assertEquals(code, User.getSavedUser().get("password"));
        assertEquals("rider", User.getSavedUser().get("type"));
        assertTrue(server.findUser("+995555300003").optBoolean("phoneConfirmed"));
        assertEquals(server.now(), MyApp.getCurSrvTime(), 60000); // the order card counts from the server's clock
    }

    @Test
    public void changedPhoneGetsANewCodeThatTheIncomingSmsFillsIn() {
        Activity reg = openRegistration();
        register(reg, "Giorgi", "giorgi@example.com", "+995555300004");
        smsCode("+995555300004", 1);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText phone = dialog.findViewById(R.id.verify_phone_edit_phone);
        // The first click enables the phone field; the second, after the edit, submits the new
        // number and asks for a new code.
        dialog.findViewById(R.id.verify_phone_text_change_phone).performClick();
        assertTrue(phone.isEnabled());
        phone.setText("+995555300005");
        dialog.findViewById(R.id.verify_phone_text_change_phone).performClick();
        String code = smsCode("+995555300005", 1);
        // The field turns disabled again once the new number has been taken.
        waitFor(() -> !phone.isEnabled());

        // Imitates the system's SMS delivery: one PDU in "pdus", in the 3gpp format, with the code
        // as the last five characters of the text.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {smsDeliverPdu("+995322000000", "Your Solrabex code: " + code)})
                .putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        // The receiver fills the code field itself, and from there the flow continues just as with
        // typing.
        waitFor(() -> code.equals(((EditText) dialog.findViewById(R.id.verify_phone_edit_code)).getText().toString()));
        waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null);
        // The changed number replaces the first one, both locally and on the server.
        assertEquals("+995555300005", User.getSavedUser().get("phoneNumber"));
        assertTrue(server.findUser("+995555300005").optBoolean("phoneConfirmed"));
    }

    @Test
    public void leavingTheScreenWithTheCodeUntypedReleasesTheSmsReceiver() {
        // Built directly rather than from the login screen, since only the receiver's lifecycle is
        // checked here.
        ActivityController<RegistrationActivity> reg = Robolectric.buildActivity(RegistrationActivity.class).setup();
        register(reg.get(), "Tamar", "tamar@example.com", "+995555300007");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Exactly one SMS receiver is registered while the dialog waits for the code.
        assertEquals(1, receivers("android.provider.Telephony.SMS_RECEIVED"));
        reg.pause().stop().destroy();
        // After destruction, plus a second of looper time for any posted work, no receiver for the
        // action may remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, receivers("android.provider.Telephony.SMS_RECEIVED"));
    }

    @Test
    public void formMistakesAndTakenAccountsEachGiveTheirToast() {
        Activity reg = openRegistration();
        // Each row holds name, email, phone and the expected toast: an empty name, a phone too
        // short, the seeded rider's email, and the seeded rider's phone.
        String[][] cases = {
                {"", "a@example.com", "+995555300006", reg.getString(R.string.fill_required_fields)},
                {"Ana", "a@example.com", "+99555530", reg.getString(R.string.incorrect_phone)},
                {"Ana", "rider@example.com", "+995555300006", reg.getString(R.string.registration_email_is_used)},
                {"Ana", "a@example.com", "+995555100001", reg.getString(R.string.registration_phone_is_used)},
        };
        for (String[] c : cases) {
            // Clearing the toasts keeps a previous row's toast from satisfying this row's wait.
            ShadowToast.reset();
            register(reg, c[0], c[1], c[2]);
            waitFor(() -> c[3].equals(ShadowToast.getTextOfLatestToast()));
        }
        // No row may reach the verification dialog or create the account.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(null, server.findUser("a@example.com"));
    }

    /** A GSM SMS-DELIVER PDU (no SMSC, international sender, 7-bit default alphabet) as a phone receives it. */
    private static byte[] smsDeliverPdu(String from, String text) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Drops the leading "+"; the address is built from the digits alone.
        String digits = from.substring(1);
        o.write(0);
        o.write(0x04);
        // The address length counts digits, not bytes: 12 for a 12-digit number.
        o.write(digits.length());
        o.write(0x91);
        // An odd digit count is padded with "F" so that the last pair is complete, e.g. "12345"
        // becomes "12345F".
        String d = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < d.length(); i += 2)
            o.write(Character.digit(d.charAt(i + 1), 16) << 4 | Character.digit(d.charAt(i), 16));
        o.write(0);
        o.write(0);
        o.write(new byte[] {0x52, 0x10, 0x51, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // The length written is the character count, one septet per character, not the packed byte
        // count.
        o.write(text.length());
        // Packs 7 bits per character: each character is shifted in above the bits still held, and
        // every full byte is written from the bottom. The first character leaves 7 bits; the
        // second makes 14 and writes one byte, keeping 6; 8 characters give exactly 7 bytes.
        int acc = 0, bits = 0;
        for (char c : text.toCharArray()) {
            acc |= c << bits;
            for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8) o.write(acc & 0xff);
        }
        // Leftover bits make a final partial byte: 10 characters are 70 bits, written as 8 full
        // bytes plus this one, 9 in all.
        if (bits > 0) o.write(acc);
        return o.toByteArray();
    }
}
