/*
 * Exercises the tabs reached from "Mes Véhicules" for one vehicle: the documents tab with its
 * prices, dates and reminder recap, the fuel, interventions and expenses lists, the reminders list
 * and the statistics pie. setUp signs up a new user and puts one vehicle on the server. Each test
 * then seeds its operations or reminders before calling openVehicles, whose start-up sync brings
 * them to the device. Tabs are switched with openTab, and date pickers are answered through the
 * car fragment's fragment managers. Results are checked in the views, the local ActiveAndroid
 * tables and the server rows found by serverRow.
 */
package com.norlano.totalcarcare;

import static com.norlano.totalcarcare.TestSupport.labels;
import static com.norlano.totalcarcare.TestSupport.pickDate;
import static com.norlano.totalcarcare.VehiculeJobsTest.addOnServer;
import static com.norlano.totalcarcare.VehiculeJobsTest.addOperationOnServer;
import static com.norlano.totalcarcare.VehiculeJobsTest.openVehicles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.entities.RappelDocument;
import com.norlano.totalcarcare.fragments.VehiculesFragment;
import com.norlano.totalcarcare.server.WebService;
import com.norlano.totalcarcare.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.model.SelectedValue;
import lecho.lib.hellocharts.view.PieChartView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The tabs of "Mes Véhicules": documents, fuel / interventions / expenses, reminders, statistics. */
@RunWith(RobolectricTestRunner.class)
public class VehiculeTabsTest {

    /**
     * Eight zero-padded digits from the clock keep this test's login and plate apart from other
     * rows on the server.
     */
    private final String unique = String.format("%08d", System.nanoTime() % 100000000L);
    /**
     * The day/month/year format the tabs show dates in; it is used to build the expected texts.
     */
    private final SimpleDateFormat shown = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Server id of the one seeded vehicle; serverRow uses it to keep to this vehicle's rows.
     */
    private int vehicleId;

    @Before
    public void setUp() {
        TestSupport.resetStatics();
        TestSupport.signUpAndLogIn(RuntimeEnvironment.getApplication(), "tab" + unique, "Nadia Gharbi");
        // The vehicle is seeded on the server before any screen opens, so the sync in openVehicles
        // brings it to the device.
        vehicleId = addOnServer(Utils.getUser(RuntimeEnvironment.getApplication()).getId(), "777-TU-" + unique,
                "Polo", "Essence", "Voiture", 10000);
    }

