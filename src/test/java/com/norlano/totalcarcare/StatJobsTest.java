/*
 * Checks the statistics pie charts against data stored straight into the local database. The
 * per-vehicle chart is opened from the home tile, and the global chart, with one slice per
 * vehicle, from drawer item 6. Setup signs up a fresh user and saves two vehicles linked to
 * operations through 901 and 902. Each operation is dated relative to today, so the 7-, 30- and
 * 90-day ranges keep the same operations inside whatever day the tests run. The slice labels are
 * read back with TestSupport.labels and compared as text.
 */
package com.norlano.totalcarcare;

import static com.norlano.totalcarcare.TestSupport.labels;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.entities.Vehicule;
import com.norlano.totalcarcare.fragments.StatistiqueFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import lecho.lib.hellocharts.model.SelectedValue;
import lecho.lib.hellocharts.view.PieChartView;

/** Statistics: per vehicle (StatActivity from the home screen) and global (drawer item 6). */
@RunWith(RobolectricTestRunner.class)
public class StatJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        TestSupport.resetStatics();
        TestSupport.signUpAndLogIn(app, "stat" + System.nanoTime(), "Sami Stat");
        // two vehicles of the user, with operations already synchronised
        new Vehicule(0, "208", "111-TU-1111", "Essence", 1000, "Voiture", "5", 0, 901, 1, 0, "0000-00-00", "0000-00-00", "0000-00-00", "Peugeot").save();
        new Vehicule(0, "Clio", "222-TU-2222", "Essence", 1000, "Voiture", "5", 0, 902, 1, 0, "0000-00-00", "0000-00-00", "0000-00-00", "Renault").save();
        // Operations of vehicle 901: 20 today, fuel 50 yesterday, 30 and 10 within the week, and
        // fuel 100 sixty days back, which falls outside 7 and 30 days but inside 90.
        op(901, "D", 20, 0);
        op(901, "Carburant", 50, -1);
        op(901, "Vidange", 30, 0);
        op(901, "Lavage", 10, -2);
        op(901, "Carburant", 100, -60);
        op(902, "D", 5, 0);
    }

    @Test
    public void statisticsOfOneVehicleOverTheChosenRange() {
        // an "Autre" intervention is stored under the name the user typed
        op(901, "Pneus neufs", 15, -1);
        op(902, "Pneus neufs", 7, 0);
        MainActivity main = TestSupport.startMain();
        main.findViewById(R.id.ib_statistique).performClick();
        // StatActivity is built from the Intent the tile click recorded, since Robolectric does
        // not launch it.
        StatActivity stat = Robolectric.buildActivity(StatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PieChartView chart = stat.findViewById(R.id.chart);
        // the last 30 days of the first vehicle (the fill-up of 60 days ago is out)
        assertEquals(asList("Dépense\n20.0 DT", "Carburant\n50.0 DT", "Intervention\n55.0 DT"), labels(chart));

        // a touch on the interventions slice details them by type
        chart.selectValue(new SelectedValue(2, 0, SelectedValue.SelectedValueType.NONE));
        ListView details = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv);
        assertEquals("Total des Vidanges = 30.0 DT", details.getAdapter().getItem(0));
        assertEquals("Total des Lavages = 10.0 DT", details.getAdapter().getItem(1));
        assertEquals("Total des Autres interventions = 15.0 DT", details.getAdapter().getItem(2));
        assertEquals(3, details.getAdapter().getCount());

        // a start after the end, or an end after today, is refused
        TextView start = stat.findViewById(R.id.txt_start);
        String shownStart = start.getText().toString();
        start.performClick();
        // Tomorrow as a start date lies after the end date, so it is refused and the shown start
        // stays unchanged.
        TestSupport.pickDate(stat, 1);
        assertEquals("date invalide", ShadowToast.getTextOfLatestToast());
        assertEquals(shownStart, start.getText().toString());
        stat.findViewById(R.id.calendar_fin).performClick();
        // Tomorrow as an end date lies after today, and is refused in the same way.
        TestSupport.pickDate(stat, 1);
        assertEquals("date invalide", ShadowToast.getTextOfLatestToast());

        // from 90 days back the older fill-up counts
        stat.findViewById(R.id.calendar_start).performClick();
        Calendar from = TestSupport.pickDate(stat, -90);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(from.getTime()), start.getText().toString());
        // The chart is recomputed only when btn_stat is clicked: fuel is 50 + 100 = 150.
        stat.findViewById(R.id.btn_stat).performClick();
        assertEquals("Carburant\n150.0 DT", labels(chart).get(1));

        // choosing the other vehicle recomputes at once
        ((Spinner) stat.findViewById(R.id.spinner_car)).setSelection(1);
        // Idling lets the spinner's selection listener run, and that listener recomputes the
        // chart.
        shadowOf(Looper.getMainLooper()).idle();
        // The Clio has no fuel operation, so its chart has no fuel slice and the interventions
        // move to index 1.
        assertEquals(asList("Dépense\n5.0 DT", "Intervention\n7.0 DT"), labels(chart));
        chart.selectValue(new SelectedValue(1, 0, SelectedValue.SelectedValueType.NONE));
        details = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv);
        assertEquals("Total des Autres interventions = 7.0 DT", details.getAdapter().getItem(0));
    }

    @Test
    public void globalStatisticsShowOneSlicePerVehicle() {
        // The Polo has no operation at all, so the global chart shows no slice for it.
        new Vehicule(0, "Polo", "333-TU-3333", "Essence", 1000, "Voiture", "5", 0, 903, 1, 0, "0000-00-00", "0000-00-00", "0000-00-00", "Volkswagen").save();
        // openDrawerItem waits for the welcome sync before clicking drawer item 6.
        MainActivity main = TestSupport.openDrawerItem(6);
        StatistiqueFragment fragment = (StatistiqueFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        PieChartView chart = fragment.getView().findViewById(R.id.chart);
        // the last 7 days; the Polo has nothing, so no slice
        assertEquals(asList("Peugeot - 208 : 110.000 DT", "Renault - Clio : 5.000 DT"), labels(chart));

        fragment.getView().findViewById(R.id.calendar_start).performClick();
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, -90);
        // The fragment's date picker is in its child fragment manager, so the FragmentManager
        // overload is used instead of the activity one.
        TestSupport.pickDate(fragment.getChildFragmentManager(), from);
        fragment.getView().findViewById(R.id.btn_stat).performClick();
        assertEquals(asList("Peugeot - 208 : 210.000 DT", "Renault - Clio : 5.000 DT"), labels(chart));
    }

    /** An operation of that vehicle, synchronised, dated today plus that many days. */
    private static void op(int vehicle, String type, double price, int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        // The date is written as "yyyy-MM-dd" followed by a fixed time of 10:00, so every
        // operation falls at the same hour.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " 10:00";
        new Operation("", type, date, "1000", price, vehicle, 1, 1, 0, 4).save();
    }
}
