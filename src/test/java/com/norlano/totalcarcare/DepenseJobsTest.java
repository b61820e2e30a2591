/*
 * Exercises the expense screens against the test server through TestSupport helpers. Each test
 * logs in a fresh user, creates vehicles and operations, then drives DepenseAddActivity,
 * DepenseEditActivity or the DepenseFragment list opened from drawer item 4. After a save it idles
 * until the activity finishes or the local Operation is marked synchronised. It then compares the
 * server's operation row with the local OperationDao and RappelDocumentDao data. Expenses are
 * operations named "D". The delete test links a payment and a vehicle reminder through the same
 * "1" value and expects both to be removed.
 */
package com.norlano.totalcarcare;

import static com.norlano.totalcarcare.TestSupport.idleUntil;
import static com.norlano.totalcarcare.TestSupport.last;
import static com.norlano.totalcarcare.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.norlano.totalcarcare.dao.OperationDao;
import com.norlano.totalcarcare.dao.RappelDocumentDao;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.fragments.DepenseFragment;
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

import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Expenses: add, edit, delete (with a document payment's reminder), and the expenses screen. */
@RunWith(RobolectricTestRunner.class)
public class DepenseJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taking nanoTime modulo 100000000 keeps the suffix to at most eight digits; it is joined into
     * the user name and plates such as unique + "-TU-1", so vehicles from earlier runs never
     * match.
     */
    private final String unique = "" + System.nanoTime() % 100000000;
    private int userId;

    @Before
    public void setUp() {
        TestSupport.resetStatics();
        TestSupport.signUpAndLogIn(app, "dep" + unique, "Leila Hammami");
        // The id is read after login, and every vehicle in these tests is created for this user.
        userId = Utils.getUser(app).getId();
    }

    @Test
    public void addExpenseFromTheHomeTileChecksPriceAndTitleThenSendsIt() {
        // The returned vehicle id is the value the saved row's vehicule_id must carry.
        int car = TestSupport.addVehicleAndSync(userId, unique + "-TU-1", "5000");

        DepenseAddActivity activity = Robolectric.buildActivity(DepenseAddActivity.class,
                new Intent(app, DepenseAddActivity.class).putExtra("spinner", true)).setup().get();
        EditText price = activity.findViewById(R.id.et_price_fuel);
        EditText title = activity.findViewById(R.id.et_comment_fuel);
        // The price is checked before the title, so the first click stops on the price error and
        // the second, with a price set, stops on the title error.
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("Veuillez saisir le prix !", price.getError().toString());
        price.setText("35.5");
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("Veuillez saisir un titre indicatif pour cette dépense !", title.getError().toString());

        title.setText("Lavage tapis");
        activity.findViewById(R.id.txt_date_fuel).performClick();
        // pickDate is called after clicking the date field; its result formatted with %tF gives
        // yyyy-MM-dd, which the stored operation_date must start with because a time may follow.
        String earlier = String.format("%tF", TestSupport.pickDate(activity, -1));
        activity.findViewById(R.id.btn_save).performClick();
        // Saving waits on the server answer, so the test idles until the activity is finishing
        // before reading the server rows.
        idleUntil(activity::isFinishing);

        Map<String, Object> sent = last(WebService.rows("operations"));
        assertEquals("D", sent.get("operation_name"));
        assertEquals("Lavage tapis", sent.get("operation_comment"));
        // The price arrives as a number: "35.5" typed becomes the double 35.5.
        assertEquals(35.5, sent.get("operation_price"));
        assertEquals(car, sent.get("vehicule_id"));
        assertTrue(((String) sent.get("operation_date")).startsWith(earlier));
        // The local expense keeps the server row's id as id_server; this links the two copies.
        assertEquals(sent.get("id"), new OperationDao().getDepense(car).get(0).getId_server());
    }

    @Test
    public void editExpenseSendsTheNewPriceTitleAndDate() {
        int car = TestSupport.addVehicle(userId, unique + "-TU-2", "5000");
        // addOperationAndSync returns the server id, which serverRow uses later to find the edited
        // row.
        int expense = TestSupport.addOperationAndSync(car, "D", "Parking", "5", "0", "0", "4");
        // The edit screen is opened without the spinner extra, so the vehicle is set beforehand in
        // the static HomeFragment.selectedVehicule.
        HomeFragment.selectedVehicule = Utils.getVehiculeById(car);
        Operation stored = new OperationDao().getDepense(car).get(0);

        DepenseEditActivity activity = Robolectric.buildActivity(DepenseEditActivity.class,
                new Intent(app, DepenseEditActivity.class).putExtra("id", stored.getId())).setup().get();
        EditText price = activity.findViewById(R.id.et_price_fuel);
        EditText title = activity.findViewById(R.id.et_comment_fuel);
        // The stored price "5" is shown with three decimals.
        assertEquals("5.000", price.getText().toString());
        assertEquals("Parking", title.getText().toString());
        title.setText("");
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("Veuillez saisir un titre indicatif pour cette dépense !", title.getError().toString());

        title.setText("Parking aéroport");
        price.setText("12");
        activity.findViewById(R.id.txt_date_fuel).performClick();
        String earlier = String.format("%tF", TestSupport.pickDate(activity, -3));
        activity.findViewById(R.id.btn_save).performClick();
        idleUntil(activity::isFinishing);

        Map<String, Object> sent = TestSupport.serverRow("operations", expense);
        assertEquals("Parking aéroport", sent.get("operation_comment"));
        assertEquals(12.0, sent.get("operation_price"));
        // Unlike the add test, the edited date must match exactly, with no time appended.
        assertEquals(earlier, sent.get("operation_date"));
        // A synchronised value of 1 on the local row shows the server accepted the edit.
        assertEquals(1, Operation.load(Operation.class, stored.getId()).getSynchronised());
    }

    @Test
    public void editExpenseWithTheVehicleSpinnerMovesItToTheChosenVehicle() {
        int first = TestSupport.addVehicle(userId, unique + "-TU-6", "5000");
        int second = TestSupport.addVehicle(userId, unique + "-TU-7", "5000");
        int expense = TestSupport.addOperationAndSync(second, "D", "Parking", "5", "0", "0", "4");
        Operation stored = new OperationDao().getDepense(second).get(0);

        DepenseEditActivity activity = Robolectric.buildActivity(DepenseEditActivity.class, new Intent(app,
                DepenseEditActivity.class).putExtra("id", stored.getId()).putExtra("spinner", true)).setup().get();
        Spinner cars = activity.findViewById(R.id.spVehicleFuel_id);
        // the spinner shows the expense's own vehicle; the other one is picked
        assertTrue(cars.getSelectedItem().toString().endsWith("(" + unique + "-TU-7)"));
        // With exactly two vehicles, 1 minus the current position switches between 0 and 1, so the
        // other vehicle is chosen. The looper is then idled so the selection takes effect before
        // saving.
        cars.setSelection(1 - cars.getSelectedItemPosition());
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_save).performClick();
        // No activity state is awaited here; the test waits until the local row is marked
        // synchronised.
        idleUntil(() -> Operation.load(Operation.class, stored.getId()).getSynchronised() == 1);

        // Both the server row and the local Operation must now name the first vehicle.
        assertEquals(first, TestSupport.serverRow("operations", expense).get("vehicule_id"));
        assertEquals(first, Operation.load(Operation.class, stored.getId()).getVehicule_id());
    }

    @Test
    public void expensesScreenGroupsExpensesByVehicle() {
        int first = TestSupport.addVehicle(userId, unique + "-TU-3", "5000");
        int second = TestSupport.addVehicle(userId, unique + "-TU-4", "5000");
        TestSupport.addOperation(first, "D", "Péage", "2.4", "0", "0", "4");
        TestSupport.addOperation(first, "Carburant", "", "40", "5200", "0", "4");
        TestSupport.addOperation(second, "D", "", "7", "0", "0", "4");
        // Operations are created on the server only; syncFromServer waits until all three exist
        // locally.
        TestSupport.syncFromServer(() -> new OperationDao().select().size() == 3);

        // Drawer item 4 opens the DepenseFragment, whose list the helper below fetches.
        ListView list = list(TestSupport.openDrawerItem(4));

        // the first vehicle's group is open with its one expense (not the fill-up); the second is closed
        assertEquals(3, list.getAdapter().getCount());
        // Row 0 is the first vehicle's header, ending with its plate in spaced parentheses. Row 1
        // is its single "D" expense; the fuel fill-up is not listed. Row 2 is the second vehicle's
        // closed header, for three rows in all.
        assertTrue(text(list.getAdapter().getView(0, null, list), R.id.textTitle).endsWith("( " + unique + "-TU-3 )"));
        View expense = list.getAdapter().getView(1, null, list);
        assertEquals("Péage", text(expense, R.id.tv_depense_name));
        // "2.4" is shown with three decimals; the date is shown in day/month/year form.
        assertEquals("2.400", text(expense, R.id.tv_depense_price));
        assertEquals("10/01/2024", text(expense, R.id.tv_depense_date));
        assertTrue(text(list.getAdapter().getView(2, null, list), R.id.textTitle).endsWith("( " + unique + "-TU-4 )"));
    }

    @Test
    public void deleteInsurancePaymentAlsoRemovesItsDocumentReminder() {
        int car = TestSupport.addVehicle(userId, unique + "-TU-5", "5000");
        int payment = TestSupport.addOperation(car, "D", "Assurance", "350", "0", "0", "1");
        // This posts a reminder for the same vehicle carrying an insurance date; locally it is
        // found by the same "1" value the payment was created with.
        TestSupport.post("addNewcarReminder", "vehicule_id", "" + car, "date_assurance", "2031-03-15 12:00");
        TestSupport.syncFromServer(() -> new OperationDao().select().size() == 1
                && new RappelDocumentDao().selectRappelByNoteVehicule("1", car) != null);
        // The reminder's server id is kept so its deleted flag can be checked after the local
        // delete.
        int reminder = new RappelDocumentDao().selectRappelByNoteVehicule("1", car).getId_server();
        long local = new OperationDao().getDepense(car).get(0).getId();

        ListView list = list(TestSupport.openDrawerItem(4));
        // Row 1 is the payment under the vehicle header; its delete icon opens a confirmation
        // dialog whose positive button confirms.
        list.getAdapter().getView(1, null, list).findViewById(R.id.delete_row).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both deletions are asynchronous, so the test waits until the local payment is
        // synchronised and the server marks the reminder deleted with 1.
        idleUntil(() -> Operation.load(Operation.class, local).getSynchronised() == 1
                && TestSupport.serverRow("car_reminders", reminder).get("deleted").equals(1));

        assertEquals(1, TestSupport.serverRow("operations", payment).get("deleted"));
        assertNull(new RappelDocumentDao().selectRappelByNoteVehicule("1", car));
        // Only the vehicle header row remains in the list.
        assertEquals(1, list.getAdapter().getCount());
    }

    /**
     * Casts the container's fragment to DepenseFragment; if another fragment is shown, the cast
     * throws.
     */
    private static ListView list(MainActivity main) {
        DepenseFragment fragment = (DepenseFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        return fragment.getView().findViewById(R.id.listView);
    }
}
