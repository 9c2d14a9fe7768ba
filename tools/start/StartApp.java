// The README's start command (not a test): starts the backend stand-in, starts the app from its
// launcher activity under Robolectric, follows each screen to the one it opens, prints the
// activity it reaches and writes a screenshot of it to target/start-screen.png.
//   mvn -B test -Dtest=StartApp
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.nornelin.math.three.android.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.backend.BackendStub;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        BackendStub backend = BackendStub.start(Integer.getInteger("backend.port", BackendStub.DEFAULT_PORT));
        System.out.println("backend stand-in: " + backend.baseUrl());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.nornelin.math.three.android", SplashScreenActivity.class.getName());
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        while (true) {
            // Each round advances the main looper by 30 × 100 ms = 3 s of simulated time, while
            // the 20 ms real sleeps (600 ms in total) give other threads time to post their
            // results.
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            // Taking the next started intent also consumes it, so a null here means the current
            // screen opened nothing within the 3 s window and is where the loop stops.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                break;
            }
            System.out.println(activity.getClass().getSimpleName() + " -> " + next.getComponent().getShortClassName());
            // The next activity is built with the same intent it was started with, so any extras
            // in that intent reach it.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
        System.out.println("Reached: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at exactly 480 × 800 gives the views a real size, since an
        // unlaid-out decor view would draw nothing into the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start-screen.png");
        // This creates target/ if it is absent, because the output stream cannot create missing
        // folders.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
        BackendStub.stop();
    }
}
