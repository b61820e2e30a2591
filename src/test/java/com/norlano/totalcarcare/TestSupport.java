package com.norlano.totalcarcare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.android.volley.NetworkDispatcher;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.fragments.HomeFragment;
import com.norlano.totalcarcare.fragments.VehiculesFragment;
import com.norlano.totalcarcare.server.LocalServer;
import com.norlano.totalcarcare.server.WebService;
import com.norlano.totalcarcare.utils.Utils;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.PieChartView;

/** Shared by the job tests: the server replacement, a user signed up on it, and the paused main looper. */
public final class TestSupport {

    public static final String SERVICE = "http://www.autoservice.example/app/index.php/webService/";

    private TestSupport() {
    }

    /** Puts back the screens' statics, which stay from one test to the next in the same JVM. */
    public static void resetStatics() {
        MainActivity.currentFragment = 0;
        VehiculesFragment.selectedPosition = 0;
        VehiculesFragment.selectedCarPosition = 0;
        HomeFragment.selectedVehicule = null;
    }

    /** Keeps MainActivity from showing its welcome dialog, as its "don't show again" box does. */
    public static void skipWelcomeDialog(Context context) {
        context.getSharedPreferences("total_conduire", Context.MODE_PRIVATE).edit().putBoolean("show", false).commit();
    }

    public static void startServer() {
        try {
            LocalServer.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** How many Volley network threads are running now (each request queue starts four). */
    public static long networkDispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /** Idles the main looper, letting Volley's threads work, until the condition holds (15 s at most). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Sends a form to the web service (as the server replacement is reached) and returns the reply. */
    public static String post(String method, String... keyValues) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < keyValues.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                        .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(SERVICE + method).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
                return s.useDelimiter("\\A").hasNext() ? s.next() : "";
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A user signed up on the server and logged in on this device, as LoginActivity leaves it. */
    public static void signUpAndLogIn(Context context, String login, String fullName) {
        startServer();
        post("addClient", "user_login", login, "password", "secret", "user_fullname", fullName,
                "user_email", login + "@mail.example");
        Utils.saveUser(context, post("getClient", "user_login", login, "password", "secret"));
        context.getSharedPreferences("total_car_care_prefs", Context.MODE_PRIVATE).edit()
                .putString("pass", "secret").commit();
    }

    /** Launches SplashActivity and follows the activities each one starts, as Android would, until one
     * starts none (the splash always moves on; others get 2 s); returns the last one. */
    public static Activity startApp() {
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        while (true) {
            ShadowActivity shadow = shadowOf(activity);
            long end = System.currentTimeMillis() + 2000;
            boolean splash = activity instanceof SplashActivity;
            idleUntil(() -> shadow.peekNextStartedActivity() != null || !splash && System.currentTimeMillis() > end);
            Intent next = shadow.getNextStartedActivity();
            if (next == null) {
                return activity;
            }
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A vehicle of that user added on the server (the next sync brings it to the device); its server id. */
    public static int addVehicle(int userId, String register, String milage) {
        Object modelId = WebService.rows("models").get(0).get("id");
        return Integer.parseInt(post("addVehicule", "user_id", "" + userId, "model_id", "" + modelId,
                "name", "Clio", "vehicle_register", register, "vehicle_milage", milage,
                "vehicle_fuel", "Essence", "vehicle_type", "Citadine").trim());
    }

    /** An operation of that vehicle added on the server, dated 2024-01-10 09:00, station "1000"; its server id. */
    public static int addOperation(int vehicleId, String name, String comment, String price, String milage,
                                   String iskm, String category) {
        return Integer.parseInt(post("addOperation", "operation_name", name, "operation_date", "2024-01-10 09:00",
                "operation_rate", "0", "operation_comment", comment, "operation_price", price, "station_id", "1000",
                "vehicule_id", "" + vehicleId, "operation_milage", milage, "fuel_full", "0", "iskm", iskm,
                "operation_category", category).trim());
    }

    /** A vehicle added on the server (as addVehicle), then the splash sync until the device has it; its server id. */
    public static int addVehicleAndSync(int userId, String register, String milage) {
        int vehicleId = addVehicle(userId, register, milage);
        syncFromServer(() -> Utils.getVehiculeById(vehicleId) != null);
        return vehicleId;
    }

    /** An operation added on the server (as addOperation), then the splash sync until the device has it; its server id. */
    public static int addOperationAndSync(int vehicleId, String name, String comment, String price, String milage,
                                          String iskm, String category) {
        int operationId = addOperation(vehicleId, name, comment, price, milage, iskm, category);
        syncFromServer(() -> new Select().from(Operation.class).where("id_server = ?", operationId).executeSingle() != null);
        return operationId;
    }

    /** Runs the splash sync (SyncAll), which brings the server's data to the device, until the condition holds. */
    public static void syncFromServer(BooleanSupplier done) {
        Robolectric.buildActivity(SplashActivity.class).setup();
        idleUntil(done);
    }

    /** Picks today plus that many days in the rey date picker the screen has just opened, lets it lay out as after a tap, and confirms. */
    public static Calendar pickDate(AppCompatActivity activity, int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        idleUntil(() -> shownDialog(activity) != null);
        DatePickerDialog picker = (DatePickerDialog) shownDialog(activity);
        picker.date(day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH), day.get(Calendar.YEAR));
        shadowOf(Looper.getMainLooper()).idle();
        picker.findViewById(Dialog.ACTION_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return day;
    }

    private static android.app.Dialog shownDialog(AppCompatActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? null : ((DialogFragment) fragments.get(fragments.size() - 1)).getDialog();
    }

    /** MainActivity opened for the logged-in user, once its start-up sync has replied. */
    public static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> !Utils.getlastDate(main).equals("2001-12-12 12:00:00"));
        return main;
    }

    /** Picks that day (month from 0) in the rey date picker just opened in those fragments, lets it lay out as after a tap, and confirms. */
    public static void pickDate(android.support.v4.app.FragmentManager fragments, int day, int month, int year) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> shown = fragments.getFragments();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) shown.get(shown.size() - 1)).getDialog();
        picker.date(day, month, year);
        shadowOf(Looper.getMainLooper()).idle();
        picker.findViewById(Dialog.ACTION_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks that day in the rey date picker just opened in those fragments, and confirms. */
    public static void pickDate(android.support.v4.app.FragmentManager fragments, Calendar day) {
        pickDate(fragments, day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH), day.get(Calendar.YEAR));
    }

