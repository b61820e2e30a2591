/*
 * Covers the home dashboard. Before each test, static state is reset and the welcome dialog is
 * skipped. Each test then signs up a fresh user, seeds the server through TestSupport where
 * needed, and starts MainActivity. The tests read the home fragment's text views for vehicle
 * totals and the reminder badge, click tiles and check the started intent or the fragment that
 * replaces home. They also feed a last known GPS position to the weather lookup, compare network
 * dispatcher counts around repeated restarts, and open the about fragment from the menu.
 */
package com.norlano.totalcarcare;

import static com.norlano.totalcarcare.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;

import com.norlano.totalcarcare.entities.User;
import com.norlano.totalcarcare.fragments.AboutFragment;
import com.norlano.totalcarcare.fragments.HomeFragment;
import com.norlano.totalcarcare.fragments.RappelFragment;
import com.norlano.totalcarcare.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** HomeFragment ("Accueil"): the dashboard of the selected vehicle, its tiles, the weather, "À propos". */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void resetStatics() {
        TestSupport.resetStatics();
        // The welcome dialog is marked as seen so it does not cover the home screen the tests
        // read.
        TestSupport.skipWelcomeDialog(app);
    }

    @Test
    public void dashboardShowsTheVehicleTotalsAndTilesOpenTheirScreens() {
        TestSupport.signUpAndLogIn(app, "dash" + System.nanoTime(), "Karim Haddad");
        User user = Utils.getUser(app);
        int car = TestSupport.addVehicle(user.getId(), "DSH " + System.nanoTime(), "9000");
        TestSupport.addOperation(car, "Carburant", "", "33", "15000", "0", "4");
        // This adds one fill-up of 33 at 15000 and one expense of 50; the fuel and expense tiles
        // total these two.
        TestSupport.addOperation(car, "D", "Parking", "50", "", "0", "4");
        TestSupport.post("addReminder", "user_id", "" + user.getId(), "reminder_subject", "Pneus",
                "reminder_note", "", "reminder_date", "2030-01-01 09:00");
        TestSupport.post("addCarReminder", "vehicule_id", "" + car, "reminder_subject", "Assurance",
                "reminder_note", "1", "reminder_date", "2030-02-01 12:00");
        String gone = TestSupport.post("addCarReminder", "vehicule_id", "" + car, "reminder_subject", "Vignette",
                "reminder_note", "2", "reminder_date", "2030-03-01 12:00");
        // post returns the new reminder id as a quoted string, so quotes and spaces are stripped
        // before deleting it. That leaves the user reminder and the insurance reminder, which the
        // badge counts as 2.
        TestSupport.post("deleteCarReminderIOS", "id", gone.replace("\"", "").trim());

        MainActivity main = TestSupport.startMain();
        View home = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();

        // For the liters figure, 33 / 2.155 = 15.313..., shown with two decimals as 15.31.
        assertEquals("Peugeot - Clio", text(home, R.id.txt_stat_img));
        // 33 at the Essence price of 2.155
        assertEquals("15.31 L", text(home, R.id.fuel_val));
        // Money shows three decimals and "DT". The mileage is the fill-up's 15000, not the 9000
        // given when the vehicle was added.
        assertEquals("33.000 DT", text(home, R.id.fuel_val_dt));
        assertEquals("50.000 DT", text(home, R.id.depense_val));
        assertEquals("15000 Km", text(home, R.id.milage_val));
        assertEquals("2", text(home, R.id.tv_notif));

        // Each of these tiles must start its add or statistics screen with the spinner extra set.
        assertStarts(main, home, R.id.ib_carburant, CarburantAddActivity.class);
        assertStarts(main, home, R.id.relative_depense, DepenseAddActivity.class);
        assertStarts(main, home, R.id.ib_entretien, InterventionAddActivity.class);
        assertStarts(main, home, R.id.ib_statistique, StatActivity.class);
        home.findViewById(R.id.img_rappel).performClick();
        TestSupport.idleUntil(() -> true);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RappelFragment);
    }

    @Test
    public void tilesWithoutVehicleAskForOne() {
        TestSupport.signUpAndLogIn(app, "novehicle" + System.nanoTime(), "Lina Saidi");
        MainActivity main = TestSupport.startMain();
        View home = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();

        // With no vehicle, the expense total reads zero, and the fuel tile asks for a vehicle and
        // opens the vehicle add screen.
        assertEquals("0.000 DT", text(home, R.id.depense_val));
        home.findViewById(R.id.relative_fuel).performClick();
        assertEquals("Vous devez ajouter une voiture", ShadowToast.getTextOfLatestToast());
        assertEquals(VehiculeAddActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void weatherOfTheDevicePosition() {
        TestSupport.signUpAndLogIn(app, "weather" + System.nanoTime(), "Omar Feki");
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.85);
        paris.setLongitude(2.35);
        paris.setTime(System.currentTimeMillis());
        // The last known GPS position is set before MainActivity starts, so the weather lookup
        // reads it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, paris);

        MainActivity main = TestSupport.startMain();
        View home = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        // The weather arrives asynchronously; the test waits until the description view is filled.
        TestSupport.idleUntil(() -> !text(home, R.id.tv_weather_desc).isEmpty());

        // the weather replacement: "légère pluie" at 48.85, 2.35 ("partiellement nuageux" at the 36, 10 default)
        assertEquals("légère pluie", text(home, R.id.tv_weather_desc));
        // Either temperature is accepted; the actual text is the assertion message.
        assertTrue(text(home, R.id.tv_weather_temp), text(home, R.id.tv_weather_temp).matches("(11|5)°C"));
    }

    @Test
    public void weatherQueueOfEachStartStopsOnceAnswered() {
        TestSupport.signUpAndLogIn(app, "queues" + System.nanoTime(), "Hedi Jaziri");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // This waits until Utils.getlastDate no longer returns the fixed string, i.e. after the
        // first load has completed, and only then takes the dispatcher baseline.
        TestSupport.idleUntil(() -> !Utils.getlastDate(app).equals("2001-12-12 12:00:00"));
        long before = TestSupport.networkDispatchers();
        // back from an add screen, three times
        for (int i = 0; i < 3; i++) {
            // Each cycle stops and resumes MainActivity as returning from another screen would;
            // the weather requests these resumes start must end once answered.
            main.pause().stop().restart().resume();
        }
        // The dispatcher count must fall back to the baseline or below; if the requests kept
        // running, idleUntil would not see the condition met.
        TestSupport.idleUntil(() -> TestSupport.networkDispatchers() <= before);
    }

    @Test
    public void aboutFromTheHomeMenu() {
        TestSupport.signUpAndLogIn(app, "about" + System.nanoTime(), "Rim Ayari");
        MainActivity main = TestSupport.startMain();

        shadowOf(main).clickMenuItem(R.id.action_apropos);
        TestSupport.idleUntil(() -> true);

        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof AboutFragment);
        ArrayList<View> found = new ArrayList<>();
        // Exactly one view in the about fragment must show the app name and version text.
        shown.getView().findViewsWithText(found, "Total Car Care, version 1.0", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    /**
     * Clicks a tile, takes the next started intent, and checks its target class and that its
     * spinner extra is true; the extra defaults to false when missing.
     */
    private static void assertStarts(MainActivity main, View home, int tile, Class<?> screen) {
        home.findViewById(tile).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("spinner", false));
    }
}
