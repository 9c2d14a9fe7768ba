/*
 * Robolectric tests for the way into the app: the launcher splash, FirstActivity's children and
 * parents buttons, the year-of-birth gate on ParentsActivity, and the guest trial that saves a
 * guest profile and opens MainActivity on course 12. Activities are built one at a time. started
 * takes the next intent an activity launched and checks its target. handBack delivers a finished
 * activity's result code and intent to the activity that started it, as the framework would. type
 * presses the gate's digit keys for a year. State comes either from setUp clearing the Globals
 * statics or from a profile saved to local storage.
 */
package com.nornelin.math.three.android;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.support.design.widget.NavigationView;

import com.google.gson.Gson;
import com.nornelin.math.three.android.activities.ChildrenActivity;
import com.nornelin.math.three.android.activities.FirstActivity;
import com.nornelin.math.three.android.activities.LoginActivity;
import com.nornelin.math.three.android.activities.ParentsActivity;
import com.nornelin.math.three.android.activities.SplashScreenActivity;
import com.nornelin.math.three.android.custom.KeyboardView;
import com.nornelin.math.three.android.objects.NorneLinProfile;
import com.nornelin.math.three.android.objects.Token;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-3: the launcher, the children or parents choice with the parents' gate, the guest trial. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Before
    public void setUp() {
        TestSupport.backend();
        // Globals keeps statics from earlier tests in this JVM; a new install holds none.
        Globals.profile = null;
        Globals.token = null;
        Globals.globalUserCourses = null;
        Globals.globalCourse = null;
    }

    @Test
    public void launcherWithSavedProfileGoesStraightToMainAndOpensTheUrl() {
        // Signing in saves a profile locally. Clearing the statics right after means the splash
        // path can only find the user through what was saved.
        TestSupport.signIn("huy@example.com", "123456");
        Globals.profile = null;
        Globals.token = null;
        String url = "https://www.mathapp.example/tin-tuc";
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("url", url);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        // After 1000 ms of idling, the splash has started FirstActivity and finished itself.
        TestSupport.idle(1000);
        Intent first = started(splash, FirstActivity.class);
        assertTrue(splash.isFinishing());

        FirstActivity firstActivity = Robolectric.buildActivity(FirstActivity.class, first).setup().get();
        Intent main = started(firstActivity, MainActivity.class);
        // With a saved profile, FirstActivity skips the choice screen and goes straight to Main
        // with the profile's course. It also restores the profile and token into Globals.
        assertEquals(12, main.getIntExtra("courseIdFromSplash", 0));
        assertTrue(firstActivity.isFinishing());
        assertEquals("Lê Gia Huy", Globals.profile.getName());
        assertEquals(Globals.profile.getUserId(), Globals.token.getUserId());

        // The url opens 1.5 s after FirstActivity starts, from the application.
        TestSupport.idle(1400);
        // Worked timing: at 1400 ms nothing has started yet, and 200 ms more reaches 1600 ms, past
        // 1500. peek leaves the queue untouched, so the later get still sees the intent.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        TestSupport.idle(200);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    @Test
    public void childrenBackRestoresTheChoicesAndTheParentsGateLeadsToLogin() {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class, new Intent()).setup().get();
        View childrenBtn = first.findViewById(R.id.childrenBtn);
        View parentsBtn = first.findViewById(R.id.parentsBtn);
        assertEquals(View.VISIBLE, childrenBtn.getVisibility());

        childrenBtn.performClick();
        // Choosing children hides the parents button while the children screen is open. The result
        // from its back button restores both buttons, visible and enabled.
        assertEquals(View.INVISIBLE, parentsBtn.getVisibility());
        ShadowActivity.IntentForResult toChildren = shadowOf(first).getNextStartedActivityForResult();
        ChildrenActivity children = Robolectric.buildActivity(ChildrenActivity.class, toChildren.intent).setup().get();
        children.findViewById(R.id.childrenBackBtn).performClick();
        assertTrue(children.isFinishing());
        handBack(first, toChildren, children);
        assertEquals(View.VISIBLE, childrenBtn.getVisibility());
        assertEquals(View.VISIBLE, parentsBtn.getVisibility());
        assertTrue(childrenBtn.isEnabled() && parentsBtn.isEnabled());

        parentsBtn.performClick();
        ShadowActivity.IntentForResult toParents = shadowOf(first).getNextStartedActivityForResult();
        ParentsActivity parents = Robolectric.buildActivity(ParentsActivity.class, toParents.intent).setup().get();
        KeyboardView gate = (KeyboardView) parents.findViewById(R.id.ageKeyboard);
        // A child's year of birth does not pass the gate; a grown-up's does.
        type(gate, Calendar.getInstance().get(Calendar.YEAR) - 8);
        gate.findViewWithTag("login").performClick();
        assertFalse(parents.isFinishing());
        type(gate, Calendar.getInstance().get(Calendar.YEAR) - 35);
        gate.findViewWithTag("login").performClick();
        assertTrue(parents.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(parents).getResultCode());
        handBack(first, toParents, parents);
        ShadowActivity.IntentForResult toLogin = shadowOf(first).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());
        // After the gate passes, FirstActivity starts login with request code 13579.
        assertEquals(13579, toLogin.requestCode);
    }

    @Test
    public void guestTrialSavesTheGuestAndOpensMainOnCourse12() throws Exception {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class, new Intent()).setup().get();
        first.findViewById(R.id.parentsBtn).performClick();
        ShadowActivity.IntentForResult toParents = shadowOf(first).getNextStartedActivityForResult();
        ParentsActivity parents = Robolectric.buildActivity(ParentsActivity.class, toParents.intent).setup().get();
        KeyboardView gate = (KeyboardView) parents.findViewById(R.id.ageKeyboard);
        // Minus 30 passes the gate. The trial key then goes on without login.
        type(gate, Calendar.getInstance().get(Calendar.YEAR) - 30);
        gate.findViewWithTag("trial").performClick();
        handBack(first, toParents, parents);

        Intent toMain = started(first, MainActivity.class);
        assertEquals(12, toMain.getIntExtra("courseIdFromSplash", 0));
        TestSupport.flushSaves();
        Gson gson = new Gson();
        NorneLinProfile saved = gson.fromJson(Helpers.getData(first, "profile_math_three.json"), NorneLinProfile.class);
        // The guest's profile and token are both saved with user id -99, and the profile on course
        // 12.
        assertEquals(-99, saved.getUserId());
        assertEquals(12, saved.getCourseId());
        assertEquals(-99, gson.fromJson(Helpers.getData(first, "token_math_three.json"), Token.class).getUserId());

        final MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        final RecyclerView grid = (RecyclerView) main.findViewById(R.id.sectionRecycler);
        TestSupport.waitFor("the sections of course 12", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3;
            }
        });
        // The title comes from the course-12 string resource.
        assertEquals(main.getString(R.string.math_12), main.getTitle().toString());
        // A guest sees no score board, achievements, activation or settings, and "log in" instead of "log out".
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view_main)).getMenu();
        assertFalse(menu.findItem(R.id.nav_score_board).isVisible());
        assertFalse(menu.findItem(R.id.nav_achievement).isVisible());
        assertFalse(menu.findItem(R.id.nav_active).isVisible());
        assertFalse(menu.findItem(R.id.nav_setting).isVisible());
        assertTrue(menu.findItem(R.id.nav_shop).isVisible());
        assertEquals(main.getString(R.string.login_string), menu.findItem(R.id.nav_login_logout).getTitle().toString());
        // The guest's "log in" goes back to FirstActivity, which opens the parents' gate again.
        menu.performIdentifierAction(R.id.nav_login_logout, 0);
        Intent back = started(main, FirstActivity.class);
        // With GoFrom set to Main and the profile cleared, a new FirstActivity opens the parents'
        // gate at once.
        assertEquals("Main", back.getStringExtra("GoFrom"));
        assertNull(Globals.profile);
        FirstActivity again = Robolectric.buildActivity(FirstActivity.class, back).setup().get();
        assertEquals(ParentsActivity.class.getName(),
                shadowOf(again).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // A stored profile goes on to Main last, with no parents' gate opened for a result that cannot come.
        Globals.profile = new NorneLinProfile("", 12);
        // Saving and flushing a profile makes the same back intent lead to Main instead of the
        // gate.
        Globals.SaveProfileToLocal();
        TestSupport.flushSaves();
        FirstActivity stored = Robolectric.buildActivity(FirstActivity.class, back).setup().get();
        started(stored, MainActivity.class);
    }

    private static void type(KeyboardView gate, int year) {
        for (char digit : String.valueOf(year).toCharArray()) {
            // Each key is found by a tag equal to its digit, so year 1990 presses the keys tagged
            // 1, 9, 9 and 0.
            gate.findViewWithTag(String.valueOf(digit)).performClick();
        }
    }

    /** Hands a finished screen's result back to the screen that started it, as Android does. */
    private static void handBack(Activity caller, ShadowActivity.IntentForResult request, Activity finished) {
        // Passes on the result code and intent exactly as the finished activity set them. Call it
        // only after that activity has finished.
        shadowOf(caller).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    private static Intent started(Activity from, Class<? extends Activity> expected) {
        // Each call takes one intent off the activity's queue. If nothing was started, next is
        // null and the check fails with a NullPointerException.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }
}