    /** Checks the message of the confirmation dialog just shown, answers yes and idles the main looper. */
    public static void confirm(String message) {
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity once its welcome sync has replied (the welcome dialog is shown), on that drawer item. */
    public static MainActivity openDrawerItem(int position) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> main.Validerpopup.isEnabled());
        ListView drawer = main.findViewById(R.id.listDrawer);
        drawer.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** True once the view shows a downloaded picture rather than a resource (the image loader's placeholders). */
    public static boolean showsDownloadedImage(android.widget.ImageView view) {
        return view.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && shadowOf(view.getDrawable()).getCreatedFromResId() == -1;
    }

    /** The server's row of that table with that id. */
    public static Map<String, Object> serverRow(String table, Object id) {
        for (Map<String, Object> row : WebService.rows(table)) {
            if (row.get("id").equals(id)) {
                return row;
            }
        }
        throw new AssertionError("no " + table + " row " + id);
    }

    /** The last of those rows: of a server table, the one added last. */
    public static Map<String, Object> last(List<Map<String, Object>> rows) {
        return rows.get(rows.size() - 1);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The labels of the pie chart's slices. */
    public static List<String> labels(PieChartView chart) {
        List<String> labels = new ArrayList<>();
        for (SliceValue slice : chart.getPieChartData().getValues()) {
            labels.add(new String(slice.getLabelAsChars()));
        }
        return labels;
    }
}
