/*
 * Follows the app's start from the splash screen through TestSupport.startApp, which builds each
 * activity the previous one starts. Three cases are checked. With no saved user the start ends on
 * the login screen. A saved user is synced, then reaches the home screen. A saved user unknown to
 * the server is logged out, and its local data and preferences are cleared.
 */
package com.norlano.totalcarcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.activeandroid.query.Select;
import com.norlano.totalcarcare.entities.Vehicule;
import com.norlano.totalcarcare.fragments.HomeFragment;
import com.norlano.totalcarcare.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start from the launcher: login screen, full sync into the home screen, forced logout. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void resetStatics() {
        TestSupport.resetStatics();
    }

    @Test
    public void withoutSavedUserTheStartShowsTheLoginScreen() {
        // This test signs no one up, so it starts the server itself.
        TestSupport.startServer();
        assertTrue(TestSupport.startApp() instanceof LoginActivity);
    }

    @Test
    public void savedUserIsSyncedThenHomeScreen() {
        TestSupport.signUpAndLogIn(app, "start" + System.nanoTime(), "Karim Ben Ali");
        // The vehicle exists only on the server, so finding it locally proves the start-up sync
        // ran.
        int vehicleId = TestSupport.addVehicle(Utils.getUser(app).getId(), "ST " + System.nanoTime(), "45000");

        Activity activity = TestSupport.startApp();

        assertTrue(activity instanceof MainActivity);
        assertTrue(((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        assertEquals("Accueil", ((MainActivity) activity).getSupportActionBar().getTitle().toString());
        // The milage "45000" sent to the server is read back from the local copy.
        assertEquals(45000, Utils.getVehiculeById(vehicleId).getMilage());
        // The last sync date starts with "2001" until a sync succeeds.
        assertTrue(!Utils.getlastDate(app).startsWith("2001"));
    }

    @Test
    public void userUnknownToTheServerIsLoggedOutWithLocalDataCleared() {
        TestSupport.startServer();
        // signed up on this device only: the server knows no such id
        Utils.saveUser(app, "{\"id\":987654,\"user_login\":\"ghost\",\"user_fullname\":\"Fantôme\",\"account_type\":\"normal\"}");
        Utils.setlastDate(app, "2024-01-01 10:00:00");
        // A local vehicle and sync date are set so that clearing them can be seen afterwards.
        new Vehicule().save();

        Activity activity = TestSupport.startApp();

        assertTrue(activity instanceof LoginActivity);
        assertNull(Utils.getUser(app));
        assertEquals(0, new Select().from(Vehicule.class).execute().size());
        // The last sync date goes back to its initial value, so the next start syncs everything
        // again.
        assertEquals("2001-12-12 12:00:00", Utils.getlastDate(app));
        // Default 0 is passed to getInt, so reading -1 proves the logout wrote that value.
        assertEquals(-1, app.getSharedPreferences("total_car_care_prefs", Context.MODE_PRIVATE).getInt("account_type", 0));
    }
}
