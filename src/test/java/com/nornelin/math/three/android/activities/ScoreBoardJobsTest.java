/*
 * Robolectric tests of WalletActivity, the course score board, against the stub backend. Each test
 * signs in as a stub user, opens the board for course 12 and waits for the list to show. assertRow
 * then renders one adapter row and checks its rank, name, points text and background; the
 * signed-in user's row uses popupNoteColor, and the other rows seen here use odd. The tests cover
 * a failed load and its tap-to-retry, a local Point wallet appended when the server's board lacks
 * the user, and a lecture's Point record moving the user up.
 */
package com.nornelin.math.three.android.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.MainActivity;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.TestSupport;
import com.nornelin.math.three.android.objects.Lecture;
import com.nornelin.math.three.android.objects.Section;
import com.nornelin.math.three.android.objects.Wallet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import stubs.backend.BackendStub;

import static org.junit.Assert.assertEquals;

/** Job 19: the score board (WalletActivity). */
@RunWith(RobolectricTestRunner.class)
public class ScoreBoardJobsTest {

    @Before
    public void setUp() {
        // Restarts the stub backend and clears the Globals statics before each test.
        SignedInScreens.freshStart();
    }

    @Test
    public void boardRanksThePointWalletsMarksTheOwnRowAndRetriesAfterAFailure() {
        TestSupport.signIn("ngoc@example.com", "123456");
        // With the backend down, the board load fails and the warning shows instead of the list.
        BackendStub.stop();
        WalletActivity board = open();
        TextView warning = (TextView) board.findViewById(R.id.wallet_warnning_text);
        SignedInScreens.waitVisible("the warning", warning);
        assertEquals("Không tải được bảng xếp hạng. Chạm để thử lại.", warning.getText().toString());
        assertEquals("Bảng xếp hạng Toán Mầm non", board.getTitle().toString());
        assertEquals(View.GONE, board.findViewById(R.id.score_board_progress).getVisibility());

        TestSupport.backend();
        // Tapping the warning retries at once: it hides and the progress bar shows before the
        // reply arrives.
        warning.performClick();
        assertEquals(View.GONE, warning.getVisibility());
        assertEquals(View.VISIBLE, board.findViewById(R.id.score_board_progress).getVisibility());
        ListView list = waitForBoard(board);
        // Rows run from the highest Point balance down, and the signed-in user ranks first here.
        assertEquals(2, list.getAdapter().getCount());
        assertRow(list, 0, "1", "Trần Bảo Ngọc", "45 điểm", R.color.popupNoteColor);
        assertRow(list, 1, "2", "Lê Gia Huy", "15 điểm", R.color.odd);
    }

    /** Only the user's own Point wallet of this course is appended, ranked "...", when the server's board lacks it. */
    @Test
    public void theLocalPointWalletIsAppendedWhenTheBoardLacksTheUser() {
        TestSupport.signIn("demo@example.com", "123456");
        // Only the first of these three wallets is a Point wallet for course 12. The second is for
        // course 4 and the third is a Certificate.
        Globals.globalWallets = new Gson().fromJson("[{UserId:1001,CourseId:12,Type:'Point',Balance:7,Name:'Nguyễn Minh Anh'},"
                + "{UserId:1001,CourseId:4,Type:'Point',Balance:99},{UserId:1001,CourseId:12,Type:'Certificate',Balance:10124}]",
                new TypeToken<ArrayList<Wallet>>() {}.getType());
        ListView list = waitForBoard(open());
        // The two server rows plus the appended one, which is ranked "..." rather than given a
        // number.
        assertEquals(3, list.getAdapter().getCount());
        assertRow(list, 1, "2", "Lê Gia Huy", "15 điểm", R.color.odd);
        assertRow(list, 2, "...", "Nguyễn Minh Anh", "7 điểm", R.color.popupNoteColor);
    }

    /** The server's rule: a Point record saved by a lecture moves the user up the board; the own row is never added twice. */
    @Test
    public void aPointRecordFromALectureRaisesTheUsersPlace() {
        TestSupport.signIn("huy@example.com", "123456");
        MainActivity main = SignedInScreens.openMain();
        Intent toBoard = SignedInScreens.fromDrawer(main, R.id.nav_score_board, WalletActivity.class);
        // Opens the board through the drawer's intent. This user starts second at 15.
        ListView list = waitForBoard(Robolectric.buildActivity(WalletActivity.class, toBoard).setup().get());
        assertEquals(2, list.getAdapter().getCount());
        assertRow(list, 1, "2", "Lê Gia Huy", "15 điểm", R.color.popupNoteColor);

        Section section = Globals.sections12.get(0);
        Lecture lecture = section.getChildren().get(1);
        Globals.setCurrentSectionLearning(section);
        final LectureActivity lectureActivity = Robolectric.buildActivity(LectureActivity.class,
                new Intent(main, LectureActivity.class).putExtra("Lecture", lecture)).setup().get();
        // Adding 40 to the user's 15 gives the 55 waited for below, and SaveCourse sends the
        // record.
        lectureActivity.addPoint(40);
        lectureActivity.SaveCourse(lecture.getChildren().get(0));
        // Polls until the wallets read back after the save hold a Point balance of 55.
        TestSupport.waitFor("the user's wallets read back after the lecture", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Wallet w : Globals.getGlobalWallets()) if ("Point".equals(w.getType()) && w.getBalance() == 55) return true;
                return false;
            }
        });

        // A new board from the same intent ranks the user first, 55 over 45, with still only one
        // own row.
        list = waitForBoard(Robolectric.buildActivity(WalletActivity.class, toBoard).setup().get());
        assertEquals(2, list.getAdapter().getCount());
        assertRow(list, 0, "1", "Lê Gia Huy", "55 điểm", R.color.popupNoteColor);
        assertRow(list, 1, "2", "Trần Bảo Ngọc", "45 điểm", R.color.odd);
    }

    /** The board as MainActivity's drawer opens it. */
    private static WalletActivity open() {
        // courseId 12 is the course whose board opens.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WalletActivity.class).putExtra("courseId", 12);
        return Robolectric.buildActivity(WalletActivity.class, intent).setup().get();
    }

    private static ListView waitForBoard(WalletActivity board) {
        ListView list = (ListView) board.findViewById(R.id.score_board_list);
        SignedInScreens.waitVisible("the board", list);
        // The progress bar is hidden once the list shows.
        assertEquals(View.GONE, board.findViewById(R.id.score_board_progress).getVisibility());
        return list;
    }

    private static void assertRow(ListView list, int position, String rank, String name, String points, int color) {
        // Builds a fresh row with no convertView, then compares its three texts and its
        // ColorDrawable background with the resolved colour. A background of another drawable type
        // fails the cast.
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(rank, ((TextView) row.findViewById(R.id.score_board_item_order)).getText().toString());
        assertEquals(name, ((TextView) row.findViewById(R.id.score_board_item_name)).getText().toString());
        assertEquals(points, ((TextView) row.findViewById(R.id.score_board_item_point)).getText().toString());
        assertEquals(ContextCompat.getColor(list.getContext(), color), ((ColorDrawable) row.getBackground()).getColor());
    }
}
