package com.solrabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solrabex.app.activities.ClientActivity;
import com.solrabex.app.entities.User;

import org.junit.Test;

public class LoginTest extends BackendTestBase {

    @Test
    public void riderLogsInToTheRiderScreen() {
        Activity next = logIn("rider@example.com", "rider123");
        assertTrue(next instanceof ClientActivity);
        assertEquals("rider", User.getSavedUser().get("type"));
        assertEquals("rider123", User.getSavedUser().get("password"));
        assertTrue(MyApp.getPrefs().getLong("srvTime", 0) > 0);
    }
}
