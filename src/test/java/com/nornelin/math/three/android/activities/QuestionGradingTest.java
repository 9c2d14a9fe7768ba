/*
 * Robolectric tests of how each LectureActivity question type grades an answer, built on
 * LectureJobsTest's helpers for opening a lecture, tapping and grading. Each test opens a lecture
 * through lectureOf that holds the same question several times, answers wrongly first and rightly
 * last, then calls savedAsFinished. That helper checks that the activity is finishing with a
 * finishLecture result and that both the saved Point record and Globals hold the expected total.
 * Some tests first edit an item's MetaData JSON, through withAnswers or a string replace, to cover
 * missing, single or extra answers.
 */
package com.nornelin.math.three.android.activities;

import android.content.ClipDescription;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.TestSupport;
import com.nornelin.math.three.android.objects.Item;
import com.nornelin.math.three.android.objects.Lecture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Collections;

import static com.nornelin.math.three.android.activities.LectureJobsTest.click;
import static com.nornelin.math.three.android.activities.LectureJobsTest.fill;
import static com.nornelin.math.three.android.activities.LectureJobsTest.fillPage;
import static com.nornelin.math.three.android.activities.LectureJobsTest.find;
import static com.nornelin.math.three.android.activities.LectureJobsTest.grade;
import static com.nornelin.math.three.android.activities.LectureJobsTest.lecture;
import static com.nornelin.math.three.android.activities.LectureJobsTest.lectureOf;
import static com.nornelin.math.three.android.activities.LectureJobsTest.match;
import static com.nornelin.math.three.android.activities.LectureJobsTest.open;
import static com.nornelin.math.three.android.activities.LectureJobsTest.record;
import static com.nornelin.math.three.android.activities.LectureJobsTest.speak;
import static com.nornelin.math.three.android.activities.LectureJobsTest.tap;
import static com.nornelin.math.three.android.activities.LectureJobsTest.tapIn;
import static com.nornelin.math.three.android.activities.LectureJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The grading rule of each question type. Each lecture holds the question more than once: the
 * wrong answers add no points, the right one adds the question's 10, and the last item saves.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionGradingTest {

    @Before
    public void setUp() {
        // Starts the stub backend before signing in, since the sign-in talks to it.
        TestSupport.backend();
        TestSupport.playableMedia();
        TestSupport.signIn("demo@example.com", "123456");
        LectureJobsTest.homeLoaded();
    }

    @Test
    public void choicesIsRightOnlyOnTheTrueAnswer() throws Exception {
        // The choices question twice: the first copy is answered wrongly, the second rightly, for
        // 10 points in all.
        Lecture twice = lectureOf(1011, 10113, 10113);
        // a fifth answer gets no cell; choosing another answer resets the cells there are
        twice.getChildren().set(1, withAnswers(twice.getChildren().get(1), 4, "{\"Description\":\"<p>392</p>\",\"Status\":false}"));
        LectureActivity lecture = open(twice);
        tap(lecture, "372");
        // Grading with only the wrong answer chosen adds no points.
        grade(lecture, R.id.cqNextButton, false);
        tap(lecture, "372");
        // Choosing the other answer after the first clears the first, so only the right one is
        // graded.
        tap(lecture, "382");
        grade(lecture, R.id.cqNextButton, true);
        // One right answer of 10 points.
        savedAsFinished(lecture, 1011, 10);
    }

    @Test
    public void checkboxesIsRightOnlyWithEveryTrueAnswerAndNoOther() {
        // Three copies of the checkbox question, graded wrong, wrong, then right.
        LectureActivity lecture = open(lectureOf(1011, 10114, 10114, 10114));
        tap(lecture, "20 + 30");
        grade(lecture, R.id.cbqNextButton, false);
        for (String answer : new String[]{"20 + 30", "80 - 30", "70 - 30"}) tap(lecture, answer);
        grade(lecture, R.id.cbqNextButton, false);
        // 70 - 30 is tapped twice, so it ends unpicked and only 20 + 30 and 80 - 30 stay picked,
        // which is right. The round before, with 70 - 30 also picked, was wrong, and 20 + 30 alone
        // was wrong too.
        for (String answer : new String[]{"20 + 30", "80 - 30", "70 - 30", "70 - 30"}) tap(lecture, answer);
        grade(lecture, R.id.cbqNextButton, true);
        savedAsFinished(lecture, 1011, 10);
    }

    @Test
    public void matchingIsRightWhenEveryResultIsOnItsOperation() {
        // Two copies of the matching question.
        LectureActivity lecture = open(lectureOf(1011, 10116, 10116));
        // the grid hands the first answer's cell to the second: a word dropped on it is the second's
        GridView grid = (GridView) find(lecture, R.id.matchingGridView);
        // Passing the first cell as the convertView for position 1 rebinds that existing view to
        // the second answer instead of inflating a new one.
        View cell = grid.getChildAt(0);
        grid.getAdapter().getView(1, cell, grid);
        String word = text(lecture, R.id.questionText);
        // Only the drag-started event carries a plain-text clip description. The drop event
        // carries none, yet the checked word is the question text read just above.
        ClipDescription plain = new ClipDescription("", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN});
        cell.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setClipDescription(plain).build());
        cell.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build());
        // A freshly built view for position 1 shows the word, so the drop was stored on the second
        // answer and not only drawn on the reused cell.
        View second = grid.getAdapter().getView(1, null, grid);
        assertEquals(word, ((TextView) second.findViewById(R.id.matchingGridWord)).getText().toString());
        // TestSupport.idle(50) then lets the posted UI work finish before grading.
        second.findViewById(R.id.matchingGridImage).performClick();
        TestSupport.idle(50);
        // The first copy is graded wrong, the second right.
        match(lecture, false);
        match(lecture, true);
        savedAsFinished(lecture, 1011, 10);
    }

    /** The page's script grades the blanks; the fragment writes them and asks the page. */
    @Test
    public void fillWritesTheBlanksAndTakesThePagesVerdict() {
        LectureActivity lecture = open(lectureOf(1011, 10115, 10115));
        // the settings go to the page's script once the page has loaded
        WebView view = (WebView) find(lecture, R.id.fillDescription);
        // No URL is loaded before the page finishes.
        assertNull(shadowOf(view).getLastLoadedUrl());
        // Fires onPageFinished by hand. Only after that are the settings sent to the page as a
        // javascript: URL.
        shadowOf(view).getWebViewClient().onPageFinished(view, null);
        assertEquals("javascript:setExactlyAllowDeny(\"true,,\")", shadowOf(view).getLastLoadedUrl());
        // The question HTML went in through loadDataWithBaseURL. It holds the blank keyed 375 and
        // one word tile each for 365, 385 and 375.
        String page = shadowOf(view).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<span class=\"android-data-fill android-big\"  contenteditable=\"false\" android-data-fill=\"375\"></span>"));
        for (String word : new String[]{"365", "385", "375"}) {
            assertTrue(page, page.contains("<span class=\"android-word\" android-data-fill=\"" + word + "\">" + word + "</span>"));
        }
        // The page pulls in the script that grades the blanks.
        assertTrue(page, page.contains("scripts/english.js"));
        // Reporting filled and then unfilled leaves the next button disabled, because the latest
        // report wins.
        fillPage(lecture).isFilled(true);
        fillPage(lecture).isFilled(false);
        // The filled state reaches the button only after posted work runs.
        TestSupport.idle(100);
        assertFalse(find(lecture, R.id.fillNextBtn).isEnabled());

        fill(lecture, false);
        fill(lecture, true);
        savedAsFinished(lecture, 1011, 10);
    }

    @Test
    public void wordOrderIsRightInTheSentencesOrder() {
        // Two copies of the word-order question. Tiles move from flowSource into order as they are
        // tapped.
        LectureActivity lecture = open(lectureOf(1012, 10122, 10122));
        for (String word : new String[]{"251", "125", "512"}) tapIn(lecture, R.id.flowSource, word);
        // Next stays disabled until every source tile is placed, so three of four is not enough.
        assertFalse(find(lecture, R.id.woNextBtn).isEnabled());
        tapIn(lecture, R.id.flowSource, "521");
        assertTrue(find(lecture, R.id.woNextBtn).isEnabled());
        // The order 251, 125, 512, 521 is wrong.
        grade(lecture, R.id.woNextBtn, false);

        for (String word : new String[]{"125", "251", "521", "512"}) tapIn(lecture, R.id.flowSource, word);
        // Tapping a placed tile in flowTarget sends it back and disables next again. Re-adding 521
        // gives 125, 251, 512, 521, which is graded right.
        tapIn(lecture, R.id.flowTarget, "521");
        assertFalse(find(lecture, R.id.woNextBtn).isEnabled());
        tapIn(lecture, R.id.flowSource, "521");
        grade(lecture, R.id.woNextBtn, true);
        savedAsFinished(lecture, 1012, 10);
    }

    /**
     * A question without answers still shows; one with a single answer is graded on it; a
     * sentence given as two answers gives each word one tile.
     */
    @Test
    public void questionsShowWithFewAnswersAndGiveEachWordOneTile() throws Exception {
        // For four question types, each round strips the Answers array from the first item and
        // checks that the question's name still shows.
        for (int[] at : new int[][]{{1011, 10113}, {1011, 10114}, {1011, 10116}, {1012, 10122}}) {
            LectureJobsTest.homeLoaded();
            // The item is edited in place, so lecture(at[0]) opened below shows the stripped
            // question.
            Item broken = lectureOf(at[0], at[1]).getChildren().get(0);
            JSONObject meta = new JSONObject(broken.getMetaData());
            meta.remove("Answers");
            broken.setMetaData(meta.toString());
            LectureActivity lecture = open(lecture(at[0]));
            assertNotNull(LectureJobsTest.findText(LectureJobsTest.current(lecture).getView(), broken.getName()));
        }

        LectureJobsTest.homeLoaded();
        // A choices question and then a checkbox question, each cut to its first answer.
        Lecture single = lectureOf(1011, 10113, 10114);
        // withAnswers with keep 1 and no extras leaves just the first answer, so 382 and 20 + 30
        // are each graded right.
        for (int i = 0; i < 2; i++) single.getChildren().set(i, withAnswers(single.getChildren().get(i), 1));
        LectureActivity lecture = open(single);
        tap(lecture, "382");
        grade(lecture, R.id.cqNextButton, true);
        tap(lecture, "20 + 30");
        grade(lecture, R.id.cbqNextButton, true);
        // Two right questions at 10 each save 20.
        savedAsFinished(lecture, 1011, 20);

        LectureJobsTest.homeLoaded();
        Lecture split = lectureOf(1012, 10122);
        // The word-order answers become two sentences of two words each. Splitting them gives four
        // tiles, one per word, not one per sentence.
        split.getChildren().set(0, withAnswers(split.getChildren().get(0), 0, "{\"Description\":\"125 251\"}", "{\"Description\":\"512 521\"}"));
        LectureActivity words = open(split);
        assertEquals(4, ((ViewGroup) find(words, R.id.flowSource)).getChildCount());
    }

    /** Right when exactly the bracketed words are picked; IsSpeech says each picked word. */
    @Test
    public void wordChoiceIsRightWithExactlyTheBracketedWords() {
        // Two copies of the word-choice question, the second with IsSpeech switched on.
        Lecture twice = lectureOf(1012, 10123, 10123);
        Gson gson = new Gson();
        // A Gson round trip gives a separate copy, so editing its MetaData leaves speech off on
        // the first copy.
        Item spoken = gson.fromJson(gson.toJson(twice.getChildren().get(0)), Item.class);
        spoken.setMetaData(spoken.getMetaData().replace("\"IsSpeech\":false", "\"IsSpeech\":true"));
        twice.getChildren().set(1, spoken);
        LectureActivity lecture = open(twice);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        for (String word : new String[]{"24", "46"}) tap(lecture, word);
        grade(lecture, R.id.wcqNextButton, false);
        // The first copy has IsSpeech false, so its taps said nothing.
        assertEquals(Collections.emptyList(), shadowOf(tts).getSpokenTextList());

        for (String word : new String[]{"24", "46", "57", "68", "57"}) tap(lecture, word);
        grade(lecture, R.id.wcqNextButton, true);
        // The spoken list holds all five taps of the second copy, the repeated 57 included, and
        // nothing from the first.
        assertEquals(Arrays.asList("24", "46", "57", "68", "57"), shadowOf(tts).getSpokenTextList());
        savedAsFinished(lecture, 1012, 10);
    }

    /** Right when the slots spell the answer; a tapped slot gives its letter back. */
    @Test
    public void crosswordIsRightWhenTheSlotsSpellTheAnswer() {
        LectureActivity lecture = open(lectureOf(1021, 10212, 10212));
        // Spelling muoihia on the first copy is graded wrong.
        spell(lecture, "muoihia");
        grade(lecture, R.id.crossNextBtn, false);

        spell(lecture, "muoihia");
        ViewGroup slots = (ViewGroup) ((ViewGroup) find(lecture, R.id.crossTargetLayout)).getChildAt(0);
        // Slots 5 and 6 hold i and a. Clearing them and spelling a then i fills them again to read
        // muoihai, which is graded right.
        slots.getChildAt(5).performClick();
        slots.getChildAt(6).performClick();
        // A cleared slot shows empty text.
        assertEquals("", ((TextView) slots.getChildAt(5)).getText().toString());
        spell(lecture, "ai");
        grade(lecture, R.id.crossNextBtn, true);
        savedAsFinished(lecture, 1021, 10);
    }

    /**
     * The recognizer's errors read as the fragment expects (a missing permission offers the app's
     * settings); the heard words are graded without case or punctuation; skipping scores nothing.
     */
    @Test
    public void voiceGradesTheHeardWordsAndExplainsTheRecognizersErrors() {
        // Three copies of the voice question: the first is answered wrongly, the second rightly
        // and the third is skipped, for 10 in all.
        LectureActivity lecture = open(lectureOf(1021, 10213, 10213, 10213));
        ShadowSpeechRecognizer recognizer = listen(lecture);
        // A permission error shows its hint and a settings button.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        TestSupport.idle(50);
        assertEquals("Chưa cấp quyền ghi âm", text(lecture, R.id.vqHint));
        click(lecture, R.id.settingBtn);
        // The button opens this app's details page in the system settings.
        Intent settings = shadowOf(lecture).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.nornelin.math.three.android"), settings.getData());

        // Each mic tap makes a new recognizer. A no-match error shows the no_voice hint and hides
        // the settings button.
        listen(lecture).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        TestSupport.idle(50);
        assertEquals(lecture.getString(R.string.no_voice), text(lecture, R.id.vqHint));
        assertEquals(View.GONE, find(lecture, R.id.settingBtn).getVisibility());
        speak(listen(lecture), "eleven");
        grade(lecture, R.id.vqNextButton, false);

        // Twelve. with a capital and a full stop counts as right, so case and punctuation are
        // dropped before comparing.
        speak(listen(lecture), "Twelve.");
        grade(lecture, R.id.vqNextButton, true);

        // Skipping the third copy adds nothing, so the total stays 10.
        click(lecture, R.id.vSkipBtn);
        // The 300 ms idle lets the skip's posted work end the lecture before the checks.
        TestSupport.idle(300);
        savedAsFinished(lecture, 1021, 10);
    }

    /** A copy of the item whose Answers are its first ones, then the given ones. */
    static Item withAnswers(Item item, int keep, String... more) throws Exception {
        // Serialising and deserialising through Gson gives a separate copy, and the answers are
        // read from the original's MetaData. keep must not exceed the original's number of
        // answers, or the get call throws. With keep 0 only the given answers remain.
        Gson gson = new Gson();
        Item copy = gson.fromJson(gson.toJson(item), Item.class);
        JSONObject meta = new JSONObject(item.getMetaData());
        JSONArray answers = new JSONArray();
        for (int i = 0; i < keep; i++) answers.put(meta.getJSONArray("Answers").get(i));
        for (String answer : more) answers.put(new JSONObject(answer));
        copy.setMetaData(meta.put("Answers", answers).toString());
        return copy;
    }

    /** Taps the mic: a new recognizer listens. */
    static ShadowSpeechRecognizer listen(LectureActivity lecture) {
        click(lecture, R.id.vqMic);
        // getLatestSpeechRecognizer returns the recognizer the mic tap just created.
        // Shadow.extract gives its shadow, which tests use to trigger errors and results.
        return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /**
     * Taps each letter's tile in the source layout in turn.
     */
    static void spell(LectureActivity lecture, String letters) {
        for (char letter : letters.toCharArray()) tapIn(lecture, R.id.crossSourceLayout, String.valueOf(letter));
    }

    /** The last item ended the lecture as finished and saved its Point. */
    static void savedAsFinished(LectureActivity lecture, int lectureId, int point) {
        // The result must carry finishLecture as true. The wait then polls until both the saved
        // Point record and the lecture's point in Globals equal the expected total.
        assertTrue(lecture.isFinishing());
        assertTrue(shadowOf(lecture).getResultIntent().getBooleanExtra("finishLecture", false));
        TestSupport.waitFor("the saved point", () -> record("Point", lectureId) == point && Globals.getPointOfLecture(lectureId) == point);
    }
}
