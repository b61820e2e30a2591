/*
 * Robolectric tests of MainActivity tasks. The welcome dialog enables OK only once its sync ends,
 * stores the don't-show choice and opens the vehicle add screen. Changes made while offline stay
 * local with synchronized 0 and reach the server once at the next startApp. Push registration
 * stores a device token on the local user, and a second back press within the delay closes the
 * app. Server state is read from WebService rows, and serverRows filters them on two fields.
 */
package com.norlano.totalcarcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.norlano.totalcarcare.dao.OperationDao;
import com.norlano.totalcarcare.dao.RappelDao;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.entities.Rappel;
import com.norlano.totalcarcare.entities.User;
import com.norlano.totalcarcare.fragments.HomeFragment;
import com.norlano.totalcarcare.server.WebService;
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

import java.util.ArrayList;
import java.util.List;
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
        // A fresh user with no stored "show" preference gets the welcome dialog as soon as the
        // activity is set up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bonjour Amine Trabelsi", ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        Button ok = dialog.findViewById(R.id.okButton);
        // OK stays disabled until the start-up sync ends, so the test waits for it to become
        // enabled.
        TestSupport.idleUntil(ok::isEnabled);

        // Ticking "dont" before OK stores show=false in the "total_conduire" preferences; OK then
        // closes the dialog and opens VehiculeAddActivity.
        dialog.<CheckBox>findViewById(R.id.dont).performClick();
        ok.performClick();

        assertFalse(dialog.isShowing());
        assertFalse(app.getSharedPreferences("total_conduire", Context.MODE_PRIVATE).getBoolean("show", true));
        assertEquals(VehiculeAddActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changesMadeOfflineReachTheServerOnceAtTheNextStart() {
        TestSupport.signUpAndLogIn(app, "pending" + System.nanoTime(), "Sami Jebali");
        TestSupport.skipWelcomeDialog(app);
        User user = Utils.getUser(app);
        // The vehicle, the fill-up with price 40 and a reminder are created on the server while
        // online, before the app loads them.
        int vehicleId = TestSupport.addVehicle(user.getId(), "PND " + System.nanoTime(), "12000");
        int fillId = TestSupport.addOperation(vehicleId, "Carburant", "", "40", "12500", "0", "4");
        TestSupport.post("addReminder", "user_id", "" + user.getId(), "reminder_subject", "Vidange",
                "reminder_note", "", "reminder_date", "2030-01-01 09:00");
        // startApp pulls this data into the local database, so the Vidange reminder is the only
        // local reminder afterwards.
        TestSupport.startApp();
        HomeFragment.selectedVehicule = Utils.getVehiculeById(vehicleId);

        // without network: an expense added from the home tile, the fill-up edited, a reminder added, the synced one deleted
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network info is kept so it can be restored after the offline steps.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        // A null active network makes the app treat every save below as offline.
        network.setActiveNetworkInfo(null);
        // An expense added from the home tile with a price of 27.5 and the comment "Lavage". On
        // the server it later appears under the name D.
        DepenseAddActivity expense = Robolectric.buildActivity(DepenseAddActivity.class,
                new Intent(app, DepenseAddActivity.class).putExtra("spinner", true)).setup().get();
        ((EditText) expense.findViewById(R.id.et_price_fuel)).setText("27.5");
        ((EditText) expense.findViewById(R.id.et_comment_fuel)).setText("Lavage");
        expense.findViewById(R.id.btn_save).performClick();
        // The fill-up is found locally by its server id so that its edit screen can be opened by
        // local id.
        Operation fill = new Select().from(Operation.class).where("id_server = ?", fillId).executeSingle();
        CarburantEditActivity edit = Robolectric.buildActivity(CarburantEditActivity.class,
                new Intent(app, CarburantEditActivity.class).putExtra("id", fill.getId())).setup().get();
        ((EditText) edit.findViewById(R.id.et_price_fuel)).setText("45.5");
        edit.findViewById(R.id.btn_save).performClick();
        RappelDao reminders = new RappelDao(edit);
        // The only local reminder at this point is the Vidange one pulled from the server.
        Rappel oil = reminders.select().get(0);
        reminders.deleteRappel(oil.getId());
        reminders.saveRappel(new Rappel("Pneus", "Changer les pneus", "2030-06-01 09:00", user.getId(), 0, 0, 0));
        // Offline, the new expense stays local and unsynchronised.
        assertEquals(0, new OperationDao().getDepense(vehicleId).get(0).getSynchronised());
        network.setActiveNetworkInfo(online);

        // The second start pushes each pending change. The wait lasts until no operation or
        // reminder is left with synchronized 0.
        TestSupport.startApp();
        TestSupport.idleUntil(() -> new Select().from(Operation.class).where("synchronized = 0").execute().isEmpty()
                && new Select().from(Rappel.class).where("synchronized = 0").execute().isEmpty());

        List<Operation> expenses = new OperationDao().getDepense(vehicleId);
        // There is exactly one local expense, so the pushed row was not pulled back as a
        // duplicate.
        assertEquals(1, expenses.size());
        assertEquals(27.5, expenses.get(0).getPrice(), 0);
        // Exactly one D row exists on the server for this vehicle, which shows the expense was
        // sent only once.
        assertEquals(1, serverRows("operations", "vehicule_id", vehicleId, "operation_name", "D").size());
        assertEquals("Lavage", TestSupport.serverRow("operations", expenses.get(0).getId_server()).get("operation_comment"));
        // The offline edit to 45.5 is both kept locally and sent to the server row of the fill-up.
        assertEquals(45.5, Operation.load(Operation.class, fill.getId()).getPrice(), 0);
        assertEquals(45.5, TestSupport.serverRow("operations", fillId).get("operation_price"));
        assertEquals(1, serverRows("reminders", "user_id", user.getId(), "reminder_subject", "Pneus").size());
        // The reminder deleted offline is flagged deleted on the server, not removed.
        assertEquals(1, TestSupport.serverRow("reminders", oil.getId_server()).get("deleted"));
        // Locally only the new Pneus reminder remains.
        assertEquals(1, reminders.select().size());
        assertEquals("Pneus", reminders.select().get(0).getSubject());
    }

    /**
     * Returns the server rows of a table whose two fields equal the given values, in table order;
     * an empty list if none match.
     */
    private static List<Map<String, Object>> serverRows(String table, String key, Object value, String key2, Object value2) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : WebService.rows(table)) {
            // equals uses the type of the given value, so an int id boxed as Integer only matches
            // fields stored as Integer, not as Long.
            if (value.equals(row.get(key)) && value2.equals(row.get(key2))) {
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    public void mainScreenRegistersForPushAndKeepsTheToken() {
        TestSupport.signUpAndLogIn(app, "push" + System.nanoTime(), "Nour Gharbi");
        // show=false skips the welcome dialog so that only registration runs.
        app.getSharedPreferences("total_conduire", Context.MODE_PRIVATE).edit().putBoolean("show", false).commit();
        // The device token is empty until registration stores one.
        assertEquals("", Utils.getUser(app).getDevice());

        Robolectric.buildActivity(MainActivity.class).setup();
        // Registration finishes in the background, so the test waits until the local user has a
        // token.
        TestSupport.idleUntil(() -> !Utils.getUser(app).getDevice().isEmpty());

        // Storing the token leaves the rest of the user record unchanged.
        assertEquals("Nour Gharbi", Utils.getUser(app).getUser_fullname());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        TestSupport.signUpAndLogIn(app, "exit" + System.nanoTime(), "Ines Mabrouk");
        app.getSharedPreferences("total_conduire", Context.MODE_PRIVATE).edit().putBoolean("show", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The first back press only shows a toast and does not finish.
        activity.onBackPressed();
        TestSupport.idleUntil(() -> true);
        assertFalse(activity.isFinishing());
        assertEquals("Cliquez une deuxième fois sur retour pour sortir", ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        // A second press, made right away and so within the two seconds, finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
