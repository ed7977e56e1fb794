package com.solrabex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.neovisionaries.ws.client.WebSocketState;
import com.solrabex.app.connectivity.WS;
import com.solrabex.stubserver.StubServer;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start command (README: mvn -B test -Dtest=StartApp), not a test: the normal run skips it (no
 * "Test" in its name) and it asserts nothing. It starts the backend stand-in on 127.0.0.1, points the
 * app at it, opens the launcher screen, allows the permissions it asks for, and prints the
 * accounts and what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** The same stand-in and settings as the tests', started before MyApp. */
    @BeforeClass
    public static void startServer() throws Exception {
        BackendTestBase.startServer();
    }

    @AfterClass
    public static void stopServer() {
        BackendTestBase.stopServer();
    }

    @Test
    public void start() throws Exception {
        StubServer server = BackendTestBase.server;
        System.out.println("Backend stand-in: " + server.wsUri() + ", geocoding " + server.geocodingBase());
        System.out.println("Accounts (login = e-mail or phone):");
        for (JSONObject u : server.users.values())
            System.out.println("  " + u.optString("type") + "  " + u.optString("email") + " / " + u.optString("phoneNumber")
                    + "  password " + u.optString("password"));

        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        launcher.setClassName(app, name).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup().get();

        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        if (asked != null) { // the user taps "Allow"
            System.out.println("The app asks for " + Arrays.toString(asked.requestedPermissions) + ": allowed");
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
        for (int i = 0; i < 100 && WS.getConnection().getState() != WebSocketState.OPEN; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("WebSocket: " + WS.getConnection().getState());
        System.out.println("Screen " + screen.getClass().getSimpleName() + " shows:");
        print(screen.getWindow().getDecorView(), "  ");
    }

    /** Each visible view with an id or a text: id name, class and text (or hint). */
    private static void print(View view, String indent) {
        if (!view.isShown()) return;
        String id = "";
        if (view.getId() != View.NO_ID) try {
            id = view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            id = "#" + Integer.toHexString(view.getId());
        }
        String text = "";
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            text = t.getText().length() > 0 ? " \"" + t.getText() + "\"" : t.getHint() != null ? " hint \"" + t.getHint() + "\"" : "";
        }
        boolean shown = !id.isEmpty() || !text.isEmpty();
        if (shown) System.out.println(indent + (id.isEmpty() ? "" : id + " ") + "(" + view.getClass().getSimpleName() + ")" + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), shown ? indent + "  " : indent);
    }
}
