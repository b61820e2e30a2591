package com.norlano.totalcarcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norlano.totalcarcare.dao.RappelDao;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.entities.Rappel;
import com.norlano.totalcarcare.entities.User;
import com.norlano.totalcarcare.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** MainActivity: the welcome dialog and its sync, pending changes pushed, push registration, exit. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void resetStatics() {
        TestSupport.resetStatics();
    }

    @Test
    public void welcomeDialogEnablesOkAfterTheSyncKeepsDontShowAndOpensVehicleAdd() {
        TestSupport.signUpAndLogIn(app, "welcome" + System.nanoTime(), "Amine Trabelsi");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bonjour Amine Trabelsi", ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        Button ok = dialog.findViewById(R.id.okButton);
        TestSupport.idleUntil(ok::isEnabled);

        dialog.<CheckBox>findViewById(R.id.dont).performClick();
        ok.performClick();

        assertFalse(dialog.isShowing());
        assertFalse(app.getSharedPreferences("total_conduire", Context.MODE_PRIVATE).getBoolean("show", true));
        assertEquals(VehiculeAddActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void syncPushesPendingOperationsAndReminders() throws InterruptedException {
        TestSupport.signUpAndLogIn(app, "pending" + System.nanoTime(), "Sami Jebali");
        User user = Utils.getUser(app);
        int vehicleId = TestSupport.addVehicle(user.getId(), "PND " + System.nanoTime(), "12000");
        TestSupport.post("addReminder", "user_id", "" + user.getId(), "reminder_subject", "Vidange",
                "reminder_note", "", "reminder_date", "2030-01-01 09:00");
        // getSync sends what changed at or after last_update (to the second): let that second pass, or
        // the next sync brings the reminder back over its pending deletion
        Thread.sleep(1100);
        MainActivity first = TestSupport.startMain();

        // changes made without network: a fill-up and a reminder added, the synced reminder deleted
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        network.setActiveNetworkInfo(null);
        Operation fill = new Operation("", "Carburant", "2024-05-02 08:30", 0, "1000", 61.5, vehicleId, 0, 0, 0, 12500, 0, 4);
        fill.save();
        Rappel tyres = new Rappel("Pneus", "Changer les pneus", "2024-06-01 09:00", user.getId(), 0, 0, 0);
        tyres.save();
        RappelDao reminders = new RappelDao(first);
        Rappel oil = reminders.select().get(0);
        reminders.deleteRappel(oil.getId());
        network.setActiveNetworkInfo(online);

        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idleUntil(() -> Operation.load(Operation.class, fill.getId()).getSynchronised() == 1
                && Rappel.load(Rappel.class, tyres.getId()).getSynchronised() == 1
                && Rappel.load(Rappel.class, oil.getId()).getSynchronised() == 1);

        Map<String, Object> sent = TestSupport.serverRow("operations",
                Operation.load(Operation.class, fill.getId()).getId_server());
        assertEquals(vehicleId, sent.get("vehicule_id"));
        assertEquals(61.5, sent.get("operation_price"));
        assertEquals(12500L, sent.get("operation_milage"));
        Map<String, Object> added = TestSupport.serverRow("reminders",
                Rappel.load(Rappel.class, tyres.getId()).getId_server());
        assertEquals("Pneus", added.get("reminder_subject"));
        assertEquals(user.getId(), added.get("user_id"));
        assertEquals(1, TestSupport.serverRow("reminders", oil.getId_server()).get("deleted"));
    }

    @Test
    public void mainScreenRegistersForPushAndKeepsTheToken() {
        TestSupport.signUpAndLogIn(app, "push" + System.nanoTime(), "Nour Gharbi");
        app.getSharedPreferences("total_conduire", Context.MODE_PRIVATE).edit().putBoolean("show", false).commit();
        assertEquals("", Utils.getUser(app).getDevice());

        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idleUntil(() -> !Utils.getUser(app).getDevice().isEmpty());

        assertEquals("Nour Gharbi", Utils.getUser(app).getUser_fullname());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        TestSupport.signUpAndLogIn(app, "exit" + System.nanoTime(), "Ines Mabrouk");
        app.getSharedPreferences("total_conduire", Context.MODE_PRIVATE).edit().putBoolean("show", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.onBackPressed();
        TestSupport.idleUntil(() -> true);
        assertFalse(activity.isFinishing());
        assertEquals("Cliquez une deuxième fois sur retour pour sortir", ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
