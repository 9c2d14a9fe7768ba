/*
 * Broadcast receiver that turns each incoming message intent with extras into a NorneLinNotify and
 * hands it to Globals.saveNotifyToLocal for local storage. The record holds the notification body
 * and the "url" extra, keyed by the receive time. Intents without extras are ignored.
 */
package com.nornelin.math.three.android.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.objects.NorneLinNotify;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FirebaseDataReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "FirebaseService";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "I'm in!!! ");
        try {
            if (intent.getExtras() != null) {
                String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
                // A missing body or "url" extra becomes "", so NorneLinNotify gets no null from here.
                String content = (intent.getExtras().get("gcm.notification.body") != null && intent.getExtras().get("gcm.notification.body") != "") ? intent.getExtras().get("gcm.notification.body").toString() : "";
                String url = (intent.getExtras().get("url") != null && intent.getExtras().get("url") != "") ? intent.getExtras().get("url").toString() : "";

                // The id is the current time in milliseconds as text, e.g. 1500000000000 becomes
                // "1500000000000".
                String id = (System.currentTimeMillis()) + "";
                NorneLinNotify norneLinNotify = new NorneLinNotify(id, content, url);
                Globals.saveNotifyToLocal(norneLinNotify);
                Log.e(TAG, "xong: " + content + " ::: " + url);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, ex.getLocalizedMessage());
        }

    }
}
