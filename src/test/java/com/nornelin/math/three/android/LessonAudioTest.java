/*
 * Robolectric tests for lesson audio: a flash card's sound streamed from the stub CDN and kept on
 * disk, the kept copy played after the backend stops, the right and wrong sounds from assets, and
 * a missing file failing in both DownloadingTask and AudioStreamWorkerTask. setUp installs a file
 * descriptor transform that names each data source the shadow player receives by its first 1024
 * bytes. playing builds the same name from the expected bytes and compares it with
 * Helpers.mediaPlayer's data source. A sound is therefore recognised by its content, whether it
 * came from a stream, a file or an asset. The helpers at the end read assets and load a lecture
 * through the sections API.
 */
package com.nornelin.math.three.android;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornelin.math.three.android.activities.LectureActivity;
import com.nornelin.math.three.android.custom.AudioStreamWorkerTask;
import com.nornelin.math.three.android.custom.DownloadingTask;
import com.nornelin.math.three.android.interfaces.AsyncResponse;
import com.nornelin.math.three.android.interfaces.OnCacheCallback;
import com.nornelin.math.three.android.objects.Lecture;
import com.nornelin.math.three.android.objects.Section;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.backend.BackendStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: lesson audio through Helpers.playAudio, its kept copy, and the right/wrong sounds. */
@RunWith(RobolectricTestRunner.class)
public class LessonAudioTest {
    /**
     * CDN path of the card's sound. The kept copy lives under this same path, below "unzipped" in
     * the files dir.
     */
    private static final String CONG = "/data/math3/audio/cong.mp3";

