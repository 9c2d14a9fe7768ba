/*
 * Robolectric tests for the home screen MainActivity: the sections grid filled from a saved JSON
 * cache and from the stubbed backend, the tiles' progress bars and lock badges, the drawer's
 * header and menu, and back-press handling. Each test starts from setUp, which clears the Globals
 * statics, and then either signs in or plants a bare profile. It opens the screen through home,
 * which returns once the grid holds the expected number of sections. tile forces a layout so that
 * view holders are bound before they are read. pick and pullDown drive the drawer and the refresh
 * listener directly, and the tests read the resulting intents from the activity's shadow.
 */
package com.nornelin.math.three.android;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornelin.math.three.android.activities.ActiveActivity;
import com.nornelin.math.three.android.activities.FirstActivity;
import com.nornelin.math.three.android.activities.MyAchievementActivity;
import com.nornelin.math.three.android.activities.SectionActivity;
import com.nornelin.math.three.android.activities.SettingActivity;
import com.nornelin.math.three.android.activities.ShopActivity;
import com.nornelin.math.three.android.activities.VideoLibraryActivity;
import com.nornelin.math.three.android.activities.WalletActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.backend.BackendStub;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 and 11: the home screen's sections grid, its drawer and its items. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Cache file for course 12. The course-13 test saves under the same name ending in 13,
     * matching the courseIdFromSplash extra it passes, so the number follows the course that is
     * opened.
     */
    private static final String CACHE = "section_math_three12.json";
    /**
     * Kept so that a test can change a stub account before the screen opens, as the subscriber
     * test does when it marks an account paid.
     */
    private BackendStub backend;

    @Before
    public void setUp() {
        backend = TestSupport.backend();
        // Globals holds statics that outlive each test in this JVM. The profile, token, loaded
        // courses and Play subscription flag are therefore cleared before every test, so no
        // signed-in state leaks between tests.
        Globals.profile = null;
        Globals.token = null;
        Globals.globalUserCourses = null;
        Globals.globalCourse = null;
        Globals.isSubByGooglePlay = false;
    }

    @Test
    public void homeShowsTheCourseSectionsWithProgressAndLocks() {
        // Huy has finished one of the two lectures of section 101.
        TestSupport.signIn("huy@example.com", "123456");
        // Course 12 on the stub has three sections. The cached list is asserted to hold the same
        // three.
        MainActivity main = home(3);

        // Flushed first so that the list the screen saved is in the cache file when
        // Helpers.getData reads it.
        TestSupport.flushSaves();
        List<Section> cached = new Gson().fromJson(Helpers.getData(main, CACHE), new TypeToken<List<Section>>() {}.getType());
        assertEquals(3, cached.size());
        // Worked number: one finished lecture out of two gives 1/2 = 50 on the first tile. The
        // second section has none finished and shows 0.
        assertEquals(50, ((ProgressBar) tile(main, 0).findViewById(R.id.section_progress_bar)).getProgress());
        assertEquals(0, ((ProgressBar) tile(main, 1).findViewById(R.id.section_progress_bar)).getProgress());
        // An open section hides its lock icon as INVISIBLE, not GONE, so the icon keeps its space.
        // The locked third section shows the icon, and it is also the view that gets the premium
        // badge image.
        assertEquals(View.INVISIBLE, tile(main, 0).findViewById(R.id.section_lock_icon).getVisibility());
        assertEquals(View.VISIBLE, tile(main, 2).findViewById(R.id.section_lock_icon).getVisibility());
        final ImageView badge = (ImageView) tile(main, 2).findViewById(R.id.section_lock_icon);
        // The badge image comes from the assets and is not in place right after setup, so the test
        // waits for a drawable instead of asserting it at once.
        TestSupport.waitFor("the premium badge from the assets", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return badge.getDrawable() != null;
            }
        });

        // A locked tile opens the shop with a plain start. An open tile is started for a result,
        // so the home screen can redraw progress when the section closes.
        tile(main, 2).performClick();
        assertEquals(ShopActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tile(main, 0).performClick();
        ShadowActivity.IntentForResult toSection = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SectionActivity.class.getName(), toSection.intent.getComponent().getClassName());
        // The section travels as a Serializable extra under the key "Section". The first tile is
        // section 101.
        assertEquals(101, ((Section) toSection.intent.getSerializableExtra("Section")).getSectionId());

        NavigationView drawer = (NavigationView) main.findViewById(R.id.nav_view_main);
        View header = drawer.getHeaderView(0);
        // The drawer header shows the signed-in profile's name, and its VIP group stays GONE for
        // an unpaid account.
        assertEquals("Lê Gia Huy", ((TextView) header.findViewById(R.id.profileName)).getText().toString());
        assertEquals(View.GONE, header.findViewById(R.id.vipGroup).getVisibility());
        assertEquals(0, main.findViewById(R.id.adView).getLayoutParams().height);

        // Back once warns, a second back within 2 s leaves; later the warning comes again.
        main.onBackPressed();
        assertEquals("Nhấn lần nữa để thoát.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Idling 2100 ms runs past the 2 s window. The next press therefore only warns again, and
        // the press right after it falls inside the new window and finishes the activity.
        TestSupport.idle(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theCacheComesBeforeTheServerAndPullToRefreshReloads() {
        // Seeds the cache with one section before the screen opens. The first tile must then show
        // this saved name, not the backend's list.
        Helpers.saveData(RuntimeEnvironment.getApplication(),
                "[{\"SectionId\":101,\"Name\":\"Chương đã lưu\",\"Count\":2,\"Children\":[]}]", CACHE);
        TestSupport.flushSaves();
        // A profile and token with empty ids, instead of a real sign-in. home(1) waits for the
        // single cached section.
        Globals.profile = new NorneLinProfile("", 12);
        Globals.token = new Token("");
        final MainActivity main = home(1);
        assertEquals("Chương đã lưu", ((TextView) tile(main, 0).findViewById(R.id.sectionName)).getText().toString());

        // pullDown calls the refresh listener directly. The grid then reloads to the server's
        // three sections, and the cache file is rewritten; the test checks this through a lecture
        // name that only the server list holds.
        pullDown((SwipeRefreshLayout) main.findViewById(R.id.activity_main_swipe));
        final RecyclerView grid = (RecyclerView) main.findViewById(R.id.sectionRecycler);
        TestSupport.waitFor("the refreshed sections", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getItemCount() == 3;
            }
        });
        assertEquals("Cộng, trừ trong phạm vi 1000", ((TextView) tile(main, 0).findViewById(R.id.sectionName)).getText().toString());
        TestSupport.flushSaves();
        assertTrue(Helpers.getData(main, CACHE).contains("Chu vi hình chữ nhật"));
    }

    @Test
    public void aServerErrorOnTheUsersCoursesShowsItsMessageLongAndTheSavedSections() {
        // Course 13 is not on the server: its user-courses request answers 404.
        Helpers.saveData(RuntimeEnvironment.getApplication(),
                "[{\"SectionId\":101,\"Name\":\"Chương đã lưu\",\"Count\":2,\"Children\":[]}]", "section_math_three13.json");
        TestSupport.signIn("huy@example.com", "123456");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("courseIdFromSplash", 13);
        // Built by hand rather than through home, because home fixes course 12 and waits for three
        // sections.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestSupport.waitFor("the saved sections", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((RecyclerView) main.findViewById(R.id.sectionRecycler)).getAdapter() != null;
            }
        });
        assertEquals("Chương đã lưu", ((TextView) tile(main, 0).findViewById(R.id.sectionName)).getText().toString());
        // After the failed request the refresh spinner is off, and the one saved section stays on
        // screen.
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.activity_main_swipe)).isRefreshing());
        Toast toast = ShadowToast.getLatestToast();
        // The toast carries a custom view, so its text is read from toast_mes_text. A server
        // message is shown with LENGTH_LONG.
        assertEquals("Không tìm thấy khóa học.", ((TextView) toast.getView().findViewById(R.id.toast_mes_text)).getText().toString());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
    }

    @Test
    public void aSubscriberSeesTheBadgeAndTheSubscriptionSectionOpen() {
        TestSupport.signIn("huy@example.com", "123456");
        // Marking the stub account paid before home opens makes the screen load a subscriber. The
        // drawer's VIP group then shows, and the third section's lock is hidden.
        backend.account(Globals.profile.getUserId()).paid = true;
        MainActivity main = home(3);
        View header = ((NavigationView) main.findViewById(R.id.nav_view_main)).getHeaderView(0);
        assertEquals(View.VISIBLE, header.findViewById(R.id.vipGroup).getVisibility());
        assertEquals(View.INVISIBLE, tile(main, 2).findViewById(R.id.section_lock_icon).getVisibility());
        tile(main, 2).performClick();
        // The third tile now leads to section 103 instead of the shop.
        Intent toSection = shadowOf(main).getNextStartedActivity();
        assertEquals(103, ((Section) toSection.getSerializableExtra("Section")).getSectionId());
    }

    @Test
    public void everyDrawerItemDoesWhatMainSays() {
        TestSupport.signIn("huy@example.com", "123456");
        MainActivity main = home(3);
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view_main)).getMenu();
        // For a signed-in account all six of these items are visible. The guest test shows four of
        // them hidden.
        for (int id : new int[]{R.id.nav_video, R.id.nav_score_board, R.id.nav_achievement, R.id.nav_active,
                R.id.nav_setting, R.id.nav_shop}) {
            assertTrue(menu.findItem(id).isVisible());
        }
        assertEquals("Đăng xuất", menu.findItem(R.id.nav_login_logout).getTitle().toString());
        assertEquals("Phiên bản: 1.0.7", menu.findItem(R.id.nav_about).getTitle().toString());

        assertEquals(VideoLibraryActivity.class.getName(), pick(main, menu, R.id.nav_video).getComponent().getClassName());
        Intent wallet = pick(main, menu, R.id.nav_score_board);
        assertEquals(WalletActivity.class.getName(), wallet.getComponent().getClassName());
        // The wallet receives the course as the int extra "courseId". The default 0 would show if
        // it were missing.
        assertEquals(12, wallet.getIntExtra("courseId", 0));
        assertEquals(MyAchievementActivity.class.getName(), pick(main, menu, R.id.nav_achievement).getComponent().getClassName());
        assertEquals(ShopActivity.class.getName(), pick(main, menu, R.id.nav_shop).getComponent().getClassName());
        assertEquals(SettingActivity.class.getName(), pick(main, menu, R.id.nav_setting).getComponent().getClassName());
        // Activation is started for a result with request code 19991. It is therefore read with
        // getNextStartedActivityForResult rather than through pick.
        menu.performIdentifierAction(R.id.nav_active, 0);
        ShadowActivity.IntentForResult active = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActiveActivity.class.getName(), active.intent.getComponent().getClassName());
        assertEquals(19991, active.requestCode);

        // Share wraps an ACTION_SEND intent in a chooser. The send intent, with its subject and
        // store text, is read from the chooser's EXTRA_INTENT.
        Intent chooser = pick(main, menu, R.id.nav_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Toán lớp 3", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.nornelin.math.three.android"));
        assertEquals("https://www.mathapp.example/hoc/hotro/", pick(main, menu, R.id.nav_support).getDataString());

        // Rate and more-apps are started from the application context, not the activity. Their
        // intents are therefore read from the application's shadow.
        menu.performIdentifierAction(R.id.nav_rate, 0);
        assertEquals("https://play.google.com/store/apps/details?id=com.nornelin.math.three.android",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        menu.performIdentifierAction(R.id.nav_more, 0);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString()
                .startsWith("https://play.google.com/store/apps/dev?id="));

        // Log out is AccountJobsTest.logOutFromTheDrawerResetsTheUserAndOpensFirst.
    }

    /** Opens the home screen as FirstActivity does and waits until the grid holds that many sections. */
    static MainActivity home(final int sections) {
        // Same extra and course id that FirstActivity passes on; StartJobsTest checks this.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("courseIdFromSplash", 12);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final RecyclerView grid = (RecyclerView) main.findViewById(R.id.sectionRecycler);
        TestSupport.waitFor(sections + " sections on the home screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter is null until the first list arrives, so both parts are checked. The
                // count must match exactly, so a wrong expected count never satisfies the
                // condition.
                return grid.getAdapter() != null && grid.getAdapter().getItemCount() == sections;
            }
        });
        return main;
    }

    /** The laid-out tile of the section at that position. */
    static View tile(Activity main, int position) {
        View root = main.getWindow().getDecorView();
        // Measuring and laying out the decor view at 480x800 makes the RecyclerView bind holders
        // for the positions that fit. A position outside that area has no holder, and .itemView
        // then throws a NullPointerException.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.sectionRecycler);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Intent pick(MainActivity main, Menu menu, int id) {
        // Runs the item's action as a tap would. Each call takes one intent off the activity's
        // started queue, so the calls must follow the order in which the intents were started.
        menu.performIdentifierAction(id, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    /** What a pull on the swipe layout ends in: the layout calls its refresh listener (its drag animation does not run here). */
    private static void pullDown(SwipeRefreshLayout swipe) {
        try {
            // mListener is a private field of the support SwipeRefreshLayout. If that field is
            // renamed, the lookup fails here as an AssertionError rather than as a silent pass.
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
