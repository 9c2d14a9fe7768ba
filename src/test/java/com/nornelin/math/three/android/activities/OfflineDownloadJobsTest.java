/*
 * Robolectric tests of the offline course download on the settings screen. Each test opens
 * SettingActivity through MainActivity's drawer for a paid or unpaid account on the stub backend,
 * taps the download button and waits for the status text to show the done message. The results are
 * read from the percent label, the progress bar's visibility, the Globals download flag and index,
 * the zipped and unzipped files under the app's files directory, and the JSON list of section
 * update times saved as math_three_zip_info12.json. setUp resets Globals first, because its
 * statics outlive each test.
 */
package com.nornelin.math.three.android.activities;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.TestSupport;
import com.nornelin.math.three.android.objects.DataUpdateTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.backend.BackendStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 21: settings, the course downloaded for offline use (Globals.downloadZip8's chain). */
@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadJobsTest {
    /**
     * The app's files directory, where the download writes zipped/ and unzipped/. It is read in
     * setUp so that it belongs to the current Robolectric application.
     */
    private File files;

    @Before
    public void setUp() {
        // This must run before any screen opens. It restarts the stub backend and clears the
        // Globals statics left by earlier tests, so isPressDownload12 starts false and
        // currentIndexDownload12 starts at 0.
        SignedInScreens.freshStart();
        files = RuntimeEnvironment.getApplication().getFilesDir();
    }

    @Test
    public void aSubscriberDownloadsEverySectionUntilItIsAllDone() throws IOException {
        // A paid account with none of the three sections recorded yet, so the label starts at 0%.
        SettingActivity settings = openSettings(true);
        assertEquals("0%", text(settings, R.id.math8_percent));
        settings.findViewById(R.id.math8_download_btn).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.math8_download_progress).getVisibility());
        // waitUntilAllDone also asserts that isPressDownload12 went back to false.
        waitUntilAllDone(settings);

        assertEquals("100%", text(settings, R.id.math8_percent));
        assertEquals(View.GONE, settings.findViewById(R.id.math8_download_progress).getVisibility());
        // The chain index ends on the last of the three sections, index 2, not one past it.
        assertEquals(2, Globals.currentIndexDownload12);
        // Sections 101, 102 and 103 each leave their zip under zipped/.
        for (int section : new int[]{101, 102, 103}) assertTrue(new File(files, "zipped/section." + section + ".zip").isFile());
        // Each unzipped media file must match the stub backend's source byte for byte, so a
        // truncated or wrongly extracted entry fails here.
        for (String media : new String[]{"img/flash-cong.png", "video/nhan6.mp4", "img/hcn.png"}) {
            assertArrayEquals(Files.readAllBytes(new File("stubs/backend/content/data/math3/" + media).toPath()),
                    Files.readAllBytes(new File(files, "unzipped/data/math3/" + media).toPath()));
        }
        // The sections are recorded in download order.
        assertSavedSections(101, 102, 103);
    }

    @Test
    public void withoutASubscriptionTheButtonOpensTheShop() {
        // An unpaid account.
        SettingActivity settings = openSettings(false);
        View button = settings.findViewById(R.id.math8_download_btn);
        button.performClick();
        // Without a subscription the tap starts ShopActivity instead of downloading.
        assertEquals(ShopActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // A second tap before coming back opens no second shop.
        button.performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so null here means the second tap
        // started nothing new.
        assertTrue(next == null || next.getComponent() == null);
        // No download began: the pressed flag stays false and no zipped directory was created.
        assertFalse(Globals.isPressDownload12);
        assertFalse(new File(files, "zipped").exists());
    }

    /** The chain skips a section that an earlier download recorded, and stops after the last one. */
    @Test
    public void aSectionDownloadedBeforeIsSkippedAndTheChainStopsAfterTheLast() {
        // Records section 102 before the screen opens, so the screen reads one of the three
        // sections as already done.
        Helpers.saveData(RuntimeEnvironment.getApplication(), "[{mLessonId:102,mCourseId:12,mModifiedTime:1500000000000}]",
                "math_three_zip_info12.json");
        // Flushes pending saves so the record exists when the settings screen reads it.
        TestSupport.flushSaves();
        SettingActivity settings = openSettings(true);
        // One of three sections is recorded, and 1/3 shows as 33%.
        assertEquals("33%", text(settings, R.id.math8_percent));
        settings.findViewById(R.id.math8_download_btn).performClick();
        waitUntilAllDone(settings);

        assertTrue(new File(files, "zipped/section.101.zip").isFile());
        // Section 102 was skipped, so no zip was fetched for it.
        assertFalse(new File(files, "zipped/section.102.zip").exists());
        // Media from the sections that were not skipped still unpacks.
        assertTrue(new File(files, "unzipped/data/math3/img/hcn.png").isFile());
        assertEquals(2, Globals.currentIndexDownload12);
        // The earlier record stays first, and the two new sections follow in chain order.
        assertSavedSections(102, 101, 103);
    }

    /** A download that fails ends the chain with nothing recorded; a later tap tries again. */
    @Test
    public void aFailedDownloadEndsTheChainAndATapTriesAgain() {
        final SettingActivity settings = openSettings(true);
        // Stopping the stub backend makes the first section request fail.
        BackendStub.stop();
        settings.findViewById(R.id.math8_download_btn).performClick();
        // A failure shows no done message, so the hidden progress bar marks the end of the chain
        // instead.
        TestSupport.waitFor("the progress bar to go", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return settings.findViewById(R.id.math8_download_progress).getVisibility() == View.GONE;
            }
        });
        assertFalse(Globals.isPressDownload12);
        // The first section's downloading flag is reset, which lets a later tap start it again.
        assertFalse(Globals.sections12.get(0).isDownloading());
        // Nothing is recorded for the failed section, the label stays at 0% and nothing was
        // unzipped.
        assertTrue(Globals.dataUpdateTimes12.isEmpty());
        assertEquals("0%", text(settings, R.id.math8_percent));
        assertFalse(new File(files, "unzipped").exists());

        // Restarts the stub backend. The same screen then retries on the next tap and completes
        // all three sections.
        TestSupport.backend();
        settings.findViewById(R.id.math8_download_btn).performClick();
        waitUntilAllDone(settings);
        assertSavedSections(101, 102, 103);
    }

    /** With no section list yet, a second tap before it arrives does not add it twice: the download still ends at 100 %. */
    @Test
    public void twoTapsBeforeTheSectionListArrivesFillItOnce() {
        SettingActivity settings = openSettings(true);
        // Empties the section list so the tap must fetch it first. The second tap lands before
        // that fetch returns.
        Globals.sections12.clear();
        View button = settings.findViewById(R.id.math8_download_btn);
        button.performClick();
        button.performClick();
        waitUntilAllDone(settings);
        assertEquals("100%", text(settings, R.id.math8_percent));
        // Three sections, not six: the second tap added none.
        assertEquals(3, Globals.sections12.size());
    }

    /** Settings as the drawer of MainActivity opens it, for a user who has or has not paid. */
    private static SettingActivity openSettings(boolean paid) {
        // Sets the paid flag on the stub's demo account before signing in and opening the screens.
        TestSupport.backend().account(BackendStub.DEMO_USER_ID).paid = paid;
        TestSupport.signIn(BackendStub.DEMO_USER, BackendStub.DEMO_PASSWORD);
        // Builds SettingActivity from the intent the drawer's settings item starts, after openMain
        // has waited for the course and its sections.
        return Robolectric.buildActivity(SettingActivity.class,
                SignedInScreens.fromDrawer(SignedInScreens.openMain(), R.id.nav_setting, SettingActivity.class)).setup().get();
    }

    /**
     * Polls until the status text shows the done message that ends the chain, then checks that the
     * pressed flag was cleared.
     */
    private static void waitUntilAllDone(final SettingActivity settings) {
        TestSupport.waitFor("Đã tải xong", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(settings, R.id.math8_downloading_text).equals("Đã tải xong");
            }
        });
        assertFalse(Globals.isPressDownload12);
    }

    /**
     * Reads the saved update-time list back through Gson. It checks the lesson ids in the given
     * order, each with a positive modified time. A list of a different length fails before the
     * loop.
     */
    private void assertSavedSections(int... sectionIds) {
        TestSupport.flushSaves();
        List<DataUpdateTime> saved = new Gson().fromJson(Helpers.getData(RuntimeEnvironment.getApplication(), "math_three_zip_info12.json"),
                new TypeToken<List<DataUpdateTime>>() {}.getType());
        assertEquals(sectionIds.length, saved.size());
        for (int i = 0; i < sectionIds.length; i++) {
            assertEquals(sectionIds[i], saved.get(i).getmLessonId());
            assertTrue(saved.get(i).mModifiedTime > 0);
        }
    }

    /**
     * Reads a TextView's current text by id.
     */
    private static String text(SettingActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }
}
