/*
 * Robolectric tests that build screens whose only job is to show their layout, and that walk the
 * signed-in path from FirstActivity through the course picker to MainActivity. Before each test,
 * SignedInScreens.freshStart sets up the starting state, so no test relies on another. The course
 * test passes results back by hand. Each screen's started-for-result intent is returned to
 * FirstActivity through receiveResult. Each getNextStartedActivityForResult call takes the next
 * queued start, so the order of these calls must follow the order of the screens.
 */
package com.nornelin.math.three.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.MainActivity;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.TestSupport;
import com.nornelin.math.three.android.objects.NorneLinProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 23: the screens that show only their layout, and the course picker. */
@RunWith(RobolectricTestRunner.class)
public class SimpleScreensTest {

    @Before
    public void setUp() {
        // Every test starts from the state freshStart sets up, so results do not depend on which
        // test ran before.
        SignedInScreens.freshStart();
    }

    @Test
    public void shopActivationAndBookmarksOpenWithTheirLayouts() {
        // Each check builds the screen through its whole lifecycle, then looks for the exact text
        // in a visible TextView.
        assertOpensWith(ShopActivity.class, "Cửa hàng");
        assertOpensWith(ActiveActivity.class, "Kích hoạt khóa học");
        assertOpensWith(BookmarkActivity.class, "Thẻ đã đánh dấu");
    }

    /** After a login FirstActivity asks for the course (request 24680); picking course 12 opens MainActivity on it. */
    @Test
    public void afterALoginTheCoursePickerOpensMainOnCourse12() {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class, new Intent()).setup().get();
        // The tap queues one start-for-result. Returning RESULT_OK for it makes FirstActivity
        // queue the next one, the login screen.
        first.findViewById(R.id.parentsBtn).performClick();
        ShadowActivity.IntentForResult toParents = shadowOf(first).getNextStartedActivityForResult();
        shadowOf(first).receiveResult(toParents.intent, Activity.RESULT_OK, new Intent());
        ShadowActivity.IntentForResult toLogin = shadowOf(first).getNextStartedActivityForResult();
        // The sign-in happens before the login result is delivered, as a real login would. The
        // userType extra is passed empty.
        TestSupport.signIn("demo@example.com", "123456");
        shadowOf(first).receiveResult(toLogin.intent, Activity.RESULT_OK, new Intent().putExtra("userType", ""));

        // The third queued start must be CourseActivity, requested with
        // Helpers.COURSE_SELECT_RESULT_CODE.
        ShadowActivity.IntentForResult toCourse = shadowOf(first).getNextStartedActivityForResult();
        assertEquals(CourseActivity.class.getName(), toCourse.intent.getComponent().getClassName());
        assertEquals(Helpers.COURSE_SELECT_RESULT_CODE, toCourse.requestCode);
        // The picker is built from the exact intent FirstActivity sent, so any extras it set reach
        // the picker.
        CourseActivity picker = Robolectric.buildActivity(CourseActivity.class, toCourse.intent).setup().get();
        assertEquals("Chọn khóa học", picker.getTitle().toString());
        View math12 = picker.findViewById(R.id.math_12_btn);
        // A tap before the button has zoomed in does nothing.
        math12.performClick();
        assertFalse(picker.isFinishing());
        // After 1000 ms of main-looper time the zoom has run and the button is visible, so the
        // second tap finishes the picker.
        TestSupport.idle(1000);
        assertEquals(View.VISIBLE, math12.getVisibility());
        math12.performClick();
        assertTrue(picker.isFinishing());

        // The picker's own result code and result intent go back to FirstActivity. FirstActivity
        // then starts MainActivity and finishes itself.
        shadowOf(first).receiveResult(toCourse.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Intent toMain = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertEquals(12, toMain.getIntExtra("courseIdFromSplash", 0));
        assertTrue(first.isFinishing());
        // Pending profile writes are flushed before the file is read.
        TestSupport.flushSaves();
        // Course 12 must be in both places: the saved profile JSON and the in-memory
        // Globals.profile.
        assertEquals(12, new Gson().fromJson(Helpers.getData(first, "profile_math_three.json"), NorneLinProfile.class).getCourseId());
        assertEquals(12, Globals.profile.getCourseId());
    }

    /**
     * The screen is opened with an explicit intent and must have a support action bar. Its simple
     * name goes into the failure message.
     */
    private static void assertOpensWith(Class<? extends AppCompatActivity> screen, String text) {
        AppCompatActivity activity = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
        assertNotNull(activity.getSupportActionBar());
        assertTrue(screen.getSimpleName() + " shows " + text, shows((ViewGroup) activity.findViewById(android.R.id.content), text));
    }

    /**
     * Depth-first search of the view tree. It returns true at the first TextView whose text equals
     * text exactly and whose isShown is true (the view and its ancestors are visible). It returns
     * false when nothing matches, including for an empty group.
     */
    private static boolean shows(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString()) && child.isShown()) return true;
            if (child instanceof ViewGroup && shows((ViewGroup) child, text)) return true;
        }
        return false;
    }
}
