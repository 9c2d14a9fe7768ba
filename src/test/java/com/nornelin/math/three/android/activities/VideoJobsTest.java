/*
 * Robolectric tests for the video screens. They cover the library list with its cache file and
 * pull-to-refresh, download-then-play in VideoActivity with its controller, a player rebuilt
 * mid-download, retry after a failed download, a finished video lecture recording points and
 * progress, and Helpers.checkFileIsLocal. setUp starts the backend stub, signs in, and clears the
 * cached video and course lists. It also makes every ShadowMediaPlayer emulate invalid-state
 * errors and report 10 s of media, so seeks and the end of a video happen at fixed times. The
 * helpers at the bottom give waitFor its polling conditions, query the sections API, and find
 * views in the controller or the section screen.
 */
package com.nornelin.math.three.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.TestSupport;
import com.nornelin.math.three.android.objects.Section;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.backend.BackendStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: the video library, the video player and a video lecture. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
    /**
     * This is the path of section 201's video on the CDN. The downloaded copy is stored under
     * filesDir/unzipped followed by this same path.
     */
    private static final String NHAN6 = "/data/math3/video/nhan6.mp4";

    @Before
    public void setUp() {
        // sections() reads Globals.token, so the sign-in must come before any test queries the
        // server.
        TestSupport.backend();
        TestSupport.signIn(BackendStub.DEMO_USER, BackendStub.DEMO_PASSWORD);
        // Nulling these lists makes each test fetch videos and courses again rather than reuse
        // what an earlier test left.
        Globals.videos = null;
        Globals.globalUserCourses = null;
        // As on a device, a call that the player's state does not allow puts it in its error state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // Every video plays 10 s, so a seek has room to move.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // The two arguments are a duration of 10000 ms and a preparation delay of 0 ms.
                return new ShadowMediaPlayer.MediaInfo(10000, 0);
            }
        });
    }

    @Test
    public void libraryListsTheServersVideosThenItsCacheFirstAndRefreshes() throws Exception {
        VideoLibraryActivity library = Robolectric.buildActivity(VideoLibraryActivity.class, new Intent()).setup().get();
        final ListView list = library.findViewById(R.id.video_list);
        // The list is filled from the server. waitFor polls until the adapter has exactly two
        // rows.
        TestSupport.waitFor("the server's videos", count(list, 2));
        assertEquals("Bảng nhân 6", rowName(list, 0));
        TestSupport.flushSaves();
        // Once saves are flushed, the cache file holds the same two sections the server sent.
        String cached = Helpers.getData(library, "video_math_three12.json");
        assertEquals(2, videos(cached).size());

        // A later visit reads the cache file first: it now lists one video, the server two.
        List<Section> one = videos(cached).subList(1, 2);
        // Only the second section (subList(1, 2)) is written over the cache. A one-row list can
        // therefore only come from the file, not the server.
        Files.write(new File(library.getFilesDir(), "video_math_three12.json").toPath(), new Gson().toJson(one).getBytes("UTF-8"));
        VideoLibraryActivity again = Robolectric.buildActivity(VideoLibraryActivity.class, new Intent()).setup().get();
        final ListView list2 = again.findViewById(R.id.video_list);
        TestSupport.waitFor("the cached video", count(list2, 1));
        assertEquals("Phép chia hết", rowName(list2, 0));

        // Pull to refresh asks the server again.
        final SwipeRefreshLayout swipe = again.findViewById(R.id.activity_videolibrary_swipe);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // The refresh was fired through the private mListener field, because SwipeRefreshLayout
        // offers no getter for it. It must bring back the server's two rows and turn off the
        // spinner.
        TestSupport.waitFor("the refreshed list", count(list2, 2));
        assertFalse(swipe.isRefreshing());

        // A tapped row opens the player with that video.
        list2.getAdapter().getView(0, null, list2).performClick();
        // After the refresh, row 0 is section 201. The started intent carries it as the
        // serializable "video" extra.
        Intent open = shadowOf(again).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(201, ((Section) open.getSerializableExtra("video")).getSectionId());
    }

    @Test
    public void aVideoIsDownloadedThenPlaysWithTheController() throws Exception {
        // The intent matches the one the library sends. isPlaying becomes true only once the
        // download and prepare have both run.
        final VideoActivity player = Robolectric.buildActivity(VideoActivity.class, videoIntent(201)).setup().get();
        TestSupport.waitFor("the video to play", playing(player));
        File copy = new File(player.getFilesDir(), "unzipped" + NHAN6);
        // The local copy must equal, byte for byte, what the CDN serves at the same path.
        assertArrayEquals(TestSupport.fetch("GET", Globals.CDN + NHAN6, null), Files.readAllBytes(copy.toPath()));
        // The player's data source is the local file, not the CDN URL.
        assertEquals(DataSource.toDataSource(player, Uri.parse(copy.getPath())), shadowOf(player.mMediaPlayer).getDataSource());

        // The controller is taken as the container's second child. Its buttons are then found by
        // content description.
        ViewGroup controller = (ViewGroup) ((ViewGroup) player.findViewById(R.id.activity_surface_container)).getChildAt(1);
        View playPause = button(controller, "Phát / Tạm dừng");
        playPause.performClick();
        assertFalse(player.isPlaying());
        playPause.performClick();
        assertTrue(player.isPlaying());

        // Paused, a move of the seek bar moves the player.
        playPause.performClick();
        SeekBar seekBar = findSeekBar(controller);
        int from = seekBar.getProgress();
        // Only the key press moves the paused seek bar. The player must end 500 ms past from, so
        // one key step maps to 500 ms of the 10000 ms media.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // idle(10) runs pending main-looper work, so the seek has reached the player before its
        // position is read.
        TestSupport.idle(10);
        assertEquals(from + 500, player.getCurrentPosition());

        // The surface keeps the video's 16:9 when the player reports its size.
        ReflectionHelpers.setField(shadowOf(player.mMediaPlayer), "videoWidth", 640);
        // The shadow's size fields are set by reflection so that any size the activity reads from
        // the player agrees with the 640x360 passed in.
        ReflectionHelpers.setField(shadowOf(player.mMediaPlayer), "videoHeight", 360);
        player.onVideoSizeChanged(player.mMediaPlayer, 640, 360);
        ViewGroup.LayoutParams size = player.findViewById(R.id.activity_video_surface).getLayoutParams();
        View area = player.findViewById(R.id.activity_video_container);
        // The surface must fit inside the container and keep 640:360, which is 16:9. For example,
        // a width of 320 needs a height of 180, and 1 px is allowed for rounding.
        assertTrue(size.width > 0 && size.width <= area.getWidth() && size.height <= area.getHeight());
        assertEquals(size.width * 9 / 16, size.height, 1);

        button(controller, "Toàn màn hình").performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        // In full screen, back only returns to portrait. The exit button is what finishes the
        // activity.
        player.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        assertFalse(player.isFinishing());
        button(controller, "Thoát").performClick();
        assertTrue(player.isFinishing());
    }

    /** Back on the screen while the video downloads: the rebuilt player streams it, and the finished copy does not break it. */
    @Test
    public void aPlayerRebuiltDuringTheDownloadKeepsPlaying() throws Exception {
        final VideoActivity player = Robolectric.buildActivity(VideoActivity.class, videoIntent(201)).setup().get();
        // Destroying and recreating the surface while the download runs models a return to the
        // screen.
        player.surfaceDestroyed(null);
        player.surfaceCreated(null);
        // The wait is on the private videoLoading flag, not on isPlaying. After a further 100 ms,
        // playback must still be running.
        TestSupport.waitFor("the download", () -> !(Boolean) ReflectionHelpers.getField(player, "videoLoading"));
        TestSupport.idle(100);
        assertTrue(player.isPlaying());
    }

    @Test
    public void aFailedDownloadShowsTheWarningWhoseTapRetries() throws Exception {
        Intent open = videoIntent(201);
        // The intent is built before the stub stops, because videoIntent itself queries the
        // server.
        BackendStub.stop();
        final VideoActivity player = Robolectric.buildActivity(VideoActivity.class, open).setup().get();
        final View warning = player.findViewById(R.id.activity_video_warning);
        TestSupport.waitFor("the warning", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return warning.getVisibility() == View.VISIBLE;
            }
        });
        File copy = new File(player.getFilesDir(), "unzipped" + NHAN6);
        // A failed download leaves nothing at the local copy's path.
        assertFalse(copy.exists());

        // The backend comes back before the tap, so the retry's download can succeed.
        TestSupport.backend();
        TextView retry = player.findViewById(R.id.video_warnning_text);
        assertEquals("Lỗi khi tải video.\nChạm vào đây để thử lại.", retry.getText().toString());
        retry.performClick();
        // The tap hides the warning at once, before the new download ends.
        assertEquals(View.GONE, warning.getVisibility());
        TestSupport.waitFor("the video to play", playing(player));
        assertArrayEquals(TestSupport.fetch("GET", Globals.CDN + NHAN6, null), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void aFinishedVideoLectureIsSavedAndShowsDone() throws Exception {
        Section section = null;
        // An empty type asks for sections of every type. section stays null if 102 is not among
        // them.
        for (Section s : sections("")) {
            if (s.getSectionId() == 102) section = s;
        }
        // As MainActivity.gotoSection opens a section.
        Globals.setGlobalSection(section);
        // With both globals set, SectionActivity opens as if MainActivity had navigated to it.
        Globals.setCurrentSectionLearning(section);
        Activity sectionScreen = Robolectric.buildActivity(SectionActivity.class,
                new Intent().putExtra("Section", section)).setup().get();
        View card = lectureCard(sectionScreen, "Phép chia hết");
        ProgressBar done = card.findViewById(R.id.lecture_progress);
        assertEquals(0, done.getProgress());
        card.findViewById(R.id.lectureImage).performClick();
        // The lecture image starts VideoActivity for result, so its result can later be returned
        // to the section screen.
        ShadowActivity.IntentForResult opened = shadowOf(sectionScreen).getNextStartedActivityForResult();
        assertEquals(VideoActivity.class.getName(), opened.intent.getComponent().getClassName());

        final VideoActivity player = Robolectric.buildActivity(VideoActivity.class, opened.intent).setup().get();
        TestSupport.waitFor("the video to play", playing(player));
        final View next = player.findViewById(R.id.video_activity_next_btn);
        // 10000 ms of looper time takes the media to its 10 s end from setUp, and the completion
        // shows the next button.
        TestSupport.idle(10000); // to the video's end
        assertEquals(View.VISIBLE, next.getVisibility());
        // Progress is polled rather than asserted at once. Lesson 102 must reach 1, and lecture
        // 1022 must get a point of 1.
        TestSupport.waitFor("the Point and Progress records", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Globals.getProgressOfLesson(102) == 1;
            }
        });
        assertEquals(1, Globals.getPointOfLecture(1022));

        next.performClick();
        assertTrue(player.isFinishing());
        Intent result = shadowOf(player).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertTrue(result.getBooleanExtra("finishLecture", false));
        // Returning RESULT_OK with finishLecture to the section screen fills that lecture card's
        // bar from 0 to 100.
        shadowOf(sectionScreen).receiveResult(opened.intent, Activity.RESULT_OK, result);
        assertEquals(100, done.getProgress());
    }

    @Test
    public void theLocalCopyRule() throws Exception {
        // null gives null. A bare path, or a URL on the test's mathcourse host, is put on
        // Globals.CDN. A URL on any other host is returned unchanged.
        assertNull(Helpers.checkFileIsLocal(null));
        assertEquals(Globals.CDN + NHAN6, Helpers.checkFileIsLocal(NHAN6));
        assertEquals(Globals.CDN + NHAN6, Helpers.checkFileIsLocal("https://wa.mathcourse.example" + NHAN6));
        assertEquals("https://other.example" + NHAN6, Helpers.checkFileIsLocal("https://other.example" + NHAN6));
        File copy = new File(Globals.instance.getFilesDir(), "unzipped" + NHAN6);
        // The parent folders must exist before the one-byte file is written. Once it exists, the
        // local path wins over the CDN URL.
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), new byte[]{1});
        assertEquals(copy.getPath(), Helpers.checkFileIsLocal(NHAN6));
    }

    /* ----------------------------------------------------------------------------------------- */

    private static Callable<Boolean> count(final ListView list, final int n) {
        // The condition stays false while the adapter is not set, so polling can start before
        // loading ends.
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == n;
            }
        };
    }

    private static Callable<Boolean> playing(final VideoActivity player) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.isPlaying();
            }
        };
    }

    private static String rowName(ListView list, int position) {
        // A fresh row view is built from the adapter, so the check works even when the ListView
        // has laid out no rows.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.video_item_name)).getText().toString();
    }

    /** As VideoLibraryActivity.openVideo opens a video. */
    private static Intent videoIntent(int sectionId) throws Exception {
        // Each call queries the server's Video sections. An AssertionError is thrown when the id
        // is not among them.
        for (Section video : sections("Video")) {
            if (video.getSectionId() == sectionId) {
                return new Intent(Globals.instance, VideoActivity.class).putExtra("video", video);
            }
        }
        throw new AssertionError("no video " + sectionId);
    }

    private static View button(ViewGroup controller, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Views are matched on content description. Exactly one must match, so a missing or
        // duplicated label fails with that label as the message.
        controller.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(description, 1, found.size());
        return found.get(0);
    }

    private static SeekBar findSeekBar(View view) {
        // Depth-first search: it returns the first SeekBar found in child order, or null if there
        // is none.
        if (view instanceof SeekBar) return (SeekBar) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SeekBar found = findSeekBar(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View lectureCard(Activity sectionScreen, String name) {
        // Idling lets the section screen attach its fragments first. Fragments without a view are
        // skipped, and each card is matched on its lectureName text.
        TestSupport.idle(100);
        for (Fragment f : ((SectionActivity) sectionScreen).getSupportFragmentManager().getFragments()) {
            View view = f.getView();
            if (view != null && name.equals(((TextView) view.findViewById(R.id.lectureName)).getText().toString())) {
                return view;
            }
        }
        throw new AssertionError("no card " + name);
    }

    private static List<Section> videos(String json) {
        // The anonymous TypeToken subclass keeps the generic List<Section> type for Gson.
        return new Gson().fromJson(json, new TypeToken<List<Section>>() {
        }.getType());
    }

    private static List<Section> sections(String type) throws Exception {
        // The query is fixed to course 12 and uses the signed-in token and Helpers.APP_ID. type is
        // passed as given, "Video" or empty.
        String url = Helpers.SECTIONS_API + "?courseId=12&type=" + type + "&token=" + Globals.token.getTokenId()
                + "&appId=" + Helpers.APP_ID;
        return videos(TestSupport.http("GET", url, null));
    }
}
