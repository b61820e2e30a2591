/*
 * Pulls the user's data from the sync web service and rewrites the local tables from the response
 * through the six DAOs. syncSplpash runs at startup and asks for everything. If the server says
 * the account is gone, it logs the user out and resets local state. Otherwise it wipes the local
 * cars, operations and car reminders, reloads them and opens MainActivity. sync asks only for
 * changes since the stored last date, then pushes local operations and reminders through
 * syncToServer and refreshes MainActivity's current fragment. Both share the dialog field, which a
 * later callback dismisses, and the casts require a SplashActivity or MainActivity as context.
 */
package com.norlano.totalcarcare.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Button;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.norlano.totalcarcare.LoginActivity;
import com.norlano.totalcarcare.MainActivity;
import com.norlano.totalcarcare.R;
import com.norlano.totalcarcare.SplashActivity;
import com.norlano.totalcarcare.dao.CarburantDao;
import com.norlano.totalcarcare.dao.OperationDao;
import com.norlano.totalcarcare.dao.RappelDao;
import com.norlano.totalcarcare.dao.RappelDocumentDao;
import com.norlano.totalcarcare.dao.StationDao;
import com.norlano.totalcarcare.dao.VehiculeDao;
import com.norlano.totalcarcare.entities.User;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncAll {

    /**
     * All six DAOs are built once from the activity and serve both the pull in the response
     * callbacks and the push in syncToServer.
     */
    VehiculeDao daoVehicule;
    RappelDao daoRappel;
    RappelDocumentDao daoRappelDocument;
    OperationDao daoOperation;
    StationDao daoStation;
    CarburantDao daoCarburant;

    /**
     * Replaced on each sync call; callbacks dismiss whichever dialog the field holds when they
     * run.
     */
    TransparentProgressDialog dialog;

    int user_id;

    /**
     * Kept as an Activity because finishAffinity and the casts to SplashActivity and MainActivity
     * need one.
     */
    Activity context;

    String TAG = "SyncAll";

    public SyncAll(Activity context, int user_id) {
        this.daoVehicule = new VehiculeDao(context);
        this.daoRappel = new RappelDao(context);
        this.daoRappelDocument = new RappelDocumentDao(context);
        this.daoOperation = new OperationDao(context);
        this.daoStation = new StationDao(context);
        this.daoCarburant = new CarburantDao(context);
        this.user_id = user_id;
        this.context = context;
    }

    /**
     * Full download used at startup; routes to LoginActivity or MainActivity depending on whether
     * the server still knows the user.
     */
    public void syncSplpash(final User user) {
        dialog = new TransparentProgressDialog(context);
        dialog.show();

        JSONObject params = new JSONObject();
        try {
            params.put("user_id", user_id);
            // Same string that Utils.getlastDate returns by default and clearAll restores, so this
            // request is built as if nothing had ever been synced.
            params.put("last_update", "2001-12-12 12:00:00");
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The queue stops itself after this one request finishes.
        RequestQueue queue = Utils.newRequestQueue(context);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://www.sync-service.example/app/index.php/webService/getSync", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                try {

                    // If "user_exist" is missing, getString throws, the outer catch swallows it,
                    // and only the dialog is dismissed, with no navigation.
                    if (response.getString("user_exist").equals("0")) {
                        // The account no longer exists on the server: log out and reset local data
                        Log.e(TAG, user.getAccount_type());
                        // Any account type other than these two skips the provider logout, but the
                        // preferences below are still reset.
                        if (user.getAccount_type().equals("facebook")) {
                            FacebookSdk.sdkInitialize(context);
                            LoginManager.getInstance().logOut();
                        } else if (user.getAccount_type().equals("google")) {
                            ((SplashActivity) context).LogoutGoogle();
                        }
                        SharedPreferences sp = context.getSharedPreferences("total_car_care_prefs", Context.MODE_PRIVATE);
                        SharedPreferences sp2 = context.getSharedPreferences("total_conduire", Context.MODE_PRIVATE);
                        sp2.edit().putBoolean("show", true).commit();
                        sp.edit().putInt("account_type", -1).commit();
                        // Stored "none" is the value that Utils.getUser treats as no signed-in
                        // user.
                        Utils.saveUser(context, "none");
                        Utils.clearAll(context);
                        Intent intent = new Intent(context, LoginActivity.class);
                        context.startActivity(intent);
                        // Closes the splash and every activity beneath it in the task, so Back
                        // cannot return to them.
                        ActivityCompat.finishAffinity(context);
                    } else {
                        // The full response replaces these rows, so they are deleted first; these
                        // DAOs use no-arg constructors, unlike the fields.
                        RappelDocumentDao daoRapp = new RappelDocumentDao();
                        daoRapp.deleteAllCarsReminder();
                        OperationDao dao = new OperationDao();
                        dao.deleteAllOperationCars();
                        VehiculeDao vehiculeDao = new VehiculeDao();
                        vehiculeDao.deleteAllCars();
                        // A missing array stops the remaining DAOs and skips saving current_date,
                        // yet MainActivity is still opened below.
                        try {
                            daoVehicule.syncFromServer(response.getJSONArray("vehicules"), Utils.loadModele(response.getJSONArray("models")));
                            daoRappel.syncFromServer(response.getJSONArray("reminders"));
                            daoRappelDocument.syncFromServer(response.getJSONArray("car_reminders"));
                            daoOperation.syncFromServer(response.getJSONArray("operations"));
                            daoStation.syncFromServer(response.getJSONArray("stations"));
                            daoCarburant.syncFromServer(response.getJSONArray("carburants"));
                            GeofenceUtils geo = new GeofenceUtils(context);
                            geo.createGeofences();
                            // The server's current_date becomes the last_update that sync sends
                            // next time.
                            Utils.setlastDate(context, response.getString("current_date"));
                        } catch (JSONException e) {
                        }

                        Intent intent = new Intent(context, MainActivity.class);
                        context.startActivity(intent);
                        ActivityCompat.finishAffinity(context);
                    }
                } catch (JSONException e) {
                }
                // MainActivity's sync, which follows, sends what waits: sending it here as well sent it twice
                dialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a timeout shows a message to the user; other errors are just printed.
                System.out.println("error setting note : " + error.getMessage());
                if (error instanceof TimeoutError) {
                    Utils.showMessage(context, "Erreur de connexion");
                }
                dialog.dismiss();
            }
        });
        queue.add(request);
    }

    /**
     * Incremental sync; validerpopup may be null and is re-enabled only when a response arrives.
     */
    public void sync(final Button validerpopup) {
        dialog = new TransparentProgressDialog(context);
        dialog.show();

        JSONObject params = new JSONObject();
        Log.i("SyncAll", user_id + " " + Utils.getlastDate(context));
        try {
            params.put("user_id", user_id);
            // Either the date saved by the last successful pull or the default when none was
            // saved.
            params.put("last_update", Utils.getlastDate(context));
        } catch (Exception e) {
            e.printStackTrace();
        }


        RequestQueue queue = Utils.newRequestQueue(context);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://www.sync-service.example/app/index.php/webService/getSync", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                System.out.println(response.toString());
                try {

                    // If any key is missing, the later steps are skipped and the last date keeps
                    // its old value, so the next call asks again from the older date.
                    daoVehicule.syncFromServer(response.getJSONArray("vehicules"), Utils.loadModele(response.getJSONArray("models")));
                    daoRappel.syncFromServer(response.getJSONArray("reminders"));
                    daoRappelDocument.syncFromServer(response.getJSONArray("car_reminders"));
                    daoOperation.syncFromServer(response.getJSONArray("operations"));
                    daoStation.syncFromServer(response.getJSONArray("stations"));
                    daoCarburant.syncFromServer(response.getJSONArray("carburants"));
                    GeofenceUtils geo = new GeofenceUtils(context);
                    geo.createGeofences();
                    Utils.setlastDate(context, response.getString("current_date"));
                } catch (JSONException e) {
                }

                // Runs even when parsing failed above.
                syncToServer();

                ((MainActivity) context).selectPosition(MainActivity.currentFragment);
                // On the error path the button stays disabled.
                if (validerpopup != null) {
                    validerpopup.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                System.out.println("error setting note : " + error.getMessage());
                if (error instanceof TimeoutError) {
                    Utils.showMessage(context, "Erreur de connexion");
                }
                dialog.dismiss();
            }
        });
        queue.add(request);
    }

    /**
     * Pushes operations first, then reminders. The dialog is dismissed only inside the
     * connectivity branch.
     */
    public void syncToServer() {

        if (Utils.checkConnectivity(context)) {

            daoOperation.syncToServer();
            daoRappel.syncToServer();
            dialog.dismiss();
        }

    }


}
