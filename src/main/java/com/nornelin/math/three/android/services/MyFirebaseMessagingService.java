/*
 * Firebase messaging service that shows each incoming message's notification body. If an activity
 * is tracked as current, the body appears there as a snackbar whose button opens the "url" data
 * value. Otherwise a system notification opens the splash screen with the same message and url.
 * When MainActivity.shared exists, a MyJobService job is also scheduled with both values.
 * handleNow picks between these paths, and sendNotification and scheduleJob carry out the
 * no-activity case.
 */
package com.nornelin.math.three.android.services;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.MainActivity;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.activities.SplashScreenActivity;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Static flag that is only ever set to true here and only read for logging in handleNow.
     */
    private static boolean isRunning = false;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        isRunning = true;
        Log.e(TAG, "From: " + remoteMessage.getFrom());
        boolean isActive = Helpers.isAppRunning(this.getApplicationContext(), "com.nornelin.math.three.android");
        Log.e(TAG, isActive + "");
        String timeStamp = "" + (System.currentTimeMillis());
        // A data-only message has no notification part, so content is null in that case.
        String content = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : null;
        String url = null;
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Message data payload: " + remoteMessage.getData());
            Map<String, String> data = remoteMessage.getData();
            // The data map is wrapped in a JSONObject so the "url" key can be read with getString.
            JSONObject jObj = new JSONObject(data);
            try {

                // getString throws JSONException when "url" is absent, so url stays null and the
                // exception is only logged.
                url = jObj.getString("url");

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
        handleNow(content, url);

        // The stored notification file is read only to log its contents; nothing else uses the
        // result.
        String arrayNotifyJson = Helpers.getData(Globals.instance, "math_three_notify.json");
        Log.e(TAG, arrayNotifyJson);
        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Packs content under "Message" and url under "url", the keys MyJobService reads back. It then
     * schedules a job with a fixed tag and no trigger, so the dispatcher's default trigger
     * applies.
     */
    private void scheduleJob(String url, String content) {
        Log.e(TAG, "scheduleJob");

        Bundle myExtrasBundle = new Bundle();
        myExtrasBundle.putString("Message", content);
        myExtrasBundle.putString("url", url);

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job myJob = dispatcher.newJobBuilder()
                .setService(MyJobService.class) // the JobService that will be called
                .setExtras(myExtrasBundle)
                .setTag(TAG)
                .build();

        dispatcher.schedule(myJob);
    }

    /**
     * Shows the message as a snackbar on the current activity, or as a system notification when no activity is shown.
     */
    private void handleNow(String content, String url) {
        Log.e(TAG, "Short lived task is done." + isRunning);
        Activity activity = Globals.activityLifeCycleCallback.getCurrentActivity();
        if (activity != null) {
            try {
                // Created with LENGTH_LONG but switched to LENGTH_INDEFINITE below, so the bar
                // stays until its button is pressed.
                Snackbar snackbar = Snackbar
                        .make(activity.getWindow().getDecorView(), content, Snackbar.LENGTH_LONG);

                // The design library's own text and action views are looked up by id so they can
                // be restyled; the action button is made visible directly rather than through
                // setAction.
                Snackbar.SnackbarLayout snackBarView = (Snackbar.SnackbarLayout) snackbar.getView();
                TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
                Button buttonView = (Button) snackBarView.findViewById(R.id.snackbar_action);
                textView.setVisibility(View.VISIBLE);
                textView.setLineSpacing(5, 1);
                textView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
                // Null, empty and the literal text "null" all count as no link; e.g. url "null"
                // gives the "ẨN" button, which only dismisses the bar.
                boolean isHidden = url == null || Objects.equals(url, "") || Objects.equals(url, "null");
                snackBarView.setBackgroundColor(getResources().getColor(R.color.snackbar_color));
                buttonView.setText(isHidden ? "ẨN" : "XEM");
                buttonView.setVisibility(View.VISIBLE);
                buttonView.setTextColor(getResources().getColor(R.color.white));

                buttonView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!isHidden) {

                            // Play Store detail links go through Globals.openAppRating; any other
                            // url goes to Globals.openUrl.
                            if (url.contains("play.google.com/store/apps/details?id")) {
                                Globals.openAppRating();
                            } else {
                                Globals.openUrl(url);
                            }
                        }
                        snackbar.dismiss();
                    }
                });

                snackbar.show();


            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, ex.getLocalizedMessage());
            }

        } else {
            sendNotification(content, url);
            // MyJobService shows the message on the home screen, which exists only once opened.
            if (MainActivity.shared != null) scheduleJob(url, content);
        }
    }

    /**
     * Builds a notification titled with the app name whose tap opens SplashScreenActivity with the
     * message and url as extras. It uses the default notification sound and cancels itself when
     * tapped.
     */
    private void sendNotification(String messageBody, String url) {
        Log.e(TAG, "SendNotify.");
        Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.putExtra("message", messageBody);
        intent.putExtra("url", url);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // FLAG_ONE_SHOT lets this PendingIntent fire only once; FLAG_UPDATE_CURRENT puts the
        // newest message and url in one that is still waiting.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getApplicationContext().getResources().getString(R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace one still on screen.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Only logs the extras of the removed task's root intent.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.e(TAG, String.valueOf(rootIntent.getExtras()));
    }
}
