/*
 * Plays lectures in LectureActivity and checks both what the screens show and what reaches the
 * server. setUp signs in and loads the home data (user records, course 12's sections and
 * bookmarks) into Globals. Tests take lectures from those sections and step through their item
 * fragments with next, tap, grade, fill and match. These helpers move the main looper's clock by
 * fixed amounts that match the screen's delays. View lookups go only through the fragment
 * currently in R.id.frame_layout. Media runs on Robolectric shadows: any sound lasts 1 s,
 * text-to-speech initialisation is fired by hand, and recognizer results are injected. Saved
 * Point, Progress, Certificate and Favourite values are read back from the server with record().
 */
package com.nornelin.math.three.android.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.TestSupport;
import com.nornelin.math.three.android.fragments.ConversationFragment;
import com.nornelin.math.three.android.fragments.FillQuestionFragment;
import com.nornelin.math.three.android.objects.Item;
import com.nornelin.math.three.android.objects.Lecture;
import com.nornelin.math.three.android.objects.Section;
import com.nornelin.math.three.android.objects.UserCourse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13-16: doing a lecture, its check point, bookmarking a flash card, speaking an answer. */
@RunWith(RobolectricTestRunner.class)
public class LectureJobsTest {
    /**
     * The demo user's account id, used for backend.account and expireTokens.
     */
    static final int DEMO = 1001;
    /**
     * Kept from setUp so that a test can change the account or expire its tokens.
     */
    BackendStub backend;

