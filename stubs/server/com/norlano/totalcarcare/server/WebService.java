/*
 * Stands in for the app's PHP web service (.../index.php/webService/<method>[/<arg>...]): accounts,
 * vehicles, operations, reminders, car reminders, getSync, vehicle models, fuel types, shop products
 * and contact comments. The data is kept in memory; the reference tables come from data.json.
 * Replies are written the way the app reads them: bare ids, "NO" on failure, quoted sign-up errors.
 */
package com.norlano.totalcarcare.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class WebService {

    /**
     * Each table is a list of rows, each row a LinkedHashMap from column name to value. Deletes
     * only set "deleted" to 1, so rows are never removed, and that keeps insert's size-based ids
     * unique. Every entry point (rows, load, call, photo, isPicture) is synchronized on the class,
     * so the helpers below run under that lock.
     */
    private static final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    /**
     * Set by load in the same format as now(); getSync sends the stations only to a client whose
     * last_update sorts before it.
     */
    private static String loadedAt;

    private WebService() {
    }

    /** A copy of one table (users, vehicules, operations, reminders, car_reminders, comments, photos,
     * carburants, stations, brands, models, categories, products), for tests. The tables live in the
     * Robolectric sandbox that started the server (tests with another sandbox configuration see none). */
    public static synchronized List<Map<String, Object>> rows(String table) {
        // Each row is copied into a new map, so adding or removing keys in the returned rows
        // leaves the server's rows as they were.
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> row : table(table)) {
            copy.add(new LinkedHashMap<>(row));
        }
        return copy;
    }

    static synchronized void load(String text) throws JSONException {
        JSONObject data = new JSONObject(text);
        // Carburants and stations rows are stored as the JSON gives them, ids included; they do
        // not go through insert.
        addAll("carburants", data.getJSONArray("carburants"));
        addAll("stations", data.getJSONArray("stations"));
        // "brands" maps a vehicle type to an object that maps each brand name to its array of
        // model names. Each brand becomes one brands row, with its name under model_name and its
        // type under brand_typee, numbered by insert.
        JSONObject types = data.getJSONObject("brands");
        for (Iterator<String> t = types.keys(); t.hasNext(); ) {
            String type = t.next();
            JSONObject brands = types.getJSONObject(type);
            for (Iterator<String> b = brands.keys(); b.hasNext(); ) {
                String brand = b.next();
                Map<String, Object> row = insert("brands");
                row.put("model_name", brand);
                row.put("brand_typee", type);
                JSONArray models = brands.getJSONArray(brand);
                // The loop runs one step past the array and adds one more model named "Autre" to
                // each brand. A brand with 2 models gets 3 rows: i = 0 and 1 from the array, and i
                // = 2 the extra one.
                for (int i = 0; i <= models.length(); i++) {
                    Map<String, Object> model = insert("models");
                    model.put("model_name", i < models.length() ? models.getString(i) : "Autre");
                    model.put("brand_id", row.get("id"));
                }
            }
        }
        // Products are moved into their own table with category_id taken from their category. The
        // nested array is removed before the category is stored, so a categories row holds only
        // the category's own fields.
        JSONArray categories = data.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            JSONArray products = category.getJSONArray("products");
            for (int j = 0; j < products.length(); j++) {
                Map<String, Object> product = toMap(products.getJSONObject(j));
                product.put("category_id", category.getInt("id"));
                table("products").add(product);
            }
            category.remove("products");
            table("categories").add(toMap(category));
        }
        loadedAt = now();
    }

    /**
     * Dispatches on the method name from the URL. args are the path segments after it, p the form
     * fields, and files the uploaded parts by field name. An unknown method gets 404 "NO"; most
     * other failures are a 200 whose body is "NO".
     */
    static synchronized LocalServer.Reply call(String method, List<String> args, Map<String, String> p,
                                               Map<String, byte[]> files) throws JSONException {
        switch (method) {
            case "addClient": return addClient(p);
            case "getClient": return getClient(p);
            case "editClient": return editClient(p);
            case "uploadPhotoFromMobile": return uploadPhoto(p, files);
            case "addVehicule": return addVehicule(p);
            case "editVehicule": return editVehicule(p);
            case "deleteVehiculeIOS": return deleteVehicule(p);
            // One method name serves both create and update. The mere presence of id_operation,
            // even empty, chooses editOperation; id_reminder works the same way for
            // addNewcarReminder.
            case "addOperation": return p.containsKey("id_operation") ? editOperation(p) : addOperation(p);
            case "deleteOperationIOS": return delete("operations", num(p, "id"));
            case "addReminder": return addReminder(p);
            // The id comes from the path here, not from a form field. With no segment it is 0,
            // which matches no row, so the reply is "NO".
            case "deleteReminder": return delete("reminders", args.isEmpty() ? 0 : num(args.get(0)));
            case "addCarReminder": return addCarReminder(p);
            case "addNewcarReminder": return p.containsKey("id_reminder") ? editCarReminder(p) : addCarDocuments(p);
            case "deleteCarReminderIOS": return delete("car_reminders", num(p, "id"));
            case "getSync": return getSync(p);
            case "getModel": return getModel(args.isEmpty() ? "" : args.get(0));
            case "getCarburant": return LocalServer.Reply.json(toArray(table("carburants")));
            case "getProductOfCategory": return getProducts(args);
            case "addComment": return addComment(p);
            default: return LocalServer.Reply.text(404, "NO");
        }
    }

    /** The picture uploaded for a user, or null. */
    static synchronized byte[] photo(int userId) {
        // uploadPhoto keeps a single photos row per user, so the first match holds the current
        // picture.
        Map<String, Object> row = first("photos", "id_user", userId);
        return row == null ? null : (byte[]) row.get("bytes");
    }

    /** True for the pictures the app shows: category images and product thumbnails under /media/,
     * product images under /app/. */
    static synchronized boolean isPicture(String root, String path) {
        // Only paths listed in the reference data count, compared by exact string equality with
        // the stored image field.
        if (root.equals("media")) {
            return first("categories", "image", path) != null || first("products", "product_thumb", path) != null;
        }
        return first("products", "product_image", path) != null;
    }

    // ---- accounts

    private static final String[] USER_FIELDS = {"user_fullname", "user_email", "user_phone", "user_address",
            "user_birthday", "user_sexe", "user_image", "user_num_permis", "user_date_permis"};

    /**
     * Replies with the new id as bare text, or "NO" when login or password is empty. A quoted
     * error comes back when any user, deleted ones included, already has the login or the
     * non-empty email, ignoring case. Login is checked first, so when both clash only the login
     * error is returned.
     */
    private static LocalServer.Reply addClient(Map<String, String> p) {
        String login = str(p, "user_login");
        String email = str(p, "user_email");
        if (login.isEmpty() || str(p, "password").isEmpty()) {
            return text("NO");
        }
        for (Map<String, Object> user : table("users")) {
            if (login.equalsIgnoreCase((String) user.get("user_login"))) {
                return text("\"User login already exists\"");
            }
        }
        for (Map<String, Object> user : table("users")) {
            if (!email.isEmpty() && email.equalsIgnoreCase((String) user.get("user_email"))) {
                return text("\"User email already exists\"");
            }
        }
        // USER_FIELDS not sent are stored as "". account_type defaults to "normal" only when the
        // key is absent, so an empty value stays empty.
        Map<String, Object> user = insert("users");
        for (String field : USER_FIELDS) {
            user.put(field, str(p, field));
        }
        user.put("user_login", login);
        user.put("device", str(p, "device"));
        user.put("account_type", p.containsKey("account_type") ? str(p, "account_type") : "normal");
        user.put("deleted", 0);
        user.put("group_id", 0);
        user.put("ids", 0);
        user.put("password", str(p, "password"));
        return text("" + user.get("id"));
    }

    /**
     * Login and password must match exactly, case included, unlike addClient's duplicate check.
     * Deleted users are skipped, and the reply is the user row without its password.
     */
    private static LocalServer.Reply getClient(Map<String, String> p) {
        for (Map<String, Object> user : table("users")) {
            if (user.get("user_login").equals(str(p, "user_login")) && user.get("password").equals(str(p, "password"))
                    && user.get("deleted").equals(0)) {
                return LocalServer.Reply.json(toJson(user));
            }
        }
        return text("NO");
    }

    /**
     * Only profile fields present in the request change. An absent or empty password keeps the
     * stored one, and the login is not editable here.
     */
    private static LocalServer.Reply editClient(Map<String, String> p) {
        Map<String, Object> user = live("users", num(p, "id"));
        if (user == null) {
            return text("NO");
        }
        for (String field : USER_FIELDS) {
            if (p.containsKey(field)) {
                user.put(field, str(p, field));
            }
        }
        if (!str(p, "password").isEmpty()) {
            user.put("password", str(p, "password"));
        }
        return text("OK");
    }

    /**
     * The image is the multipart part named "image". An unknown or deleted user, or a missing or
     * empty part, gives 400 "NO". A second upload replaces the bytes in the user's single photos
     * row, and user_image is set to a path ending in the user's id.
     */
    private static LocalServer.Reply uploadPhoto(Map<String, String> p, Map<String, byte[]> files) {
        int userId = num(p, "id_user");
        byte[] image = files.get("image");
        if (live("users", userId) == null || image == null || image.length == 0) {
            return LocalServer.Reply.text(400, "NO");
        }
        Map<String, Object> row = first("photos", "id_user", userId);
        if (row == null) {
            row = insert("photos");
            row.put("id_user", userId);
        }
        row.put("bytes", image);
        live("users", userId).put("user_image",
                "http://www.service-host.example/media/images/clients/img/USER_IMG_" + userId + ".jpg");
        return text("OK");
    }

    // ---- vehicles

    private static LocalServer.Reply addVehicule(Map<String, String> p) {
        Map<String, Object> user = live("users", num(p, "user_id"));
        String register = str(p, "vehicle_register");
        // Replies "NO" when the owner is missing or deleted, the register is empty or held by a
        // live vehicle, or vehicle_milage is not a whole number. exceptId 0 excludes no vehicle,
        // because ids start at 1.
        if (user == null || register.isEmpty() || registered(register, 0) || !isNumber(p, "vehicle_milage")) {
            return text("NO");
        }
        Map<String, Object> vehicle = insert("vehicules");
        vehicle.put("user_id", user.get("id"));
        vehicle.put("model_id", num(p, "model_id"));
        // marque is the name of the brand reached through model_id; an unknown model gives "".
        Map<String, Object> model = find("models", num(p, "model_id"));
        Map<String, Object> brand = model == null ? null : find("brands", (Integer) model.get("brand_id"));
        vehicle.put("marque", brand == null ? "" : brand.get("model_name"));
        vehicle.put("deleted", 0);
        setVehicle(vehicle, p);
        return text("" + vehicle.get("id"));
    }

    private static LocalServer.Reply editVehicule(Map<String, String> p) {
        Map<String, Object> vehicle = live("vehicules", num(p, "id"));
        // Passing the vehicle's own id to registered lets the vehicle keep its current register.
        if (vehicle == null || registered(str(p, "vehicle_register"), num(p, "id")) || !isNumber(p, "vehicle_milage")) {
            return text("NO");
        }
        // the owner stays: the app sends user_id 0 for vehicles it got from getSync
        setVehicle(vehicle, p);
        return text("OK");
    }

    /**
     * Shared by add and edit. Every field is overwritten from the request, with missing ones
     * becoming "" or 0. updated_at is refreshed so the next getSync sends the vehicle.
     */
    private static void setVehicle(Map<String, Object> vehicle, Map<String, String> p) {
        vehicle.put("name", str(p, "name"));
        vehicle.put("vehicle_register", str(p, "vehicle_register"));
        vehicle.put("vehicle_milage", num(p, "vehicle_milage"));
        vehicle.put("vehicle_fuel", str(p, "vehicle_fuel"));
        vehicle.put("vehicle_power", str(p, "vehicle_power"));
        vehicle.put("vehicle_engine", str(p, "vehicle_engine"));
        vehicle.put("vehicle_type", str(p, "vehicle_type"));
        for (String date : new String[]{"vehicle_vignette", "vehicle_assurance", "vehicle_visite_technique"}) {
            // Document dates left blank are stored as "0000-00-00".
            vehicle.put(date, str(p, date).isEmpty() ? "0000-00-00" : str(p, date));
        }
        vehicle.put("updated_at", now());
    }

    /**
     * True when a live vehicle other than exceptId has this register, ignoring case.
     */
    private static boolean registered(String register, int exceptId) {
        for (Map<String, Object> vehicle : table("vehicules")) {
            if (register.equalsIgnoreCase((String) vehicle.get("vehicle_register"))
                    && vehicle.get("deleted").equals(0) && !vehicle.get("id").equals(exceptId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Also soft-deletes the vehicle's live operations and car reminders and stamps each with the
     * current time, so a later getSync hands the app the deleted rows. Rows that were already
     * deleted keep their old timestamp.
     */
    private static LocalServer.Reply deleteVehicule(Map<String, String> p) {
        Map<String, Object> vehicle = live("vehicules", num(p, "id"));
        if (vehicle == null) {
            return text("NO");
        }
        markDeleted(vehicle);
        for (String table : new String[]{"operations", "car_reminders"}) {
            for (Map<String, Object> row : table(table)) {
                if (row.get("vehicule_id").equals(vehicle.get("id")) && row.get("deleted").equals(0)) {
                    markDeleted(row);
                }
            }
        }
        return text("OK");
    }

    // ---- operations

    private static LocalServer.Reply addOperation(Map<String, String> p) {
        // station_id is stored as sent, or 0 when absent or not numeric. getSync attaches a
        // station only when a stations row has that id.
        Map<String, Object> vehicle = live("vehicules", num(p, "vehicule_id"));
        if (vehicle == null || !validOperation(p)) {
            return text("NO");
        }
        Map<String, Object> op = insert("operations");
        op.put("vehicule_id", vehicle.get("id"));
        op.put("station_id", num(p, "station_id"));
        op.put("deleted", 0);
        setOperation(op, p);
        return text("" + op.get("id"));
    }

    private static LocalServer.Reply editOperation(Map<String, String> p) {
        // The operation moves to vehicule_id only when that names a live vehicle; otherwise it
        // stays on its current vehicle.
        Map<String, Object> op = live("operations", num(p, "id_operation"));
        if (op == null || !validOperation(p)) {
            return text("NO");
        }
        // station_id is always "1000" on updates: the station stays
        if (live("vehicules", num(p, "vehicule_id")) != null) {
            op.put("vehicule_id", num(p, "vehicule_id"));
        }
        setOperation(op, p);
        return text("OK");
    }

    /**
     * The price must parse as a double. Rate, category, fuel_full and iskm must be whole numbers
     * in long range, and mileage may also be blank or "null". For example, with price "12.5" and
     * mileage "null", milage gives "0", so the operation is valid and is stored with mileage 0.
     */
    private static boolean validOperation(Map<String, String> p) {
        try {
            Double.parseDouble(str(p, "operation_price"));
        } catch (NumberFormatException e) {
            return false;
        }
        return isNumber(p, "operation_rate") && isNumber(p, "operation_category") && isNumber(p, "fuel_full")
                && isNumber(p, "iskm") && (isNumber(p, "operation_milage") || milage(p).equals("0"));
    }

    /**
     * Called only after validOperation has passed, so the two parses here cannot throw.
     */
    private static void setOperation(Map<String, Object> op, Map<String, String> p) {
        op.put("operation_name", str(p, "operation_name"));
        op.put("operation_date", str(p, "operation_date"));
        op.put("operation_rate", num(p, "operation_rate"));
        op.put("operation_comment", str(p, "operation_comment"));
        op.put("operation_price", Double.parseDouble(str(p, "operation_price")));
        op.put("operation_milage", Long.parseLong(milage(p)));
        op.put("fuel_full", num(p, "fuel_full"));
        op.put("iskm", num(p, "iskm"));
        op.put("operation_category", num(p, "operation_category"));
        op.put("updated_at", now());
    }

    private static String milage(Map<String, String> p) {
        String milage = str(p, "operation_milage").trim();
        return milage.isEmpty() || milage.equals("null") ? "0" : milage;
    }

    // ---- reminders

    private static LocalServer.Reply addReminder(Map<String, String> p) {
        Map<String, Object> reminder;
        // With id_reminder it updates that live reminder; without it, a new reminder needs a live
        // user_id. In both cases the three text fields are overwritten and updated_at is
        // refreshed. The reply is "OK" for an update and the new id for a create.
        if (p.containsKey("id_reminder")) {
            // the owner stays: the app sends user_id 0 for reminders it got from getSync
            reminder = live("reminders", num(p, "id_reminder"));
        } else {
            Map<String, Object> user = live("users", num(p, "user_id"));
            reminder = user == null ? null : insert("reminders");
            if (reminder != null) {
                reminder.put("user_id", user.get("id"));
                reminder.put("deleted", 0);
            }
        }
        if (reminder == null) {
            return text("NO");
        }
        reminder.put("reminder_subject", str(p, "reminder_subject"));
        reminder.put("reminder_note", str(p, "reminder_note"));
        reminder.put("reminder_date", str(p, "reminder_date"));
        reminder.put("updated_at", now());
        return text(p.containsKey("id_reminder") ? "OK" : "" + reminder.get("id"));
    }

    private static LocalServer.Reply addCarReminder(Map<String, String> p) {
        Map<String, Object> vehicle = live("vehicules", num(p, "vehicule_id"));
        if (vehicle == null) {
            return text("NO");
        }
        return text("" + carReminder((Integer) vehicle.get("id"), str(p, "reminder_subject"),
                str(p, "reminder_note"), str(p, "reminder_date")));
    }

    private static LocalServer.Reply editCarReminder(Map<String, String> p) {
        // An update that keeps the current vehicle unless vehicule_id names a live one, as
        // editOperation does.
        Map<String, Object> reminder = live("car_reminders", num(p, "id_reminder"));
        if (reminder == null) {
            return text("NO");
        }
        if (live("vehicules", num(p, "vehicule_id")) != null) {
            reminder.put("vehicule_id", num(p, "vehicule_id"));
        }
        reminder.put("reminder_subject", str(p, "reminder_subject"));
        reminder.put("reminder_note", str(p, "reminder_note"));
        reminder.put("reminder_date", str(p, "reminder_date"));
        reminder.put("updated_at", now());
        return text("OK");
    }

    /** The vehicle's document reminders replaced by the dates sent; ids in the order vignette,
     * assurance, visite (0 for a document not sent). */
    private static LocalServer.Reply addCarDocuments(Map<String, String> p) {
        Map<String, Object> vehicle = live("vehicules", num(p, "vehicule_id"));
        // Each entry holds the request field with the date, the subject to store, and the note
        // code to store. The code also marks the row as a document reminder for the replacement
        // below.
        String[][] documents = {{"date_vignette", "Vignette", "2"}, {"date_assurance", "Assurance", "1"},
                {"date_visite", "Visite Technique", "3"}};
        boolean any = false;
        for (String[] document : documents) {
            any |= !str(p, document[0]).isEmpty();
        }
        // Checked before anything is deleted, so a request with no dates, or for an unknown
        // vehicle, leaves the existing document reminders in place.
        if (vehicle == null || !any) {
            return text("NO");
        }
        // Only the vehicle's live reminders whose note is one of the three codes are replaced;
        // reminders with any other note stay.
        for (Map<String, Object> row : table("car_reminders")) {
            if (row.get("vehicule_id").equals(vehicle.get("id")) && row.get("deleted").equals(0)
                    && Arrays.asList("1", "2", "3").contains(row.get("reminder_note"))) {
                markDeleted(row);
            }
        }
        // If only date_assurance is sent, the vignette and visite entries are 0 and the reply is
        // [0, id, 0], where id is the new car_reminders row.
        JSONArray ids = new JSONArray();
        for (String[] document : documents) {
            String date = str(p, document[0]);
            ids.put(date.isEmpty() ? 0 : carReminder((Integer) vehicle.get("id"), document[1], document[2], date));
        }
        return LocalServer.Reply.json(ids);
    }

    private static int carReminder(int vehicleId, String subject, String note, String date) {
        Map<String, Object> reminder = insert("car_reminders");
        reminder.put("vehicule_id", vehicleId);
        reminder.put("reminder_subject", subject);
        reminder.put("reminder_note", note);
        reminder.put("reminder_date", date);
        reminder.put("deleted", 0);
        reminder.put("updated_at", now());
        return (Integer) reminder.get("id");
    }

    // ---- synchronisation

    private static LocalServer.Reply getSync(Map<String, String> p) throws JSONException {
        // A missing or non-numeric user_id reads as 0 and matches no vehicle or reminder.
        int userId = num(p, "user_id");
        String since = str(p, "last_update");
        // Every vehicle of the user goes into vehicleIds, including deleted or unchanged ones.
        // Operations and car reminders changed since last_update are therefore sent even when
        // their vehicle is not.
        List<Integer> vehicleIds = new ArrayList<>();
        JSONArray vehicles = new JSONArray();
        for (Map<String, Object> vehicle : table("vehicules")) {
            if (vehicle.get("user_id").equals(userId)) {
                vehicleIds.add((Integer) vehicle.get("id"));
                if (changed(vehicle, since)) {
                    vehicles.put(toJson(vehicle));
                }
            }
        }
        JSONArray operations = new JSONArray();
        for (Map<String, Object> op : table("operations")) {
            if (vehicleIds.contains(op.get("vehicule_id")) && changed(op, since)) {
                JSONObject json = toJson(op);
                Map<String, Object> station = find("stations", (Integer) op.get("station_id"));
                if (station != null) {
                    json.put("station", toJson(station));
                }
                operations.put(json);
            }
        }
        JSONArray carReminders = new JSONArray();
        for (Map<String, Object> reminder : table("car_reminders")) {
            if (vehicleIds.contains(reminder.get("vehicule_id")) && changed(reminder, since)) {
                carReminders.put(toJson(reminder));
            }
        }
        JSONArray reminders = new JSONArray();
        for (Map<String, Object> reminder : table("reminders")) {
            if (reminder.get("user_id").equals(userId) && changed(reminder, since)) {
                reminders.put(toJson(reminder));
            }
        }
        JSONObject reply = new JSONObject();
        // "0" for an unknown or deleted user; the rows are still gathered by user_id.
        reply.put("user_exist", live("users", userId) == null ? "0" : "1");
        reply.put("vehicules", vehicles);
        // "models" carries the brands rows (name, type and id), not the models table.
        reply.put("models", toArray(table("brands")));
        reply.put("reminders", reminders);
        reply.put("car_reminders", carReminders);
        reply.put("operations", operations);
        // the app inserts stations without looking for duplicates: only sent when newer than last_update
        reply.put("stations", loadedAt.compareTo(since) > 0 ? toArray(table("stations")) : new JSONArray());
        reply.put("carburants", toArray(table("carburants")));
        reply.put("current_date", now());
        return LocalServer.Reply.json(reply);
    }

    /** Changed at or after last_update (same second included: the app's upserts take a row twice). */
    private static boolean changed(Map<String, Object> row, String since) {
        // Timestamps are compared as strings, which orders them by time because now() writes a
        // fixed-width "yyyy-MM-dd HH:mm:ss". An empty last_update sorts below every timestamp, so
        // a first sync gets every row.
        return ((String) row.get("updated_at")).compareTo(since) >= 0;
    }

    // ---- reference data, shop, contact

    private static LocalServer.Reply getModel(String brandName) {
        // The brand name must match exactly. Every brands row with that name, one per vehicle type
        // it appears under, contributes its models, the extra "Autre" row included.
        JSONArray models = new JSONArray();
        for (Map<String, Object> brand : table("brands")) {
            if (brand.get("model_name").equals(brandName)) {
                for (Map<String, Object> model : table("models")) {
                    if (model.get("brand_id").equals(brand.get("id"))) {
                        models.put(toJson(model));
                    }
                }
            }
        }
        return LocalServer.Reply.json(models);
    }

    private static LocalServer.Reply getProducts(List<String> args) {
        // The category comes from the first path segment and the limit from the second, and a
        // non-numeric value reads as 0, so a non-numeric limit gives an empty array. For example,
        // args ["3", "2"] return the first two products of category 3 in load order.
        int category = args.isEmpty() ? 0 : num(args.get(0));
        int limit = args.size() < 2 ? Integer.MAX_VALUE : num(args.get(1));
        JSONArray products = new JSONArray();
        for (Map<String, Object> product : table("products")) {
            // category_id was stored from getInt as a boxed Integer, so equals against the boxed
            // int from num matches.
            if (product.get("category_id").equals(category) && products.length() < limit) {
                products.put(toJson(product));
            }
        }
        return LocalServer.Reply.json(products);
    }

    private static LocalServer.Reply addComment(Map<String, String> p) {
        // Only the comment text is required; user_id is stored as sent (0 when absent) without
        // looking up the user.
        if (str(p, "commentaire").isEmpty()) {
            return text("NO");
        }
        Map<String, Object> comment = insert("comments");
        comment.put("commentaire_type", str(p, "commentaire_type"));
        comment.put("commentaire", str(p, "commentaire"));
        comment.put("user_id", num(p, "user_id"));
        comment.put("updated_at", now());
        return text("OK");
    }

    // ---- table helpers

    private static List<Map<String, Object>> table(String name) {
        // A table is created empty on first use, so reading an unknown name gives no rows rather
        // than null.
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    private static void addAll(String table, JSONArray rows) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            table(table).add(toMap(rows.getJSONObject(i)));
        }
    }

    /** A new row with the next id. */
    private static Map<String, Object> insert(String table) {
        // The id is the row count plus one: the third row of a table gets 3. Rows are never
        // removed, so an id is not handed out twice.
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", table(table).size() + 1);
        table(table).add(row);
        return row;
    }

    /**
     * The match uses value's equals, so types matter: an Integer 5 matches only an Integer 5
     * stored under key, not a Long or the string "5".
     */
    private static Map<String, Object> first(String table, String key, Object value) {
        for (Map<String, Object> row : table(table)) {
            if (value.equals(row.get(key))) {
                return row;
            }
        }
        return null;
    }

    private static Map<String, Object> find(String table, int id) {
        return first(table, "id", id);
    }

    /**
     * A found row counts only when its "deleted" is 0. It is used only on the tables whose rows
     * carry that column.
     */
    private static Map<String, Object> live(String table, int id) {
        Map<String, Object> row = find(table, id);
        return row != null && row.get("deleted").equals(0) ? row : null;
    }

    private static LocalServer.Reply delete(String table, int id) {
        Map<String, Object> row = live(table, id);
        if (row == null) {
            return text("NO");
        }
        markDeleted(row);
        return text("OK");
    }

    /**
     * A soft delete: the row stays with deleted 1 and a new updated_at, so ids keep pointing at it
     * and getSync reports the deletion.
     */
    private static void markDeleted(Map<String, Object> row) {
        row.put("deleted", 1);
        row.put("updated_at", now());
    }

    /**
     * Works on a copy, so the password and photo bytes are left out of every reply while staying
     * in the table.
     */
    private static JSONObject toJson(Map<String, Object> row) {
        Map<String, Object> copy = new LinkedHashMap<>(row);
        copy.remove("password");
        copy.remove("bytes");
        return new JSONObject(copy);
    }

    private static JSONArray toArray(List<Map<String, Object>> rows) {
        JSONArray array = new JSONArray();
        for (Map<String, Object> row : rows) {
            array.put(toJson(row));
        }
        return array;
    }

    /**
     * Keeps each value as org.json returns it, with no conversion.
     */
    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Iterator<String> k = json.keys(); k.hasNext(); ) {
            String key = k.next();
            row.put(key, json.get(key));
        }
        return row;
    }

    // ---- parameters and replies

    private static String str(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value;
    }

    private static int num(Map<String, String> p, String key) {
        return num(str(p, key));
    }

    /**
     * Trims the value first. A missing, empty or non-numeric value reads as 0, which matches no
     * row because ids start at 1.
     */
    private static int num(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Accepts any whole number in long range after trimming; blanks and decimals fail.
     */
    private static boolean isNumber(Map<String, String> p, String key) {
        try {
            Long.parseLong(str(p, key).trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static LocalServer.Reply text(String body) {
        return LocalServer.Reply.text(200, body);
    }

    private static String now() {
        // Locale.US keeps the digits ASCII, so these stamps compare correctly as strings with
        // last_update and loadedAt.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
