/*
 * Keeps Operation rows in the local ActiveAndroid table and mirrors them to a web service through
 * Volley requests. Each write saves locally first, then posts the row when Utils.checkConnectivity
 * reports a connection. The synchronised column records whether the server copy is current, and
 * id_server links a row to the server's id, with 0 meaning none has been assigned yet. Deletion is
 * a soft delete through the deleted column, so the reads here filter on deleted = 0. syncToServer
 * replays every unsynchronised row, while the syncFromServer overloads merge server rows by
 * id_server without overwriting rows that still have local changes.
 */
package com.norlano.totalcarcare.dao;

import android.app.Activity;
import android.util.Log;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.entities.RappelDocument;
import com.norlano.totalcarcare.utils.TransparentProgressDialog;
import com.norlano.totalcarcare.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OperationDao {
    /**
     * Keys of the POST parameters sent to the web service.
     */
    private static final String ATR_OPERATION_ID = "id";
    private static final String ATR_OPERATION_NAME = "operation_name";
    private static final String ATR_OPERATION_DATE = "operation_date";
    private static final String ATR_OPERATION_COMMENT = "operation_comment";
    private static final String ATR_OPERATION_STATION = "station_name";
    private static final String ATR_OPERATION_PRICE = "operation_price";
    private static final String ATR_OPERATION_MILAGE = "operation_milage";
    private static final String ATR_OPERATION_RATE = "operation_rate";
    private static final String ATR_OPERATION_FUEL_FULL = "fuel_full";
    private static final String ATR_VEHICULE = "vehicule_id";
    private static final String ATR_OPERATION_CATEGORY = "operation_category";

    /**
     * Set by the request listeners: true after a successful add or edit reply, false after a
     * network error; syncOperation and editAndSyncOperation return its value.
     */
    boolean yes = false;
    /**
     * Progress dialog of the latest add or edit request; each request replaces it, and it is shown
     * only when close is true.
     */
    TransparentProgressDialog dialog;
    /**
     * Activity used to queue requests, show messages and finish the screen.
     */
    Activity context;

    public OperationDao(Activity context) {
        this.context = context;
    }

    /**
     * Leaves context unset, so only the local queries and syncFromServer(JSONArray), which never
     * touch context, can be used on such an instance.
     */
    public OperationDao() {
    }

    /**
     * Saves first so the row has a local id for updateOperation to find when the server answers,
     * and records the mileage for the vehicle. Online, returns what syncOperation returns and lets
     * it close the screen on success; offline, closes the screen at once and returns false.
     */
    public boolean saveOperation(Operation operation) {
        long id_op = operation.save();
        // The cast truncates the long mileage to an int for Utils.setMilage.
        Utils.setMilage(context, operation.getVehicule_id(), (int) operation.getMilage());
        if (Utils.checkConnectivity(context)) {
            return syncOperation(operation, id_op, true);
        } else {
            context.finish();
            Utils.showMessage(context, "Operation ajoutée avec succès");
            return false;
        }
    }

    /**
     * Same as saveOperation but passes close = false, so no dialog is shown and the screen stays
     * open when the server answers; offline, the screen is still finished.
     */
    public boolean saveOperationVehicule(Operation operation) {
        boolean state = false;
        long id_op = operation.save();
        Utils.setMilage(context, operation.getVehicule_id(), (int) operation.getMilage());
        if (Utils.checkConnectivity(context)) {
            state = syncOperation(operation, id_op, false);
        } else {
            context.finish();
            Utils.showMessage(context, "Operation ajoutée avec succès");
        }
        return state;
    }

    /**
     * Marks the row unsynchronised before saving, so if there is no connection or the request
     * fails, syncToServer later resends it, by edit if it already has a server id or by add if
     * not.
     */
    public boolean editOperation(Operation operation) {
        boolean state = false;
        operation.setSynchronised(0);
        operation.save();
        if (Utils.checkConnectivity(context)) {
            state = editAndSyncOperation(operation, true);
        } else {
            context.finish();
            Utils.showMessage(context, "Operation modifiée avec succès");
        }
        return state;
    }

    /**
     * Variant of editOperation with close = false: no dialog, and the screen stays open when the
     * server answers.
     */
    public boolean editOperationVehicule(Operation operation) {
        boolean state = false;
        operation.setSynchronised(0);
        operation.save();
        if (Utils.checkConnectivity(context)) {
            state = editAndSyncOperation(operation, false);
        } else {
            context.finish();
            Utils.showMessage(context, "Operation modifiée avec succès");
        }
        return state;
    }

    /**
     * Called with the id the server returned for a new row: links the local row to it and marks it
     * synchronised, so syncToServer skips it and a later merge from the server updates this row
     * instead of adding a copy.
     */
    public void updateOperation(long id_op, int id_server) {
        Operation operation = Operation.load(Operation.class, id_op);
        operation.setId_server(id_server);
        operation.setSynchronised(1);
        operation.save();
    }

    /**
     * Soft-deletes: the row stays with deleted = 1 and synchronised = 0, which hides it from the
     * queries that filter on deleted = 0 and makes syncToServer send the removal if the request
     * below does not run or fails. Categories 1 to 3 each also drop that vehicle's reminder whose
     * note is the same digit, e.g. category 2 removes the reminder with note "2".
     */
    public void deleteOperation(long id_operation) {

        Operation operation = Operation.load(Operation.class, id_operation);

        operation.setDeleted(1);
        operation.setSynchronised(0);
        operation.save();
        RappelDocument rappel;
        RappelDocumentDao rappelDocumentDao = new RappelDocumentDao(context);
        if (operation.getOperation_category() == 1) {
            rappel = rappelDocumentDao.selectRappelByNoteVehicule("1", operation.getVehicule_id());
            if (rappel != null) {
                //Delete rappel
                rappelDocumentDao.deleteRappelByNoteVehicule("1", operation.getVehicule_id(), context);
            }
        } else if (operation.getOperation_category() == 2) {
            rappel = rappelDocumentDao.selectRappelByNoteVehicule("2", operation.getVehicule_id());
            if (rappel != null) {
                //Delete rappel
                rappelDocumentDao.deleteRappelByNoteVehicule("2", operation.getVehicule_id(), context);
            }
        } else if (operation.getOperation_category() == 3) {
            rappel = rappelDocumentDao.selectRappelByNoteVehicule("3", operation.getVehicule_id());
            if (rappel != null) {
                //Delete rappel
                rappelDocumentDao.deleteRappelByNoteVehicule("3", operation.getVehicule_id(), context);
            }
        }

        // Offline, the removal waits for syncToServer; removeFromServer marks the row synchronised
        // only once the server answers.
        if (Utils.checkConnectivity(context)) {
            removeFromServer(operation);
        }
    }

    /**
     * Clears only rows already in step with the server; rows with pending changes or pending
     * deletions stay so syncToServer can still send them.
     */
    public void deleteAllOperationCars() {

        new Delete().from(Operation.class).where("deleted = 0 AND synchronized = 1").execute();

    }

    /**
     * Drops the vehicle's live rows whatever their sync state; soft-deleted rows stay so their
     * removal can still be sent.
     */
    public void deleteAllOperation(int id_car) {
        new Delete().from(Operation.class).where("deleted = 0 AND id_vehicle_operation = " + id_car).execute();
    }

    /**
     * Every live operation, newest date first.
     */
    public List<Operation> select() {
        return new Select().from(Operation.class).where("deleted = 0").orderBy("date DESC").execute();

    }

    /**
     * Posts a new row to the add endpoint. The listeners run when the reply arrives, so the value
     * returned is the yes field as it stands when the request is queued; this request's own
     * outcome reaches yes only when a listener runs. With close true a progress dialog covers the
     * wait and the screen is finished on success; with close false the dialog is created but not
     * shown and no message appears on success.
     */
    private boolean syncOperation(final Operation operation, final long id_op, final boolean close) {

        dialog = new TransparentProgressDialog(context);
        if (close) {
            dialog.show();
        }
        Utils.newRequestQueue(context).add(new StringRequest(Request.Method.POST, "https://www.garage-app.example/api/index.php/webService/addOperation", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // the server answers the new id; NO, or any other answer, is a failure
                if (!response.trim().matches("[0-9]+")) {
                    Utils.showMessage(context, "Problème de connexion");
                    if (close) {
                        dialog.hide();
                    }
                } else {
                    Log.i("Tag","operation id insert"+Integer.parseInt(response.trim()));
                    // Stores the server's id against the local id captured at save time, e.g. a
                    // reply of " 57 " is trimmed to 57 and written as id_server with synchronised
                    // = 1.
                    updateOperation(id_op, Integer.parseInt(response.trim()));
                    yes = true;
                    if (close) {
                        Utils.showMessage(context, "Operation ajoutée avec succès");
                        context.finish();
                        dialog.hide();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                System.out.println("error setting note : " + error.getMessage());
                // Only a timeout shows a message; other Volley errors are just printed, and the
                // row is not marked synchronised.
                if (error instanceof TimeoutError) {
                    Utils.showMessage(context, "Erreur de connexion");
                }
                yes = false;
                if (close) {
                    dialog.hide();
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Log.i("TAG", "lina insert operation = " + operation + "    " + operation.getOperation_category());
                // Station goes under station_id from getStation, and numbers are sent as their
                // string forms, e.g. a price of 45.5 becomes "45.5".
                Map<String, String> params = new HashMap<String, String>();
                params.put(ATR_OPERATION_NAME, operation.getType());
                params.put(ATR_OPERATION_DATE, operation.getDate());
                params.put(ATR_OPERATION_RATE, operation.getRate() + "");
                params.put(ATR_OPERATION_COMMENT, operation.getComment());
                params.put(ATR_OPERATION_PRICE, operation.getPrice() + "");
                params.put("station_id", operation.getStation());
                params.put(ATR_VEHICULE, operation.getVehicule_id() + "");
                params.put(ATR_OPERATION_MILAGE, operation.getMilage() + "");
                params.put(ATR_OPERATION_FUEL_FULL, operation.getFull() + "");
                params.put("iskm", operation.getIskm() + "");
                params.put(ATR_OPERATION_CATEGORY, operation.getOperation_category() + "");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();


                return params;
            }
        });

        return yes;
    }

    /**
     * Posts an edited row to the same endpoint as syncOperation, adding id_operation with its
     * server id; the return value follows the same rule as syncOperation. Only the exact reply
     * "NO" counts as a failure, so any other body, an empty one included, marks the row
     * synchronised.
     */
    private boolean editAndSyncOperation(final Operation operation, final boolean close) {
        Log.d("omar", operation.toString());
        dialog = new TransparentProgressDialog(context);
        if (close) {
            dialog.show();
        }
        Utils.newRequestQueue(context).add(new StringRequest(Request.Method.POST, "https://www.garage-app.example/api/index.php/webService/addOperation", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.equals("NO")) {
                    Utils.showMessage(context, "Probléme de connexion");
                    if (close) {
                        dialog.hide();
                    }
                } else {
                    // Ends with synchronised = 1 saved, so syncToServer no longer picks the row
                    // up.
                    operation.setSynchronised(0);
                    operation.save();
                    operation.setSynchronised(1);
                    operation.save();
                    yes = true;
                    if (close) {
                        Utils.showMessage(context, "Opération modifiée avec succes");
                        context.finish();
                        dialog.hide();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {

                System.out.println("error setting note : " + error.getMessage());
                if (error instanceof TimeoutError) {
                    Utils.showMessage(context, "Erreur de connexion");
                }
                yes = false;
                if (close) {
                    dialog.hide();
                }

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put(ATR_OPERATION_DATE, operation.getDate());
                params.put(ATR_OPERATION_NAME, operation.getType());
                params.put(ATR_OPERATION_RATE, operation.getRate() + "");
                params.put(ATR_OPERATION_COMMENT, operation.getComment());
                // station_id is sent as the fixed value "1000" here, unlike the add request, which
                // sends getStation.
                params.put("station_id", "1000");
                params.put(ATR_OPERATION_PRICE, operation.getPrice() + "");
                params.put(ATR_VEHICULE, operation.getVehicule_id() + "");
                params.put("id_operation", operation.getId_server() + "");
                params.put(ATR_OPERATION_MILAGE, operation.getMilage() + "");
                params.put(ATR_OPERATION_FUEL_FULL, operation.getFull() + "");
                params.put("iskm", operation.getIskm() + "");
                params.put(ATR_OPERATION_CATEGORY, operation.getOperation_category() + "");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();


                return params;
            }
        });

        return yes;
    }

    /**
     * Live fuel operations of one vehicle, newest first.
     */
    public List<Operation> getCarburant(final int id) {
        return new Select().from(Operation.class).where("deleted = 0 AND type = 'Carburant' AND id_vehicle_operation = " + id).orderBy("date DESC").execute();
    }

    /**
     * Live operations of one vehicle whose type is exactly "D", newest first.
     */
    public List<Operation> getDepense(final int id) {
        return new Select().from(Operation.class).where("deleted = 0 AND type = 'D' AND id_vehicle_operation = " + id).orderBy("date DESC").execute();
    }

    /**
     * Every other live operation of the vehicle: type neither "D" nor "Carburant".
     */
    public List<Operation> getInterv(final int id) {
        return new Select().from(Operation.class).where("deleted = 0 AND type != 'D' AND type != 'Carburant' AND id_vehicle_operation = " + id).orderBy("date DESC").execute();
    }

    /**
     * For "D" or "Carburant", rows of exactly that type; for any other value, null included, all
     * rows of neither type, so getByType("Vidange") returns the same list as getByDate.
     */
    public List<Operation> getByType(final String op_type) {
        return !"D".equals(op_type) && !"Carburant".equals(op_type) ?
                new Select().from(Operation.class).where("deleted = 0 AND type != 'D' AND type != 'Carburant'").orderBy("date DESC").execute() :
                new Select().from(Operation.class).where("deleted = 0 AND type = ?", op_type).orderBy("date DESC").execute();
    }

    /**
     * Every live row whose type is neither "D" nor "Carburant", newest date first.
     */
    public List<Operation> getByDate() {
        return new Select().from(Operation.class).where("deleted = 0 AND type != 'D' AND type != 'Carburant'").orderBy("date DESC").execute();
    }

    /**
     * Fetches one vehicle's operations and merges each into the local table, taking vehicule_id
     * from the argument rather than from the reply. Rows are matched by id_server through ifExist:
     * an unknown id is saved as new, and a known row is overwritten with the server values unless
     * it still has unsynchronised local changes. Any parse failure ends the loop, keeping the rows
     * merged before it.
     */
    public void syncFromServer(final int vehicule_id) {
        Utils.newRequestQueue(context).add(new JsonArrayRequest("https://www.garage-app.example/api/index.php/webService/getOperation", new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    for (int i = 0; i < response.length(); i++) {

                        Operation operation = new Operation();
                        JSONObject json_data = response.getJSONObject(i);
                        String id = json_data.getString("id");
                        String name = json_data.getString("operation_name");
                        String date = json_data.getString("operation_date");
                        String rate = json_data.getString("operation_rate");
                        String comment = json_data.getString("operation_comment");
                        String milage = json_data.getString("operation_milage");
                        Log.e("milage ", milage + "");
                        String price = json_data.getString("operation_price");
                        String fuel = json_data.getString("fuel_full");
                        // A missing or non-object station leaves the station null instead of
                        // aborting the row.
                        String station = null;
                        try {
                            JSONObject json_data_station = json_data.getJSONObject("station");
                            station = json_data_station.getString("station_name");


                        } catch (JSONException e) {
                            station = null;
                        }


                        operation.setId_server(Integer.parseInt(id));
                        operation.setType(name);
                        operation.setRate(Integer.parseInt(rate));
                        operation.setComment(comment);
                        operation.setStation(station);
                        operation.setPrice(Double.parseDouble(price));
                        operation.setDate(date);
                        // A JSON null reads back from getString as the text "null", so it is
                        // mapped to a mileage of 0 before parsing.
                        if (milage.equals("null")) {
                            milage = "0";
                        }
                        operation.setMilage(Long.parseLong(milage));
                        operation.setFull(Integer.parseInt(fuel));
                        // optInt yields 0 when the key is missing or not numeric, whereas the
                        // getString reads above throw.
                        operation.setOperation_category(json_data.optInt("operation_category"));
                        operation.setVehicule_id(vehicule_id);
                        operation.setSynchronised(1);
                        long idLocal = ifExist(operation);
                        if (idLocal == 0) {
                            operation.save();
                        } else {
                            Operation op = Operation.load(Operation.class, idLocal);
                            // Keeps local edits the server has not yet received; syncToServer will
                            // send them.
                            if (op.getSynchronised() == 0) continue;
                            op.copy(operation);
                            op.save();
                        }
                    }
                } catch (Exception e) {
                    Log.e("error: ", Log.getStackTraceString(e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                System.out.println("error setting note : " + error.getMessage());
                if (error instanceof TimeoutError) {
                    Utils.showMessage(context, "Erreur de connexion");
                }

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(ATR_VEHICULE, vehicule_id + "");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }
        });

    }

    /**
     * Merges a reply that already carries vehicule_id, deleted and iskm for each row, with the
     * same id_server matching and skip-if-unsynchronised rule as the other overload. Here
     * operation_category is required, so a missing or non-numeric value throws and stops the rest
     * of the array.
     */
    public void syncFromServer(JSONArray jsoon) {
        try {
            for (int i = 0; i < jsoon.length(); i++) {

                Operation operation = new Operation();
                JSONObject json_data = jsoon.getJSONObject(i);
                String id = json_data.getString("id");
                String name = json_data.getString("operation_name");
                String date = json_data.getString("operation_date");
                String rate = json_data.getString("operation_rate");
                String comment = json_data.getString("operation_comment");
                String milage = json_data.getString("operation_milage");
                String operation_category = json_data.getString("operation_category");
                String price = json_data.getString("operation_price");
                String fuel = json_data.getString("fuel_full");
                int vehicule_id = json_data.getInt("vehicule_id");
                int deleted = json_data.getInt("deleted");
                int iskm = json_data.getInt("iskm");
                String station = null;
                try {
                    JSONObject json_data_station = json_data.getJSONObject("station");
                    station = json_data_station.getString("station_name");


                } catch (JSONException e) {
                    station = null;
                }


                operation.setId_server(Integer.parseInt(id));
                operation.setType(name);
                operation.setRate(Integer.parseInt(rate));
                operation.setComment(comment);
                operation.setStation(station);
                operation.setPrice(Double.parseDouble(price));
                operation.setDate(date);
                // Both a JSON null and an empty string become 0, e.g. "" gives a mileage of 0
                // rather than a NumberFormatException.
                if (milage.equals("null")) {
                    milage = "0";
                }
                if (milage.equals("")) {
                    milage = "0";
                }
                operation.setMilage(Long.parseLong(milage));
                operation.setOperation_category(Integer.parseInt(operation_category));
                operation.setFull(Integer.parseInt(fuel));
                operation.setVehicule_id(vehicule_id);
                // Server deletions arrive as deleted = 1 and hide the row locally; synchronised =
                // 1 keeps syncToServer from sending them back.
                operation.setDeleted(deleted);
                operation.setSynchronised(1);
                operation.setIskm(iskm);
                long idLocal = ifExist(operation);
                if (idLocal == 0) {
                    operation.save();
                } else {
                    Operation op = Operation.load(Operation.class, idLocal);
                    if (op.getSynchronised() == 0) continue;
                    op.copy(operation);
                    op.save();
                }

            }

        } catch (Exception e) {
            Log.e("error_getCars: ", Log.getStackTraceString(e));
        }
    }

    /**
     * Local id of the first row with this server id, or 0 when there is none; the merge loops read
     * 0 as absent.
     */
    public long ifExist(Operation op) {
        Operation o = new Select().from(Operation.class).where("id_server = " + op.getId_server()).executeSingle();
        return o != null ? o.getId() : 0;
    }

    /**
     * Replays every row flagged synchronised = 0: live rows without a server id are added, live
     * rows with one are edited, and soft-deleted rows are removed. Add and edit run with close =
     * false, so no dialog is shown, and each listener updates the flags on its own as replies
     * arrive.
     */
    public void syncToServer() {
        List<Operation> lisToSync = new Select().from(Operation.class).where("synchronized = 0").execute();

        if (lisToSync != null) {
            for (Operation op : lisToSync) {

                if (op.getDeleted() == 0) {
                    if (op.getId_server() == 0) {
                        syncOperation(op, op.getId(), false);
                    } else {
                        editAndSyncOperation(op, false);
                    }
                } else {
                    // remove from server
                    removeFromServer(op);
                }
                System.out.println(op);
            }
        }
    }

    /**
     * Highest mileage among the vehicle's live fuel operations, or 0 when there are none; e.g.
     * fills at 12000 and 15000 give 15000. Ordering by mileage rather than date picks the largest
     * reading even if it was entered earlier.
     */
    public long getLastOperationCarburant(final int id) {
        List<Operation> ops = new Select().from(Operation.class).where("deleted = 0 AND type = 'Carburant' AND id_vehicle_operation = " + id).orderBy("milage DESC").execute();
        return ops.size() != 0 ? ops.get(0).getMilage() : 0;
    }

    /**
     * Asks the server to delete the row by its server id. Any reply, whatever its body, marks the
     * row synchronised so syncToServer stops resending it; an error leaves the flag as it was.
     */
    public void removeFromServer(final Operation operation) {
        // show toast about deleted operation

        Utils.newRequestQueue(context).add(new StringRequest(Request.Method.POST, "https://www.garage-app.example/api/index.php/webService/deleteOperationIOS", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.showMessage(context, "Opération supprimée");
                operation.setSynchronised(1);
                operation.save();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                System.out.println("error setting note : " + error.getMessage());
                if (error instanceof TimeoutError) {
                    Utils.showMessage(context, "Erreur de connexion");
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // For a row never sent, getId_server() is 0 and "0" is posted.
                params.put(ATR_OPERATION_ID, "" + operation.getId_server());

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();


                return params;
            }
        });
    }

    /**
     * Among the vehicle's live rows with a positive iskm below the given mileage, the one with the
     * largest iskm; e.g. iskm values 5000 and 10000 give the 10000 row for milage 12000, the 5000
     * row for 8000, and null for 4000.
     */
    public Operation getOperationHaveKm(final int id, final int milage) {
        return new Select().from(Operation.class).where("deleted = 0 AND iskm > 0 AND  iskm < " + milage + " AND id_vehicle_operation = " + id).orderBy("iskm DESC").executeSingle();
    }

    /**
     * Compares the type argument with the comment column: the first live row of the vehicle whose
     * comment equals it, or null.
     */
    public Operation getOperationByName(final int id, final String type) {
        return new Select().from(Operation.class).where("deleted = 0 AND comment = ?  AND id_vehicle_operation = " + id, type).executeSingle();
    }

    /**
     * First live row of the vehicle in the given category, or null; the category string is bound
     * as a query argument.
     */
    public Operation getOperationByCategory(final int id, final String category) {
        return new Select().from(Operation.class).where("deleted = 0 AND operation_category = ?  AND id_vehicle_operation = " + id, category).executeSingle();
    }

    /**
     * Runs the same query as getOperationByCategory.
     */
    public Operation getOperationByVehiculeCategory(final int idVehicule, final String category) {
        return new Select().from(Operation.class).where("deleted = 0 AND operation_category = ?  AND id_vehicle_operation = " + idVehicule, category).executeSingle();
    }

    /**
     * Both branches order newest first; in the "Autre" branch the vehicle id is bound as the
     * seventh argument.
     */
    public List<Operation> getIntervByOp(final int id, final String op) {
        // An "Autre" intervention is stored under its typed name, so "Autre" takes those of none of the four named types.
        return "Autre".equals(op) ?
                new Select().from(Operation.class).where("deleted = 0 AND type NOT IN (?, ?, ?, ?, ?, ?) AND id_vehicle_operation = ?",
                        "D", "Carburant", "Vidange", "Lavage", "Entretien", "Gonflage", id).orderBy("date DESC").execute() :
                new Select().from(Operation.class).where("deleted = 0 AND type = ?" +
                " AND id_vehicle_operation = " + id, op).orderBy("date DESC").execute();
    }
}
