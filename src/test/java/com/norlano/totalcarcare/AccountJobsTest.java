/*
 * Robolectric tests that drive the account screens as a user would: sign-up from the login screen,
 * each sign-up validation message, refusal of a taken login or e-mail, log-out from the home menu
 * and from the profile, and the drawer's navigation. Every test starts with
 * TestSupport.resetStatics, so no test inherits static state from another. Tests that need the
 * server start it with TestSupport.startServer and read its answers back with TestSupport.post.
 * Logged-in tests go through mainScreen, which creates a fresh user and lets the main looper go
 * idle before any click.
 */
package com.norlano.totalcarcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.norlano.totalcarcare.fragments.CarburantFragment;
import com.norlano.totalcarcare.fragments.DepenseFragment;
import com.norlano.totalcarcare.fragments.HomeFragment;
import com.norlano.totalcarcare.fragments.IntervFragment;
import com.norlano.totalcarcare.fragments.ProfileFragment;
import com.norlano.totalcarcare.fragments.RappelFragment;
import com.norlano.totalcarcare.fragments.StatistiqueFragment;
import com.norlano.totalcarcare.fragments.vehicule.VehiculeAddFragment;
import com.norlano.totalcarcare.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Account jobs: create an account, log out (home menu, profile), the drawer and the profile header. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Application context used to read the stored user after log-out and to sign up test users.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test so that static state one test leaves behind cannot change the outcome
     * of the next.
     */
    @Before
    public void resetStatics() {
        TestSupport.resetStatics();
    }

    // ---- create an account

    private InscriptionActivity openSignUp() {
        // Reaches the sign-up form through the login screen's link rather than building it
        // directly, so the link is tested too; the intent it starts is the one the form is built
        // from.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.txt_inscription).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(InscriptionActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(InscriptionActivity.class, next).setup().get();
    }

    /**
     * Types all five fields and presses save in one step; the same activity is reused between
     * calls, so each call overwrites the previous entries.
     */
    private static void fill(InscriptionActivity activity, String name, String login, String mail, String pwd, String verif) {
        activity.<EditText>findViewById(R.id.et_Nom).setText(name);
        activity.<EditText>findViewById(R.id.et_login).setText(login);
        activity.<EditText>findViewById(R.id.et_mail).setText(mail);
        activity.<EditText>findViewById(R.id.et_pwd).setText(pwd);
        activity.<EditText>findViewById(R.id.et_pwd_verif).setText(verif);
        activity.findViewById(R.id.btn_save).performClick();
    }

    @Test
    public void signUpFromTheLoginScreenCreatesTheAccount() {
        TestSupport.startServer();
        // The nanoTime suffix gives a login that no earlier run has registered on the server.
        String login = "new" + System.nanoTime();
        InscriptionActivity activity = openSignUp();

        fill(activity, "Sonia Ben Amor", login, login + "@mail.example", "motdepasse", "motdepasse");
        // The form finishes only after the server has answered, so the looper is idled until then
        // before any assertion.
        TestSupport.idleUntil(activity::isFinishing);

        assertEquals("Inscription réussie", ShadowToast.getTextOfLatestToast());
        // Asking the server for the client with this login and password and finding the full name
        // in the reply shows the account was stored with those credentials.
        assertTrue(TestSupport.post("getClient", "user_login", login, "password", "motdepasse").contains("Sonia Ben Amor"));
    }

    @Test
    public void signUpFormShowsEachValidationMessage() {
        InscriptionActivity activity = openSignUp();
        // Each row holds name, login, mail, password, confirmation, the field expected to carry
        // the error, and its message; for example a name with '<' gets the same message as an
        // empty one, and the five-character "abcde" is too short while the seven-character
        // "secret1" passes.
        Object[][] cases = {
                {"", "ali", "ali@mail.tn", "secret1", "secret1", R.id.et_Nom, "Veuillez saisir votre nom!"},
                {"Ali <b>", "ali", "ali@mail.tn", "secret1", "secret1", R.id.et_Nom, "Veuillez saisir votre nom!"},
                {"Ali", "", "ali@mail.tn", "secret1", "secret1", R.id.et_login, "Veuillez saisir un login valide!"},
                {"Ali", "ali ben", "ali@mail.tn", "secret1", "secret1", R.id.et_login, "Veuillez saisir un login valide!"},
                {"Ali", "ali", "ali@mail", "secret1", "secret1", R.id.et_mail, "Veuillez saisir un mail valide!"},
                {"Ali", "ali", "ali@mail.tn", "", "", R.id.et_pwd, "Veuillez verifier votre mot de passe!"},
                {"Ali", "ali", "ali@mail.tn", "secret1", "secret2", R.id.et_pwd, "Veuillez verifier votre mot de passe!"},
                {"Ali", "ali", "ali@mail.tn", "abcde", "abcde", R.id.et_pwd, "Mot de passe trop court!"},
        };
        for (Object[] c : cases) {
            fill(activity, (String) c[0], (String) c[1], (String) c[2], (String) c[3], (String) c[4]);
            EditText field = activity.findViewById((Integer) c[5]);
            assertEquals(c[6], String.valueOf(field.getError()));
            // Clearing the error keeps a message left by one row from satisfying the next row's
            // assertion on the same field.
            field.setError(null);
        }
        // Every row has an invalid field, so none of them may close the form.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signUpWithATakenLoginOrEmailIsRefused() {
        TestSupport.startServer();
        String login = "taken" + System.nanoTime();
        // Creates the clashing account directly on the server, bypassing the form under test.
        TestSupport.post("addClient", "user_login", login, "password", "secret1", "user_fullname", "Ali",
                "user_email", login + "@mail.example");
        InscriptionActivity activity = openSignUp();

        // First a taken login with a new e-mail, then a new login with the taken e-mail; each step
        // waits for its own refusal toast.
        fill(activity, "Ali", login, "other" + login + "@mail.example", "secret1", "secret1");
        TestSupport.idleUntil(() -> "Ce login existe déjà".equals(ShadowToast.getTextOfLatestToast()));
        fill(activity, "Ali", "other" + login, login + "@mail.example", "secret1", "secret1");
        TestSupport.idleUntil(() -> "Cette e-mail existe déjà".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(activity.isFinishing());
    }

    // ---- log out

    private MainActivity mainScreen(String login) {
        // A nanoTime suffix makes each call's login new.
        TestSupport.signUpAndLogIn(app, login + System.nanoTime(), "Youssef Mansour");
        // the welcome sync puts the home screen back when it ends: let it end first
        MainActivity activity = TestSupport.startMain();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void assertLoggedOutAndNextStartShowsLogin(MainActivity activity) {
        // Log-out must start the login screen and finish the current one.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Back cannot return to the logged-in screens
        assertTrue(activity.isFinishing());
        // Building the login screen from that intent, then checking that no user is stored and
        // that a fresh start opens login, shows the log-out lasts beyond the current screens.
        Robolectric.buildActivity(LoginActivity.class, next).setup();
        assertNull(Utils.getUser(app));
        assertTrue(TestSupport.startApp() instanceof LoginActivity);
    }

    @Test
    public void logOutFromTheHomeMenu() {
        MainActivity activity = mainScreen("homeout");
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        assertLoggedOutAndNextStartShowsLogin(activity);
    }

    @Test
    public void logOutFromTheProfile() {
        MainActivity activity = mainScreen("profileout");
        ((View) activity.findViewById(R.id.picture_profile).getParent()).performClick();
        // The profile is opened by clicking the header holding the profile picture; idling commits
        // the fragment change before the disconnect button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.disconnect_profil).performClick();
        assertLoggedOutAndNextStartShowsLogin(activity);
    }

    // ---- drawer

    @Test
    public void drawerItemsOpenTheirScreensAndTheHeaderTheProfile() {
        MainActivity activity = mainScreen("drawer");
        ListView list = activity.findViewById(R.id.listDrawer);
        // no vehicle yet: "Mes Véhicules" shows the way to add one
        Class<?>[] screens = {HomeFragment.class, VehiculeAddFragment.class, CarburantFragment.class, IntervFragment.class,
                DepenseFragment.class, RappelFragment.class, StatistiqueFragment.class};
        // Titles are index-aligned with the screens array and with the drawer rows.
        String[] titles = {"Accueil", "Mes Véhicules", "Carburant", "Interventions", "Dépenses", "Rappels", "Statistiques globales"};
        for (int i = 0; i < screens.length; i++) {
            // Each row view is built fresh from the adapter and clicked at position i; idling lets
            // the fragment swap finish before the container and the action bar title are checked.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i], shown(activity).getClass());
            assertEquals(titles[i], activity.getSupportActionBar().getTitle().toString());
        }

        ((View) activity.findViewById(R.id.picture_profile).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ProfileFragment.class, shown(activity).getClass());
        assertEquals("Votre Profil", activity.getSupportActionBar().getTitle().toString());
    }

    /**
     * The fragment currently placed in the main container.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
