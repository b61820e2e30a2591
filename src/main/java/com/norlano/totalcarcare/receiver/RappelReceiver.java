package com.norlano.totalcarcare.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlano.totalcarcare.utils.Utils;

/**
 * Fired by the reminder alarms that Utils.addReminder sets. Posts the reminder notification,
 * which opens LoginActivity with "isRappel".
 */
public class RappelReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        if (title == null)
            title = "Rappel";
        if (message == null)
            message = "";
        Utils.buildNotifRappel(context, title, message);
    }
}
