/*
 * Robolectric tests for SectionActivity: opening a section from the home grid, paging through its
 * lectures, starting the video and lecture screens, sending a locked lecture to the shop, and
 * redrawing progress when results come back. The first test walks the whole round trip: home tile,
 * section, lecture, the result back to the section, then the result back to home. It reproduces a
 * lecture's end by posting Point and Progress to the stub and reloading the profile from the
 * user-courses answer. card finds a lecture page by the text of its lectureName view. save and
 * request build backend calls carrying the course, token and app id.
 */
package com.nornelin.math.three.android;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nornelin.math.three.android.activities.LectureActivity;
import com.nornelin.math.three.android.activities.SectionActivity;
import com.nornelin.math.three.android.activities.ShopActivity;
import com.nornelin.math.three.android.activities.VideoActivity;
import com.nornelin.math.three.android.objects.Lecture;
import com.nornelin.math.three.android.objects.NorneLinProfile;
import com.nornelin.math.three.android.objects.Section;
import com.nornelin.math.three.android.objects.Token;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: a section's lectures, opening them, the shop for a locked one, progress on coming back. */
@RunWith(RobolectricTestRunner.class)
public class SectionJobsTest {

    @Before
    public void setUp() {
        // Same reset as the home tests, so a profile from an earlier test cannot unlock or fill
        // sections here.
        TestSupport.backend();
        Globals.profile = null;
        Globals.token = null;
        Globals.globalUserCourses = null;
        Globals.globalCourse = null;
        Globals.isSubByGooglePlay = false;
    }

    @Test
    public void aSectionOpensItsLecturesAndComingBackRefreshesTheProgress() throws Exception {
        TestSupport.signIn("demo@example.com", "123456");
        MainActivity main = HomeJobsTest.home(3);
        HomeJobsTest.tile(main, 1).performClick();
        ShadowActivity.IntentForResult toSection = shadowOf(main).getNextStartedActivityForResult();
        // The home screen starts a section with request code 111. That result is what later makes
        // it redraw the tile's progress.
        assertEquals(111, toSection.requestCode);
        SectionActivity section = Robolectric.buildActivity(SectionActivity.class, toSection.intent).setup().get();
        TestSupport.idle(100);
        assertEquals("Phép nhân, phép chia", section.getTitle().toString());
        // Section 102 has two lectures, and each gets one page in the view pager.
        assertEquals(2, ((ViewPager) section.findViewById(R.id.section_view_pager)).getAdapter().getCount());

        // A video lecture starts VideoActivity with a plain start and also passes the section
        // name. An exercise lecture is started for a result, so the section can redraw its
        // progress.
        card(section, "Phép chia hết").findViewById(R.id.lectureImage).performClick();
        Intent toVideo = shadowOf(section).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), toVideo.getComponent().getClassName());
        assertEquals(1022, ((Lecture) toVideo.getSerializableExtra("Lecture")).getSectionId());
        assertEquals("Phép nhân, phép chia", toVideo.getStringExtra("SectionName"));
        View multiply = card(section, "Bảng nhân 6");
        assertEquals(0, ((ProgressBar) multiply.findViewById(R.id.lecture_progress)).getProgress());
        multiply.findViewById(R.id.lectureImage).performClick();
        ShadowActivity.IntentForResult toLecture = shadowOf(section).getNextStartedActivityForResult();
        assertEquals(LectureActivity.class.getName(), toLecture.intent.getComponent().getClassName());
        assertEquals(1021, ((Lecture) toLecture.intent.getSerializableExtra("Lecture")).getSectionId());

        // The lecture ends as LectureActivity ends one: its Point and the section's Progress are saved,
        // the user's records reloaded, and it answers "finishLecture".
        save("Point", 1021, 8);
        save("Progress", 102, 1);
        // Feeds the reloaded user-courses answer into Globals before the result arrives. The
        // screens read progress from there when they redraw.
        Globals.getProfile(request("GET", Helpers.USERCOURSES_API, new HashMap<String, String>()));
        shadowOf(section).receiveResult(toLecture.intent, Activity.RESULT_OK, new Intent().putExtra("finishLecture", true));
        // Lecture 1021 now has a Point, so its bar reads 100.
        assertEquals(100, ((ProgressBar) multiply.findViewById(R.id.lecture_progress)).getProgress());

        section.onBackPressed();
        assertTrue(section.isFinishing());
        // Whatever result code and intent the section set on back are handed to home. Section 102
        // now has 1 of its 2 lectures done, and 1/2 = 50 on the tile.
        shadowOf(main).receiveResult(toSection.intent, shadowOf(section).getResultCode(), shadowOf(section).getResultIntent());
        assertEquals(50, ((ProgressBar) HomeJobsTest.tile(main, 1).findViewById(R.id.section_progress_bar)).getProgress());
    }

    @Test
    public void aLockedLectureOpensTheShop() {
        // A bare profile on course 12 with no account, so the third section stays locked.
        Globals.profile = new NorneLinProfile("", 12);
        Globals.token = new Token("");
        HomeJobsTest.home(3);
        // Globals.getSections holds the list that home loaded; index 2 is the locked third
        // section.
        Section locked = Globals.getSections().get(2);
        // a lecture whose name ends in its colon shows nothing after it
        Lecture unnamed = new Gson().fromJson(new Gson().toJson(locked.getChildren().get(0)), Lecture.class);
        unnamed.setName("Bài 6:");
        locked.getChildren().add(unnamed);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SectionActivity.class).putExtra("Section", locked);
        SectionActivity section = Robolectric.buildActivity(SectionActivity.class, intent).setup().get();
        TestSupport.idle(100);
        // The page named "Bài 6:" must show an empty name, since nothing follows the colon. card
        // throws if no page has that empty text.
        card(section, "");
        View card = card(section, "Chu vi hình chữ nhật");
        assertEquals(View.VISIBLE, card.findViewById(R.id.lecture_lock_icon).getVisibility());
        card.performClick();
        assertEquals(ShopActivity.class.getName(), shadowOf(section).getNextStartedActivity().getComponent().getClassName());
    }

    /** The page of the lecture with that name. */
    private static View card(SectionActivity section, String name) {
        for (Fragment page : section.getSupportFragmentManager().getFragments()) {
            View view = page.getView();
            // Pages whose view is not created yet are skipped, so only pages the pager has built
            // can be found.
            if (view != null && name.equals(((TextView) view.findViewById(R.id.lectureName)).getText().toString())) {
                return view;
            }
        }
        throw new AssertionError("no page for " + name);
    }

    private static void save(String type, int key, int value) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("type", type);
        // Key and value go as strings. request then adds the course, token and app id.
        params.put("key", String.valueOf(key));
        params.put("value", String.valueOf(value));
        request("POST", Helpers.USERCOURSE_API, params);
    }

    private static String request(String method, String api, HashMap<String, String> params) throws Exception {
        // request writes into the caller's map. A key the caller already set would be overwritten
        // here.
        params.put("courseId", "12");
        params.put("token", Globals.token.getTokenId());
        params.put("appId", Helpers.APP_ID);
        // encodeUrl puts every parameter in the URL, so the body stays null even for a POST.
        return TestSupport.http(method, Helpers.encodeUrl(api, params), null);
    }
}
