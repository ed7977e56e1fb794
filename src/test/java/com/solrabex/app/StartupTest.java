/*
 * Checks under Robolectric that the app starts on the login screen and asks for its permissions
 * there. The first request comes when the activity starts. After a full denial, the test checks
 * through the shadow's last-request record, compared by identity, that nothing is asked again
 * until Log in is tapped.
 */
package com.solrabex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import com.solrabex.app.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void appStartsOnTheLoginScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        // setup() runs create, start, resume and makes the activity visible, so the views exist
        // and the start-up permission request has already been recorded.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        for (int id : new int[]{R.id.login_edit_login, R.id.login_edit_password, R.id.login_button_login})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        // isShown also requires every ancestor to be visible and attached to a window, which
        // getVisibility alone does not check.
        assertTrue(activity.findViewById(R.id.login_button_login).isShown());
        // a phone grants the location, the SMS with the phone's code and the photo's folder only when asked
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECEIVE_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // a denial is not asked again at once; the next tap on Log in asks again
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The request code is reused from the recorded request so the activity takes this as the
        // answer to its own request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Sameness of the object, not equal contents, shows that no new request was made.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        LoginTest.clickLogin(activity, "rider@example.com", "rider123");
        // A different request object means the tap made a fresh request, even if it lists the same
        // permissions.
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
    }
}
