/*
 * Checks that choices made in the settings screen change what the home and statistics screens
 * display. The test signs up a fresh user on the local server and adds a vehicle and a fuel
 * operation there. It then changes four list preferences through their choice dialogs and leaves
 * settings. After that it opens the main activity, whose start-up sync brings the server data
 * down, and reads the formatted texts. Statics are reset and the welcome dialog is suppressed
 * first, because screen statics survive from one test to the next in the same JVM.
 */
package com.norlano.totalcarcare;

import static com.norlano.totalcarcare.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norlano.totalcarcare.entities.User;
import com.norlano.totalcarcare.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/** SettingsActivity: the units and the statistics period, read back by the home and statistics screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void resetStatics() {
        TestSupport.resetStatics();
        TestSupport.skipWelcomeDialog(app);
    }

    @Test
    public void unitsAndPeriodChosenInSettingsAreShownByTheScreens() {
        // The login carries System.nanoTime so every run signs up a login the server has not seen
        // before.
        TestSupport.signUpAndLogIn(app, "settings" + System.nanoTime(), "Hela Bouazizi");
        User user = Utils.getUser(app);
        int car = TestSupport.addVehicle(user.getId(), "SET " + System.nanoTime(), "9000");
        // The arguments are name, empty comment, price 33, milage 15000, iskm "0" and category
        // "4"; this price is what the home screen later shows in euros.
        TestSupport.addOperation(car, "Carburant", "", "33", "15000", "0", "4");

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A PreferenceFragment placed in android.R.id.content is the settings list that choose
        // searches by key.
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        choose(screen, "devise", 1);   // Euro (€)
        choose(screen, "distance", 1); // Miles (M)
        choose(screen, "volume", 1);   // Gallons (gal)
        choose(screen, "interval", 2); // 365 derniers jours
        // Settings are left before MainActivity is built, so the home screen reads the preferences
        // as just saved.
        settings.onSupportNavigateUp();

        // startMain waits until the last sync date leaves its initial value, so the vehicle and
        // operation are on the device before any text is read.
        MainActivity main = TestSupport.startMain();
        View home = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals("33.000 €", text(home, R.id.fuel_val_dt));
        // 33 at the Essence price of 2.155, in gallons
        assertEquals("4.05 gal", text(home, R.id.fuel_val));
        assertEquals("9300.0 M", text(home, R.id.milage_val));

        // Drawer position 6 opens the global statistics screen; the view argument may be null
        // because only the position is used.
        main.<ListView>findViewById(R.id.listDrawer).performItemClick(null, 6, 6);
        // A condition that is already true makes idleUntil idle the main looper exactly once,
        // enough to commit the fragment transaction.
        TestSupport.idleUntil(() -> true);
        View stats = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        // 365L keeps the product in long arithmetic: 365 * 24 * 3600 * 1000 is 31,536,000,000,
        // which would overflow int.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() - 365L * 24 * 3600 * 1000)),
                text(stats, R.id.txt_start));
    }

    /** Taps the preference with that key in the settings list, then that entry of its choice dialog. */
    private static void choose(PreferenceFragment screen, String key, int entry) {
        // android.R.id.list is the ListView in which a PreferenceFragment shows its preferences.
        ListView list = screen.getView().findViewById(android.R.id.list);
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Each adapter item is a Preference; every item whose key matches is clicked, and if
            // none matches, the dialog read next is simply the latest one shown earlier.
            if (key.equals(((Preference) items.getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(entry);
        // ListPreference posts its dismiss on the dialog's window, which Robolectric never runs
        dialog.dismiss();
        // Polling the dialog's isShowing keeps the next choose call from picking up this same
        // dialog as the latest one.
        TestSupport.idleUntil(() -> !dialog.isShowing());
    }
}
