/*
 * Drives the app's server calls end to end: each test builds Volley requests (form-encoded posts,
 * JSON object posts, JSON array gets) or VMHHTTP calls, sends them through one RequestQueue, and
 * blocks in run until a Result records a reply or an error. The helpers build on each other:
 * newUser signs up through post, addVehicle looks up a model id and then posts the car, and
 * getSync reads back what the earlier calls stored. Because of this, most tests create their own
 * user and vehicle first. The unique suffix keeps logins, emails and registrations from clashing
 * between tests.
 */
package com.norlano.totalcarcare.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norlano.totalcarcare.entities.User;
import com.norlano.totalcarcare.utils.VMHHTTP;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The replacement server reached as the app reaches its hosts (same URLs, through the JVM's proxy
 * settings): Volley requests built as the DAOs and activities build them, and utils/VMHHTTP.
 * A plain Application: these paths need neither the ORM nor the image loader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerClientTest {

    private static final String SERVICE = "http://www.autoservice.example/app/index.php/webService/";
    private static final String ADD_CLIENT = "https://www.app-host.example/app/index.php/webService/addClient";
    private static final String GET_SYNC = "http://www.sync-service.example/app/index.php/webService/getSync";
    private static final String OPERATION = "http://www.garage-app.example/api/index.php/webService/addOperation";
    private static final String VEHICLE_SERVICE = "http://www.vehicle-service.example/api/index.php/webService/";
    /**
     * Sent as last_update for a full sync, so the reply holds the rows the test has just created;
     * a follow-up sync passes the server's current_date instead.
     */
    private static final String FIRST_SYNC = "2001-12-12 12:00:00";

    private RequestQueue queue;
    /**
     * At most eight digits, e.g. nanoTime 1234567890123 gives "67890123"; JUnit makes a new
     * instance per test method, so each test gets its own value while calls within one test share
     * it.
     */
    private final String unique = Long.toString(System.nanoTime() % 100000000L);

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        // A new queue per test, on the Robolectric application's context; run adds every request
        // to it.
        queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
    }

    @Test
    public void signUpOverHttpsThenGetClientAndChangePassword() throws Exception {
        // The sign-up reply body is the new id, so parseInt fails the test if the server answers
        // with an error text instead.
        int id = Integer.parseInt(post(ADD_CLIENT, signUp("amel" + unique, "amel" + unique + "@mail.example")));
        // The reply is a JSON string, hence the quotes; reusing only the login, or below only the
        // email, is enough to be refused.
        assertEquals("\"User login already exists\"", post(ADD_CLIENT, signUp("amel" + unique, "x" + unique + "@mail.example")));
        assertEquals("\"User email already exists\"", post(ADD_CLIENT, signUp("x" + unique, "amel" + unique + "@mail.example")));

        Result<JSONObject> client = getClient("amel" + unique, "secret1");
        User user = new User(client.value);
        assertEquals(id, user.getId());
        assertEquals("Amel Ben Salah", user.getUser_fullname());
        assertEquals("normal", user.getAccount_type());
        // The blank phone sent by signUp comes back as an empty string, not null.
        assertEquals("", user.getUser_phone());

        // a wrong password ends in the error listener
        Result<JSONObject> wrong = getClient("amel" + unique, "wrong1");
        // run still returns here because onErrorResponse also sets done; getClient, unlike the
        // other helpers, doesn't assert on error.
        assertNull(wrong.value);
        assertNotNull(wrong.error);

        // editClient with a password, as UserDao.editUser(user, password)
        Map<String, String> edit = new HashMap<>();
        // editClient gets every profile field, blank for those not being set, as signUp does.
        edit.put("id", "" + user.getId());
        edit.put("user_fullname", "Amel B. S.");
        edit.put("user_email", user.getUser_email());
        edit.put("user_phone", "22 000 000");
        for (String key : new String[]{"user_address", "user_birthday", "user_sexe", "user_num_permis", "user_image", "user_date_permis"}) {
            edit.put(key, "");
        }
        edit.put("password", "secret2");
        // Success is judged only by the absence of "NO" in the body.
        assertFalse(post(SERVICE + "editClient", edit).contains("NO"));
        // After the edit, the old password fails and the new one returns the new phone, so
        // password and fields were saved by the one call.
        assertNotNull(getClient("amel" + unique, "secret1").error);
        assertEquals("22 000 000", getClient("amel" + unique, "secret2").value.getString("user_phone"));
    }

    @Test
    public void vehicleAddedIsSyncedThenDeleted() throws Exception {
        int userId = newUser();
        JSONArray fuels = getArray(VEHICLE_SERVICE + "getCarburant");
        // Index 1 requires at least two fuels from getCarburant.
        int carId = addVehicle(userId, fuels.getJSONObject(1).getString("carburant_type"));

        JSONObject sync = getSync(userId, FIRST_SYNC);
        assertEquals("1", sync.getString("user_exist"));
        JSONObject car = find(sync.getJSONArray("vehicules"), carId);
        assertEquals("Land Rover", car.getString("marque"));
        assertEquals("Defender", car.getString("name"));
        // The server sends the mileage as a string, so it is parsed before comparing.
        assertEquals(120000, Integer.parseInt(car.getString("vehicle_milage")));
        assertEquals(fuels.getJSONObject(1).getString("carburant_type"), car.getString("vehicle_fuel"));
        assertEquals(0, car.getInt("deleted"));
        // A full sync returns as many fuels as getCarburant lists.
        assertEquals(fuels.length(), sync.getJSONArray("carburants").length());
        assertTrue(sync.getJSONArray("stations").length() > 0);
        boolean brand = false;
        for (int i = 0; i < sync.getJSONArray("models").length(); i++) {
            JSONObject model = sync.getJSONArray("models").getJSONObject(i);
            // Set once any model row pairs the brand with the 4*4 type; |= keeps it true over
            // later rows.
            brand |= model.getString("model_name").equals("Land Rover") && model.getString("brand_typee").equals("4*4");
        }
        assertTrue(brand);

        // The delete is soft: the next sync still lists the car, now with deleted = 1.
        assertFalse(post(SERVICE + "deleteVehiculeIOS", params("id", "" + carId)).contains("NO"));
        // Asks only for changes since the first sync's current_date: the deleted car comes back as
        // changed, while no stations do.
        JSONObject next = getSync(userId, sync.getString("current_date"));
        assertEquals(1, find(next.getJSONArray("vehicules"), carId).getInt("deleted"));
        assertEquals(0, next.getJSONArray("stations").length());
    }

    @Test
    public void operationCreatedThenUpdated() throws Exception {
        int userId = newUser();
        int carId = addVehicle(userId, "Gasoil");
        Map<String, String> op = params("operation_name", "Carburant", "operation_date", "2016-05-01 10:30",
                "operation_rate", "0", "operation_comment", "plein", "operation_price", "60.5", "station_id", "1",
                "vehicule_id", "" + carId, "operation_milage", "120500", "fuel_full", "1", "iskm", "0",
                "operation_category", "4");
        // Without id_operation the post creates a row and replies with its id; trim drops
        // surrounding whitespace before parsing.
        int opId = Integer.parseInt(post(OPERATION, op).trim());

        // Adding id_operation turns the same post into an update of that row; any reply but "NO"
        // counts as success.
        op.put("id_operation", "" + opId);
        op.put("station_id", "1000");
        op.put("operation_price", "40.5");
        assertFalse(post(OPERATION, op).equals("NO"));
        // An id with no row gets exactly "NO".
        op.put("id_operation", "999999");
        assertEquals("NO", post(OPERATION, op));

        JSONObject sync = getSync(userId, FIRST_SYNC);
        JSONObject saved = find(sync.getJSONArray("operations"), opId);
        // The sync shows the updated price, so the update reached the stored row.
        assertEquals(40.5, Double.parseDouble(saved.getString("operation_price")), 0.001);
        assertEquals(120500, Long.parseLong(saved.getString("operation_milage")));
        assertEquals("Station Lac", saved.getJSONObject("station").getString("station_name"));
    }

    @Test
    public void newCarRemindersReplyIdsInDocumentOrder() throws Exception {
        int userId = newUser();
        int carId = addVehicle(userId, "Essence");
        // The reply is a JSON array with one id per document slot, in order.
        JSONArray ids = new JSONArray(post(SERVICE + "addNewcarReminder", params("vehicule_id", "" + carId,
                "date_vignette", "2026-01-10 12:00", "date_visite", "2026-03-01 12:00")));
        assertEquals(3, ids.length());
        int vignette = Integer.parseInt(ids.get(0).toString());
        // The middle slot is 0 for this request, which sends only the vignette and visite dates.
        assertEquals(0, Integer.parseInt(ids.get(1).toString()));
        int visite = Integer.parseInt(ids.get(2).toString());

        JSONArray reminders = getSync(userId, FIRST_SYNC).getJSONArray("car_reminders");
        assertEquals("Vignette", find(reminders, vignette).getString("reminder_subject"));
        assertEquals("2", find(reminders, vignette).getString("reminder_note"));
        assertEquals("Visite Technique", find(reminders, visite).getString("reminder_subject"));
        assertEquals(carId, find(reminders, visite).getInt("vehicule_id"));
    }

    @Test
    public void vmhhttpRequestsAndPhotoUpload() throws Exception {
        JSONArray fuels = VMHHTTP.requestArray("GET", VEHICLE_SERVICE + "getCarburant", null, null);
        assertEquals("Essence", fuels.getJSONObject(0).getString("carburant_type"));
        // The temperature is in kelvin; 250 to 320 is about -23 to 47 °C, and the icon code must
        // be two digits then d or n.
        JSONObject weather = VMHHTTP.requestObject("GET",
                "http://api.openweathermap.org/data/2.5/weather?lat=36&lon=10&APPID=YOUR_OPENWEATHERMAP_APP_ID&lang=fr", null, null);
        double kelvin = weather.getJSONObject("main").getDouble("temp");
        assertTrue(kelvin > 250 && kelvin < 320);
        assertTrue(weather.getJSONArray("weather").getJSONObject(0).getString("icon").matches("\\d\\d[dn]"));

        int userId = newUser();
        File picture = File.createTempFile("picture", ".jpg");
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, '\r', '\n', '-', '-', 0, (byte) 0x80, (byte) 0xff, (byte) 0xd9};
        Files.write(picture.toPath(), jpeg);
        HashMap<String, File> files = new HashMap<>();
        files.put("image", picture);
        String upload = SERVICE + "uploadPhotoFromMobile";
        // requestSuccess returns true for this upload; the next call fetches the stored image by
        // the user id and expects exactly the bytes written.
        assertTrue(VMHHTTP.requestSuccess("POST", upload, new HashMap<>(params("id_user", "" + userId)), files));
        assertArrayEquals(jpeg, VMHHTTP.rawData("GET",
                "http://www.service-host.example/media/images/clients/img/USER_IMG_" + userId + ".jpg", null, null));
        // With id_user 0 the upload ends in an exception rather than in false.
        assertThrows(Exception.class, () -> VMHHTTP.requestSuccess("POST", upload, new HashMap<>(params("id_user", "0")), files));
    }

    // ---- the app's requests

    private Map<String, String> signUp(String login, String mail) {
        // InscriptionActivity.addUser
        Map<String, String> p = params("user_fullname", "Amel Ben Salah", "user_login", login, "account_type", "normal",
                "user_email", mail, "device", "Android", "password", "secret1");
        // The optional profile fields go as empty strings, not left out.
        for (String key : new String[]{"user_phone", "user_address", "user_birthday", "user_sexe", "user_image",
                "user_num_permis", "user_date_permis"}) {
            p.put(key, "");
        }
        return p;
    }

    private int newUser() throws Exception {
        // A second call in the same test reuses the login, gets the "already exists" text and
        // makes parseInt throw.
        return Integer.parseInt(post(ADD_CLIENT, signUp("u" + unique, "u" + unique + "@mail.example")));
    }

    /** VehiculeAddActivity (model id from getModel/{brand}) then VehiculeDao.addCar. */
    private int addVehicle(int userId, String fuel) throws Exception {
        // Uri.encode escapes the space in the brand for the URL path.
        JSONArray models = getArray(VEHICLE_SERVICE + "getModel/" + Uri.encode("Land Rover"));
        String modelId = null;
        for (int i = 0; i < models.length(); i++) {
            // The last model named Defender wins; with none, modelId stays null.
            if (models.getJSONObject(i).optString("model_name").equals("Defender")) {
                modelId = models.getJSONObject(i).optString("id");
            }
        }
        // The registration is unique per test and user, e.g. "67890123-TU-42".
        Map<String, String> car = params("model_id", modelId, "name", "Defender", "vehicle_register", unique + "-TU-" + userId,
                "vehicle_milage", "120000", "vehicle_fuel", fuel, "vehicle_power", "9", "vehicle_engine", "none",
                "vehicle_type", "4*4", "user_id", "" + userId, "vehicle_vignette", "", "vehicle_assurance", "",
                "vehicle_visite_technique", "");
        int id = Integer.parseInt(post(SERVICE + "addVehicule", car).trim());
        // Posting the same car a second time is refused with a reply containing "NO".
        assertTrue(post(SERVICE + "addVehicule", car).contains("NO"));
        return id;
    }

    private JSONObject getSync(int userId, String lastUpdate) throws Exception {
        // SyncAll.sync
        JSONObject body = new JSONObject().put("user_id", userId).put("last_update", lastUpdate);
        Result<JSONObject> r = new Result<>();
        run(r, new JsonObjectRequest(Request.Method.POST, GET_SYNC, body, r, r));
        assertNull(r.error);
        // getJSONArray throws if a key is missing or isn't an array, so this loop checks the
        // reply's shape before tests use it.
        for (String key : new String[]{"vehicules", "models", "reminders", "car_reminders", "operations", "stations", "carburants"}) {
            r.value.getJSONArray(key);
        }
        return r.value;
    }

    private Result<JSONObject> getClient(String login, String password) throws Exception {
        // UserDao.editPassword
        JSONObject body = new JSONObject().put("user_login", login).put("password", password);
        Result<JSONObject> r = new Result<>();
        return run(r, new JsonObjectRequest(Request.Method.POST, SERVICE + "getClient", body, r, r));
    }

    private JSONArray getArray(String url) throws Exception {
        Result<JSONArray> r = new Result<>();
        // This constructor sends a GET with no body.
        run(r, new JsonArrayRequest(url, r, r));
        assertNull(r.error);
        return r.value;
    }

    private String post(String url, final Map<String, String> params) throws Exception {
        Result<String> r = new Result<>();
        // Overriding getParams makes Volley form-encode the map as the POST body.
        run(r, new StringRequest(Request.Method.POST, url, r, r) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        });
        assertNull(r.error);
        return r.value;
    }

    // ---- plumbing

    private static Map<String, String> params(String... keyValues) {
        Map<String, String> p = new HashMap<>();
        // Takes keys and values in pairs; an odd count throws on the last key, and a repeated key
        // keeps its last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            p.put(keyValues[i], keyValues[i + 1]);
        }
        return p;
    }

    private static JSONObject find(JSONArray rows, int id) throws Exception {
        for (int i = 0; i < rows.length(); i++) {
            // getInt also accepts an id sent as a numeric string.
            if (rows.getJSONObject(i).getInt("id") == id) {
                return rows.getJSONObject(i);
            }
        }
        // Fails the test with the whole array when no row has the id.
        throw new AssertionError("no id " + id + " in " + rows);
    }

    /** Volley delivers on the paused main looper: idle it until the reply or the error is in. */
    private <T> Result<T> run(Result<T> result, Request<T> request) throws Exception {
        queue.add(request);
        // Polls every 10 ms for at most 20 seconds, idling the looper so queued deliveries run.
        long deadline = System.currentTimeMillis() + 20000;
        while (!result.done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails when neither listener was called before the deadline.
        assertTrue("no reply from " + request.getUrl(), result.done);
        return result;
    }

    /**
     * One object serves as both listeners of a request; either callback sets done, and exactly one
     * of value or error is filled.
     */
    private static final class Result<T> implements Response.Listener<T>, Response.ErrorListener {
        volatile T value;
        volatile VolleyError error;
        /**
         * Volatile, as run's polling loop reads done.
         */
        volatile boolean done;

        @Override
        public void onResponse(T response) {
            value = response;
            done = true;
        }

        @Override
        public void onErrorResponse(VolleyError e) {
            error = e;
            done = true;
        }
    }
}
