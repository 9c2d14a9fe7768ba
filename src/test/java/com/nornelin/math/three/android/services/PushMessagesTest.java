/*
 * Robolectric tests that deliver push messages to MyFirebaseMessagingService, and a c2dm RECEIVE
 * broadcast to the app, as intents shaped the way the platform sends them. With an activity in
 * front, a snackbar shows the text, and its action opens the link, opens the app's own store page,
 * or only hides the message. With none in front, a notification opens SplashScreenActivity with
 * the latest message, and MyJobService later shows the message on MainActivity. The broadcast test
 * checks the messages kept in the notify file. setUp pauses whatever activity
 * Globals.activityLifeCycleCallback still holds as current, and the helpers search the decor view
 * tree for the single snackbar.
 */
package com.nornelin.math.three.android.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.MainActivity;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.TestSupport;
import com.nornelin.math.three.android.activities.FirstActivity;
import com.nornelin.math.three.android.activities.ShopActivity;
import com.nornelin.math.three.android.activities.SplashScreenActivity;
import com.nornelin.math.three.android.objects.NorneLinNotify;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 22: push messages, handed in the way the platform hands them to the app. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
    private static final String NEWS = "https://www.mathapp.example/tin-tuc";

    @Before
    public void setUp() {
        // No activity of an earlier test is left in front.
        Activity front = Globals.activityLifeCycleCallback.getCurrentActivity();
        // The callback learns there is no activity in front by seeing it paused. Without this, a
        // screen left by an earlier test could still be treated as in front.
        if (front != null) Globals.activityLifeCycleCallback.onActivityPaused(front);
    }

    @Test
    public void withAnActivityInFrontThePushShowsASnackbarWhoseButtonOpensTheLink() {
        // setup resumes the shop screen, so it is the current activity when the push arrives.
        Activity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();

        push("Có bài học mới!", NEWS);
        assertEquals("Có bài học mới!", snackbarText(shop, R.id.snackbar_text));
        assertEquals("XEM", snackbarText(shop, R.id.snackbar_action));
        tapSnackbarButton(shop);
        // The link is opened through the application, so its start is read from the application's
        // shadow.
        assertEquals(NEWS, nextOpened().getDataString());

        // A store link opens the app's rating page.
        push("Hãy đánh giá ứng dụng", "https://play.google.com/store/apps/details?id=other.app");
        // A store details link is rewritten to the app's own package id, whatever id it carried.
        tapSnackbarButton(shop);
        assertEquals("https://play.google.com/store/apps/details?id=com.nornelin.math.three.android", nextOpened().getDataString());

        // Without a link the button only hides the message.
        push("Chúc bé học vui", null);
        // With no link, the action gets a different label. Tapping it starts nothing and removes
        // the snackbar.
        assertEquals("ẨN", snackbarText(shop, R.id.snackbar_action));
        tapSnackbarButton(shop);
        assertNull(nextOpened());
        assertEquals(0, snackbars(shop.getWindow().getDecorView()).size());
    }

    @Test
    public void withNoActivityInFrontThePushNotifiesAndWaitsOnTheHomeScreen() {
        TestSupport.backend();
        TestSupport.signIn(BackendStub.DEMO_USER, BackendStub.DEMO_PASSWORD);
        // MainActivity is created on course 12, then paused and stopped. It still exists, but
        // nothing is in front when the push comes.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("courseIdFromSplash", 12)).setup();
        home.pause().stop();

        MyFirebaseMessagingService service = push("Có bài học mới!", NEWS);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under id 0. The second push replaces it under the same id.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Có bài học mới!", shadowOf(notification).getContentText().toString());
        // The saved intent is what the notification's PendingIntent will start.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Có bài học mới!", open.getStringExtra("message"));
        // A second push before the first is tapped: the notification opens the newer message and link.
        push("Chúc bé học vui", NEWS + "/2");
        open = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
        assertEquals("Chúc bé học vui", open.getStringExtra("message"));
        // The splash screen opened from the notification passes the newer link to FirstActivity as
        // the url extra after 1000 ms.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, open).setup().get();
        TestSupport.idle(1000);
        Intent first = shadowOf(splash).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), first.getComponent().getClassName());
        assertEquals(NEWS + "/2", first.getStringExtra("url"));

        // MyJobService, as the job dispatcher starts it, puts the message on the home screen.
        Intent job = shadowOf(service).getNextStartedService();
        // Each call takes one queued service start, and starts with no component are passed over.
        while (job.getComponent() == null) {
            job = shadowOf(service).getNextStartedService(); // the SDKs' own services come first
        }
        assertEquals(MyJobService.class.getName(), job.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1. After 1000 ms of idling, the stopped
        // MainActivity shows the first push's text and link, not the second's.
        Robolectric.buildService(MyJobService.class, job).create().startCommand(0, 1);
        TestSupport.idle(1000);
        MainActivity main = home.get();
        assertEquals("Có bài học mới!", snackbarText(main, R.id.snackbar_text));
        assertEquals("XEM", snackbarText(main, R.id.snackbar_action));
        tapSnackbarButton(main);
        assertEquals(NEWS, shadowOf(main).getNextStartedActivity().getDataString());

        // The app swiped away: its task's root intent has no extras.
        service.onTaskRemoved(new Intent(service, SplashScreenActivity.class));
    }

    @Test
    public void thePushBroadcastIsKeptInTheNotifyList() {
        Context app = RuntimeEnvironment.getApplication();
        // Each broadcast is followed by idling and a flush, so the first entry is saved before the
        // second arrives.
        app.sendBroadcast(pushIntent("com.google.android.c2dm.intent.RECEIVE", "Có bài học mới!", NEWS));
        TestSupport.idle(100);
        TestSupport.flushSaves();
        app.sendBroadcast(pushIntent("com.google.android.c2dm.intent.RECEIVE", "Chúc bé học vui", null));
        TestSupport.idle(100);
        TestSupport.flushSaves();

        // Entries are kept in arrival order, and a missing url is stored as an empty string. Ids
        // parse as longs and do not decrease.
        List<NorneLinNotify> kept = new Gson().fromJson(Helpers.getData(app, "math_three_notify.json"),
                new TypeToken<List<NorneLinNotify>>() {
                }.getType());
        assertEquals(2, kept.size());
        assertEquals("Có bài học mới!", kept.get(0).Message);
        assertEquals(NEWS, kept.get(0).Url);
        assertEquals("Chúc bé học vui", kept.get(1).Message);
        assertEquals("", kept.get(1).Url);
        assertTrue(Long.parseLong(kept.get(0).Id) <= Long.parseLong(kept.get(1).Id));
    }

    /* ----------------------------------------------------------------------------------------- */

    private static Intent pushIntent(String action, String body, String url) {
        // setPackage restricts delivery to this app. The url extra is added only when non-null.
        Intent intent = new Intent(action).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        intent.putExtra("from", "/topics/all").putExtra("gcm.notification.body", body);
        if (url != null) intent.putExtra("url", url);
        return intent;
    }

    /** A push as the platform hands it to the messaging service. */
    private static MyFirebaseMessagingService push(String body, String url) {
        Intent intent = pushIntent("com.google.firebase.MESSAGING_EVENT", body, url);
        // create then startCommand delivers the intent as a started service would receive it. The
        // 1000 ms idle lets the resulting work run before any check.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class, intent)
                .create().startCommand(0, 1).get();
        TestSupport.idle(1000);
        return service;
    }

    private static Intent nextOpened() {
        // Returns null once no started activity is left in the queue.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Collects every SnackbarLayout in the tree, including nested ones, in depth-first order.
     */
    private static List<View> snackbars(View view) {
        List<View> found = new ArrayList<>();
        if (view instanceof Snackbar.SnackbarLayout) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(snackbars(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /**
     * Exactly one snackbar must be showing, so a leftover or missing one fails here.
     */
    private static View snackbar(Activity activity) {
        List<View> shown = snackbars(activity.getWindow().getDecorView());
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    private static String snackbarText(Activity activity, int id) {
        return ((TextView) snackbar(activity).findViewById(id)).getText().toString();
    }

    private static void tapSnackbarButton(Activity activity) {
        snackbar(activity).findViewById(R.id.snackbar_action).performClick();
        // The idle lets the snackbar's hide and any started activity finish before the next check.
        TestSupport.idle(1000);
    }
}
