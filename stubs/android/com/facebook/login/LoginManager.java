// Stand-in for the Facebook SDK's LoginManager (com.facebook.login): Facebook sign-in, an online
// service that is not here. No one signs in with Facebook here, so logOut has no session to end.
package com.facebook.login;

public class LoginManager {
    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void logOut() {
    }
}
