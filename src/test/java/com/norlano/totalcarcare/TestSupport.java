package com.norlano.totalcarcare;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.norlano.totalcarcare.server.LocalServer;
import com.norlano.totalcarcare.utils.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/** Shared by the job tests: the server replacement, a user signed up on it, and the paused main looper. */
public final class TestSupport {

    public static final String SERVICE = "http://www.autoservice.example/app/index.php/webService/";

    private TestSupport() {
    }

    public static void startServer() {
        try {
            LocalServer.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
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
}
