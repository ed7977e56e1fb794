/*
 * Exercises the rider's history and profile screens, the update prompt and the home-screen
 * shortcut against the shared server, whose users, orders and seed JSON the tests edit directly. A
 * test typically logs in, opens a screen from the drawer with open, which calls tick first so the
 * new request gets a distinct id, and then polls with waitFor for the server's answer.
 * restoreServer runs after each test to put back the seeded rider, empty the orders, reset the
 * advertised latest version to 29 and return the locale to English. That keeps each test's outcome
 * independent of the order in which the tests run.
 */
package com.solrabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrabex.app.activities.HistoryActivity;
import com.solrabex.app.activities.LoginActivity;
import com.solrabex.app.activities.ProfileActivity;
import com.solrabex.app.entities.User;
import com.solrabex.app.widgets.CircularImageView;
import com.solrabex.stubserver.StubServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The rider's history and profile screens and the frame's update prompt and shortcut, against the stand-in server. */
public class RiderScreensTest extends BackendTestBase {

    /** A new request gets its own id (ids are elapsedRealtime). */
    private static void tick() {
        // Only Robolectric's clock moves, so the ids differ without any real waiting.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
    }

    /** Tests here change the rider and add orders on the server: each starts from the data file's state. */
    @After
    public void restoreServer() throws Exception {
        // Copying the seed's first user through a JSON string gives a separate object, so later
        // edits to the stored rider never reach the seed.
        server.users.put(1L, new JSONObject(server.seed.getJSONArray("users").getJSONObject(0).toString()));
        server.orders.clear();
        // Seed edits made by the update-prompt test are undone here as well.
        server.seed.put("appLatestVersion", 29);
        MyApp.setLocale("en");
    }

    private static JSONObject riderOf() {
        // Reads the rider as the server currently holds it, so edits made during the test show up.
        return server.users.get(1L);
    }

    /** Opens a screen from the rider's drawer menu item, as startActivityForResult asked. */
    private static <T extends Activity> ActivityController<T> open(Activity from, int menuId, Class<T> type) {
        tick();
        from.findViewById(menuId).performClick();
        // Builds the next screen from the intent given to startActivityForResult, so the extras
        // the client sent reach it and the client stays the caller a result can be fed back to.
        Intent next = shadowOf(from).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(type, next).setup();
    }

