/*
 * Robolectric tests of LoginActivity check several outcomes. A correct password against the
 * started test server stores the user and the password, then starts SplashActivity, while a wrong
 * one shows a toast and stores nothing. Empty fields are reported one at a time. The "yes" extra
 * clears the session and local data, and "isRappel" with a saved user goes straight to
 * MainActivity on the reminders screen. logIn builds the activity, types both fields and clicks
 * the login button; tests that need the server start it before posting the account.
 */
package com.norlano.totalcarcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.activeandroid.query.Select;
import com.norlano.totalcarcare.entities.Vehicule;
import com.norlano.totalcarcare.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** LoginActivity: login against the server, and its extras "yes" (logged out) and "isRappel". */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The shared-preferences file in which the password is kept under the key "pass".
     */
    private final SharedPreferences prefs = app.getSharedPreferences("total_car_care_prefs", Context.MODE_PRIVATE);

    @Before
    public void resetStatics() {
        TestSupport.resetStatics();
    }

    private LoginActivity logIn(String login, String password) {
        // The activity is fully set up before typing, so the views exist and the click triggers
        // validation.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.<EditText>findViewById(R.id.et_login).setText(login);
        activity.<EditText>findViewById(R.id.et_pwd).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    @Test
    public void goodPasswordSavesTheUserAndStarts() {
        // The server is started before the account is posted. emptyFieldsAreAskedFor skips this
        // step because validation stops before any request is made.
        TestSupport.startServer();
        // The nanoTime suffix gives each run a login not yet known to the server.
        String login = "login" + System.nanoTime();
        // Registers the account directly through addClient, with secret1 as its password.
        TestSupport.post("addClient", "user_login", login, "password", "secret1", "user_fullname", "Leila Haddad",
                "user_email", login + "@mail.example");

        LoginActivity activity = logIn(login, "secret1");
        // The login request completes in the background, so the test waits for the activity to
        // finish before checking what it saved.
        TestSupport.idleUntil(activity::isFinishing);

        assertEquals("Leila Haddad", Utils.getUser(app).getUser_fullname());
        // A successful login keeps the plain password in preferences.
        assertEquals("secret1", prefs.getString("pass", null));
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsRefused() {
        TestSupport.startServer();
        String login = "wrong" + System.nanoTime();
        TestSupport.post("addClient", "user_login", login, "password", "secret1", "user_fullname", "Leila Haddad",
                "user_email", login + "@mail.example");

        LoginActivity activity = logIn(login, "secret2");
        // The refusal only appears as a toast, so the test waits for that exact text.
        TestSupport.idleUntil(() -> "Login ou mot de passe incorrect".equals(ShadowToast.getTextOfLatestToast()));

        assertNull(Utils.getUser(app));
        // No next activity is started when the password is wrong.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsAreAskedFor() {
        LoginActivity activity = logIn("", "");
        // Only the login error appears at first. The password is checked after the login is filled
        // in, so the fields are reported one at a time.
        assertEquals("Veuillez saisir votre login!", activity.<EditText>findViewById(R.id.et_login).getError().toString());

        activity.<EditText>findViewById(R.id.et_login).setText("someone");
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals("Veuillez saisir votre mot de passe!", activity.<EditText>findViewById(R.id.et_pwd).getError().toString());
    }

    @Test
    public void yesClearsTheSessionAndLocalData() {
        TestSupport.signUpAndLogIn(app, "yes" + System.nanoTime(), "Nadia Gharbi");
        // A blank vehicle is saved so the test can see the local table being emptied.
        new Vehicule().save();

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).putExtra("yes", true)).setup().get();

        // With "yes", the stored user, the saved password and the local vehicles are all cleared,
        // and the login form stays shown.
        assertNull(Utils.getUser(app));
        assertNull(prefs.getString("pass", null));
        assertEquals(0, new Select().from(Vehicule.class).execute().size());
        assertTrue(activity.findViewById(R.id.btn_login).isShown());
    }

    @Test
    public void isRappelOpensTheRemindersOnlyWithASavedUser() {
        Intent rappel = new Intent(app, LoginActivity.class).putExtra("isRappel", true);
        LoginActivity withoutUser = Robolectric.buildActivity(LoginActivity.class, rappel).setup().get();
        // Without a saved user the extra has no effect, and the login form is shown.
        assertTrue(withoutUser.findViewById(R.id.btn_login).isShown());

        TestSupport.signUpAndLogIn(app, "rappel" + System.nanoTime(), "Omar Zribi");
        LoginActivity withUser = Robolectric.buildActivity(LoginActivity.class, rappel).setup().get();

        // With a saved user, the activity finishes at once, starts MainActivity and sets its
        // static currentFragment to 5.
        assertTrue(withUser.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(withUser).getNextStartedActivity().getComponent().getClassName());
        assertEquals(5, MainActivity.currentFragment);
    }
}
