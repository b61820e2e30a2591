package com.norlano.totalcarcare.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.norlano.totalcarcare.dao.UserDao;
import com.norlano.totalcarcare.entities.User;

import java.io.IOException;

/**
 * Push registration: gets this install's push token off the main thread, then keeps it as the
 * saved user's device.
 */
public class GCMUtils {

    // Sender id of the app's push project
    private static final String SENDER_ID = "totalcarcare";

    public static void register(final Activity activity) {
        final Context appContext = activity.getApplicationContext();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return InstanceID.getInstance(appContext).getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                } catch (IOException e) {
                    Log.e("GCMUtils", "push registration failed", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String token) {
                User user = Utils.getUser(appContext);
                // No token, or nobody logged in any more: nothing to keep
                if (token == null || user == null || token.equals(user.getDevice())) {
                    return;
                }
                user.setDevice(token);
                new UserDao(activity).saveUserLocal(user);
            }
        }.execute();
    }
}
