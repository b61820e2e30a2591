// Stands in for the Facebook SDK's LoginManager: logOut ends the Facebook session.
package com.facebook.login;

import com.facebook.FacebookSdk;

public class LoginManager {
    private static LoginManager instance;

    private LoginManager() {
    }

    // Like the real SDK, it refuses to work before FacebookSdk.sdkInitialize.
    public static synchronized LoginManager getInstance() {
        if (!FacebookSdk.isInitialized()) {
            throw new IllegalStateException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
        }
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    // Nobody signs in with Facebook in this build (there is no Facebook login screen), so the
    // stand-in holds no access token and there is nothing to clear.
    public void logOut() {
    }
}
