/*
 * Keeps the local vehicle table, stored through ActiveAndroid, in step with the web service. To
 * add a vehicle, saveVehicule first checks connectivity and then calls addCar; the row is saved
 * locally only after the server replies with an id, and updateVehicule then stamps it with that
 * server id and synchronised = 1. Edits are saved locally with synchronised = 0 and set back to 1
 * when the edit request succeeds. Deletion is soft: the row is flagged as deleted, then the server
 * is told, and its reply triggers removal of the vehicle's operations and document reminders.
 * syncFromServer works the other way, replacing the stored models and upserting vehicles matched
 * on id_server.
 */
package com.norlano.totalcarcare.dao;

import android.app.Activity;
import android.util.Log;
import android.widget.Button;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norlano.totalcarcare.entities.Modele;
import com.norlano.totalcarcare.entities.Vehicule;
import com.norlano.totalcarcare.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VehiculeDao {


    /**
     * Form keys for the add, edit and delete requests, and JSON keys that syncFromServer reads
     * back.
     */
    private static final String ATR_CAR_ID = "id";
    private static final String ATR_CAR_MODEL = "model_id";
    private static final String ATR_CAR_Model_NAME = "name";
    private static final String ATR_CAR_MARQUE = "marque";
    private static final String ATR_CAR_REGISTER = "vehicle_register";
    private static final String ATR_CAR_FUEL = "vehicle_fuel";
    private static final String ATR_CAR_MILAGE = "vehicle_milage";
    private static final String ATR_CAR_POWER = "vehicle_power";
    private static final String ATR_CAR_ENGINE = "vehicle_engine";
    private static final String ATR_CAR_TYPE = "vehicle_type";
    private static final String ATR_CAR_VIGNETTE = "vehicle_vignette";
    private static final String ATR_CAR_ASSURANCE = "vehicle_assurance";
    private static final String ATR_CAR_VISITE_TECHNIQUE = "vehicle_visite_technique";

    /**
     * Set by the listeners; the methods that return it do so right after queuing, so it holds the
     * previous request's outcome.
     */
    boolean yes = false;
    Activity context;


    /**
     * Leaves context null; of the instance methods, only select, syncFromServer, ifExist and
     * deleteAllCars run without touching it.
     */
    public VehiculeDao() {

    }

    public VehiculeDao(Activity context) {
        this.context = context;
    }

    // Returns true when no active vehicle uses this registration
    public static boolean isImmatriculationFree(String imat) {
        // Soft-deleted rows (deleted = 1) are ignored, so a registration becomes free again once
        // its vehicle is deleted.
        boolean diff = true;
        Vehicule v = new Select()
                .from(Vehicule.class)
                .where("vehicle_register = ? AND deleted = ? ", imat, 0)
                .executeSingle();
        if (v != null) {
            diff = false;
        }
        return diff;
    }


    /**
     * Returns false at once when offline, and nothing is saved locally then; otherwise it returns
     * addCar's value and passes btnSave on so the listener can re-enable it.
     */
    public boolean saveVehicule(Vehicule vehicule, Button btnSave) {

        if (Utils.checkConnectivity(context)) {
            return addCar(vehicule, btnSave);
        }
        return false;
    }


    /**
     * id_car must name an existing local row, because Vehicule.load returns null otherwise and
     * setId_server would throw; afterwards Utils.setMilage receives both the local id and the new
     * server id.
     */
    public void updateVehicule(long id_car, int id_server) {

        Vehicule vehicule = Vehicule.load(Vehicule.class, id_car);
        vehicule.setId_server(id_server);
        vehicule.setSynchronised(1);
        vehicule.save();

        Utils.setMilage(context, id_car, vehicule.getId_server());
    }

    /**
     * The row stays in the table with deleted = 1, which hides it from select and
     * isImmatriculationFree, and the server request goes out after the local save.
     */
    public void deleteCar(Vehicule vehicule) {

        vehicule.setDeleted(1);
        vehicule.save();
        removeFromServer(vehicule);


    }

    /**
     * Lists vehicles with deleted = 0, in the query's default order and without any user filter.
     */
    public List<Vehicule> select() {
        List<Vehicule> vehicules = new Select().from(Vehicule.class).where("deleted = ?", 0).execute();
        return vehicules;
    }


    /**
     * Sends the same addVehicule request as addCar, but for a row already saved locally under
     * id_car; on success that row gets the server id.
     */
    private boolean syncCar(final Vehicule vehicule, final long id_car) {
        Log.i("TAG", "Console syncCar" + vehicule);

        String addVehiculeUrl = "https://www.autoservice.example/app/index.php/webService/addVehicule";
        RequestQueue requestQueue = Utils.newRequestQueue(context);
        StringRequest request = new StringRequest(Request.Method.POST, addVehiculeUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                if (response.contains("NO")) {
                    Utils.showMessage(context, "Cette matricule existe déjà.");
                } else {

                    // The reply body is read as the new server id: a body of ' 42 ' trims to '42'
                    // and updateVehicule stores 42, while a non-numeric body throws
                    // NumberFormatException inside the listener.
                    updateVehicule(id_car, Integer.parseInt(response.trim()));
                    yes = true;
                    Utils.showMessage(context, "Véhicule ajouté avec succès");
                    context.finish();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                System.out.println("error setting note : " + error.getMessage());

                if (error instanceof TimeoutError) {
                    Utils.showMessage(context, "Erreur de connexion");
                } else {
                    Utils.showMessage(context, "Problème de Synchronisation");
                }
                context.finish();
                yes = false;

            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                // On creation, vignette, assurance and visite technique are sent empty and engine
                // is sent as the literal none.
                params.put(ATR_CAR_MODEL, "" + vehicule.getModelId());
                params.put(ATR_CAR_Model_NAME, vehicule.getModel());
                params.put(ATR_CAR_REGISTER, vehicule.getImmatricule());
                params.put(ATR_CAR_MILAGE, "" + vehicule.getMilage());
                params.put(ATR_CAR_FUEL, vehicule.getCarburant());
                params.put(ATR_CAR_POWER, vehicule.getPower());
                params.put(ATR_CAR_ENGINE,"none");
                params.put(ATR_CAR_TYPE, vehicule.getType());
                params.put("user_id", "" + vehicule.getUser_id());
                params.put(ATR_CAR_VIGNETTE, "");
                params.put(ATR_CAR_ASSURANCE, "");
                params.put(ATR_CAR_VISITE_TECHNIQUE, "");

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }
        };
        requestQueue.add(request);
        return yes;

    }

    /**
     * The row is saved locally as unsynchronised first, so the change is kept even when offline or
     * when the request fails; the method returns false in every case, and the outcome shows only
     * in synchronised and in the messages.
     */
    public boolean editVehicule(Vehicule vehicule) {

        vehicule.setSynchronised(0);
        vehicule.save();

        if (Utils.checkConnectivity(context)) {

            editCar(vehicule);


        }

        return false;
    }

    /**
     * Posts the full vehicle keyed by its server id, not its local id; unlike the add requests, it
     * sends the document fields with their current values.
     */
    private boolean editCar(final Vehicule vehicule) {

        String urlEdit = "https://www.autoservice.example/app/index.php/webService/editVehicule";

        RequestQueue requestQueue = Utils.newRequestQueue(context);
        StringRequest request = new StringRequest(Request.Method.POST, urlEdit,

                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        if (response.contains("NO")) {
                            Utils.showMessage(context, "Problème de Synchronisation");
                        } else {

                            yes = true;
                            // Only a successful reply sets synchronised back to 1; after a NO
                            // reply or an error the row keeps 0.
                            vehicule.setSynchronised(1);
                            vehicule.save();
                            Utils.showMessage(context, "Véhicule modifié avec succès");

                        }

                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("error setting note : "
                                + error.getMessage());

                        if (error instanceof TimeoutError) {
                            Utils.showMessage(context, "Erreur de connexion");
                        } else {
                            Utils.showMessage(context, "Problème de Synchronisation");
                        }
                        // An error closes the activity; a NO reply or a success leaves it open.
                        context.finish();
                        yes = false;

                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put(ATR_CAR_ID, "" + vehicule.getId_server());
                params.put(ATR_CAR_Model_NAME, vehicule.getModel());
                params.put(ATR_CAR_REGISTER, vehicule.getImmatricule());
                params.put(ATR_CAR_MILAGE, "" + vehicule.getMilage());
                params.put(ATR_CAR_FUEL, vehicule.getCarburant());
                params.put(ATR_CAR_POWER, vehicule.getPower());
                params.put(ATR_CAR_ENGINE,"none");
                params.put(ATR_CAR_TYPE, vehicule.getType());
                params.put("user_id", "" + vehicule.getUser_id());
                params.put(ATR_CAR_VIGNETTE, vehicule.getVignette());
                params.put(ATR_CAR_ASSURANCE, vehicule.getAssurance());
                params.put(ATR_CAR_VISITE_TECHNIQUE, vehicule.getVisite_technique());

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }
        };
        requestQueue.add(request);
        return yes;


    }

    /**
     * jsoon is the server's array of vehicle objects and mods the full model list; the models are
     * replaced first, then each vehicle is upserted.
     */
    public void syncFromServer(JSONArray jsoon, List<Modele> mods) {

        // The server sends the whole brand list each time: it replaces the stored one.
        new Delete().from(Modele.class).execute();
        for (Modele mod : mods) {
            mod.save();
        }
        try {

            // A missing key, or an id, milage or deleted value that is not numeric, throws and
            // jumps to the catch: vehicles already handled stay saved and the rest of the array is
            // skipped.
            for (int i = 0; i < jsoon.length(); i++) {
                Vehicule vehicule = new Vehicule();
                JSONObject json_data = jsoon.getJSONObject(i);
                String id = json_data.getString(ATR_CAR_ID);
                json_data.optInt(ATR_CAR_MODEL);
                String model = json_data.getString(ATR_CAR_Model_NAME);
                String marque = json_data.getString(ATR_CAR_MARQUE);
                String register = json_data.getString(ATR_CAR_REGISTER);
                String fuel = json_data.getString(ATR_CAR_FUEL);
                String milage = json_data.getString(ATR_CAR_MILAGE);
                String power = json_data.getString(ATR_CAR_POWER);
                json_data.getString(ATR_CAR_ENGINE);
                String type = json_data.getString(ATR_CAR_TYPE);
                String vignette = json_data.getString(ATR_CAR_VIGNETTE);
                String assurance = json_data.getString(ATR_CAR_ASSURANCE);
                String visite_technique = json_data.getString(ATR_CAR_VISITE_TECHNIQUE);
                int deleted = json_data.getInt("deleted");

                vehicule.setId_server(Integer.parseInt(id));
                vehicule.setModel(model);
                vehicule.setMarque(marque);
                vehicule.setImmatricule(register);
                vehicule.setCarburant(fuel);
                vehicule.setMilage(Integer.parseInt(milage));
                vehicule.setPower(power);
                vehicule.setType(type);
                vehicule.setVignette(vignette);
                vehicule.setAssurance(assurance);
                vehicule.setVisite_technique(visite_technique);
                vehicule.setDeleted(deleted);
                // Rows coming from the server are marked as synchronised because they already
                // match it.
                vehicule.setSynchronised(1);

                // Upsert keyed on id_server: 0 means no local row, so a new one is inserted;
                // otherwise the stored row is loaded, given the incoming fields through copy, and
                // saved again as that row.
                long idLocal = ifExist(vehicule);

                if (idLocal == 0) {

                    vehicule.save();

                } else {

                    Vehicule vh = Vehicule.load(Vehicule.class, idLocal);
                    vh.copy(vehicule);
                    vh.save();

                }


            }

        } catch (Exception e) {
            Log.e("error_getCars: ", Log.getStackTraceString(e));
        }

    }

    /**
     * Asks the server to delete the vehicle by its id_server. Any reply body triggers removal of
     * its operations and document reminders through their DAOs, keyed by the same server id;
     * network errors are only printed, so the local row stays soft-deleted without a server
     * deletion.
     */
    public void removeFromServer(final Vehicule vehicule) {

        String urlEdit = "https://www.autoservice.example/app/index.php/webService/deleteVehiculeIOS";

        RequestQueue requestQueue = Utils.newRequestQueue(context);
        StringRequest request = new StringRequest(Request.Method.POST, urlEdit,

                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);

                        OperationDao daoOp = new OperationDao(context);
                        daoOp.deleteAllOperation(vehicule.getId_server());
                        RappelDocumentDao daoRap = new RappelDocumentDao(context);
                        daoRap.deleteAll(vehicule.getId_server());
                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println(error.getMessage());
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put(ATR_CAR_ID, "" + vehicule.getId_server());

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }
        };
        requestQueue.add(request);


    }

    /**
     * Returns the local id of the row that carries this vehicle's id_server, or 0 when there is
     * none; soft-deleted rows match too.
     */
    public long ifExist(Vehicule vehicule) {

        Vehicule vh = new Select()
                .from(Vehicule.class)
                .where("id_server = " + vehicule.getId_server())
                .executeSingle();
        if (vh != null) {
            return vh.getId();
        }
        return 0;
    }

    /**
     * The local row is created only after the server accepts the vehicle, so a refused or failed
     * add leaves nothing in the local table.
     */
    private boolean addCar(final Vehicule vehicule, final Button btnSave) {

        String addVehiculeUrl = "https://www.autoservice.example/app/index.php/webService/addVehicule";
        RequestQueue requestQueue = Utils.newRequestQueue(context);
        StringRequest request = new StringRequest(Request.Method.POST, addVehiculeUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                if (response.contains("NO")) {
                    Utils.showMessage(context, "Cette matricule existe déjà.");
                } else {
                    // save() returns the new local id, which updateVehicule uses to reload the row
                    // and stamp it with the server id.
                    long id_car = vehicule.save();
                    updateVehicule(id_car, Integer.parseInt(response.trim()));
                    yes = true;
                    Utils.showMessage(context, "Véhicule ajouté avec succès");
                    context.finish();
                }
                // The button is re-enabled after both a NO reply and a success; the error listener
                // leaves the button alone and finishes the activity.
                btnSave.setEnabled(true);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                System.out.println("error setting note : " + error.getMessage());

                if (error instanceof TimeoutError) {
                    Utils.showMessage(context, "Erreur de connexion");
                } else {
                    Utils.showMessage(context, "Problème de Synchronisation");
                }
                context.finish();
                yes = false;

            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Log.i("TAGVeh", "" + vehicule);
                Map<String, String> params = new HashMap<String, String>();
                params.put(ATR_CAR_MODEL, "" + vehicule.getModelId());
                params.put(ATR_CAR_Model_NAME, vehicule.getModel());
                params.put(ATR_CAR_REGISTER, vehicule.getImmatricule());
                params.put(ATR_CAR_MILAGE, "" + vehicule.getMilage());
                params.put(ATR_CAR_FUEL, vehicule.getCarburant());
                params.put(ATR_CAR_POWER, vehicule.getPower());
                params.put(ATR_CAR_ENGINE,"none");
                params.put(ATR_CAR_TYPE, vehicule.getType());
                params.put("user_id", "" + vehicule.getUser_id());
                params.put(ATR_CAR_VIGNETTE, "");
                params.put(ATR_CAR_ASSURANCE, "");
                params.put(ATR_CAR_VISITE_TECHNIQUE, "");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }
        };
        requestQueue.add(request);
        return yes;

    }

    /**
     * Hard-deletes every row that is not soft-deleted; rows flagged deleted = 1 remain.
     */
    public void deleteAllCars() {

        new Delete().from(Vehicule.class).where("deleted = 0").execute();

    }

}
