/*
 * Robolectric tests drive the intervention add and edit screens and the interventions list through
 * their views, then check the field errors shown and the rows the in-process WebService received.
 * Each test gets a freshly signed-up user from setUp and adds vehicles and operations through
 * TestSupport. Some tests point HomeFragment.selectedVehicule at a car before building the
 * activity. Each then picks an operation type with choose, fills fields and clicks save. Saving
 * completes asynchronously, so tests wait with idleUntil for the activity to finish, or for a
 * reminder to be marked synchronised, before reading server rows through WebService.rows or
 * TestSupport.serverRow.
 */
package com.norlano.totalcarcare;

import static com.norlano.totalcarcare.TestSupport.idleUntil;
import static com.norlano.totalcarcare.TestSupport.last;
import static com.norlano.totalcarcare.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.norlano.totalcarcare.dao.OperationDao;
import com.norlano.totalcarcare.dao.RappelDocumentDao;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.entities.RappelDocument;
import com.norlano.totalcarcare.entities.Station;
import com.norlano.totalcarcare.fragments.HomeFragment;
import com.norlano.totalcarcare.fragments.IntervFragment;
import com.norlano.totalcarcare.server.WebService;
import com.norlano.totalcarcare.utils.Utils;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.TimePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** Interventions: add (each type), edit, delete, and the interventions screen. */
@RunWith(RobolectricTestRunner.class)
public class InterventionJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Takes the last eight digits of nanoTime as a per-instance suffix for the login and vehicle
     * plates, so rows from other tests on the shared server are not matched; for example
     * 123456789012 becomes "56789012".
     */
    private final String unique = "" + System.nanoTime() % 100000000;
    /**
     * Set in setUp and used as the owner of every vehicle a test adds.
     */
    private int userId;

    @Before
    public void setUp() {
        // Statics are cleared first so that a selected vehicle or session left by an earlier test
        // does not leak into this one.
        TestSupport.resetStatics();
        TestSupport.signUpAndLogIn(app, "int" + unique, "Karim Zouari");
        // The id comes from the locally stored user, which is only present after the sign-up and
        // log-in above.
        userId = Utils.getUser(app).getId();
    }

    @Test
    public void oilChangeFromTheHomeTileChecksItsFieldsAndRemindsByMileage() {
        // The vehicle's mileage of 5000 is the lower bound the mileage check uses: 4999 is refused
        // below and 5200 is accepted.
        int car = TestSupport.addVehicleAndSync(userId, unique + "-TU-1", "5000");
        // No HomeFragment vehicle is selected here, yet the sent row carries this car. With the
        // spinner extra, the screen takes the vehicle from its own choice, and this car is the
        // user's only vehicle.
        InterventionAddActivity activity = Robolectric.buildActivity(InterventionAddActivity.class,
                new Intent(app, InterventionAddActivity.class).putExtra("spinner", true)).setup().get();
        // Position 3 is the oil change, sent as "Vidange". Selecting it makes the mileage-reminder
        // box visible.
        choose(activity, 3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.check_by_milage).getVisibility());

        EditText milage = activity.findViewById(R.id.et_milage_inter);
        milage.setText("4999");
        ((EditText) activity.findViewById(R.id.et_price_op)).setText("80");
        // 4999 is below the car's 5000, so save stops with an error on the mileage field.
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("Veuillez saisir un kilométrage valide!", milage.getError().toString());
        milage.setText("5200");
        ((CheckBox) activity.findViewById(R.id.check_by_milage)).setChecked(true);
        // The mileage now passes, but the by-mileage reminder is ticked with an empty distance, so
        // the error moves to the reminder field.
        activity.findViewById(R.id.btn_save).performClick();
        EditText reminder = activity.findViewById(R.id.et_kilometrage_value);
        assertEquals("Veuillez saisir le kilométrage de rappel!", reminder.getError().toString());

        reminder.setText("15200");
        ((RatingBar) activity.findViewById(R.id.rate_op)).setRating(4);
        ((CheckBox) activity.findViewById(R.id.check_total)).setChecked(true);
        ((TextView) activity.findViewById(R.id.sp_station)).setText("Station Sousse");
        // The station view is a TextView whose text is set directly. The test expects the name
        // "Station Sousse" to produce station id 3 in the sent row.
        activity.findViewById(R.id.btn_save).performClick();
        // Save posts to the server in the background, so the test waits for the activity to finish
        // before reading the server rows.
        idleUntil(activity::isFinishing);

        // The last row posted to the operations table is the one this save produced.
        Map<String, Object> sent = last(WebService.rows("operations"));
        assertEquals("Vidange", sent.get("operation_name"));
        assertEquals(car, sent.get("vehicule_id"));
        // assertEquals compares boxed objects, so the types matter: mileage is sent as a long, the
        // reminder distance and rate as ints, and the price as a double.
        assertEquals(5200L, sent.get("operation_milage"));
        assertEquals(15200, sent.get("iskm"));
        assertEquals(80.0, sent.get("operation_price"));
        assertEquals(4, sent.get("operation_rate"));
        assertEquals(3, sent.get("station_id"));
    }

    @Test
    public void oilChangeWithADateReminderAlsoSendsTheCarReminder() {
        int car = TestSupport.addVehicleAndSync(userId, unique + "-TU-2", "5000");
        // Without the spinner extra, the add screen uses the vehicle selected on the home screen.
        HomeFragment.selectedVehicule = Utils.getVehiculeById(car);
        InterventionAddActivity activity = Robolectric.buildActivity(InterventionAddActivity.class).setup().get();
        choose(activity, 3);
        ((EditText) activity.findViewById(R.id.et_milage_inter)).setText("6000");
        ((EditText) activity.findViewById(R.id.et_price_op)).setText("75");
        ((CheckBox) activity.findViewById(R.id.check_by_date)).setChecked(true);
        // Clicking the date text opens the date picker. pickDate picks the date at offset 30 and
        // returns it, and %tF formats it as year-month-day for the comparison below.
        activity.findViewById(R.id.txt_date_by_date).performClick();
        String day = String.format("%tF", TestSupport.pickDate(activity, 30));
        activity.findViewById(R.id.btn_save).performClick();
        // The local reminder note is built from the entered mileage, "Vidange pour 6000KM". The
        // wait lasts until that reminder exists and is marked synchronised, which means its server
        // id is known.
        idleUntil(() -> activity.isFinishing() && new RappelDocumentDao().selectRappelByNoteVehicule("Vidange pour 6000KM", car) != null
                && new RappelDocumentDao().selectRappelByNoteVehicule("Vidange pour 6000KM", car).getSynchronised() == 1);

        RappelDocument stored = new RappelDocumentDao().selectRappelByNoteVehicule("Vidange pour 6000KM", car);
        // The stored server id locates the matching car_reminders row.
        Map<String, Object> sent = TestSupport.serverRow("car_reminders", stored.getId_server());
        assertEquals("Rappel Vidange", sent.get("reminder_subject"));
        // No time was picked, so the date is sent with 12:00. The edit test sets 09:05 through the
        // time picker instead.
        assertEquals(day + " 12:00", sent.get("reminder_date"));
        assertEquals(car, sent.get("vehicule_id"));
        // An operation row is sent as well as the car reminder.
        assertEquals("Vidange", last(WebService.rows("operations")).get("operation_name"));
    }

    @Test
    public void otherTypesCheckTheirOwnFields() {
        int car = TestSupport.addVehicleAndSync(userId, unique + "-TU-3", "5000");
        HomeFragment.selectedVehicule = Utils.getVehiculeById(car);

        InterventionAddActivity activity = Robolectric.buildActivity(InterventionAddActivity.class).setup().get();
        // Type 1 needs a price, so saving with the price empty shows the price error.
        choose(activity, 1);
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("Veuillez saisir le prix de l'opération!",
                ((EditText) activity.findViewById(R.id.et_price_op)).getError().toString());
        // Position 5 is the free-named type. With a price given, the missing name is the next
        // error, shown on the name field.
        choose(activity, 5);
        ((EditText) activity.findViewById(R.id.et_price_op)).setText("60");
        activity.findViewById(R.id.btn_save).performClick();
        EditText name = activity.findViewById(R.id.et_autre_name);
        assertEquals("Veuillez saisir le nom de l'opération!", name.getError().toString());
        name.setText("Géométrie");
        // Once the name is filled in, it is sent as operation_name together with the price.
        activity.findViewById(R.id.btn_save).performClick();
        idleUntil(activity::isFinishing);
        assertEquals("Géométrie", last(WebService.rows("operations")).get("operation_name"));
        assertEquals(60.0, last(WebService.rows("operations")).get("operation_price"));

        // A new activity is used for type 4, the tyre-pressure operation sent as "Gonflage".
        InterventionAddActivity tyres = Robolectric.buildActivity(InterventionAddActivity.class).setup().get();
        choose(tyres, 4);
        // This type hides the price field, so no price error can occur.
        assertEquals(View.GONE, tyres.findViewById(R.id.et_price_op).getVisibility());
        ((EditText) tyres.findViewById(R.id.et_comment_op)).setText("2.2 bars");
        tyres.findViewById(R.id.btn_save).performClick();
        idleUntil(tyres::isFinishing);
        Map<String, Object> sent = last(WebService.rows("operations"));
        assertEquals("Gonflage", sent.get("operation_name"));
        // With the price field hidden, the price is sent as 0.0 and only the comment carries data.
        assertEquals(0.0, sent.get("operation_price"));
        assertEquals("2.2 bars", sent.get("operation_comment"));
    }

    @Test
    public void editOilChangeChecksTheMileageAndSendsTheChanges() {
        // The arguments of addOperationAndSync, as the assertions show, are: car, name, comment,
        // price, mileage, reminder distance and rate.
        int car = TestSupport.addVehicle(userId, unique + "-TU-4", "5000");
        // the home screen shows another vehicle than the one of the oil change
        int home = TestSupport.addVehicle(userId, unique + "-TU-9", "90000");
        int oil = TestSupport.addOperationAndSync(car, "Vidange", "Total Quartz", "80", "5200", "15000", "4");
        // The home screen shows a car at 90000. The edit must check mileage against the
        // operation's own car at 5000: 4000 is refused below, and 5300 is accepted even though it
        // is under 90000.
        HomeFragment.selectedVehicule = Utils.getVehiculeById(home);
        // The car has a single intervention, so index 0 is the oil change just added.
        Operation stored = new OperationDao().getInterv(car).get(0);

        InterventionEditActivity activity = Robolectric.buildActivity(InterventionEditActivity.class,
                new Intent(app, InterventionEditActivity.class).putExtra("id", stored.getId())).setup().get();
        // Runs pending main-looper tasks so the form is filled from the stored operation before
        // the fields are read.
        shadowOf(Looper.getMainLooper()).idle();
        EditText milage = activity.findViewById(R.id.et_milage_inter);
        EditText reminder = activity.findViewById(R.id.et_kilometrage_value);
        // The stored name "Vidange" restores the type spinner to position 3.
        assertEquals(3, ((Spinner) activity.findViewById(R.id.spOperation_id)).getSelectedItemPosition());
        assertEquals("5200", milage.getText().toString());
        assertEquals("15000", reminder.getText().toString());
        milage.setText("4000");
        activity.findViewById(R.id.btn_save).performClick();
        // 4000 is under the car's 5000, so save is refused.
        assertEquals("Veuillez saisir un kilométrage valide!", milage.getError().toString());

        milage.setText("5300");
        reminder.setText("16000");
        ((EditText) activity.findViewById(R.id.et_price_op)).setText("85");
        // a reminder by date as well: the date picker, then the time picker
        ((CheckBox) activity.findViewById(R.id.check_by_date)).setChecked(true);
        activity.findViewById(R.id.txt_date_by_date).performClick();
        String day = String.format("%tF", TestSupport.pickDate(activity, 30));
        // After the day is picked, a time picker is shown as the newest fragment, so the last
        // fragment is taken and its dialog is cast.
        List<Fragment> shown = activity.getSupportFragmentManager().getFragments();
        TimePickerDialog time = (TimePickerDialog) ((DialogFragment) shown.get(shown.size() - 1)).getDialog();
        // Sets 09:05 and presses the positive button, which replaces the default 12:00 time of the
        // reminder.
        time.hour(9).minute(5).findViewById(Dialog.ACTION_POSITIVE).performClick();
        activity.findViewById(R.id.btn_save).performClick();
        // The note follows the new mileage, "Vidange pour 5300KM". The wait lasts until it is
        // synchronised.
        idleUntil(() -> activity.isFinishing() && new RappelDocumentDao().selectRappelByNoteVehicule("Vidange pour 5300KM", car) != null
                && new RappelDocumentDao().selectRappelByNoteVehicule("Vidange pour 5300KM", car).getSynchronised() == 1);
        RappelDocument dated = new RappelDocumentDao().selectRappelByNoteVehicule("Vidange pour 5300KM", car);
        assertEquals(day + " 09:05", TestSupport.serverRow("car_reminders", dated.getId_server()).get("reminder_date"));

        // The edit updates the server row with the same id instead of posting a new one.
        Map<String, Object> sent = TestSupport.serverRow("operations", oil);
        assertEquals(5300L, sent.get("operation_milage"));
        assertEquals(16000, sent.get("iskm"));
        assertEquals(85.0, sent.get("operation_price"));
        // The comment was not touched and is sent unchanged.
        assertEquals("Total Quartz", sent.get("operation_comment"));
        // The local row is marked synchronised once the server has accepted the edit.
        assertEquals(1, Operation.load(Operation.class, stored.getId()).getSynchronised());
    }

    @Test
    public void interventionDoneEarlierWithItsChecksAndNoStationLoaded() {
        int car = TestSupport.addVehicleAndSync(userId, unique + "-TU-8", "5000");
        HomeFragment.selectedVehicule = Utils.getVehiculeById(car);
        // Every local station is removed, so the screen has no station list to match against.
        new Delete().from(Station.class).execute();
        InterventionAddActivity activity = Robolectric.buildActivity(InterventionAddActivity.class).setup().get();
        choose(activity, 3);
        // a reminder box checked then unchecked can be checked again
        CheckBox byDate = activity.findViewById(R.id.check_by_date);
        CheckBox byMilage = activity.findViewById(R.id.check_by_milage);
        // Unticking a reminder box must leave it enabled, so that it can be ticked again.
        byDate.setChecked(true);
        byDate.setChecked(false);
        assertTrue(byDate.isEnabled());
        byMilage.setChecked(true);
        byMilage.setChecked(false);
        assertTrue(byMilage.isEnabled());

        // The type is switched on the same activity after the oil-change boxes were toggled.
        choose(activity, 5);
        ((EditText) activity.findViewById(R.id.et_autre_name)).setText("Géométrie");
        EditText price = activity.findViewById(R.id.et_price_op);
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("Veuillez saisir le prix de l'opération!", price.getError().toString());
        price.setText("60");
        ((CheckBox) activity.findViewById(R.id.check_total)).setChecked(true);
        // This opens the intervention-date picker, not a reminder date. The offset -5 gives an
        // earlier day.
        activity.findViewById(R.id.txt_date_interv).performClick();
        String earlier = String.format("%tF", TestSupport.pickDate(activity, -5));
        activity.findViewById(R.id.btn_save).performClick();
        idleUntil(activity::isFinishing);

        Map<String, Object> sent = last(WebService.rows("operations"));
        assertEquals("Géométrie", sent.get("operation_name"));
        // Only the day is compared, because the time part of the sent date is not set by the test.
        assertTrue(((String) sent.get("operation_date")).startsWith(earlier));
        // With no stations loaded and the box ticked, the test expects station id 1000.
        assertEquals(1000, sent.get("station_id"));
    }

    @Test
    public void editWithTheVehicleSpinnerChecksTheReminderDistanceAndThePrice() {
        int car = TestSupport.addVehicle(userId, unique + "-TU-10", "5000");
        // addOperation returns the server id, which is why rows are later looked up by id_server
        // rather than by local id.
        int oil = TestSupport.addOperation(car, "Vidange", "", "80", "5200", "0", "4");
        int other = TestSupport.addOperationAndSync(car, "Géométrie", "", "60", "0", "0", "4");
        Operation stored = new Select().from(Operation.class).where("id_server = ?", oil).executeSingle();

        InterventionEditActivity activity = Robolectric.buildActivity(InterventionEditActivity.class,
                new Intent(app, InterventionEditActivity.class).putExtra("id", stored.getId()).putExtra("spinner", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditText reminder = activity.findViewById(R.id.et_kilometrage_value);
        ((CheckBox) activity.findViewById(R.id.check_by_milage)).setChecked(true);
        activity.findViewById(R.id.btn_save).performClick();
        // The by-mileage box is ticked while the reminder distance is empty, so save is refused on
        // that field.
        assertEquals("Veuillez saisir le kilométrage de rappel!", reminder.getError().toString());
        // switched to Entretien, the empty distance is no reminder; the date is an earlier day
        ((Spinner) activity.findViewById(R.id.spOperation_id)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.txt_date_interv).performClick();
        String earlier = String.format("%tF", TestSupport.pickDate(activity, -2));
        activity.findViewById(R.id.btn_save).performClick();
        idleUntil(activity::isFinishing);
        Map<String, Object> sent = TestSupport.serverRow("operations", oil);
        assertEquals("Entretien", sent.get("operation_name"));
        // Under this type the empty distance is no reminder, so iskm goes out as 0.
        assertEquals(0, sent.get("iskm"));
        // The sent date carries the picked day, and the test expects 09:00 as its time.
        assertEquals(earlier + " 09:00", sent.get("operation_date"));

        Operation autre = new Select().from(Operation.class).where("id_server = ?", other).executeSingle();
        InterventionEditActivity edit = Robolectric.buildActivity(InterventionEditActivity.class,
                new Intent(app, InterventionEditActivity.class).putExtra("id", autre.getId())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditText price = edit.findViewById(R.id.et_price_op);
        // Clearing the price must block save, just as an empty price does on the add screen.
        price.setText("");
        edit.findViewById(R.id.btn_save).performClick();
        assertEquals("Veuillez saisir le prix de l'opération!", price.getError().toString());
    }

    @Test
    public void interventionsScreenGroupsInterventionsByVehicle() {
        int first = TestSupport.addVehicle(userId, unique + "-TU-5", "5000");
        int second = TestSupport.addVehicle(userId, unique + "-TU-6", "5000");
        TestSupport.addOperation(first, "Lavage", "Complet", "15", "0", "0", "4");
        // The operation named D is the expense the list leaves out. That is why the first vehicle
        // shows only the wash.
        TestSupport.addOperation(first, "D", "Parking", "5", "0", "0", "4");
        TestSupport.addOperation(second, "Entretien", "", "120", "0", "0", "4");
        // Waits until all three operations have been pulled into the local database before opening
        // the screen.
        TestSupport.syncFromServer(() -> new OperationDao().select().size() == 3);

        // Drawer item 3 opens the interventions screen; list pulls its ListView out of the
        // container.
        ListView list = list(TestSupport.openDrawerItem(3));

        // the first vehicle's group is open with its one intervention (not the expense); the second is closed
        assertEquals(3, list.getAdapter().getCount());
        // Group headers end with the vehicle plate in the form "( plate )".
        assertTrue(text(list.getAdapter().getView(0, null, list), R.id.textTitle).endsWith("( " + unique + "-TU-5 )"));
        View wash = list.getAdapter().getView(1, null, list);
        assertEquals("Lavage", text(wash, R.id.tv_depense_name));
        assertEquals("Complet", text(wash, R.id.tv_depense_desc));
        // The price is shown with three decimals: 15 becomes "15.000".
        assertEquals("15.000", text(wash, R.id.tv_depense_price));
        assertTrue(text(list.getAdapter().getView(2, null, list), R.id.textTitle).endsWith("( " + unique + "-TU-6 )"));
    }

    @Test
    public void deleteInterventionFromTheInterventionsScreenAfterConfirmation() {
        int car = TestSupport.addVehicle(userId, unique + "-TU-7", "5000");
        int wash = TestSupport.addOperationAndSync(car, "Lavage", "", "15", "0", "0", "4");
        // The local id is kept because deletion marks the row deleted and synchronised; it does
        // not remove the row.
        long local = new OperationDao().getInterv(car).get(0).getId();

        ListView list = list(TestSupport.openDrawerItem(3));
        // Row 0 is the vehicle header, so row 1 is the wash, and its delete button is clicked.
        list.getAdapter().getView(1, null, list).findViewById(R.id.delete_row).performClick();
        // Deletion waits for the confirmation dialog with this message to be accepted.
        TestSupport.confirm("Voulez-vous vraiment supprimer ?");
        // The delete is sent in the background, and the local row is marked synchronised only
        // after the server accepts it.
        idleUntil(() -> Operation.load(Operation.class, local).getSynchronised() == 1);

        assertEquals(1, Operation.load(Operation.class, local).getDeleted());
        assertEquals(1, TestSupport.serverRow("operations", wash).get("deleted"));
        // Only the vehicle header is left once its only intervention is gone.
        assertEquals(1, list.getAdapter().getCount());
    }

    /** Picks that operation type in the type spinner. */
    private static void choose(InterventionAddActivity activity, int position) {
        ((Spinner) activity.findViewById(R.id.spOperation_id)).setSelection(position);
        // The spinner's selection handling runs on the main looper, so idling updates the field
        // visibility before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Assumes the container currently holds an IntervFragment; the cast fails if another screen is
     * shown.
     */
    private static ListView list(MainActivity main) {
        IntervFragment fragment = (IntervFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // getView is only non-null after the fragment has created its view, which openDrawerItem
        // is expected to have done.
        return fragment.getView().findViewById(R.id.listView);
    }
}
