/*
 * Robolectric tests of fuel fill-ups end to end: adding from the home tile, adding offline and
 * pushing later, a server refusal, editing, saving without stations, the grouped fuel list, and
 * edit then delete from that list. setUp resets statics, signs up and logs in a fresh user and
 * keeps its id as the owner of the vehicles each test creates. Results are checked on both sides:
 * rows the server recorded, read through WebService.rows and TestSupport.serverRow, and local
 * Operation rows with their synchronised and deleted flags. HomeFragment.selectedVehicule is set
 * by hand where the add or edit screen works on the home screen's vehicle.
 */
package com.norlano.totalcarcare;

import static com.norlano.totalcarcare.TestSupport.idleUntil;
import static com.norlano.totalcarcare.TestSupport.last;
import static com.norlano.totalcarcare.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.norlano.totalcarcare.dao.OperationDao;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.entities.Station;
import com.norlano.totalcarcare.entities.Vehicule;
import com.norlano.totalcarcare.fragments.CarburantFragment;
import com.norlano.totalcarcare.fragments.HomeFragment;
import com.norlano.totalcarcare.server.WebService;
import com.norlano.totalcarcare.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Fuel fill-ups: add (home tile, fuel tab, offline), edit, delete, and the fuel screen. */
@RunWith(RobolectricTestRunner.class)
public class CarburantJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * At most eight digits of nanoTime, e.g. 1234567890123 % 100000000 = 67890123; it suffixes
     * logins and plates so repeated runs do not clash on the server.
     */
    private final String unique = "" + System.nanoTime() % 100000000;
    private int userId;

    @Before
    public void setUp() {
        TestSupport.resetStatics();
        TestSupport.signUpAndLogIn(app, "carb" + unique, "Sami Ben Ali");
        // Owner id passed to every vehicle the test creates.
        userId = Utils.getUser(app).getId();
    }

    @Test
    public void fillUpFromTheHomeTileIsCheckedConfirmedSentAndRemindsOfTheOilChange() {
        // A first vehicle at 3000 km fills spinner position 0, so the label changing from 3000 to
        // 120000 proves the selection switched.
        TestSupport.addVehicle(userId, unique + "-TU-0", "3000");
        int car = TestSupport.addVehicle(userId, unique + "-TU-1", "120000");
        // an oil change to remind at 125000 km
        TestSupport.addOperationAndSync(car, "Vidange", "", "90", "120000", "125000", "4");

        // The "spinner" extra opens the form with a vehicle choice instead of the home screen's
        // vehicle.
        CarburantAddActivity activity = Robolectric.buildActivity(CarburantAddActivity.class,
                new Intent(app, CarburantAddActivity.class).putExtra("spinner", true)).setup().get();
        idleUntil(() -> text(activity, R.id.txt_last_milage).equals("dernier Kilométrage : 3000"));
        ((Spinner) activity.findViewById(R.id.spVehicleFuel_id)).setSelection(1);
        idleUntil(() -> text(activity, R.id.txt_last_milage).equals("dernier Kilométrage : 120000"));
        EditText milage = activity.findViewById(R.id.et_milage_carb);
        // 119999 is one below the vehicle's 120000 km, so the mileage is refused.
        milage.setText("119999");
        ((EditText) activity.findViewById(R.id.et_price_fuel)).setText("50");
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("Veuillez saisir un kilométrage valide!", milage.getError().toString());

        // 126000 is past the oil change's reminder mileage of 125000, which is what raises the
        // notification asserted at the end.
        milage.setText("126000");
        ((CheckBox) activity.findViewById(R.id.check_full)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.check_total)).setChecked(true);
        ((TextView) activity.findViewById(R.id.sp_station)).setText("Station Ariana");
        // a fill-up is dated today or earlier, not later
        activity.findViewById(R.id.txt_date_fuel).performClick();
        // Picking one day after today is refused with a toast, so the date field is opened again
        // for a valid pick.
        TestSupport.pickDate(activity, 1);
        assertEquals("date invalide", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.txt_date_fuel).performClick();
        // %tF gives the picked day as yyyy-MM-dd, the prefix the server row's operation_date must
        // start with.
        String earlier = String.format("%tF", TestSupport.pickDate(activity, -3));
        activity.findViewById(R.id.btn_save).performClick();
        TestSupport.confirm("Voulez vous vraiment ajouter ce carburant ?");
        idleUntil(activity::isFinishing);

        // The newest server row; mileage comes back as a long, price as a double, and station 2 is
        // what the typed station name resolves to.
        Map<String, Object> sent = last(WebService.rows("operations"));
        assertEquals("Carburant", sent.get("operation_name"));
        assertEquals(car, sent.get("vehicule_id"));
        assertEquals(126000L, sent.get("operation_milage"));
        assertEquals(50.0, sent.get("operation_price"));
        assertEquals(1, sent.get("fuel_full"));
        assertEquals(2, sent.get("station_id"));
        assertTrue(((String) sent.get("operation_date")).startsWith(earlier));
        // The first notification is the oil-change reminder: its title is "Rappel " plus the
        // operation name, its text the reminder mileage.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Rappel Vidange", shadowOf(notification).getContentTitle().toString());
        assertEquals("kilométrage : 125000", shadowOf(notification).getContentText().toString());
    }

    @Test
    public void fillUpFromTheFuelTabOfflineIsKeptThenPushedAtTheNextSync() {
        int car = TestSupport.addVehicleAndSync(userId, unique + "-TU-2", "8000");
        HomeFragment.selectedVehicule = Utils.getVehiculeById(car);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the app treats itself as offline; the original network info is
        // kept to restore later.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        CarburantAddActivity activity = Robolectric.buildActivity(CarburantAddActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_milage_carb)).setText("8400");
        ((EditText) activity.findViewById(R.id.et_price_fuel)).setText("30");
        activity.findViewById(R.id.btn_save).performClick();
        // Accepts the add confirmation through the latest alert's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals("Operation ajoutée avec succès", ShadowToast.getTextOfLatestToast());
        Operation kept = new OperationDao().getCarburant(car).get(0);
        // Synchronised 0 marks the fill-up as saved only on the device, waiting for a sync.
        assertEquals(0, kept.getSynchronised());
        // Counted before going back online so the push shows up as exactly one new server row.
        int before = WebService.rows("operations").size();

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Starting the main screen online runs the sync, which the test waits on until the local
        // row's flag turns to 1.
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> Operation.load(Operation.class, kept.getId()).getSynchronised() == 1);
        assertEquals(before + 1, WebService.rows("operations").size());
        Map<String, Object> sent = last(WebService.rows("operations"));
        // The server id written back into the local row matches the server row's id, linking the
        // two copies.
        assertEquals(Operation.load(Operation.class, kept.getId()).getId_server(), sent.get("id"));
        assertEquals(8400L, sent.get("operation_milage"));
        assertEquals(30.0, sent.get("operation_price"));
    }

    @Test
    public void fillUpRefusedByTheServerIsToldAndTheScreenStaysUsable() {
        int car = TestSupport.addVehicleAndSync(userId, unique + "-TU-5", "5000");
        HomeFragment.selectedVehicule = Utils.getVehiculeById(car);
        // removed meanwhile from another device: the server answers NO
        TestSupport.post("deleteVehiculeIOS", "id", "" + car);

        CarburantAddActivity activity = Robolectric.buildActivity(CarburantAddActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_milage_carb)).setText("5400");
        ((EditText) activity.findViewById(R.id.et_price_fuel)).setText("30");
        activity.findViewById(R.id.btn_save).performClick();
        TestSupport.confirm("Voulez vous vraiment ajouter ce carburant ?");
        // The failure must end in a toast, with the last dialog shown no longer on screen and the
        // form still open for another try.
        idleUntil(() -> "Problème de connexion".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void editFillUpChecksItsFieldsAndSendsTheChanges() {
        int car = TestSupport.addVehicle(userId, unique + "-TU-3", "120000");
        // the home screen shows another vehicle than the one of the fill-up
        int home = TestSupport.addVehicle(userId, unique + "-TU-9", "200000");
        int fill = TestSupport.addOperationAndSync(car, "Carburant", "", "40", "121000", "0", "4");
        HomeFragment.selectedVehicule = Utils.getVehiculeById(home);
        Operation stored = new OperationDao().getCarburant(car).get(0);

        CarburantEditActivity activity = Robolectric.buildActivity(CarburantEditActivity.class,
                new Intent(app, CarburantEditActivity.class).putExtra("id", stored.getId())).setup().get();
        EditText milage = activity.findViewById(R.id.et_milage_carb);
        EditText price = activity.findViewById(R.id.et_price_fuel);
        assertEquals("121000", milage.getText().toString());
        // The stored price is shown with three decimals.
        assertEquals("40.000", price.getText().toString());
        price.setText("");
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("Veuillez saisir le prix !", price.getError().toString());
        // below the vehicle's mileage; its own 121000 is no floor, so a lower typo fix is taken
        milage.setText("119500");
        price.setText("45.5");
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("Veuillez saisir un kilométrage valide!", milage.getError().toString());

        // 120500 is above the vehicle's 120000 and below the fill-up's old 121000, and is
        // accepted.
        milage.setText("120500");
        activity.findViewById(R.id.txt_date_fuel).performClick();
        TestSupport.pickDate(activity, 1);
        assertEquals("date invalide", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.txt_date_fuel).performClick();
        // Two days back, a valid past date.
        String past = String.format("%tF", TestSupport.pickDate(activity, -2));
        activity.findViewById(R.id.btn_save).performClick();
        idleUntil(activity::isFinishing);

        Map<String, Object> sent = TestSupport.serverRow("operations", fill);
        assertEquals(120500L, sent.get("operation_milage"));
        assertEquals(45.5, sent.get("operation_price"));
        // An edited date is sent as the picked day followed by " 09:00".
        assertEquals(past + " 09:00", sent.get("operation_date"));
        assertEquals(1, Operation.load(Operation.class, stored.getId()).getSynchronised());
    }

    @Test
    public void fillUpAtAStationWithNoStationLoadedIsSavedWithoutOne() {
        int car = TestSupport.addVehicleAndSync(userId, unique + "-TU-7", "8000");
        HomeFragment.selectedVehicule = Utils.getVehiculeById(car);
        // With every local station deleted, the ticked station box has no station to match.
        new Delete().from(Station.class).execute();

        CarburantAddActivity activity = Robolectric.buildActivity(CarburantAddActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_milage_carb)).setText("8400");
        ((EditText) activity.findViewById(R.id.et_price_fuel)).setText("30");
        ((CheckBox) activity.findViewById(R.id.check_total)).setChecked(true);
        activity.findViewById(R.id.btn_save).performClick();
        TestSupport.confirm("Voulez vous vraiment ajouter ce carburant ?");
        idleUntil(activity::isFinishing);

        assertEquals(8400L, last(WebService.rows("operations")).get("operation_milage"));
        // 1000 is the station id sent when no station could be resolved.
        assertEquals(1000, last(WebService.rows("operations")).get("station_id"));
    }

    @Test
    public void fuelScreenGroupsFillUpsByVehicleInLitres() {
        int first = TestSupport.addVehicle(userId, unique + "-TU-4", "1000");
        int second = TestSupport.addVehicle(userId, unique + "-TU-5", "2000");
        TestSupport.addOperation(first, "Carburant", "Autoroute", "33", "1500", "0", "4");
        TestSupport.addOperation(second, "Carburant", "", "16.5", "2500", "0", "4");
        // An operation named "D" is not a fill-up, so the fuel list must leave it out.
        TestSupport.addOperation(second, "D", "Parking", "5", "0", "0", "4");
        // Waits until all three server operations are stored locally.
        TestSupport.syncFromServer(() -> new OperationDao().select().size() == 3);
        // The "volume" preference set to "L" makes the list show quantities in litres.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("volume", "L").commit();

        // Drawer index 2 is the fuel screen.
        ListView list = fuelList(TestSupport.openDrawerItem(2));

        // the first vehicle's group is open: its title, then its fill-up; the second is closed
        assertEquals(3, list.getAdapter().getCount());
        Vehicule car = Utils.getVehiculeById(first);
        assertEquals(car.getMarque() + " - " + car.getModel() + " ( " + unique + "-TU-4 )",
                text(list.getAdapter().getView(0, null, list), R.id.textTitle));
        View fillUp = list.getAdapter().getView(1, null, list);
        // 33 at the Essence price of 2.155
        assertEquals("15.31 Litre(s)", text(fillUp, R.id.tv_depense_name));
        assertEquals("33.000", text(fillUp, R.id.tv_depense_price));
        assertEquals("10/01/2024", text(fillUp, R.id.tv_depense_date));
        assertEquals("Autoroute", text(fillUp, R.id.tv_depense_desc));
        assertTrue(text(list.getAdapter().getView(2, null, list), R.id.textTitle).endsWith("( " + unique + "-TU-5 )"));
    }

    @Test
    public void editThenDeleteFillUpFromTheFuelScreen() {
        int car = TestSupport.addVehicle(userId, unique + "-TU-6", "1000");
        int fill = TestSupport.addOperationAndSync(car, "Carburant", "", "20", "1500", "0", "4");
        long local = new OperationDao().getCarburant(car).get(0).getId();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the main screen enables Validerpopup before switching it to the fuel screen
        // with selectPosition(2).
        idleUntil(() -> main.get().Validerpopup.isEnabled());
        main.get().selectPosition(2);
        shadowOf(Looper.getMainLooper()).idle();

        // edited: the list shows the new price on return
        fuelList(main.get()).getAdapter().getView(1, null, fuelList(main.get())).findViewById(R.id.edit_row).performClick();
        // The edit form is built from the intent the row's edit button started.
        CarburantEditActivity edit = Robolectric.buildActivity(CarburantEditActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(R.id.et_price_fuel)).setText("25");
        edit.findViewById(R.id.btn_save).performClick();
        idleUntil(edit::isFinishing);
        // Pausing, stopping and resuming the main screen stands for the return from the edit form,
        // after which the list shows the new price.
        main.pause().stop().restart().resume();
        ListView list = fuelList(main.get());
        assertEquals("25.000", text(list.getAdapter().getView(1, null, list), R.id.tv_depense_price));

        // Deleting asks for confirmation, then the test waits until the local row is synchronised
        // again.
        list.getAdapter().getView(1, null, list).findViewById(R.id.delete_row).performClick();
        TestSupport.confirm("Voulez-vous vraiment supprimer ?");
        idleUntil(() -> Operation.load(Operation.class, local).getSynchronised() == 1);

        // Deletion only flags the rows: the local and server copies keep existing with deleted set
        // to 1, and the list drops the fill-up, leaving just the group header.
        assertEquals(1, Operation.load(Operation.class, local).getDeleted());
        assertEquals(1, TestSupport.serverRow("operations", fill).get("deleted"));
        assertEquals(1, list.getAdapter().getCount());
    }

    /**
     * The fuel fragment currently placed in the main container, and its list view.
     */
    private static ListView fuelList(MainActivity main) {
        CarburantFragment fragment = (CarburantFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        return fragment.getView().findViewById(R.id.listView);
    }
}