    @Test
    public void documentsTabSavesDatesAndPricesThenTheRecapAddsTheReminders() {
        MainActivity main = openVehicles();
        openTab(main, R.id.ib_car_folder);
        TextView vignette = main.findViewById(R.id.date_vignette);
        TextView assurance = main.findViewById(R.id.date_assurence);
        // A document with no date yet reads "non définie".
        assertEquals("non définie", vignette.getText().toString());

        main.findViewById(R.id.btn_edit).performClick();
        ((EditText) main.findViewById(R.id.et_vignette)).setText("120");
        ((EditText) main.findViewById(R.id.et_assurance)).setText("450");
        // A date three days back is refused: the toast reads "date invalide" and the field keeps
        // its old text.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_MONTH, -3);
        assurance.performClick();
        pickDate(carFragment(main).getFragmentManager(), past);
        assertEquals("date invalide", ShadowToast.getTextOfLatestToast());
        assertEquals("non définie", assurance.getText().toString());
        Calendar inAMonth = Calendar.getInstance();
        inAMonth.add(Calendar.MONTH, 1);
        Calendar inAYear = Calendar.getInstance();
        inAYear.add(Calendar.YEAR, 1);
        vignette.performClick();
        pickDate(carFragment(main).getFragmentManager(), inAMonth);
        assurance.performClick();
        pickDate(carFragment(main).getFragmentManager(), inAYear);
        // The vignette date shows as picked; the reminder is computed only in the recap.
        assertEquals(shown.format(inAMonth.getTime()), vignette.getText().toString());
        main.findViewById(R.id.btn_save).performClick();

        AlertDialog recap = ShadowAlertDialog.getLatestAlertDialog();
        // The recap puts the vignette reminder one day before the chosen date.
        Calendar dayBefore = (Calendar) inAMonth.clone();
        dayBefore.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(shown.format(dayBefore.getTime()), ((TextView) recap.findViewById(R.id.date_vignette)).getText().toString());
        // The technical inspection was given no date, so the recap leaves it undefined.
        assertEquals("non définie", ((TextView) recap.findViewById(R.id.date_teck)).getText().toString());
        recap.findViewById(R.id.btn_ok).performClick();
        TestSupport.idleUntil(() -> "les rappels sont ajoutés avec succes".equals(ShadowToast.getTextOfLatestToast()));

        String ymd = new SimpleDateFormat("yyyy-MM-dd").format(inAMonth.getTime());
        // The vignette is stored as a category-2 operation named "D" and the insurance as category
        // 1; its date is the chosen day at 23:00:00.
        Map<String, Object> op = serverRow("operations", "operation_category", 2);
        assertEquals("D", op.get("operation_name"));
        assertEquals(120.0, op.get("operation_price"));
        assertEquals(ymd + " 23:00:00", op.get("operation_date"));
        assertEquals(450.0, serverRow("operations", "operation_category", 1).get("operation_price"));
        // Reminder notes are strings, "2" for the vignette and "1" for the insurance, so the key
        // passed to serverRow is text, not a number.
        Map<String, Object> reminder = serverRow("car_reminders", "reminder_note", "2");
        assertEquals("Vignette", reminder.get("reminder_subject"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(dayBefore.getTime()) + " 12:00", reminder.get("reminder_date"));
        assertEquals("Assurance", serverRow("car_reminders", "reminder_note", "1").get("reminder_subject"));
        List<RappelDocument> stored = new Select().from(RappelDocument.class).where("deleted = 0").execute();
        assertEquals(2, stored.size());
        // Both reminders are on the device and marked synchronised after the server accepted them.
        assertEquals(1, stored.get(0).getSynchronised());

        // shown again when the tab opens
        openTab(main, R.id.ib_car_folder);
        // Reopening the tab reloads the prices with three decimals and the reminder time of 12:00.
        assertEquals("120.000", ((EditText) main.findViewById(R.id.et_vignette)).getText().toString());
        assertEquals(shown.format(inAYear.getTime()), ((TextView) main.findViewById(R.id.date_assurence)).getText().toString());
        assertEquals(shown.format(dayBefore.getTime()) + " 12:00",
                ((TextView) main.findViewById(R.id.date_rappel_vignette)).getText().toString());
    }

    @Test
    public void documentPriceEditRefusedByTheServerIsKeptOnTheDevice() {
        int vignette = addOperationOnServer(vehicleId, "D", 120, 0, 2, 5);
        MainActivity main = openVehicles();
        openTab(main, R.id.ib_car_folder);
        assertEquals("120.000", ((EditText) main.findViewById(R.id.et_vignette)).getText().toString());
        // removed meanwhile from another device: the server answers NO
        TestSupport.post("deleteOperationIOS", "id", "" + vignette);
        main.findViewById(R.id.btn_edit).performClick();
        ((EditText) main.findViewById(R.id.et_vignette)).setText("130");
        main.findViewById(R.id.btn_save).performClick();
        // The refusal surfaces as the connection toast.
        TestSupport.idleUntil(() -> "Probléme de connexion".equals(ShadowToast.getTextOfLatestToast()));

        Operation kept = new Select().from(Operation.class).where("id_server = ?", vignette).executeSingle();
        assertEquals(130.0, kept.getPrice(), 0);
        // The new price is still stored locally, with synchronised at 0, so it is still marked as
        // not sent.
        assertEquals(0, kept.getSynchronised());
    }

    @Test
    public void fuelInterventionsAndExpensesTabsListAddEditAndDelete() {
        // Each list gets two rows: two fuel fill-ups, two interventions (Vidange, Lavage) and two
        // "D" expenses, all category 4.
        addOperationOnServer(vehicleId, "Carburant", 43.1, 10400, 4, 1);
        addOperationOnServer(vehicleId, "Carburant", 21.55, 10000, 4, 3);
        addOperationOnServer(vehicleId, "Vidange", 80, 10200, 4, 2);
        addOperationOnServer(vehicleId, "Lavage", 15, 10300, 4, 4);
        addOperationOnServer(vehicleId, "D", 30, 0, 4, 5);
        addOperationOnServer(vehicleId, "D", 12, 0, 4, 6);
        MainActivity main = openVehicles();
        int[] tabs = {R.id.ib_car_carburant, R.id.ib_car_intervention, R.id.ib_car_depense};
        Class<?>[] adds = {CarburantAddActivity.class, InterventionAddActivity.class, DepenseAddActivity.class};
        Class<?>[] edits = {CarburantEditActivity.class, InterventionEditActivity.class, DepenseEditActivity.class};
        // Expected first-row titles and types for each tab, in the same order as tabs.
        String[] firstRows = {"20.00 Litre(s)", "Vidange", "Dépense"};
        String[] firstTypes = {"Carburant", "Vidange", "D"};

        for (int t = 0; t < tabs.length; t++) {
            openTab(main, tabs[t]);
            ListView list = main.findViewById(R.id.list_view);
            assertEquals(2, list.getAdapter().getCount());
            main.findViewById(R.id.btn_add).performClick();
            // The add button of each tab starts that tab's own add activity.
            assertEquals(adds[t].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

            // The row view is built straight from the adapter, so its buttons can be clicked
            // without laying out the list.
            View row = list.getAdapter().getView(0, null, list);
            assertEquals(firstRows[t], ((TextView) row.findViewById(R.id.tv_depense_name)).getText().toString());
            row.findViewById(R.id.edit_row).performClick();
            Intent edit = shadowOf(main).getNextStartedActivity();
            assertEquals(edits[t].getName(), edit.getComponent().getClassName());
            // The edit intent carries the local id under "id"; the loaded operation confirms which
            // type the first row holds.
            Operation first = Operation.load(Operation.class, edit.getLongExtra("id", 0));
            assertEquals(firstTypes[t], first.getType());

            row.findViewById(R.id.delete_row).performClick();
            // The row leaves the list at once, while the server's deleted flag turns to 1
            // asynchronously, hence the wait.
            assertEquals(1, list.getAdapter().getCount());
            TestSupport.idleUntil(() -> serverRow("operations", "id", first.getId_server()).get("deleted").equals(1));
        }
    }

    @Test
    public void remindersTabListsTheDocumentRemindersAndDeletesOneAfterConfirmation() {
        TestSupport.post("addCarReminder", "vehicule_id", "" + vehicleId, "reminder_subject", "Vignette",
                "reminder_note", "2", "reminder_date", "2031-03-14 09:30");
        TestSupport.post("addCarReminder", "vehicule_id", "" + vehicleId, "reminder_subject", "Assurance",
                "reminder_note", "1", "reminder_date", "2031-05-02");
        MainActivity main = openVehicles();
        openTab(main, R.id.ib_car_rappel);
        ListView list = main.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("14/03/2031", ((TextView) row.findViewById(R.id.tv_reminder_date)).getText().toString());
        assertEquals("09:30", ((TextView) row.findViewById(R.id.tv_reminder_heure)).getText().toString());
        // A reminder saved without a time is shown at 12:00.
        assertEquals("12:00", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_reminder_heure))
                .getText().toString());

        row.findViewById(R.id.delete_row).performClick();
        TestSupport.confirm("Voulez-vous vraiment supprimer ce rappel ?");
        assertTrue(ShadowToast.showedToast("le rappel est supprimé avec succès"));
        assertEquals(1, list.getAdapter().getCount());
        TestSupport.idleUntil(() -> serverRow("car_reminders", "reminder_note", "2").get("deleted").equals(1));
        // Only the confirmed reminder is marked deleted; the other keeps deleted at 0.
        assertEquals(0, serverRow("car_reminders", "reminder_note", "1").get("deleted"));
    }

