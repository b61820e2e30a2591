/*
 * Static helpers shared across the app. They check connectivity and build a Volley queue that
 * stops after its request. They read and write "total_car_care_prefs" keys: the user JSON,
 * selected car, per-car mileage, reminder ids and the last sync date. They query and wipe
 * ActiveAndroid tables and look up a vehicle's fuel price. They build notifications and schedule
 * exact alarms that fire RappelReceiver. They also map icon codes to drawables. The last-date
 * default "2001-12-12 12:00:00" is shared by getlastDate and clearAll, and SyncAll's startup call
 * sends the same string.
 */
package com.norlano.totalcarcare.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.norlano.totalcarcare.LoginActivity;
import com.norlano.totalcarcare.R;
import com.norlano.totalcarcare.SplashActivity;
import com.norlano.totalcarcare.dao.CarburantDao;
import com.norlano.totalcarcare.entities.Carburant;
import com.norlano.totalcarcare.entities.Modele;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.entities.Rappel;
import com.norlano.totalcarcare.entities.RappelDocument;
import com.norlano.totalcarcare.entities.User;
import com.norlano.totalcarcare.entities.Vehicule;
import com.norlano.totalcarcare.receiver.RappelReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Returns true only when an active network exists and reports itself both available and
     * connected; getActiveNetworkInfo is called once per test.
     */
    public static boolean checkConnectivity(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isAvailable() &&
                cm.getActiveNetworkInfo().isConnected())
            return true;
        else
            return false;
    }

    /**
     * A queue for one request: it stops once that request is done, so its dispatcher threads don't stay behind.
     */
    public static RequestQueue newRequestQueue(Context context) {
        final RequestQueue queue = Volley.newRequestQueue(context);
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                // Stops on the first finished request, so each queue must carry exactly one
                // request; anything added after that would not be dispatched.
                queue.stop();
            }
        });
        return queue;
    }

    public static void showMessage(Activity cnx, String message) {
        Toast.makeText(cnx, message, Toast.LENGTH_LONG).show();
    }


    /**
     * Stores the raw JSON string; passing "none" marks the user as signed out.
     */
    public static void saveUser(Context cnx, String json) {
        SharedPreferences sp = cnx.getSharedPreferences("total_car_care_prefs", Context.MODE_PRIVATE);
        sp.edit().putString("user", json).commit();
    }

    /**
     * Returns null when no user is stored or when the stored string fails to parse into a User.
     */
    public static User getUser(Context cnx) {
        SharedPreferences sp = cnx.getSharedPreferences("total_car_care_prefs", Context.MODE_PRIVATE);
        if (!sp.getString("user", "none").equals("none")) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(sp.getString("user", "none"));
                User user = new User(jsonObject);
                return user;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static void setSelectedCar(Context cnx, int index) {
        SharedPreferences sp = cnx.getSharedPreferences("total_car_care_prefs", Context.MODE_PRIVATE);
        sp.edit().putInt("selected_car", index).commit();
    }

    /**
     * Defaults to 0, the same index that clearAll resets to.
     */
    public static int getSelectedCar(Context cnx) {
        SharedPreferences sp = cnx.getSharedPreferences("total_car_care_prefs", Context.MODE_PRIVATE);
        return sp.getInt("selected_car", 0);
    }

    /**
     * One key per car, e.g. id_car 42 gives "MILAGE_42"; getMilage returns 0 when it was never
     * set.
     */
    public static void setMilage(Context cnx, long id_car, int values) {
        SharedPreferences sp = cnx.getSharedPreferences("total_car_care_prefs", Context.MODE_PRIVATE);
        sp.edit().putInt("MILAGE_" + id_car, values).commit();
    }

    public static int getMilage(Context cnx, long id_car) {
        SharedPreferences sp = cnx.getSharedPreferences("total_car_care_prefs", Context.MODE_PRIVATE);
        int milage = sp.getInt("MILAGE_" + id_car, 0);
        return milage;
    }

    /**
     * Key combines type and car, e.g. type "T" and id_car 7 gives "RAPPEL_T_7"; the getter returns
     * 0 when absent.
     */
    public static void setIdRappelDoc(Context cnx, int id_car, long values, String type) {
        SharedPreferences sp = cnx.getSharedPreferences("total_car_care_prefs", Context.MODE_PRIVATE);
        sp.edit().putLong("RAPPEL_" + type + "_" + id_car, values).commit();
    }

    public static long getIdRappelDoc(Context cnx, int id_car, String type) {
        SharedPreferences sp = cnx.getSharedPreferences("total_car_care_prefs", Context.MODE_PRIVATE);
        long id = sp.getLong("RAPPEL_" + type + "_" + id_car, 0);
        return id;
    }

    public static void setlastDate(Context cnx, String date) {
        SharedPreferences sp = cnx.getSharedPreferences("total_car_care_prefs", Context.MODE_PRIVATE);
        sp.edit().putString("lastdate", date).commit();
    }

    public static String getlastDate(Context cnx) {
        SharedPreferences sp = cnx.getSharedPreferences("total_car_care_prefs", Context.MODE_PRIVATE);
        return sp.getString("lastdate", "2001-12-12 12:00:00");
    }

    /**
     * Builds Modele objects from the server array. A missing "id" throws and ends the loop,
     * keeping the models parsed before it. Missing names become empty strings through optString.
     */
    public static List<Modele> loadModele(JSONArray json) {
        List<Modele> mods = new ArrayList<>();
        try {
            for (int i = 0; i < json.length(); i++) {
                Modele mod = new Modele();
                JSONObject json_data = json.getJSONObject(i);
                mod.id = json_data.getInt("id");
                mod.model_name = json_data.optString("model_name");
                mod.brand_typee = json_data.optString("brand_typee");

                mods.add(mod);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mods;
    }


    /**
     * Deletes vehicles, operations and both reminder tables, but leaves stations and fuels.
     * Resetting the last date makes the next sync request everything again.
     */
    public static void clearAll(Context context) {
        new Delete().from(Vehicule.class).execute();
        new Delete().from(Operation.class).execute();
        new Delete().from(Rappel.class).execute();
        new Delete().from(RappelDocument.class).execute();
        Utils.setlastDate(context, "2001-12-12 12:00:00");
        Utils.setSelectedCar(context, 0);
    }


    /**
     * Finds the vehicle by server id and scans every fuel, comparing type case-insensitively. The
     * last match wins, and no match yields 0. Float.parseFloat throws if the stored price is not
     * numeric.
     */
    public static float getPrixCarb(Context c, String typeCarburant, int vehicleID) {
        CarburantDao carburantDao = new CarburantDao(c);

        List<Carburant> carbs = carburantDao.select();
        String valueCarbVehicule = getVehiculeById(vehicleID).getCarburant();
        String prixCarb = "0";
        for (Carburant carburant : carbs) {
            if (carburant.getType().equalsIgnoreCase(valueCarbVehicule)) {
                prixCarb = carburant.getPrix();
            }
        }
        float prixCarbF = Float.parseFloat(prixCarb);
        return prixCarbF;
    }

    /**
     * Notification that opens LoginActivity in a fresh task with "isRappel" set to true.
     */
    public static void buildNotifRappel(Context cnx, String title, String content) {
        long when = System.currentTimeMillis();
        Intent notificationIntent = new Intent(cnx, LoginActivity.class);
        notificationIntent.putExtra("isRappel", true);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(cnx, 0, notificationIntent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(cnx)
                .setSmallIcon(R.drawable.logo_total_tunisie)
                .setLargeIcon(BitmapFactory.decodeResource(cnx.getResources(), R.drawable.logo_total_tunisie))
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(Uri.parse("android.resource://" + cnx.getPackageName() + "/2131165184"))
                .setWhen(when);
        NotificationManager notificationManager =
                (NotificationManager) cnx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the current time truncated to int, so calls made at different milliseconds
        // post separate notifications instead of replacing one another.
        notificationManager.notify((int) when, builder.build());
    }

    /**
     * Like buildNotifRappel but opens SplashActivity; FLAG_UPDATE_CURRENT refreshes an existing
     * matching PendingIntent.
     */
    public static void buildNotif(Context cnx, String title, String content) {
        long when = System.currentTimeMillis();
        Intent notifyIntent = new Intent(cnx, SplashActivity.class);
        // Set the Activity to start in a new, empty task
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Create the PendingIntent
        PendingIntent pendingIntent = PendingIntent.getActivity(
                cnx, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(cnx)
                .setSmallIcon(R.drawable.logo_total_tunisie)
                .setLargeIcon(BitmapFactory.decodeResource(cnx.getResources(), R.drawable.logo_total_tunisie))
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(Uri.parse("android.resource://" + cnx.getPackageName() + "/2131165184"))
                .setWhen(when);
        NotificationManager notificationManager =
                (NotificationManager) cnx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify((int) when, builder.build());
    }

    /**
     * Schedules a wake-up alarm at the reminder's date. The date must be "date time" separated by
     * a space, or all[1] throws. The request code is the reminder id, so rescheduling the same
     * reminder replaces its alarm.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void addReminder(Context context, Rappel rappel) {
        Log.w("rapppel get subject", rappel.getDate());
        String[] all = rappel.getDate().split(" ");

        Intent myIntent = new Intent(context, RappelReceiver.class);
        myIntent.putExtra("id", rappel.getId());
        myIntent.putExtra("doc", 0);
        myIntent.putExtra("title", rappel.getSubject());
        myIntent.putExtra("message", "");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, rappel.getId().intValue(), myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        System.out.println("Rappel date : " + all[0] + all[1]);

        // On KitKat and later, plain set may be deferred by the system, so setExact keeps the
        // alarm on time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, parseDate(all[0], all[1]).getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, parseDate(all[0], all[1]).getTimeInMillis(), pendingIntent);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void addReminder(Context context, RappelDocument rappel) {
        Log.w("rapppel get subject", rappel.getDate());
        String[] all = rappel.getDate().split(" ");

        Intent myIntent = new Intent(context, RappelReceiver.class);
        myIntent.putExtra("id", rappel.getId());
        myIntent.putExtra("doc", 0);
        myIntent.putExtra("title", rappel.getSubject());
        myIntent.putExtra("message", "");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, -rappel.getId().intValue(), myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        System.out.println("Rappel Document date : " + all[0] + all[1]);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, parseDate(all[0], all[1]).getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, parseDate(all[0], all[1]).getTimeInMillis(), pendingIntent);
        }
    }

    // Parses "yyyy-MM-dd" and "HH:mm" into a Calendar with seconds set to 0
    private static Calendar parseDate(String date, String time) {
        // Month is reduced by one because Calendar months start at 0, e.g. "03" becomes 2. Only
        // hour and minute are read from the time. Milliseconds keep the current instant's value.
        String[] strdate = date.split("-");
        String[] strtime = time.split(":");
        Calendar cal = Calendar.getInstance();
        cal.set(Integer.parseInt(strdate[0]),
                Integer.parseInt(strdate[1])  - 1,
                Integer.parseInt(strdate[2]),
                Integer.parseInt(strtime[0]),
                Integer.parseInt(strtime[1]),
                0);
        return cal;
    }

    /**
     * Matches on id_server and returns the first row found, or null when none matches.
     */
    public static Vehicule getVehiculeById(int id) {
        return new Select().from(Vehicule.class).where("id_server = " + id).executeSingle();
    }


    /**
     * Each "n" code without its own drawable reuses the "d" one. A null icon throws in the switch.
     */
    public static int getIcon(String icon) {
        switch (icon) {
            case "01d":
                return R.drawable.ic_01d;
            case "01n":
                return R.drawable.ic_01n;
            case "02d":
                return R.drawable.ic_02d;
            case "02n":
                return R.drawable.ic_02n;
            case "03d":
                return R.drawable.ic_03d;
            case "03n":
                return R.drawable.ic_03d;
            case "04d":
                return R.drawable.ic_04d;
            case "04n":
                return R.drawable.ic_04d;
            case "09d":
                return R.drawable.ic_09d;
            case "09n":
                return R.drawable.ic_09d;
            case "10d":
                return R.drawable.ic_10d;
            case "10n":
                return R.drawable.ic_10n;
            case "11d":
                return R.drawable.ic_11d;
            case "11n":
                return R.drawable.ic_11d;
            case "13d":
                return R.drawable.ic_13d;
            case "13n":
                return R.drawable.ic_13d;
            case "50d":
                return R.drawable.ic_50d;
            case "50n":
                return R.drawable.ic_50d;
        }
        // Fallback for any code not listed above.
        return R.drawable.ic_03d;
    }
}