    @Test
    public void historyListsOrdersRatesOneAndRepeatsOneIntoTheForm() throws Exception {
        Activity client = logIn("rider@example.com", "rider123");
        // Times are set relative to now, so every order's age is fixed whenever the test runs.
        long now = System.currentTimeMillis(), riderId = riderOf().getLong("id");
        // as the server keeps them after a finished (unrated) trip and a cancelled order
        server.orders.put(501L, new JSONObject().put("id", 501).put("riderId", riderId).put("driverId", 2).put("status", "tripFinished")
                .put("pickUpAddress", "Freedom Square, Tbilisi, Georgia").put("pickUpLat", 41.6934).put("pickUpLng", 44.8015)
                .put("dropOffAddress", "Tbilisi International Airport, Tbilisi, Georgia").put("dropOffLat", 41.6692).put("dropOffLng", 44.9547)
                .put("currency", "GEL").put("amount", 25).put("distance", 12.34).put("waitingTime", 150000)
                .put("createdTime", now - 3600000).put("tripFinishTime", now - 1800000));
        // The cancelled order has no driver, drop-off, amount or distance.
        server.orders.put(502L, new JSONObject().put("id", 502).put("riderId", riderId).put("status", "canceled")
                .put("pickUpAddress", "Vake Park, Tbilisi, Georgia").put("pickUpLat", 41.7113).put("pickUpLng", 44.7505)
                .put("currency", "GEL").put("createdTime", now - 600000));
        // A copy of 501 with the same times, differing only by its id and a rate of -1.
        server.orders.put(503L, new JSONObject(server.orders.get(501L).toString()).put("id", 503).put("rate", -1)); // rating declined

        HistoryActivity history = open(client, R.id.menu_history, HistoryActivity.class).get();
        ListView list = history.findViewById(R.id.history_list_view);
        waitFor(() -> list.getChildCount() == 3);
        // The rows are expected in descending id order: 503, 502, 501.
        View declined = list.getChildAt(0), cancelled = list.getChildAt(1), finished = list.getChildAt(2);
        // A rate of -1 hides the rating control, just as cancelling does.
        assertFalse(declined.findViewById(R.id.history_item_rating).isShown());
        assertEquals("Cancelled", ((TextView) cancelled.findViewById(R.id.history_item_status)).getText().toString());
        assertFalse(cancelled.findViewById(R.id.history_item_rating).isShown());
        // Worked numbers: distance 12.34 shows as "12.3 km", amount 25 as "25.0 GEL", and
        // waitingTime 150000 ms, which is 2.5 minutes, as "2 min".
        assertEquals("12.3 km / 25.0 GEL / 2 min", ((TextView) finished.findViewById(R.id.history_item_status)).getText().toString());
        assertEquals("Tbilisi International Airport, Tbilisi, Georgia",
                ((TextView) finished.findViewById(R.id.history_item_to_addr)).getText().toString());

        TextView rating = finished.findViewById(R.id.history_item_rating);
        assertTrue(rating.isShown());
        rating.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) dialog.findViewById(R.id.rating_dialog_rating)).setRating(4);
        ((EditText) dialog.findViewById(R.id.rating_dialog_comment)).setText("Nice ride");
        // Moves the clock so that the rating request's id differs from the history request's.
        tick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals(4.0, server.orders.get(501L).getDouble("rate"), 0);
        assertEquals("Nice ride", server.orders.get(501L).getString("rateComment"));
        // The row shows the new rating without the list being reloaded.
        assertEquals("4.0", rating.getText().toString());

        finished.findViewById(R.id.history_item_repeat).performClick();
        // Repeat finishes the history screen with RESULT_OK.
        assertTrue(history.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
        IntentForResult asked = shadowOf(client).getNextStartedActivityForResult();
        // Robolectric does not route the result back by itself, so it is handed to the client,
        // which fills in both addresses from it.
        shadowOf(client).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(history).getResultIntent());
        assertEquals("Freedom Square, Tbilisi, Georgia", ((TextView) client.findViewById(R.id.text_pickup_location)).getText().toString());
        assertEquals("Tbilisi International Airport, Tbilisi, Georgia", ((TextView) client.findViewById(R.id.text_dropoff_location)).getText().toString());
    }

    @Test
    public void historyThatTheServerFailsIsAskedAgainAfterAPause() throws Exception {
        Activity client = logIn("rider@example.com", "rider123");
        JSONObject driver = server.findUser("driver@example.com");
        // Kept so that the car can be restored later in the test.
        Object car = driver.get("car");
        driver.put("car", "none"); // the server can't show the order's driver: its history answer fails
        server.orders.put(504L, new JSONObject().put("id", 504).put("riderId", riderOf().getLong("id")).put("driverId", 2).put("status", "canceled")
                .put("pickUpAddress", "Vake Park, Tbilisi, Georgia").put("currency", "GEL").put("createdTime", System.currentTimeMillis()));
        HistoryActivity history = open(client, R.id.menu_history, HistoryActivity.class).get();
        // Each logged answer counts, so this waits for the first, failed answer.
        waitFor(() -> historyAnswers() > 0);
        // With the car back, the next request can succeed.
        driver.put("car", car);
        // 300 ms of real time plus an idle looper: a retry sent at once would already have been
        // logged.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, historyAnswers()); // not asked again at once
        ListView list = history.findViewById(R.id.history_list_view);
        waitFor(() -> list.getChildCount() == 1); // time runs on: 3 s later it is asked again
    }

    private static long historyAnswers() {
        // Counts the log lines of HistoryActivity that begin "history: ", one per answer the
        // screen handled.
        return ShadowLog.getLogsForTag("HistoryActivity").stream().filter(log -> log.msg.startsWith("history: ")).count();
    }

    @Test
    public void profileSavesNameEmailAndGalleryPhotoButNotAnInvalidEmail() throws Exception {
        Activity client = logIn("rider@example.com", "rider123");
        ProfileActivity profile = open(client, R.id.menu_profile, ProfileActivity.class).get();
        CircularImageView image = profile.findViewById(R.id.profile_image);
        Bitmap[] drawn = new Bitmap[1];
        // The canvas subclass captures the bitmap passed to drawBitmap, so the placeholder's size
        // can be checked.
        image.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn[0] = bitmap;
            }
        });
        assertEquals(image.getWidth(), drawn[0].getWidth()); // the round placeholder fills the view
        ((EditText) profile.findViewById(R.id.profile_lastname)).setText("Wrong");
        ((EditText) profile.findViewById(R.id.profile_email)).setText("not-an-email");
        profile.findViewById(R.id.profile_save).performClick();
        // The toast is checked without waiting, so the email check happens on the click itself,
        // before any server call.
        assertEquals(profile.getString(R.string.not_valid_email), ShadowToast.getTextOfLatestToast());
        assertFalse(profile.isFinishing()); // the screen stays with the edits

        // A fresh screen built outside the drawer drops the earlier edits, which is why the
        // surname later still holds its seeded value.
        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ((EditText) profile.findViewById(R.id.profile_firstname)).setText("Nina");
        ((EditText) profile.findViewById(R.id.profile_email)).setText("nina@example.com");
        profile.findViewById(R.id.profile_image).performClick();
        // Item 1 is the gallery choice, as the ACTION_PICK check confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves the 40x30 PNG's bytes for this Uri, as a gallery would.
        shadowOf(profile.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        tick();
        profile.findViewById(R.id.profile_save).performClick();
        // The saved user changes only after the server has answered, so it is polled.
        waitFor(() -> "Nina".equals(User.getSavedUser().optString("name"))); // saved once the server answers
        JSONObject rider = riderOf();
        assertEquals("nina@example.com", rider.getString("email"));
        assertEquals("Beridze", rider.getString("surname"));
        assertTrue(rider.getString("image").startsWith("iVBORw0KGgo")); // a PNG, Base64 URL-safe
        // The local saved user holds the same string that the server stored.
        assertEquals(rider.getString("image"), User.getSavedUser().get("image"));
        assertTrue(profile.isFinishing());
    }

    @Test
    public void profileSavesACameraPhotoTakenThroughAContentUri() throws Exception {
        logIn("rider@example.com", "rider123");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.profile_image).performClick();
        // Item 0 is the camera choice, as the ACTION_IMAGE_CAPTURE check confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        IntentForResult capture = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is handed a content Uri, not a file path.
        assertEquals("content", output.getScheme());
        // the camera app writes its photo through the Uri it was handed
        try (OutputStream out = profile.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The data is null because a camera writes its photo through EXTRA_OUTPUT and returns no
        // data of its own.
        shadowOf(profile).receiveResult(capture.intent, Activity.RESULT_OK, null);
        tick();
        profile.findViewById(R.id.profile_save).performClick();
        waitFor(() -> !riderOf().optString("image").isEmpty());
        // Decoded with the same URL-safe, unwrapped Base64 flags the image was stored with.
        byte[] saved = Base64.decode(riderOf().getString("image"), Base64.URL_SAFE | Base64.NO_WRAP);
        Bitmap photo = BitmapFactory.decodeByteArray(saved, 0, saved.length);
        // 1000x500 is scaled to 200x100, both sides divided by 5, so the 2:1 shape holds.
        assertEquals("200x100", photo.getWidth() + "x" + photo.getHeight()); // the profile's 200dp, aspect kept
    }

    @Test
    public void profileNewPhoneIsVerifiedThroughTheDialog() throws Exception {
        Activity client = logIn("rider@example.com", "rider123");
        ProfileActivity profile = open(client, R.id.menu_profile, ProfileActivity.class).get();
        ((EditText) profile.findViewById(R.id.profile_edit_phone)).setText("+995555100009");
        // A changed phone makes saving open the verification dialog instead of finishing the
        // screen.
        profile.findViewById(R.id.profile_save).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.verify_phone_edit_code).isShown());
        // The newest message is the code sent to the new number.
        StubServer.Sms sms = server.sms.get(server.sms.size() - 1);
        assertEquals("+995555100009", sms.phone);
        tick();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.verify_phone_edit_code))
                .setText(sms.text.substring(sms.text.length() - 5));
        // The screen finishes once the server confirms the code.
        waitFor(profile::isFinishing);
        assertTrue(riderOf().getBoolean("phoneConfirmed"));
        assertEquals("+995555100009", User.getSavedUser().get("phoneNumber"));
    }

    @Test
    public void profileLanguageChangeRecreatesTheScreenInThatLocale() throws Exception {
        Activity client = logIn("rider@example.com", "rider123");
        ActivityController<ProfileActivity> profile = open(client, R.id.menu_profile, ProfileActivity.class);
        ProfileActivity before = profile.get();
        assertEquals("en", before.getResources().getConfiguration().locale.getLanguage());
        ((Spinner) before.findViewById(R.id.profile_language)).setSelection(2);
        // Recreation replaces the controller's activity instance, so the test waits for a
        // different object.
        waitFor(() -> profile.get() != before);
        assertEquals("ru", profile.get().getResources().getConfiguration().locale.getLanguage());
        // The recreated screen keeps the selected position.
        assertEquals(2, ((Spinner) profile.get().findViewById(R.id.profile_language)).getSelectedItemPosition());
    }

    @Test
    public void profileLogOutClearsThePasswordAndOpensLogin() {
        Activity client = logIn("rider@example.com", "rider123");
        ProfileActivity profile = open(client, R.id.menu_profile, ProfileActivity.class).get();
        profile.findViewById(R.id.profile_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Logging out empties the password but keeps the email in the saved user.
        assertEquals("", User.getSavedUser().get("password"));
        assertEquals("rider@example.com", User.getSavedUser().get("email"));
        assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updatePromptShowsOnlyWhenTheLatestVersionIsAbove29() throws Exception {
        logIn("rider@example.com", "rider123");
        // The seed advertises 29, so no prompt appears.
        assertNull(updatePrompt());
        // 30 is above 29, so the next login should prompt.
        server.seed.put("appLatestVersion", 30);
        // the app is opened again: it logs in by itself with the saved login
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity client = startNext(login);
        AlertDialog prompt = updatePrompt();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting opens the store page for the app's own package.
        assertEquals("market://details?id=com.solrabex.app", shadowOf(client).getNextStartedActivity().getDataString());
    }

    /**
     * Returns the first showing AlertDialog whose message is the new-version text, or null if
     * there is none.
     */
    private static AlertDialog updatePrompt() {
        String text = RuntimeEnvironment.getApplication().getString(R.string.new_version_available);
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                return (AlertDialog) d;
        return null;
    }

    @Test
    public void shortcutBroadcastsAreSentOnce() {
        // Two calls are made, yet the assertion below expects a single uninstall and install pair.
        MyApp.addShortcutToHomeScreen();
        MyApp.addShortcutToHomeScreen();
        List<String> actions = new ArrayList<>();
        // Every broadcast must carry a LoginActivity target and the app's shortcut name.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(i.getAction());
            Intent target = i.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            assertEquals(LoginActivity.class.getName(), target.getComponent().getClassName());
            assertEquals("Solrabex Taxi", i.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        }
        // Exactly two broadcasts: the uninstall first, then the install.
        assertEquals(List.of("com.android.launcher.action.UNINSTALL_SHORTCUT", "com.android.launcher.action.INSTALL_SHORTCUT"), actions);
    }
}