    @Before
    public void setUp() {
        TestSupport.backend();
        TestSupport.playableMedia();
        // Helpers.mediaPlayer is a shared static. Clearing it stops a player left from an earlier
        // test from satisfying playing.
        Helpers.mediaPlayer = null;
        // A sound the player is given is known by its first bytes, wherever it is read from.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // Only 1024 bytes from the descriptor's offset are read. A shorter sound leaves
                // the rest as zeros, and sound pads the expected bytes the same way, so both names
                // match.
                ByteBuffer head = ByteBuffer.allocate(1024);
                try {
                    // Reading at the given offset means an asset stored inside a larger file is
                    // named by its own bytes, not by the bytes at the start of that file.
                    new FileInputStream(fd).getChannel().read(head, offset);
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
                return sound(head.array());
            }
        });
    }

    @Test
    public void flashCardAudioPlaysAndItsKeptCopyPlaysOffline() throws Exception {
        TestSupport.signIn(BackendStub.DEMO_USER, BackendStub.DEMO_PASSWORD);
        // As SectionActivity.gotoLecture opens a lecture; its first item is a flash card with a sound.
        Activity lecture = Robolectric.buildActivity(LectureActivity.class,
                new Intent().putExtra("Lecture", lecture(1011))).setup().get();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Reports the TextToSpeech engine ready through the listener the lecture registered. The
        // 2500 ms of idling after it lets the first card's sound start.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TestSupport.idle(2500);
        // The expected bytes are fetched from the stub itself, so the check follows whatever file
        // the stub serves.
        byte[] cong = TestSupport.fetch("GET", Globals.CDN + CONG, null);
        TestSupport.waitFor("the card's sound", playing(cong));

        // The kept copy is written in the background. Waiting for its length to reach the fetched
        // size, and then comparing every byte, checks that it was written whole.
        final File copy = new File(lecture.getFilesDir(), "unzipped" + CONG);
        final int size = cong.length;
        TestSupport.waitFor("the kept copy", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return copy.length() == size;
            }
        });
        assertArrayEquals(cong, Files.readAllBytes(copy.toPath()));

        // Once the sound has ended, offline and with the stream cache gone, the speaker plays the kept copy.
        TestSupport.idle(1000);
        // The sound has ended. Stopping the backend and emptying the cache dir leaves the kept
        // copy as the only place the speaker can play from.
        assertFalse(Helpers.mediaPlayer.isPlaying());
        BackendStub.stop();
        for (File f : lecture.getCacheDir().listFiles()) {
            f.delete();
        }
        lecture.findViewById(R.id.fcSpeaker).performClick();
        TestSupport.waitFor("the kept copy's sound", playing(cong));
    }

    @Test
    public void rightAndWrongSoundsPlayFromTheAssets() throws Exception {
        // A plain Activity is enough, since playAudioAssets only needs it to reach the assets.
        // true picks sounds/right.mp3 and false picks sounds/wrong.mp3.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Helpers.playAudioAssets(activity, true);
        // Checked at once, not through waitFor, so the asset sound must already be playing when
        // playAudioAssets returns.
        assertTrue(playing(asset(activity, "sounds/right.mp3")).call());
        Helpers.playAudioAssets(activity, false);
        assertTrue(playing(asset(activity, "sounds/wrong.mp3")).call());
    }

    @Test
    public void aMissingFileEndsInAnErrorAndLeavesNoFile() throws Exception {
        // A path the stub CDN does not serve.
        String missing = Globals.CDN + "/data/math3/audio/none.mp3";
        File dir = new File(Globals.instance.getFilesDir(), "unzipped/data/math3/audio");
        final List<String> result = new ArrayList<>();
        // The download answers through the String[] overload of processFinish. A failure must give
        // exactly one "error" entry and leave no file named none.mp3 behind.
        new DownloadingTask(missing, "none.mp3", dir, new AsyncResponse() {
            @Override
            public void processFinish(String[] output) {
                result.addAll(Arrays.asList(output));
            }

            @Override
            public void processFinish(ArrayList<Section> output) {
            }
        }).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        TestSupport.waitFor("the download's answer", nonEmpty(result));
        assertEquals(Arrays.asList("error"), result);
        assertFalse(new File(dir, "none.mp3").exists());

        final List<String> stream = new ArrayList<>();
        // The stream task answers through OnCacheCallback. For the same missing URL it must call
        // onError once and never onSuccess.
        new AudioStreamWorkerTask(Globals.instance, new OnCacheCallback() {
            @Override
            public void onSuccess(FileInputStream fis) {
                stream.add("success");
            }

            @Override
            public void onError() {
                stream.add("error");
            }
        }).execute(missing);
        TestSupport.waitFor("the stream's answer", nonEmpty(stream));
        assertEquals(Arrays.asList("error"), stream);
    }

    /* ----------------------------------------------------------------------------------------- */

    private static String sound(byte[] bytes) {
        // copyOf to 1024 pads shorter arrays with zeros and cuts longer ones, matching what the
        // transform reads from a descriptor.
        return Arrays.toString(Arrays.copyOf(bytes, 1024));
    }

    private static Callable<Boolean> playing(final byte[] expected) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // True only when a player exists, is playing, and its data source equals the one
                // built from the expected bytes through the same naming.
                return Helpers.mediaPlayer != null && Helpers.mediaPlayer.isPlaying()
                        && DataSource.toDataSource(sound(expected)).equals(shadowOf(Helpers.mediaPlayer).getDataSource());
            }
        };
    }

    private static Callable<Boolean> nonEmpty(final List<String> list) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !list.isEmpty();
            }
        };
    }

    private static byte[] asset(Activity activity, String name) throws IOException {
        try (InputStream in = activity.getAssets().open(name)) {
            return read(in);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies in 8192-byte chunks until read returns 0 or -1.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Lecture lecture(int id) throws IOException {
        // Builds the same sections request the app sends: course 12, an empty type, the signed-in
        // token and the app id. A sign-in must come first, because Globals.token is read here.
        String url = Helpers.SECTIONS_API + "?courseId=12&type=&token=" + Globals.token.getTokenId() + "&appId=" + Helpers.APP_ID;
        List<Section> sections = new Gson().fromJson(TestSupport.http("GET", url, null), new TypeToken<List<Section>>() {
        }.getType());
        for (Section s : sections) {
            for (Lecture l : s.getChildren()) {
                // A lecture is matched by getSectionId, which holds the lecture's own id (1011
                // here), not its parent section's id.
                if (l.getSectionId() == id) return l;
            }
        }
        throw new AssertionError("no lecture " + id);
    }
}
