/*
 * Drives the vehicle screens end to end under Robolectric: adding a vehicle with each of its
 * checks, choosing the current vehicle, the information tab, editing and deleting. Each test
 * starts from a new user signed up in setUp. Vehicles and operations are seeded straight on the
 * server with addOnServer and addOperationOnServer before syncAtStart or openVehicles runs the
 * start-up sync, so the device pulls them down; seeding after that would leave the device without
 * them. Outcomes are checked in the views, in the local database and in the server rows found by
 * serverVehicle. VehiculeTabsTest reuses the static helpers.
 */
package com.norlano.totalcarcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.norlano.totalcarcare.dao.VehiculeDao;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.entities.RappelDocument;
import com.norlano.totalcarcare.entities.Vehicule;
import com.norlano.totalcarcare.fragments.HomeFragment;
import com.norlano.totalcarcare.fragments.vehicule.VehiculeAddFragment;
import com.norlano.totalcarcare.server.WebService;
import com.norlano.totalcarcare.utils.Utils;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Vehicle jobs: add (with its checks), choose the current vehicle, the information tab, edit, delete. */
@RunWith(RobolectricTestRunner.class)
public class VehiculeJobsTest {

    /**
     * Eight zero-padded digits from the clock, such as "00412345", keep each test's login and
     * plates apart from the other tests' rows on the shared server tables; substrings of it fill
     * the plate fields.
     */
    private final String unique = String.format("%08d", System.nanoTime() % 100000000L);
    /**
     * Server id of the user signed up in setUp, used as the owner of seeded vehicles and compared
     * with the user_id of server rows.
     */
    private int userId;

    @Before
    public void setUp() {
        // Static state such as HomeFragment.selectedVehicule is cleared first, so one test's
        // selected vehicle cannot leak into the next.
        TestSupport.resetStatics();
        TestSupport.signUpAndLogIn(RuntimeEnvironment.getApplication(), "veh" + unique, "Sami Trabelsi");
        // The id is read back from the session that signUpAndLogIn left on the device.
        userId = Utils.getUser(RuntimeEnvironment.getApplication()).getId();
    }

    @Test
    public void addVehicleFromTheEmptyScreenWithBrandsOfItsTypeModelsAndFuelsFromTheServer() {
        // With no vehicle yet, the vehicles screen holds the add fragment, and its button is what
        // opens the add activity.
        MainActivity main = openVehicles();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof VehiculeAddFragment);
        main.findViewById(R.id.btn_add_vehicule).performClick();
        // The add activity is built from the very intent main started, so that intent can later be
        // handed back to main as the result.
        Intent started = shadowOf(main).getNextStartedActivity();
        VehiculeAddActivity add = Robolectric.buildActivity(VehiculeAddActivity.class, started).setup().get();
        Spinner fuel = add.findViewById(R.id.sp_vehicule_fuel);
        // The fuels arrive asynchronously, so the test waits until the spinner holds more than one
        // entry before choosing any field.
        TestSupport.idleUntil(() -> fuel.getCount() > 1);

        ((Spinner) add.findViewById(R.id.sp_vehicule_type)).setSelection(2); // Moto
        // Picking drop-down entry 0 of a two-brand list gives "Yamaha", while entry 1 is "Honda".
        AutoCompleteTextView brand = pickBrand(add, 0);
        assertEquals(2, brand.getAdapter().getCount());
        assertEquals("Honda", brand.getAdapter().getItem(1));
        assertEquals("Yamaha", brand.getText().toString());
        AutoCompleteTextView model = add.findViewById(R.id.sp_vehicule_model);
        // The model list gets its adapter only after a brand is chosen and its models have
        // arrived, hence the wait.
        TestSupport.idleUntil(() -> model.getAdapter() != null);
        assertEquals("MT-07", model.getAdapter().getItem(1));
        model.setText("MT-07");
        fuel.setSelection(1);
        fillPowerMilagePlate(add, "7", "15000", unique.substring(0, 3), unique.substring(3, 7));
        add.findViewById(R.id.btn_save).performClick();
        // The activity finishes only after a successful save, so waiting on isFinishing also waits
        // for the server reply.
        TestSupport.idleUntil(add::isFinishing);

