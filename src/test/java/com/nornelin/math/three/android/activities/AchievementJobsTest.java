/*
 * Checks MyAchievementActivity against records held by the backend. Each test signs in, stores
 * Point and Certificate records with SignedInScreens.saveRecord, and opens the screen with course
 * id 12 the way the drawer does. It then waits for the scroll view to show. The offline test
 * replaces Globals.queue with a Volley queue whose connections fail while a flag is set. That way
 * the same screen first shows its warning and then, after a tap, reloads successfully.
 */
package com.nornelin.math.three.android.activities;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: my achievements (MyAchievementActivity). */
@RunWith(RobolectricTestRunner.class)
public class AchievementJobsTest {

    @Before
    public void setUp() {
        SignedInScreens.freshStart();
    }

    @Test
    public void subscriptionsPointsAndCertificatesShowAndACertificateOpensItsPage() {
        // The demo account, id 1001, is marked paid before signing in, and the screen then lists
        // exactly one subscription.
        TestSupport.backend().account(1001).paid = true;
        TestSupport.signIn("demo@example.com", "123456");
        // The Point record for lecture 1011 holds 20, which shows below as the 20-point line.
        SignedInScreens.saveRecord("Point", 1011, 20);
        // The Certificate record's value, 10124, becomes the sectionId in the page that a tap on
        // the certificate opens.
        SignedInScreens.saveRecord("Certificate", 1012, 10124);

        MyAchievementActivity screen = open();
        SignedInScreens.waitVisible("the achievements", screen.findViewById(R.id.mScrollView));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.mLoading).getVisibility());
        assertEquals("Nguyễn Minh Anh", text(screen.findViewById(R.id.mName)));

        assertEquals(View.VISIBLE, screen.findViewById(R.id.subscriptionView).getVisibility());
        assertEquals("1", text(screen.findViewById(R.id.subscriptionNumber)));
        View subscription = only(screen, R.id.subList);
        assertEquals("Toán lớp 3 (1 tháng)", text(subscription.findViewById(R.id.subName)));
        // The start date is today's date in dd/MM/yyyy format. Only the prefix is checked, because
        // the end date depends on the plan.
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
        assertTrue(text(subscription.findViewById(R.id.subTime)).startsWith("Bắt đầu " + today + " hết hạn vào "));

        // The Point wallet is a score; the Certificate wallet's Balance is the section of its page.
        View point = only(screen, R.id.pointList);
        assertEquals("Toán lớp 3", text(point.findViewById(R.id.pointName)));
        assertEquals("Đạt được 20 điểm", text(point.findViewById(R.id.pointValue)));
        assertEquals("1", text(screen.findViewById(R.id.certificateNumber)));
        View certificate = only(screen, R.id.cerList);
        assertEquals("Chứng chỉ: Bài 2: Tìm số", text(certificate.findViewById(R.id.cerName)));

        certificate.performClick();
        // A tap on the certificate starts an ACTION_VIEW Intent built from userId 1001 and the
        // record's section 10124.
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://nornelin.com/hoc/course/certificate?userId=1001&sectionId=10124", page.getDataString());
    }

    @Test
    public void openedOfflineTheScreenShowsTheWarningWhoseTapReloadsTheWallets() {
        TestSupport.signIn("demo@example.com", "123456");
        SignedInScreens.saveRecord("Point", 1011, 20);
        SignedInScreens.saveRecord("Certificate", 1012, 10124);
        // The flag is read by createConnection on each request. While it is true, every request
        // fails with an IOException before anything is sent.
        final AtomicBoolean offline = new AtomicBoolean(true);
        // The old queue is stopped before it is replaced, so none of its dispatchers keeps
        // handling requests.
        Globals.queue.stop();
        // Only the queue the screen reaches through Globals.queue is replaced; the requests made
        // by TestSupport.http are not affected.
        Globals.queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication(), new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                if (offline.get()) throw new IOException("no connection");
                return super.createConnection(url);
            }
        });
        MyAchievementActivity screen = open();
        View warning = screen.findViewById(R.id.achieve_warning_text);
        SignedInScreens.waitVisible("the warning", warning);
        assertEquals("Không tải được thành tích. Chạm để thử lại.", text(warning));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.mLoading).getVisibility());
        // On failure the loading indicator and the content are both hidden, and only the warning
        // remains.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.mScrollView).getVisibility());

        // The connection comes back before the tap, so the reload the tap starts can succeed.
        offline.set(false);
        warning.performClick();
        // The tap hides the warning and shows the loading indicator at once, before any reply
        // arrives.
        assertEquals(View.GONE, warning.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mLoading).getVisibility());
        SignedInScreens.waitVisible("the achievements", screen.findViewById(R.id.mScrollView));
        assertEquals("Đạt được 20 điểm", text(only(screen, R.id.pointList).findViewById(R.id.pointValue)));
        assertEquals("1", text(screen.findViewById(R.id.certificateNumber)));
    }

    /** The screen as MainActivity's drawer opens it. */
    private static MyAchievementActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyAchievementActivity.class).putExtra("courseId", 12);
        return Robolectric.buildActivity(MyAchievementActivity.class, intent).setup().get();
    }

    private static View only(MyAchievementActivity screen, int listId) {
        ViewGroup list = (ViewGroup) screen.findViewById(listId);
        // Each list must hold exactly one entry, matching the one record of each kind stored
        // above.
        assertEquals(1, list.getChildCount());
        return list.getChildAt(0);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