    @Test
    public void statisticsTabPieOverChosenDatesInterventionDetailsAndAverageConsumption() {
        // The two 43.1 fill-ups, at 10000 and 10400 km, make the 86.200 fuel slice and the data
        // the 10.00 L/100km average is worked from.
        addOperationOnServer(vehicleId, "Carburant", 43.1, 10400, 4, 1);
        addOperationOnServer(vehicleId, "Carburant", 43.1, 10000, 4, 3);
        addOperationOnServer(vehicleId, "Vidange", 80, 10200, 4, 2);
        // The expense dated 20 days back lies outside the default 7-day window, so it shows only
        // once the start date is moved back.
        addOperationOnServer(vehicleId, "D", 30, 0, 4, 20);
        MainActivity main = openVehicles();
        openTab(main, R.id.ib_car_statistique);
        PieChartView chart = main.findViewById(R.id.chart);

        // the last 7 days by default: no expense slice
        assertEquals(List.of("Carburant\n86.200 DT", "Intervention\n80.000 DT"), labels(chart));
        // Selecting slice 1, the interventions, opens a dialog listing each intervention with its
        // price.
        chart.selectValue(new SelectedValue(1, 0, SelectedValue.SelectedValueType.NONE));
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        ListView lines = details.findViewById(R.id.lv);
        assertEquals(1, lines.getAdapter().getCount());
        assertEquals("Vidanges               80.0 DT", lines.getAdapter().getItem(0));
        // Selecting slice 0, the fuel, shows the average consumption for the period instead.
        chart.selectValue(new SelectedValue(0, 0, SelectedValue.SelectedValueType.NONE));
        assertEquals("la consommation moyenne durant cette période:\n\n10.00 L/100km",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -30);
        main.findViewById(R.id.calendar_start).performClick();
        // The statistics date picker belongs to the car fragment's child manager, unlike the
        // documents tab, which uses its parent manager.
        pickDate(carFragment(main).getChildFragmentManager(), start);
        assertEquals(shown.format(start.getTime()), ((TextView) main.findViewById(R.id.txt_start)).getText().toString());
        main.findViewById(R.id.btn_stat).performClick();
        // With a 30-day window the 30 DT expense enters and comes first among the slices.
        assertEquals(List.of("Dépense\n30.000 DT", "Carburant\n86.200 DT", "Intervention\n80.000 DT"), labels(chart));
    }

    private static void openTab(MainActivity main, int button) {
        main.findViewById(button).performClick();
        // Idling the main looper lets the tab's fragment load its data before it is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment carFragment(MainActivity main) {
        // The car tabs live in a child fragment of the vehicles fragment, found by its container
        // id.
        VehiculesFragment vehicules = (VehiculesFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        return vehicules.getChildFragmentManager().findFragmentById(R.id.car_fragment);
    }

    /**
     * Returns the first row of a table whose key equals value and whose vehicule_id is this test's
     * vehicle, or null if none; equals compares types too, so the value must match what the server
     * stores, such as the int 2 against the text "2".
     */
    private Map<String, Object> serverRow(String table, String key, Object value) {
        for (Map<String, Object> row : WebService.rows(table)) {
            if (value.equals(row.get(key)) && row.get("vehicule_id").equals(vehicleId)) {
                return row;
            }
        }
        return null;
    }
}
