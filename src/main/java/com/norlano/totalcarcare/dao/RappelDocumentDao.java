/*
 * Keeps reminder records in the local ActiveAndroid table and mirrors them to a web service
 * through Volley POST requests. Each save, edit or delete writes the local row first. Only when
 * Utils.checkConnectivity reports a connection does it queue a request, and that request's
 * listener writes the server id back and sets synchronised to 1. Offline, the rows stay with
 * synchronised 0 and the calling activity is closed. syncFromServer goes the other way, merging a
 * server JSON array into the table by id_server. The listing and bulk-delete queries filter on
 * deleted = 0, so rows flagged deleted = 1 are hidden but kept.
 */
package com.norlano.totalcarcare.dao;

import android.app.Activity;
import android.util.Log;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norlano.totalcarcare.entities.RappelDocument;
import com.norlano.totalcarcare.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RappelDocumentDao {

    /**
     * Activity used for connectivity checks, messages and finish(); methods that touch it need an
     * instance built with the Activity constructor, since the no-argument one leaves it null.
     */
    Activity context = null;
    /**
     * Outcome flag written by the Volley listeners: true once a response was handled, false after
     * an error. The sync methods return its value when the request is queued, before their own
     * response arrives, so a caller gets the outcome of an earlier request on this instance, or
     * false on a fresh one.
     */
    boolean yes = false;

    /**
     * JSON keys read in syncFromServer; vehicule_id and deleted are read by literal names there.
     */
    private static final String ATR_REMINDER_ID = "id";
    private static final String ATR_REMINDER_NOTE = "reminder_note";
    private static final String ATR_REMINDER_SUBJECT = "reminder_subject";
    private static final String ATR_REMINDER_DATE = "reminder_date";

    public RappelDocumentDao() {
        super();
    }

    public RappelDocumentDao(Activity context) {
        this.context = context;
    }

    /**
     * Single-reminder save: stores the row, schedules the device reminder, then either syncs or,
     * offline, finishes the activity and reports success; the offline path always returns false.
     * The type argument is not read.
     */
    public boolean saveRappel(final RappelDocument rappel, final String type) {
        boolean answer = false;
        // save() returns the local row id, which the response listener needs to attach the server
        // id to this same row.
        final long id_rappel = rappel.save();
        Utils.addReminder(context, rappel);
        if (Utils.checkConnectivity(context)) {
            answer = syncRappel(rappel, id_rappel, true);
        } else {
            context.finish();
            Utils.showMessage(context, "Rappel ajouté avec succes");
        }
        return answer;

    }

    /**
     * Each non-null document is saved and scheduled; a null one keeps local id 0 and is skipped in
     * both the request and the response handling. type and id_car are not read.
     */
    public boolean saveRappel(final RappelDocument rappel_ob_vignette, final RappelDocument rappel_ob_assurance, final RappelDocument rappel_ob_dateteck, final String type, final long id_car) {
        boolean answer = false;
        long id_rappel_vi = 0;
        long id_rappel_ass = 0;
        long id_rappel_teck = 0;
        if (rappel_ob_vignette != null) {
            id_rappel_vi = rappel_ob_vignette.save();
            Utils.addReminder(context, rappel_ob_vignette);
        }
        if (rappel_ob_assurance != null) {
            id_rappel_ass = rappel_ob_assurance.save();
            Utils.addReminder(context, rappel_ob_assurance);
        }
        if (rappel_ob_dateteck != null) {
            id_rappel_teck = rappel_ob_dateteck.save();
            Utils.addReminder(context, rappel_ob_dateteck);
        }
        // One request carries every present document, so they are sent to the server together.
        if (Utils.checkConnectivity(context)) {
            answer = syncRappel(rappel_ob_vignette, rappel_ob_assurance, rappel_ob_dateteck, id_rappel_vi, id_rappel_ass, id_rappel_teck, true);
        } else {
            context.finish();
            Utils.showMessage(context, "Rappel ajouté avec succes");
        }
        return answer;

    }

    public boolean editRappel(RappelDocument rappel) {
        boolean answer = false;
        // Flagged unsynchronised before saving so an offline or failed edit stays marked; only the
        // success listener in editAndSyncRappel sets it back to 1.
        rappel.setSynchronised(0);
        rappel.save();
        if (Utils.checkConnectivity(context)) {
            answer = editAndSyncRappel(rappel, true);
        } else {
            context.finish();
            Utils.showMessage(context, rappel.getSubject() + " modifié avec succes");
        }
        return answer;
    }

    /**
     * Called from the response listeners with the local id from save(). If that row still exists,
     * only its server id and flags change and the other arguments are ignored; if it was removed
     * meanwhile, a new synchronised row is built from subject, date and vehicle instead.
     */
    public void updateRappel(long id_rappel, int id_server, String subject, String dateRappel, int veh_id, String note) {
        Log.i("find", " id_rappel = " + id_rappel);
        RappelDocument rappel = RappelDocument.load(RappelDocument.class, id_rappel);
        if (rappel != null) {
            rappel.setId_server(id_server);
            rappel.setSynchronised(1);
            rappel.setDeleted(0);
            rappel.save();
        } else {
            RappelDocument rappelnew = new RappelDocument();
            rappelnew.setId_server(id_server);
            rappelnew.setNote("4");
            rappelnew.setSubject(subject);
            rappelnew.setDate(dateRappel);
            rappelnew.setVehicule_id(veh_id);
            rappelnew.setDeleted(0);
            rappelnew.setSynchronised(1);
            rappelnew.save();
        }

    }


    /**
     * Soft delete: the row stays with deleted = 1 and synchronised 0, so list queries drop it.
     * Online, removeFromServer sends its server id and marks it synchronised once a response
     * arrives.
     */
    public void deleteRappel(long id_rappel) {
        RappelDocument rappel = RappelDocument.load(RappelDocument.class, id_rappel);
        rappel.setDeleted(1);
        rappel.setSynchronised(0);
        rappel.save();
        if (Utils.checkConnectivity(this.context)) {
            removeFromServer(rappel);
        }
    }

    //delete all info reminder
    public void deleteInfo(int id_car) {
        // Removes this vehicle's visible rows except those whose subject is 'Rappel Vidange'.
        new Delete().from(RappelDocument.class).where("deleted = 0 AND vehicule_id = " + id_car + " AND subject != 'Rappel Vidange'").execute();
    }

    public void deleteAllCarsReminder() {
        // Affects all vehicles; rows already flagged deleted = 1 are kept, so server deletions
        // still pending keep their row.
        new Delete().from(RappelDocument.class).where("deleted = 0").execute();
    }


    //delete all By note
    public void deleteAllByNote(int id_car) {
        // Removes this vehicle's visible rows whose note is 1, 2 or 3, leaving other notes in
        // place.
        new Delete().from(RappelDocument.class).where("deleted = 0 AND vehicule_id = " + id_car + " AND (note = 1 OR note = 2 OR note = 3)").execute();
    }

    public void deleteAll(int id_car) {
        new Delete().from(RappelDocument.class).where("deleted = 0 AND vehicule_id = " + id_car).execute();
    }

    public List<RappelDocument> select(final int id_car) {
        return new Select().from(RappelDocument.class).where("deleted = 0 AND vehicule_id = " + id_car).execute();
    }

    /**
     * Posts the present document dates in one request. The listener reads server ids by fixed
     * position: index 0 for vignette, 1 for assurance, 2 for visite technique, whichever documents
     * were sent. For example, the response ["7","8","9"] with only the assurance present gives
     * that row server id 8.
     */
    private boolean syncRappel(final RappelDocument rappel_ob_vignette, final RappelDocument rappel_ob_assurance, final RappelDocument rappel_ob_dateteck, final long id_rappel_vi, final long id_rappel_ass, final long id_rappel_teck, final boolean close) {
        // Changes only the in-memory objects, which were saved before this call; updateRappel
        // later writes deleted 0 to the stored rows.
        if (rappel_ob_vignette != null) {
            rappel_ob_vignette.setDeleted(0);
        }
        if (rappel_ob_assurance != null) {
            rappel_ob_assurance.setDeleted(0);
        }
        if (rappel_ob_dateteck != null) {
            rappel_ob_dateteck.setDeleted(0);
        }
        RequestQueue queue = Utils.newRequestQueue(this.context);
        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://www.autoservice.example/app/index.php/webService/addNewcarReminder",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // "NO" is the only body treated as failure; any other body is parsed as a
                        // JSON array.
                        if (response.equals("NO")) {
                            Utils.showMessage(context, "Problème de connexion");
                        } else {
                            JSONArray jsonArray;
                            // A JSONException stops the remaining updates, but yes is still set
                            // true and the success message still shown, since both follow the try
                            // block.
                            try {
                                jsonArray = new JSONArray(response);
                                Log.i("result = ", "" + jsonArray);
                                if (rappel_ob_vignette != null)
                                    updateRappel(id_rappel_vi, Integer.parseInt(jsonArray.get(0).toString()), "Vignette", rappel_ob_vignette.getDate(), rappel_ob_vignette.getVehicule_id(), "2");
                                if (rappel_ob_assurance != null)
                                    updateRappel(id_rappel_ass, Integer.parseInt(jsonArray.get(1).toString()), "Assurance", rappel_ob_assurance.getDate(), rappel_ob_assurance.getVehicule_id(), "1");
                                if (rappel_ob_dateteck != null)
                                    updateRappel(id_rappel_teck, Integer.parseInt(jsonArray.get(2).toString()), "Visite Technique", rappel_ob_dateteck.getDate(), rappel_ob_dateteck.getVehicule_id(), "3");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            yes = true;
                            if (close) {
                                Utils.showMessage(context, "les rappels sont ajoutés avec succes");
                            }
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("error setting note : " + error.getMessage());
                        if (error instanceof TimeoutError) {
                            Utils.showMessage(context, "Erreur de connexion");
                        }
                        yes = false;
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // Every present document writes vehicule_id, so the value sent comes from the
                // visite technique document when present, otherwise from the vignette, otherwise
                // from the assurance.
                if (rappel_ob_assurance != null) {
                    params.put("vehicule_id", rappel_ob_assurance.getVehicule_id() + "");
                    params.put("date_assurance", rappel_ob_assurance.getDate());
                }
                if (rappel_ob_vignette != null) {
                    params.put("vehicule_id", rappel_ob_vignette.getVehicule_id() + "");
                    params.put("date_vignette", rappel_ob_vignette.getDate());
                }
                if (rappel_ob_dateteck != null) {
                    params.put("vehicule_id", rappel_ob_dateteck.getVehicule_id() + "");
                    params.put("date_visite", rappel_ob_dateteck.getDate());
                }


                return params;
            }

            // No extra headers are added to the request.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                return params;
            }
        };

        queue.add(postRequest);
        return yes;
    }

    /**
     * Posts one reminder with type 1. Success requires the body, with quotes removed and trimmed,
     * to be all digits, e.g. "42" in quotes becomes server id 42. Any other body, an empty one
     * included, shows a connection problem.
     */
    private boolean syncRappel(final RappelDocument rappel, final long id_rappel, final boolean close) {
        RequestQueue queue = Utils.newRequestQueue(this.context);
        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://www.autoservice.example/app/index.php/webService/addCarReminder",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!response.replace("\"", "").trim().matches("[0-9]+")) {
                            Utils.showMessage(context, "Problème de connexion");
                        } else {

                            // When the local row still exists only id_rappel and the server id
                            // matter; the fixed subject, empty date and vehicle 0 are used only if
                            // the row vanished before the response.
                            updateRappel(id_rappel, Integer.parseInt(response.replace("\"", "").trim()), "Rappel Vidange", "", 0, rappel.getNote());
                            yes = true;
                            if (close) {
                                Utils.showMessage(context, rappel.getSubject() + " ajouté avec succes");
                            }

                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("error setting note : " + error.getMessage());
                        if (error instanceof TimeoutError) {
                            Utils.showMessage(context, "Erreur de connexion");
                        }
                        yes = false;
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                //get params
                params.put("type", "1");
                params.put("reminder_subject", rappel.getSubject());
                params.put("reminder_note", rappel.getNote());
                params.put("vehicule_id", rappel.getVehicule_id() + "");
                params.put("reminder_date", rappel.getDate());

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                return params;
            }
        };

        queue.add(postRequest);
        return yes;
    }

    /**
     * Posts the edit, with the row's server id as id_reminder, to the same endpoint as the
     * three-document save. Any body except "NO" marks the row synchronised and saves it.
     */
    private boolean editAndSyncRappel(final RappelDocument rappel, final boolean close) {
        RequestQueue queue = Utils.newRequestQueue(this.context);
        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://www.autoservice.example/app/index.php/webService/addNewcarReminder",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response.equals("NO")) {
                            Utils.showMessage(context, "Probléme de connexion");
                        } else {
                            rappel.setSynchronised(1);
                            rappel.save();
                            yes = true;
                            if (close) {
                                Utils.showMessage(context, "Rappel Document modifié avec succes");
                                context.finish();
                            }
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("error setting note : " + error.getMessage());
                        if (error instanceof TimeoutError) {
                            Utils.showMessage(context, "Erreur de connexion");
                        }
                        // With close set, a network error still shows the edit message and
                        // finishes the activity, since editRappel already saved locally; the row
                        // keeps synchronised 0.
                        if (close) {
                            Utils.showMessage(context, "Rappel Document modifié avec succes");
                            context.finish();
                        }
                        yes = false;
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                //get params
                params.put("id_reminder", rappel.getId_server() + "");
                params.put("reminder_subject", rappel.getSubject());
                params.put("reminder_note", rappel.getNote());
                params.put("vehicule_id", rappel.getVehicule_id() + "");
                params.put("reminder_date", rappel.getDate());

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                return params;
            }
        };

        queue.add(postRequest);
        return yes;
    }

    /**
     * type is compared with subject, e.g. "Vignette", and id_in_server with vehicule_id;
     * executeSingle gives null when nothing matches.
     */
    public RappelDocument loadDoc(String type, int id_in_server) {
        RappelDocument doc = new Select().from(RappelDocument.class).where("deleted = 0 AND vehicule_id = " + id_in_server + " AND subject = ?", String.valueOf(type)).executeSingle();
        return doc;
    }

    /**
     * Each object becomes an entity marked synchronised, which is inserted or merged onto the
     * local row with the same id_server. Any exception, such as a missing key, is logged and stops
     * the loop, so elements already handled stay saved.
     */
    public void syncFromServer(JSONArray jsoon) {
        try {

            for (int i = 0; i < jsoon.length(); i++) {
                final RappelDocument rappel = new RappelDocument();
                final JSONObject json_data = jsoon.getJSONObject(i);
                String id = json_data.getString(ATR_REMINDER_ID);
                String note = json_data.getString(ATR_REMINDER_NOTE);
                String subject = json_data.getString(ATR_REMINDER_SUBJECT);
                String date = json_data.getString(ATR_REMINDER_DATE);
                int veh_id = json_data.getInt("vehicule_id");
                int deleted = json_data.getInt("deleted");

                rappel.setId_server(Integer.parseInt(id));
                rappel.setNote(note);
                rappel.setSubject(subject);
                rappel.setDate(date);
                rappel.setVehicule_id(veh_id);
                rappel.setDeleted(deleted);
                rappel.setSynchronised(1);


                // Subjects other than the three known ones keep an empty type.
                String type = "";
                if (rappel.getSubject().equals("Vignette")) {
                    type = "VIG";
                }
                if (rappel.getSubject().equals("Assurance")) {
                    type = "ASS";
                }
                if (rappel.getSubject().equals("Visite Technique")) {
                    type = "TCH";
                }

                // Both vehicle arguments carry the same value here, since rappel's vehicule_id was
                // just set from veh_id.
                Utils.setIdRappelDoc(this.context, rappel.getVehicule_id(), veh_id, type);

                // 0 means no local row carries this server id, so a new row is inserted.
                long idLocal = ifExist(rappel);
                if (idLocal == 0) {
                    rappel.save();
                } else {
                    RappelDocument r = RappelDocument.load(RappelDocument.class, idLocal);
                    // The loaded row is updated through copy() and saved, so it keeps its local id
                    // instead of a second row being inserted.
                    r.copy(rappel);
                    r.save();
                }
            }

        } catch (Exception e) {
            Log.e("error_getCars: ", Log.getStackTraceString(e));
        }
    }

    /**
     * Matches on id_server without checking deleted, so a soft-deleted row is found too. Returns
     * its local id, or 0 when none exists.
     */
    public long ifExist(RappelDocument rappel) {
        RappelDocument v = new Select().from(RappelDocument.class).where("id_server = " + rappel.getId_server()).executeSingle();
        return v != null ? v.getId() : 0;
    }

    /**
     * Sends only the server id. Any response, whatever its body, counts as success and marks the
     * row synchronised; on error it keeps synchronised 0.
     */
    public void removeFromServer(final RappelDocument rappel) {
        RequestQueue queue = Utils.newRequestQueue(this.context);
        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://www.autoservice.example/app/index.php/webService/deleteCarReminderIOS",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Utils.showMessage(context, "Rappel supprimé");
                        rappel.setSynchronised(1);
                        rappel.save();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("error setting note : " + error.getMessage());
                        if (error instanceof TimeoutError) {
                            Utils.showMessage(context, "Erreur de connexion");
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                //get params
                params.put("id", rappel.getId_server() + "");

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                return params;
            }
        };

        queue.add(postRequest);
    }

    public List<RappelDocument> selectAll() {
        // Here deleted is bound as a parameter rather than concatenated into the clause.
        List<RappelDocument> rappels = new Select().from(RappelDocument.class).where("deleted = ?", 0).execute();
        return rappels;
    }

    /**
     * Returns the first visible row of this vehicle with the given note, or null.
     */
    public RappelDocument selectRappelByNoteVehicule(final String note, final int id_car) {
        RappelDocument rappel = new Select().from(RappelDocument.class)
                .where("deleted = 0 AND vehicule_id = " + id_car + " AND note = ?", String.valueOf(note)).executeSingle();
        return rappel;
    }

    /**
     * The row is loaded before the Delete so its server id is still at hand for removeFromServer.
     * The Delete removes every row of this vehicle with that note, soft-deleted ones too, so
     * setDeleted(1) changes only the in-memory object.
     */
    public void deleteRappelByNoteVehicule(final String note, final int id_car, Activity activity) {
        RappelDocument rappel = selectRappelByNoteVehicule(note, id_car);

        rappel.setDeleted(1);
        new Delete().from(RappelDocument.class).where("vehicule_id = " + id_car + " AND note = ?", String.valueOf(note)).execute();

        if (Utils.checkConnectivity(activity)) {
            this.removeFromServer(rappel);
        }
    }
}
