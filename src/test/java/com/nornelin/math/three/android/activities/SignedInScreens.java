/*
 * Setup helpers shared by the signed-in screen tests. freshStart resets the stub backend and the
 * Globals statics, and openMain builds MainActivity for course 12 and waits for its data.
 * fromDrawer turns a drawer pick into the intent it started, saveRecord posts a usercourse record
 * straight through Globals.queue, and waitVisible polls a view. The usual order is freshStart,
 * sign-in, openMain, then fromDrawer with the returned activity.
 */
package com.nornelin.math.three.android.activities;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.MainActivity;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.TestSupport;
import com.nornelin.math.three.android.custom.GZipRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the score board, achievements, settings and simple-screen tests share. */
final class SignedInScreens {
    /**
     * Static helpers only, so there are no instances.
     */
    private SignedInScreens() {
    }

    /** Globals keeps statics from earlier tests in this JVM; a fresh start holds none of them. */
    static void freshStart() {
        // Restarts the stub backend, then clears each static the screens read, with flags set to
        // false and the download index to 0.
        TestSupport.backend();
        Globals.profile = null;
        Globals.token = null;
        Globals.globalWallets = null;
        Globals.globalUserCourses = null;
        Globals.globalCourse = null;
        Globals.sections = null;
        Globals.sections12 = null;
        Globals.dataUpdateTimes12 = null;
        Globals.isPressDownload12 = false;
        Globals.currentIndexDownload12 = 0;
        Globals.isSubByGooglePlay = false;
    }

    /** MainActivity as FirstActivity opens it, once it holds the user's course, wallets and sections. */
    static MainActivity openMain() {
        // courseIdFromSplash selects course 12.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("courseIdFromSplash", 12);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Polls until Globals holds the course and a non-empty section list, which the drawer
        // screens read later.
        TestSupport.waitFor("the user's course and its sections", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Globals.globalCourse != null && Globals.sections12 != null && !Globals.sections12.isEmpty();
            }
        });
        return main;
    }

    /** Picks a drawer item and returns the screen it starts. */
    static Intent fromDrawer(MainActivity main, int itemId, Class<?> expected) {
        ((NavigationView) main.findViewById(R.id.nav_view_main)).getMenu().performIdentifierAction(itemId, 0);
        // Robolectric queues each started intent; this call takes the drawer's intent off the
        // queue, and the class check fails on any other screen.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Posts a usercourse record the way LectureActivity.SaveCourse does, and waits for the server's answer. */
    static void saveRecord(String type, int key, int value) {
        // The record goes in the encoded URL as courseId, key, value, type, the signed-in token
        // and the app id, so Globals.token must already be set by a sign-in.
        HashMap<String, String> params = new HashMap<>();
        params.put("courseId", "12");
        params.put("key", "" + key);
        params.put("value", "" + value);
        params.put("type", type);
        params.put("token", Globals.token.getTokenId());
        params.put("appId", Helpers.APP_ID);
        // A one-slot array lets the anonymous listeners hand back the reply or the error text.
        final String[] answer = new String[1];
        Globals.queue.add(new GZipRequest(Request.Method.POST, Helpers.encodeUrl(Helpers.USERCOURSE_API, params), params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        answer[0] = response;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                answer[0] = "error " + error;
            }
        }) {
            // The empty getParams map means the parameters travel only in the URL.
            @Override
            protected Map<String, String> getParams() {
                return new HashMap<>();
            }
        });
        // Polls until either listener fills the slot. An error reply then fails the assertion
        // below.
        TestSupport.waitFor("the " + type + " record", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer[0] != null;
            }
        });
        assertEquals(false, answer[0].startsWith("error"));
    }

    /**
     * Polls until the view is VISIBLE, so both GONE and INVISIBLE keep it waiting.
     */
    static void waitVisible(String what, final View view) {
        TestSupport.waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getVisibility() == View.VISIBLE;
            }
        });
    }
}