        // Plate parts are first three digits, the "TU" picked at position 1 of the middle spinner,
        // then four digits; for unique "01234567" this is "012-TU-3456".
        String plate = unique.substring(0, 3) + "-TU-" + unique.substring(3, 7);
        assertEquals("Véhicule ajouté avec succès", ShadowToast.getTextOfLatestToast());
        Vehicule stored = new VehiculeDao(add).select().get(0);
        assertEquals(plate, stored.getImmatricule());
        assertEquals("Yamaha", stored.getMarque());
        assertEquals("MT-07", stored.getModel());
        Map<String, Object> row = serverVehicle(plate);
        // The local row keeps the server's id, which links the two copies.
        assertEquals(stored.getId_server(), row.get("id"));
        assertEquals("Yamaha", row.get("marque"));
        assertEquals(fuel.getItemAtPosition(1), row.get("vehicle_fuel"));
        // The server stores the milage as a number, so it is compared with the int 15000 and not
        // the typed text.
        assertEquals(15000, row.get("vehicle_milage"));

        // back on the vehicles screen, which now shows it
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        // Delivering RESULT_OK to main and idling its looper lets the vehicles screen reload and
        // replace the empty screen with the new vehicle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(plate, ((TextView) main.findViewById(R.id.tv_vehicule_immatricule)).getText().toString());
    }

    @Test
    public void addVehicleWithTheBrandTypedInFullSendsTheChosenModel() {
        // The start-up sync runs before the add screen opens, as it does when the app is launched.
        syncAtStart();
        VehiculeAddActivity add = Robolectric.buildActivity(VehiculeAddActivity.class).setup().get();
        Spinner fuel = add.findViewById(R.id.sp_vehicule_fuel);
        TestSupport.idleUntil(() -> fuel.getCount() > 1);
        ((Spinner) add.findViewById(R.id.sp_vehicule_type)).setSelection(1); // Voiture
        ((AutoCompleteTextView) add.findViewById(R.id.sp_vehicule_brand)).setText("Renault");
        AutoCompleteTextView model = add.findViewById(R.id.sp_vehicule_model);
        TestSupport.idleUntil(() -> model.getAdapter() != null);
        assertEquals("Megane", model.getAdapter().getItem(1));
        model.setText("Megane");
        fuel.setSelection(1);
        fillPowerMilagePlate(add, "6", "42000", "300", unique.substring(4));
        add.findViewById(R.id.btn_save).performClick();
        TestSupport.idleUntil(add::isFinishing);

        // The expected model_id is the server id of the "Megane" row, so typing the brand in full
        // must still send the chosen model's id.
        Object megane = WebService.rows("models").stream().filter(m -> "Megane".equals(m.get("model_name"))).findFirst().get().get("id");
        assertEquals(megane, serverVehicle("300-TU-" + unique.substring(4)).get("model_id"));
    }

    @Test
    public void addVehicleShowsEachCheckAndRefusesARegisteredPlate() {
        String mine = "100-TU-" + unique.substring(4);
        String other = "200-TU-" + unique.substring(4);
        // One plate belongs to this user and reaches the device through the sync; the other
        // belongs to a second user and exists only on the server.
        addOnServer(userId, mine, "208", "Essence", "Voiture", 1000);
        // addClient answers with the new user's id as its body, hence the trim and parse.
        int otherUser = Integer.parseInt(TestSupport.post("addClient", "user_login", "vehb" + unique,
                "password", "secret", "user_email", "vehb" + unique + "@mail.example").trim());
        addOnServer(otherUser, other, "Clio", "Essence", "Voiture", 1000);
        syncAtStart();
        VehiculeAddActivity add = Robolectric.buildActivity(VehiculeAddActivity.class).setup().get();
        Spinner fuel = add.findViewById(R.id.sp_vehicule_fuel);
        TestSupport.idleUntil(() -> fuel.getCount() > 1);
        View save = add.findViewById(R.id.btn_save);
        AutoCompleteTextView brand = add.findViewById(R.id.sp_vehicule_brand);
        AutoCompleteTextView model = add.findViewById(R.id.sp_vehicule_model);

        // Each save below fails on the first unmet check, so the checks are met one at a time in
        // the order the screen tests them: type, brand, brand validity, model, fuel, power,
        // milage, plate.
        save.performClick();
        assertEquals("Veuillez sélectionner de type de votre véhicule", ShadowToast.getTextOfLatestToast());
        ((Spinner) add.findViewById(R.id.sp_vehicule_type)).setSelection(1); // Voiture
        save.performClick();
        assertEquals("Veuillez sélectionner la marque de votre véhicule", brand.getError().toString());
        // A brand not in the list is refused with a different message from an empty one.
        brand.setText("Tesla");
        save.performClick();
        assertEquals("Veuillez sélectionner une marque valide", brand.getError().toString());
        pickBrand(add, 0);
        TestSupport.idleUntil(() -> model.getAdapter() != null);
        save.performClick();
        assertEquals("Veuillez sélectionner le modèle de votre véhicule", model.getError().toString());
        model.setText("208");
        save.performClick();
        assertEquals("Veuillez sélectionner le type de carburant de votre véhicule", ShadowToast.getTextOfLatestToast());
        fuel.setSelection(1);
        save.performClick();
        assertEquals("Veuillez saisir la puissance de votre véhicule !",
                ((EditText) add.findViewById(R.id.et_vehicule_puissance)).getError().toString());
        ((EditText) add.findViewById(R.id.et_vehicule_puissance)).setText("6");
        save.performClick();
        assertEquals("Veuillez saisir le kilométrage de votre véhicule !",
                ((EditText) add.findViewById(R.id.et_vehicule_milage)).getError().toString());
        ((EditText) add.findViewById(R.id.et_vehicule_milage)).setText("1000");
        save.performClick();
        // With power and milage given but no plate fields, the plate check fails.
        assertEquals("Vérifier votre immatricule", ShadowToast.getTextOfLatestToast());

        // a plate of this user's (already on the device), then another user's (refused by the server)
        fillPowerMilagePlate(add, "6", "1000", "100", unique.substring(4));
        save.performClick();
        // This user's own plate is already on the device, so the refusal shows at once, with no
        // server round trip.
        assertEquals("Cette matricule existe déjà.", ShadowToast.getTextOfLatestToast());
        fillPowerMilagePlate(add, "6", "1000", "200", unique.substring(4));
        // The second refusal repeats the same text, so the latest toast cannot tell it apart; the
        // test waits for the toast count to rise instead.
        int toasts = ShadowToast.shownToastCount();
        save.performClick();
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Cette matricule existe déjà.", ShadowToast.getTextOfLatestToast());
        // After the server refuses, save stays enabled and the screen stays open for another
        // plate.
        assertTrue(save.isEnabled());
        assertFalse(add.isFinishing());
        // The only local vehicle is the synced one, so neither refused plate was stored on the
        // device.
        assertEquals(1, new VehiculeDao(add).select().size());
        assertEquals(userId, serverVehicle(mine).get("user_id"));
        assertEquals(otherUser, serverVehicle(other).get("user_id"));
    }

    @Test
    public void saveBeforeTheFuelsHaveArrivedShowsTheFirstCheck() {
        // the main looper does not run, so the fuels' reply is not handled yet
        VehiculeAddActivity add = Robolectric.buildActivity(VehiculeAddActivity.class).create().get();
        // Even before any fuel has arrived, the type check comes first and gives its toast.
        add.findViewById(R.id.btn_save).performClick();
        assertEquals("Veuillez sélectionner de type de votre véhicule", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chooseTheCurrentVehicleFromTheList() {
        addOnServer(userId, "111-TU-" + unique, "208", "Essence", "Voiture", 1000);
        addOnServer(userId, "222-RS-" + unique, "Hilux", "Gasoil", "4*4", 2000);
        // Both vehicles are on the server before the sync, so the device has two and opens the
        // chooser by itself.
        MainActivity main = openVehicles();

        // more than one vehicle: the list opens by itself
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = chooser.findViewById(R.id.lv);
        assertEquals(2, list.getCount());
        // Entries read brand-model - (plate); the brand Toyota is shown for the seeded model
        // Hilux.
        assertEquals("Toyota-Hilux - (222-RS-" + unique + ")", list.getItemAtPosition(1));
        shadowOf(list).performItemClick(1);
        // The choice is handled asynchronously, so the test waits for the dialog to close before
        // reading the selection.
        TestSupport.idleUntil(() -> !chooser.isShowing());

        // The stored selection is the list position, 1 for the second vehicle.
        assertEquals(1, Utils.getSelectedCar(main));
        assertEquals("222-RS-" + unique, HomeFragment.selectedVehicule.getImmatricule());
        // The action bar title is the brand and model with a space, unlike the list's hyphen.
        assertEquals("Toyota Hilux", main.getSupportActionBar().getTitle().toString());
        assertEquals("222-RS-" + unique, ((TextView) main.findViewById(R.id.tv_vehicule_immatricule)).getText().toString());

        // the menu opens the list again, which also leads to adding a vehicle
        shadowOf(main).clickMenuItem(R.id.action_more);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.add_voiture).performClick();
        // The add entry of the reopened chooser starts the same add activity as the empty screen.
        assertEquals(VehiculeAddActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void informationTabShowsTheVehicle() {
        int id = addOnServer(userId, "333-TU-" + unique, "MT-07", "Gasoil", "Moto", 5000);
        // The operation's milage 6250 is above the vehicle's own 5000.
        addOperationOnServer(id, "Carburant", 40, 6250, 4, 2);
        MainActivity main = openVehicles();

        assertEquals("333-TU-" + unique, ((TextView) main.findViewById(R.id.tv_vehicule_immatricule)).getText().toString());
        assertEquals("Gasoil", ((Spinner) main.findViewById(R.id.tv_vehicule_carburant)).getSelectedItem());
        // The tab shows 6250 from the operation rather than the vehicle's 5000, with a comma
        // between thousands; the trim drops padding around the number.
        assertEquals("6,250", ((TextView) main.findViewById(R.id.tv_vehicule_milage)).getText().toString().trim());
        // The power "5" is the fixed value addOnServer sends for every seeded vehicle.
        assertEquals("5", ((TextView) main.findViewById(R.id.tv_vehicule_power)).getText().toString());
        assertEquals("Moto", ((Spinner) main.findViewById(R.id.tv_vehicule_type)).getSelectedItem());
        assertEquals("KM", ((TextView) main.findViewById(R.id.tv_km_unit)).getText().toString());
    }

    @Test
    public void editFuelTypeAndPowerWithTheirCheck() {
        // An "RS" plate is seeded so this test does not depend on the add screen's "TU" choice.
        String plate = unique.substring(0, 3) + "-RS-" + unique.substring(3, 7);
        addOnServer(userId, plate, "208", "Essence", "Voiture", 3000);
        MainActivity main = openVehicles();
        EditText power = main.findViewById(R.id.tv_vehicule_power);

        main.findViewById(R.id.btn_edit).performClick();
        power.setText("");
        main.findViewById(R.id.btn_save).performClick();
        // An empty power is refused with an error on the field itself.
        assertEquals("Veuillez saisir la puissance de votre véhicule !", power.getError().toString());
        // After the refused save the save button is hidden, so edit mode has to be entered again
        // before the next attempt.
        assertEquals(View.GONE, main.findViewById(R.id.btn_save).getVisibility());

        main.findViewById(R.id.btn_edit).performClick();
        ((Spinner) main.findViewById(R.id.tv_vehicule_carburant)).setSelection(3); // GPL
        ((Spinner) main.findViewById(R.id.tv_vehicule_type)).setSelection(3); // 4*4
        power.setText("9");
        main.findViewById(R.id.btn_save).performClick();
        // The update reaches the server asynchronously, so the test waits for the success toast
        // before reading any row.
        TestSupport.idleUntil(() -> "Véhicule modifié avec succès".equals(ShadowToast.getTextOfLatestToast()));

        Map<String, Object> row = serverVehicle(plate);
        // The server keeps the power as the text "9".
        assertEquals("9", row.get("vehicle_power"));
        assertEquals("GPL", row.get("vehicle_fuel"));
        assertEquals("4*4", row.get("vehicle_type"));
        Vehicule stored = new VehiculeDao(main).select().get(0);
        assertEquals("9", stored.getPower());
        assertEquals("GPL", stored.getCarburant());
        // A synchronised flag of 1 shows the local copy was marked as sent after the server
        // accepted it.
        assertEquals(1, stored.getSynchronised());
    }

    @Test
    public void deleteVehiclesWithTheirOperationsAndRemindersThenTheEmptyScreen() {
        // The operation and the reminder hang on the first vehicle only, so deleting it must also
        // remove both from the device.
        int first = addOnServer(userId, "555-TU-" + unique, "208", "Essence", "Voiture", 1000);
        addOnServer(userId, "666-TU-" + unique, "Clio", "Essence", "Voiture", 1000);
        addOperationOnServer(first, "Carburant", 50, 1200, 4, 1);
        TestSupport.post("addCarReminder", "vehicule_id", "" + first, "reminder_subject", "Vignette",
                "reminder_note", "2", "reminder_date", "2031-01-01 12:00");
        MainActivity main = openVehicles();
        // One operation and one reminder on the device prove the sync brought them down before the
        // delete.
        assertEquals(1, new Select().from(Operation.class).execute().size());
        assertEquals(1, new Select().from(RappelDocument.class).execute().size());

        // The vehicle shown first is the 555 one, as the later checks confirm.
        deleteShownVehicle(main);
        TestSupport.idleUntil(() -> new Select().from(Operation.class).execute().isEmpty());
        assertTrue(new Select().from(RappelDocument.class).execute().isEmpty());
        // serverVehicle skips deleted rows, so null means the server marked the vehicle deleted.
        assertNull(serverVehicle("555-TU-" + unique));
        // After the delete, the remaining vehicle becomes the selected one.
        assertEquals("666-TU-" + unique, HomeFragment.selectedVehicule.getImmatricule());

        deleteShownVehicle(main);
        // Once the last vehicle is gone, the screen returns to the add fragment and the local
        // table is empty.
        TestSupport.idleUntil(() -> serverVehicle("666-TU-" + unique) == null);
        assertEquals("le véhicule est supprimé avec succès", ShadowToast.getTextOfLatestToast());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof VehiculeAddFragment);
        assertTrue(new VehiculeDao(main).select().isEmpty());
    }

    /**
     * Deletion needs the confirm dialog; its exact question is what TestSupport.confirm answers.
     */
    private static void deleteShownVehicle(MainActivity main) {
        main.findViewById(R.id.btn_delete).performClick();
        TestSupport.confirm("Voulez-vous vraiment supprimer ce véhicule ?");
    }

    private AutoCompleteTextView pickBrand(VehiculeAddActivity add, int position) {
        AutoCompleteTextView brand = add.findViewById(R.id.sp_vehicule_brand);
        brand.showDropDown();
        // Idling the main looper for 100 ms lets the drop-down fill before an entry is selected;
        // selecting earlier could find an empty list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        brand.setListSelection(position);
        // Completion writes the selected entry into the field and fires the brand's item handling,
        // as a tap on the entry would.
        brand.performCompletion();
        return brand;
    }

    /**
     * Position 1 of the middle spinner is the "TU" that the tests' expected plates contain.
     */
    private static void fillPowerMilagePlate(VehiculeAddActivity add, String power, String milage, String first, String last) {
        ((EditText) add.findViewById(R.id.et_vehicule_puissance)).setText(power);
        ((EditText) add.findViewById(R.id.et_vehicule_milage)).setText(milage);
        ((EditText) add.findViewById(R.id.edit_first_immatriculation)).setText(first);
        ((Spinner) add.findViewById(R.id.edit_midele_immatriculation)).setSelection(1);
        ((EditText) add.findViewById(R.id.edit_last_immatriculation)).setText(last);
    }

    /** The app's start: the splash screen's full sync, which then opens the main screen. */
    static SplashActivity syncAtStart() {
        // setup() runs the full lifecycle, so the splash starts its sync at once.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // peekNextStartedActivity leaves the intent in place, so a caller can still take it with
        // getNextStartedActivity.
        TestSupport.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return splash;
    }

    /** Start, the main screen with its welcome dialog (closed once its sync is done), then "Mes Véhicules". */
    static MainActivity openVehicles() {
        SplashActivity splash = syncAtStart();
        // The main screen is built from the intent the splash started, not from a fresh one.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity())
                .setup().get();
        // Validerpopup becomes enabled only once the welcome dialog's sync is done; clicking it
        // earlier would close the dialog before the data is there.
        TestSupport.idleUntil(() -> main.Validerpopup.isEnabled());
        main.Validerpopup.performClick();
        // Position 1 of the navigation is "Mes Véhicules"; the idle lets its fragment load the
        // vehicles.
        main.selectPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** A vehicle of that user on the server, its model found by name; its server id. */
    static int addOnServer(int userId, String plate, String model, String fuel, String type, int milage) {
        // If no model matches, modelId stays null and is sent as the text "null".
        Object modelId = null;
        // Every model row is checked and the last match wins.
        for (Map<String, Object> row : WebService.rows("models")) {
            if (model.equals(row.get("model_name"))) {
                modelId = row.get("id");
            }
        }
        // addVehicule answers with the new vehicle's id as its body, hence the trim and parse;
        // power "5" and engine "none" are fixed for every seeded vehicle.
        return Integer.parseInt(TestSupport.post("addVehicule", "user_id", "" + userId, "model_id", "" + modelId,
                "name", model, "vehicle_register", plate, "vehicle_milage", "" + milage, "vehicle_fuel", fuel,
                "vehicle_type", type, "vehicle_power", "5", "vehicle_engine", "none").trim());
    }

    /** An operation on the server, dated some days ago; its server id. */
    static int addOperationOnServer(int vehicleId, String name, double price, long milage, int category, int daysAgo) {
        // US locale keeps the digits plain whatever the device locale is.
        String date = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US)
                .format(new java.util.Date(System.currentTimeMillis() - daysAgo * 24L * 3600 * 1000));
        // Rate, station, full-tank and iskm are fixed values; only the name, price, milage,
        // category and date vary.
        return Integer.parseInt(TestSupport.post("addOperation", "operation_name", name, "operation_date", date,
                "operation_rate", "0", "operation_comment", "", "operation_price", "" + price, "station_id", "1000",
                "vehicule_id", "" + vehicleId, "operation_milage", "" + milage, "fuel_full", "1", "iskm", "0",
                "operation_category", "" + category).trim());
    }

    /**
     * Returns the first server vehicle with that plate whose deleted flag is 0, or null, so a
     * deleted vehicle reads the same as one never added.
     */
    static Map<String, Object> serverVehicle(String plate) {
        for (Map<String, Object> row : WebService.rows("vehicules")) {
            if (plate.equals(row.get("vehicle_register")) && row.get("deleted").equals(0)) {
                return row;
            }
        }
        return null;
    }
}
