package com.nornelin.math.three.android;

import android.os.AsyncTask;
import android.os.Looper;

import com.google.gson.Gson;
import com.nornelin.math.three.android.objects.NorneLinProfile;
import com.nornelin.math.three.android.objects.Token;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.backend.BackendStub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the backend stand-in, waiting for background work, a signed-in user. */
public final class TestSupport {
    private TestSupport() {
    }

    /** The backend stand-in on the port the app is pointed at (-Dmath.backend), with its seeded data. */
    public static BackendStub backend() {
        BackendStub backend = BackendStub.start(Integer.getInteger("backend.port", BackendStub.DEFAULT_PORT));
        backend.reset();
        return backend;
    }

    /** Runs the main looper while background work (Volley, tasks, the server) goes on, until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Moves the main looper's clock on, running what falls due. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits until every file that Helpers.saveData queued is written. */
    public static void flushSaves() {
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                fail("saveData did not finish");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric's MediaPlayer plays any source as a 1 s sound. */
    public static void playableMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
    }

    /** Signs in at the stand-in the way the app's login does and keeps the token and profile in Globals. */
    public static void signIn(String user, String password) {
        Gson gson = new Gson();
        String appId = "appId=" + Helpers.APP_ID;
        Globals.token = gson.fromJson(http("POST", Helpers.LOGIN_API + "?" + appId,
                "UserName=" + encode(user) + "&Password=" + encode(password)), Token.class);
        Globals.profile = gson.fromJson(http("GET", Helpers.PROFILE_API + "?" + appId + "&tokenId="
                + Globals.token.getTokenId(), null), NorneLinProfile.class);
        Globals.profile.setCourseId(12);
        Globals.SaveTokenToLocal();
        Globals.SaveProfileToLocal();
        flushSaves();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A request to the stand-in, sent plainly (no gzip), for what a test sets up or checks. */
    public static String http(String method, String url, String form) {
        return new String(fetch(method, url, form), StandardCharsets.UTF_8);
    }

    public static byte[] fetch(String method, String url, String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toByteArray();
            }
        } catch (Exception e) {
            throw new AssertionError(method + " " + url, e);
        }
    }
}