    @Before
    public void setUp() {
        backend = TestSupport.backend();
        TestSupport.playableMedia();
        TestSupport.signIn("demo@example.com", "123456");
        // Home data is loaded after sign-in, because homeLoaded needs Globals.token for its
        // queries.
        homeLoaded();
        // Cleared so that the sound checks read the player this test creates, not one left over
        // from an earlier test.
        Helpers.mediaPlayer = null;
        // the sound an asset plays is told by where it starts in the app's package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    /** Job 13: from its section's card, a lecture steps through its items and finishing saves Point and Progress. */
    @Test
    public void aLectureFromItsSectionIsDoneAndSaved() {
        Section section = section(101);
        Globals.setGlobalSection(section);
        Globals.setCurrentSectionLearning(section);
        SectionActivity sections = Robolectric.buildActivity(SectionActivity.class,
                new Intent().putExtra("Section", section)).setup().get();
        // 100 ms of looper time lets SectionActivity put its lecture pages in place before card()
        // looks for them.
        TestSupport.idle(100);
        card(sections, 1011).findViewById(R.id.lectureImage).performClick();
        // The request Intent is kept so that the lecture's result can be delivered back to
        // SectionActivity further down.
        Intent opened = shadowOf(sections).getNextStartedActivityForResult().intent;
        LectureActivity lecture = start(opened);

        // Back shows the exit dialog. Its negative button keeps the lecture open.
        lecture.onBackPressed();
        exitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(lecture.isFinishing());

        // The items are passed in the lecture's order: a flash card, an article, a single-choice
        // question, a two-answer question, a fill question and a matching question.
        next(lecture, R.id.fcNextButton);
        next(lecture, R.id.articleNextBtn);
        tap(lecture, "382");
        grade(lecture, R.id.cqNextButton, true);
        tap(lecture, "20 + 30");
        tap(lecture, "80 - 30");
        grade(lecture, R.id.cbqNextButton, true);
        fill(lecture, true);
        match(lecture, true);

        assertTrue(lecture.isFinishing());
        Intent result = shadowOf(lecture).getResultIntent();
        assertTrue(result.getBooleanExtra("finishLecture", false));
        TestSupport.waitFor("the save chain", () -> record("Progress", 101) == 1 && Globals.getPointOfLecture(1011) > 0);
        // The expected points are written as six terms, one for each item passed: 1 + 1 + 10 × 4 =
        // 42.
        assertEquals(1 + 1 + 10 + 10 + 10 + 10, record("Point", 1011));
        shadowOf(sections).receiveResult(opened, Activity.RESULT_OK, result);
        // Once the result is back, the lecture's card shows full progress.
        assertEquals(100, ((ProgressBar) card(sections, 1011).findViewById(R.id.lecture_progress)).getProgress());
    }

    /** Job 14 (and TTS of job 16): the check point scores, sounds, certifies and learns again. */
    @Test
    public void theCheckPointScoresCertifiesAndLearnsAgain() throws Exception {
        backend.account(DEMO).paid = true;
        // Home data is loaded again after the account is marked paid, so Globals holds the
        // sections as the paid account receives them.
        homeLoaded();
        LectureActivity lecture = open(1012);
        next(lecture, R.id.articleNextBtn);
        for (String word : new String[]{"125", "251", "512", "521"}) tap(lecture, word);
        // Each tapped word is spoken through text-to-speech, in the order it was tapped.
        assertEquals(Arrays.asList("125", "251", "512", "521"),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
        grade(lecture, R.id.woNextBtn, true);
        for (String word : new String[]{"24", "46", "68"}) tap(lecture, word);
        grade(lecture, R.id.wcqNextButton, true);

        // Both questions were answered right, and the score reads 21.
        assertEquals("Điểm của bạn: 21", text(lecture, R.id.checkPointScore));
        // asset() builds the same DataSource the player gets for the correct-answer sound, so the
        // two compare equal.
        assertEquals(asset(lecture, "sounds/correct.mp3"), shadowOf(Helpers.mediaPlayer).getDataSource());
        // the certificate is no lecture with points: one of section 101's two lectures is done
        TestSupport.waitFor("the score, the certificate and the section's progress",
                () -> record("Point", 1012) == 21 && record("Certificate", 1012) == 10124 && record("Progress", 101) == 1);

        // Learning again restarts the check point at its first item after 1.3 s, with the progress
        // bar still full.
        find(lecture, R.id.checkPointAgainBtn).performClick();
        TestSupport.idle(1300);
        assertTrue(current(lecture) instanceof ConversationFragment);
        assertEquals(100, ((ProgressBar) lecture.findViewById(R.id.lecture_progress)).getProgress());
        next(lecture, R.id.articleNextBtn);
        // The reversed order and the single wrong tap below make both answers wrong, and the score
        // drops to 1, which is also what the server then holds.
        for (String word : new String[]{"521", "512", "251", "125"}) tap(lecture, word);
        grade(lecture, R.id.woNextBtn, false);
        tap(lecture, "13");
        grade(lecture, R.id.wcqNextButton, false);
        assertEquals("Điểm của bạn: 1", text(lecture, R.id.checkPointScore));
        assertEquals(asset(lecture, "sounds/wrong_1.mp3"), shadowOf(Helpers.mediaPlayer).getDataSource());
        TestSupport.waitFor("the lower score", () -> record("Point", 1012) == 1);
    }

    /** Job 15: the star adds and removes the Favourite record; the bookmarks are rebuilt from the records. */
    @Test
    public void theStarBookmarksAFlashCard() {
        LectureActivity lecture = open(1011);
        MenuItem star = toolbar(lecture.getWindow().getDecorView()).getMenu().findItem(R.id.action_bookmark);
        assertTrue(star.isVisible());

        // Three toggles: add, remove, add. Each value is the Favourite record's DataValue expected
        // after that toggle.
        for (int value : new int[]{1, 0, 1}) {
            lecture.onOptionsItemSelected(star);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.waitFor("the favourite", () -> record("Favourite", 10111) == value);
            // After each toggle, the star's title offers the opposite action.
            assertEquals(lecture.getString(value == 1 ? R.string.un_book_mark : R.string.book_mark), star.getTitle().toString());
            // The bookmarks are rebuilt from the server's records, so their count equals the
            // record's value.
            homeLoaded();
            assertEquals(value, Globals.getBookmarks().size());
            TestSupport.idle(2000);
        }
        // After the final add, the one bookmark is flash card 10111.
        assertEquals(10111, Globals.getBookmarks().get(0).getSectionId());

        next(lecture, R.id.fcNextButton);
        // The star is shown only while a flash card is on screen.
        assertFalse(star.isVisible());
        shadowOf(lecture).clickMenuItem(android.R.id.home);
        exitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(100);
        assertTrue(lecture.isFinishing());
        // Leaving through the home button and the exit dialog reports the lecture as not finished.
        assertFalse(shadowOf(lecture).getResultIntent().getBooleanExtra("finishLecture", true));
    }

    /** Job 16: the voice question hears the answer through the speech recognizer and grades it. */
    @Test
    public void aSpokenAnswerIsHeardAndGraded() {
        // as on a device, a call that the player's state does not allow puts it in its error state
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // Lecture 1021 begins with a video. Under playableMedia it lasts 1 s, after which its Next
        // button appears.
        LectureActivity lecture = open(1021);
        TestSupport.waitFor("the video to play to its end", () -> find(lecture, R.id.video_next_btn).getVisibility() == View.VISIBLE);
        next(lecture, R.id.video_next_btn);
        // The answer is spelled one letter at a time inside the cross question's source area.
        for (char letter : "muoihai".toCharArray()) tapIn(lecture, R.id.crossSourceLayout, String.valueOf(letter));
        grade(lecture, R.id.crossNextBtn, true);

        find(lecture, R.id.vqMic).performClick();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        ShadowSpeechRecognizer shadow = Shadow.extract(recognizer);
        // The recognizer is started for US English.
        assertEquals("en_US", shadow.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        speak(shadow, "Twelve!");
        // The recognized words are shown as the hint before grading.
        assertEquals("Twelve!", text(lecture, R.id.vqHint));
        grade(lecture, R.id.vqNextButton, true);
        assertEquals("Điểm của bạn: 21", text(lecture, R.id.checkPointScore));
    }

    /** The save chain's error path: the server refuses the score and its message is shown. */
    @Test
    public void aRefusedSaveShowsTheServersMessage() {
        // The lecture is cut down to the single item 10113, so grading it ends the lecture and
        // starts the save chain.
        LectureActivity lecture = open(lectureOf(1011, 10113));
        // Tokens are expired only after the lecture is open, so only the save is refused.
        backend.expireTokens(DEMO);
        tap(lecture, "382");
        grade(lecture, R.id.cqNextButton, true);
        TestSupport.waitFor("the server's message", () -> "Phiên đăng nhập đã hết hạn, vui lòng đăng nhập lại.".equals(toast()));
        // The lecture still reports itself finished even though the save was refused.
        assertTrue(shadowOf(lecture).getResultIntent().getBooleanExtra("finishLecture", false));
    }

    /** Without a stored token the last item still ends the lecture; nothing is saved. */
    @Test
    public void withoutATokenTheLastItemEndsTheLecture() {
        LectureActivity lecture = open(lectureOf(1011, 10113));
        // The token is cleared after opening, when grading the last item is all that remains.
        Globals.token = null;
        tap(lecture, "382");
        grade(lecture, R.id.cqNextButton, true);
        assertTrue(shadowOf(lecture).getResultIntent().getBooleanExtra("finishLecture", false));
    }

    /** Job 13: an article's image given by its full address on the web host is loaded from the CDN. */
    @Test
    public void anArticlesImageOnTheWebHostComesFromTheCdn() {
        Lecture article = lectureOf(1011, 10112);
        Item item = article.getChildren().get(0);
        // The image's relative /data/ path is rewritten to a full address on the web host. The
        // page must still load it from Globals.CDN.
        item.setDescription(item.getDescription().replace("src=\"/data/", "src=\"https://wa.mathcourse.example/data/"));
        LectureActivity lecture = open(article);
        String page = shadowOf((android.webkit.WebView) find(lecture, R.id.articleDescription)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<img src=\"" + Globals.CDN + "/data/math3/img/dat-tinh.png\"/>"));
    }

    // ------------------------------------------------------------------ shared by the lecture tests

    /** What MainActivity leaves behind on the home screen: the user's records, course 12's sections, the bookmarks. */
    static void homeLoaded() {
        // The same query that record() uses. It needs Globals.token, so a user must be signed in.
        String query = "?token=" + Globals.token.getTokenId() + "&courseId=12&type=&appId=" + Helpers.APP_ID;
        Globals.getProfile(get(Helpers.USERCOURSES_API + query));
        List<Section> sections = new Gson().fromJson(get(Helpers.SECTIONS_API + query), new TypeToken<List<Section>>() {
        }.getType());
        // The cast works because Gson builds an ArrayList for a List type.
        Globals.setSections((ArrayList<Section>) sections);
        Globals.findBookmarkList();
    }

    static Section section(int id) {
        // The search is linear over Globals.getSections(), and an unknown id fails the test.
        for (Section section : Globals.getSections()) if (section.getSectionId() == id) return section;
        throw new AssertionError("no section " + id);
    }

    static Lecture lecture(int id) {
        for (Section section : Globals.getSections()) {
            // Every section's lectures are searched, so a lecture id is enough to find it.
            for (Lecture lecture : section.getChildren()) if (lecture.getSectionId() == id) return lecture;
        }
        throw new AssertionError("no lecture " + id);
    }

    /** The lecture with only the given items of its own (an item may come twice). */
    static Lecture lectureOf(int lectureId, int... itemIds) {
        Lecture lecture = lecture(lectureId);
        ArrayList<Item> items = new ArrayList<>();
        // The outer loop runs over the requested ids, so the items follow the argument order, and
        // a repeated id adds the item again.
        for (int id : itemIds) for (Item item : lecture.getChildren()) if (item.getSectionId() == id) items.add(item);
        // The Lecture object inside Globals' sections is changed in place. Later lookups in the
        // same test see the cut-down list until homeLoaded runs again.
        lecture.setChildren(items);
        return lecture;
    }

    /** Opens the lecture the way SectionActivity does, for the section it belongs to. */
    static LectureActivity open(int lectureId) {
        return open(lecture(lectureId));
    }

    static LectureActivity open(Lecture lecture) {
        // The lecture's parent section becomes the current section, just as SectionActivity sets
        // it.
        Globals.setCurrentSectionLearning(section(lecture.getParentId()));
        return start(new Intent(RuntimeEnvironment.getApplication(), LectureActivity.class).putExtra("Lecture", lecture));
    }

    /** Starts LectureActivity; its content shows 2 s after text-to-speech is ready. */
    static LectureActivity start(Intent intent) {
        LectureActivity lecture = Robolectric.buildActivity(LectureActivity.class, intent).setup().get();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Robolectric does not initialise text-to-speech by itself, so success is reported by
        // hand.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // 2.1 s covers the 2 s delay before the content shows.
        TestSupport.idle(2100);
        return lecture;
    }

    static View card(SectionActivity sections, int lectureId) {
        for (Fragment page : sections.getSupportFragmentManager().getFragments()) {
            // Each page's "lecture" argument identifies its card. If no page matches, the test
            // fails.
            if (((Lecture) page.getArguments().getSerializable("lecture")).getSectionId() == lectureId) return page.getView();
        }
        throw new AssertionError("no card for " + lectureId);
    }

    static Fragment current(LectureActivity lecture) {
        // Only the item fragment currently in frame_layout is searched, so a view from an earlier
        // item cannot be found.
        return lecture.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    static View find(LectureActivity lecture, int id) {
        View view = current(lecture).getView().findViewById(id);
        // The message names the fragment that lacks the view.
        assertNotNull(current(lecture) + " has no view " + id, view);
        return view;
    }

    static String text(LectureActivity lecture, int id) {
        return ((TextView) find(lecture, id)).getText().toString();
    }

    /** Waits out the 2 s a card stays, then goes on. */
    static void next(LectureActivity lecture, int button) {
        // The 2 s wait is spent before the click; the 300 ms afterwards lets the next item replace
        // the current one.
        TestSupport.idle(2000);
        click(lecture, button);
        TestSupport.idle(300);
    }

    static void click(LectureActivity lecture, int id) {
        View view = find(lecture, id);
        // A disabled or hidden button fails the test instead of being clicked silently.
        assertTrue(view + " is not enabled", view.isEnabled() && view.getVisibility() == View.VISIBLE);
        view.performClick();
    }

    /** Taps the visible answer, word or letter that shows this text. */
    static void tap(LectureActivity lecture, String text) {
        View view = findText(current(lecture).getView(), text);
        assertNotNull("no \"" + text + "\" to tap", view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        TestSupport.idle(50);
    }

    /** Taps the visible text inside the view with this id. */
    static void tapIn(LectureActivity lecture, int id, String text) {
        // Unlike tap, the found view is clicked directly, without climbing to its parents.
        View view = findText(find(lecture, id), text);
        assertNotNull("no \"" + text + "\" to tap", view);
        view.performClick();
        TestSupport.idle(50);
    }

    static Toolbar toolbar(View root) {
        if (root instanceof Toolbar) return (Toolbar) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Toolbar found = toolbar(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static View findText(View root, String text) {
        // Views that are not visible, and everything under them, are skipped, so an answer that
        // has been used or hidden cannot match.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Next grades; the popup tells right or wrong (the note only when wrong); a tap on Next, under the popup, goes on. */
    static void grade(LectureActivity lecture, int next, boolean right) {
        click(lecture, next);
        // The popup appears within the 2 s after grading.
        TestSupport.idle(2000);
        popupSays(lecture, right);
        // A real touch is used here, not performClick, because the popup covers Next and has to
        // let the tap through.
        touch(lecture, next);
        TestSupport.idle(300);
    }

    /** A finger's tap at the middle of the view, through the window: a view on top of it takes the touch. */
    static void touch(LectureActivity lecture, int id) {
        View view = find(lecture, id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The middle of the view in window coordinates. Dispatching from the decor view delivers
        // the touch to whatever is topmost at that point.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = lecture.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void popupSays(LectureActivity lecture, boolean right) {
        assertEquals(View.VISIBLE, find(lecture, R.id.popupLayout).getVisibility());
        String title = text(lecture, R.id.popupTitle);
        // The title must be one of the stock right or wrong messages, whichever is expected.
        assertTrue(title, Arrays.asList(right ? Helpers.correctMessages : Helpers.wrongMessages).contains(title));
        // The note under the title is visible only after a wrong answer.
        assertEquals(right ? View.GONE : View.VISIBLE, find(lecture, R.id.popupDesc).getVisibility());
    }

    /** The fill question's page script, which reports to the fragment through JSInterface. */
    static FillQuestionFragment.JavaScriptInterface fillPage(LectureActivity lecture) {
        // The interface object is the one the fragment registered on its WebView under the name
        // JSInterface.
        return (FillQuestionFragment.JavaScriptInterface) shadowOf((android.webkit.WebView) find(lecture, R.id.fillDescription))
                .getJavascriptInterface("JSInterface");
    }

    /** Fills the blank as the page does, then grades: the fragment asks the page, which answers. */
    static void fill(LectureActivity lecture, boolean right) {
        // The page's report is simulated, which enables Next.
        fillPage(lecture).isFilled(true);
        TestSupport.idle(100);
        click(lecture, R.id.fillNextBtn);
        TestSupport.idle(800);
        // Next makes the fragment call the page's checkFill function through the WebView.
        assertEquals("javascript:checkFill()", shadowOf((android.webkit.WebView) find(lecture, R.id.fillDescription)).getLastLoadedUrl());
        // The page's reply arrives through getResult, which grades the answer.
        fillPage(lecture).getResult(right);
        TestSupport.idle(1000);
        popupSays(lecture, right);
        touch(lecture, R.id.fillNextBtn);
        TestSupport.idle(300);
    }

    /** Puts each word the matching question offers on its own operation, or each on another one. */
    static void match(LectureActivity lecture, boolean right) {
        List<String> operations = Arrays.asList("326 + 4", "400 - 20", "150 + 150");
        List<String> results = Arrays.asList("330", "380", "300");
        for (int i = 0; i < 3; i++) {
            // The question shows a result, and its index selects the operation. For example, 380
            // has index 1, so a right answer picks "400 - 20" and a wrong one picks "150 + 150",
            // at index (1 + 1) % 3 = 2.
            int at = results.indexOf(text(lecture, R.id.questionText));
            // The parent of the found text is the grid cell, and its image is what takes the tap.
            View cell = (View) findText(find(lecture, R.id.matchingGridView), operations.get(right ? at : (at + 1) % 3)).getParent();
            cell.findViewById(R.id.matchingGridImage).performClick();
            TestSupport.idle(50);
        }
        grade(lecture, R.id.mqNextButton, right);
    }

    /** The recognizer hears these words, as Android reports them. */
    static void speak(ShadowSpeechRecognizer recognizer, String words) {
        Bundle results = new Bundle();
        // The recognizer reports a single candidate, the given words.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        recognizer.triggerOnResults(results);
        TestSupport.idle(50);
    }

    static AlertDialog exitDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails the test if the most recent dialog has already been closed.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static DataSource asset(Activity activity, String path) throws Exception {
        AssetFileDescriptor fd = activity.getAssets().openFd(path);
        // Built from the asset's descriptor, offset and length, the way the player is given an
        // asset, so it equals the player's source only for the same asset.
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    static String toast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        // The message is read from the custom toast layout's text view. Null means no toast has
        // been shown.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_mes_text)).getText().toString();
    }

    /** The DataValue of the user's record of this type and key on the server, or -1. */
    static int record(String type, int key) {
        // The records are fetched fresh on every call, so a waitFor around record() polls the
        // server.
        String body = get(Helpers.USERCOURSES_API + "?token=" + Globals.token.getTokenId() + "&courseId=12&type=&appId=" + Helpers.APP_ID);
        try {
            // getString returns the UserCourses value as JSON text, which Gson then parses into
            // records.
            List<UserCourse> records = new Gson().fromJson(new JSONObject(body).getString("UserCourses"), new TypeToken<List<UserCourse>>() {
            }.getType());
            // The first record matching both type and key wins. -1 means no such record exists
            // yet.
            for (UserCourse record : records) if (record.getType().equals(type) && record.getKeyValue() == key) return record.getDataValue();
            return -1;
        } catch (Exception e) {
            // The response body is attached to the failure, so an unexpected answer from the
            // server can be seen.
            throw new AssertionError(body, e);
        }
    }

    static String get(String url) {
        // A plain GET to the backend, outside Volley and the main looper.
        return TestSupport.http("GET", url, null);
    }
}
