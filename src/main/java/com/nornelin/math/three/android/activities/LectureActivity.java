/*
 * Runs one lecture as a series of fragments, one per child item of the lecture, and tells the
 * caller whether the learner reached the end. onCreate loads the lecture, the bookmarks and the
 * stored profile, then waits for processFinish to post a delayed runnable that fades the content
 * in and calls goNextFragment(-1). goNextFragment moves currentIndex forward, animates the
 * progress bar and swaps in the fragment for the item's type, skipping items it cannot show.
 * isLastFragment on the last index starts a chain of Volley requests (SaveCourse, GetUserCourses,
 * SaveParentProgress, GetUserCoursesAfterAll), and each one starts the next only on a non-empty
 * response. Bookmarks, full-screen video and the exit dialog are handled through the options menu
 * and the back button.
 */
package com.nornelin.math.three.android.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.custom.GZipRequest;
import com.nornelin.math.three.android.custom.TTSManager;
import com.nornelin.math.three.android.fragments.ArticleFragment;
import com.nornelin.math.three.android.fragments.CheckPointFragment;
import com.nornelin.math.three.android.fragments.CheckboxesQuestionFragment;
import com.nornelin.math.three.android.fragments.ChoicesQuestionFragment;
import com.nornelin.math.three.android.fragments.ConversationFragment;
import com.nornelin.math.three.android.fragments.CrosswordQuestionFragment;
import com.nornelin.math.three.android.fragments.FillQuestionFragment;
import com.nornelin.math.three.android.fragments.FlashCardFragment;
import com.nornelin.math.three.android.fragments.MatchingQuestionFragment;
import com.nornelin.math.three.android.fragments.VideoFragment;
import com.nornelin.math.three.android.fragments.VoiceQuestionFragment;
import com.nornelin.math.three.android.fragments.WordChoiceQuestionFragment;
import com.nornelin.math.three.android.fragments.WordOrderQuestionFragment;
import com.nornelin.math.three.android.interfaces.TTSInterface;
import com.nornelin.math.three.android.objects.Item;
import com.nornelin.math.three.android.objects.Lecture;
import com.nornelin.math.three.android.objects.Section;
import com.nornelin.math.three.android.objects.Token;
import com.nornelin.math.three.android.objects.User;
import com.nornelin.math.three.android.objects.UserCourse;
import com.nornelin.math.three.android.objects.NorneLinProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for every lecture fragment type and is the TTSInterface given to TTSManager.init.
 * onFragmentInteraction does nothing here; the work is done by the public methods below.
 */
public class LectureActivity extends AppCompatActivity implements
       ArticleFragment.OnFragmentInteractionListener, FlashCardFragment.OnFragmentInteractionListener, VoiceQuestionFragment.OnFragmentInteractionListener,
       CrosswordQuestionFragment.OnFragmentInteractionListener, ChoicesQuestionFragment.OnFragmentInteractionListener, WordChoiceQuestionFragment.OnFragmentInteractionListener,
       FillQuestionFragment.OnFragmentInteractionListener, MatchingQuestionFragment.OnFragmentInteractionListener, CheckboxesQuestionFragment.OnFragmentInteractionListener,
       WordOrderQuestionFragment.OnFragmentInteractionListener, ConversationFragment.OnFragmentInteractionListener, CheckPointFragment.OnFragmentInteractionListener,
       VideoFragment.OnFragmentInteractionListener, TTSInterface{

    static final String TAG = "LectureActivity";

    /**
     * Number of items in the lecture, fixed in onCreate. Valid item indexes run from 0 to
     * NUMBER_OF_PAGES - 1, and the progress bar maximum is this count times 100.
     */
    private int NUMBER_OF_PAGES;

    private DrawerLayout drawerLayout;

    private ProgressBar lectureProgressBar;
    private ProgressBar loadingProgressBar;

    private Lecture lecture;

    private ArrayList<Item> itemArrayList;

    private Menu optionMenu;

    private MenuItem bookmarkBtn;

    /**
     * Whether currentItem is bookmarked, as last computed by toggleOverFlowMenu. It picks both the
     * confirmation wording and the value SaveBookmark sends.
     */
    private boolean isBooked;

    private ArrayList<Item> bookmarks;

    private ArrayList<String> bookmarkIds;

    /**
     * Section ids of every lecture in the current section, used by GetUserCourses to find this
     * section's Point records.
     */
    private ArrayList<Integer> lectureIds;

    /**
     * Item at currentIndex, set by goNextFragment; the bookmark, save and certificate requests all
     * read it.
     */
    private Item currentItem;

    private Section currentSection;

    /**
     * Points earned in this run, added through addPoint, given to CheckPointFragment and sent as
     * the Point value by SaveCourse; resetLecture sets it back to zero.
     */
    private int userPoint = 0;
    /**
     * Index of the item on screen. -1 means none yet, because goNextFragment shows pos + 1 and the
     * first call passes -1. It reaches NUMBER_OF_PAGES when the lecture moves past its last item.
     */
    private int currentIndex = -1;

    /**
     * Added to through addTotalPoint and set back to zero by resetLecture.
     */
    private int totalPoint = 0;

    private long tokenDate = 0;

    /**
     * True for two seconds after a bookmark tap, so repeated taps in that window do nothing.
     */
    private boolean isBooking = false;

    /**
     * Set by the count in GetUserCourses: the number of this section's lectures whose Point record
     * is above 0. SaveParentProgress sends it.
     */
    private int parentProgress = 0;

    /**
     * Number of Point records matched to this section's lectures in the same count; the loop uses
     * it to stop early.
     */
    private int lectureCount = 0;

    /**
     * Reveals the lecture and shows the first item; processFinish posts it.
     */
    private Runnable delayRunnable;
    /**
     * Set to null once the runnable has run, which is how onDestroy knows there is nothing left to
     * cancel.
     */
    private Handler delayHandler = new Handler();

    private TTSManager ttsManager;

    /**
     * Set by isLastFragment and cleared by resetLecture; handleFinishActivity returns it as the
     * finishLecture extra.
     */
    private boolean isFinished = false;

    /**
     * This activity, kept so the anonymous request and dialog callbacks can use it as their
     * Context.
     */
    private LectureActivity lectureActivity;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lecture);

        setActionBar();

        // Translucent window format
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        lectureActivity = this;

        // This activity is passed as both arguments. The processFinish override is what posts the
        // reveal runnable.
        ttsManager = new TTSManager();
        ttsManager.init(this, this);

        // The lecture may come as a Serializable extra; if it does not, the global lecture is
        // used. Its name, children and course ids are read without checks.
        lecture = (Lecture) getIntent().getSerializableExtra("Lecture");

        if (lecture == null) {
            lecture = Globals.getGlobalLecture();
        }

        // The title is the text after the first colon when the name has one: "Unit 1: Addition"
        // becomes "Addition", and "A: B: C" takes only " B", which is trimmed to "B".
        setTitle(lecture.getName().contains(":")? lecture.getName().split(":")[1].trim(): lecture.getName());

        // The section being learned falls back to the global section. When both are null,
        // lectureIds stays empty.
        currentSection = Globals.getCurrentSectionLearning();

        if (currentSection == null) {
            currentSection = Globals.getGlobalSection();
        }

        // A null global bookmark list is replaced by an empty one, so the bookmark code below
        // never sees null.
        bookmarks = Globals.getBookmarks();

        // bookmarkIds holds each bookmark's section id as a string, at the same position as the
        // bookmark in bookmarks. Removal in onOptionsItemSelected relies on the two lists staying
        // in step.
        bookmarkIds = new ArrayList<>();

        if (bookmarks == null) {
            bookmarks = new ArrayList<>();
        } else {
            for (int i = 0; i < bookmarks.size(); i++) {
                bookmarkIds.add("" + bookmarks.get(i).getSectionId());
            }
        }

        ArrayList<Lecture> lectures;

        if (currentSection != null) {
            lectures = currentSection.getChildren();
        } else {
            lectures = new ArrayList<>();
        }

        lectureIds = new ArrayList<>();

        for (Lecture lecture : lectures) {
            lectureIds.add(lecture.getSectionId());
        }

        // The lecture's children are the pages. Their count is fixed here and never updated later.
        itemArrayList = lecture.getChildren();
        NUMBER_OF_PAGES = itemArrayList.size();

        drawerLayout = findViewById(R.id.drawer_layout);

        lectureProgressBar = findViewById(R.id.lecture_progress);
        loadingProgressBar = findViewById(R.id.lecture_loading_progress);

        // Each item owns 100 progress units so the bar can move smoothly between items: 5 items
        // give a maximum of 500, and showing the item at index 2 animates toward 300.
        lectureProgressBar.setMax(NUMBER_OF_PAGES * 100);
        lectureProgressBar.setScaleY(2);

        Log.e(TAG, lectureProgressBar.getMax() + " NUMBER_OF_PAGES" + NUMBER_OF_PAGES);

        // When the in-memory profile is gone, the profile and the token are read back from their
        // stored JSON files. A missing or expired token resets the user and opens FirstActivity.
        // finish() does not end onCreate early, so the rest of it still runs.
        if (Globals.profile == null) {
            NorneLinProfile norneLinProfile = gson.fromJson(Helpers.getData(this, "profile_math_three.json"), NorneLinProfile.class);
            if (norneLinProfile != null) {
                Globals.profile = norneLinProfile;
                Globals.token = gson.fromJson(Helpers.getData(this, "token_math_three.json"), Token.class);
                if (Globals.token == null || Globals.tokenIsExpired()) {
                    Globals.resetUser();
                    goFirstActivity();
                }
            }
        }

        // Fades in the drawer layout, fades out and hides the loading spinner, warns when offline,
        // and shows item 0 by passing -1 to goNextFragment.
        delayRunnable = new Runnable() {
            @Override
            public void run() {
                drawerLayout.setVisibility(View.VISIBLE);

                lectureProgressBar.setVisibility(View.VISIBLE);

                Animation fadeIn = AnimationUtils.loadAnimation(LectureActivity.this, R.anim.fade_in);
                Animation fadeOut = AnimationUtils.loadAnimation(LectureActivity.this, R.anim.fade_out);


                drawerLayout.startAnimation(fadeIn);
                loadingProgressBar.startAnimation(fadeOut);

                loadingProgressBar.setVisibility(View.GONE);

                // Cleared so onDestroy does not try to remove a runnable that has already run.
                delayHandler = null;
                showInternetWarning();
                goNextFragment(currentIndex);
            }
        };
    }

    /**
     * Shows a Snackbar only when Globals.checkInternet reports no connection. It reaches into the
     * Snackbar's own text and action views by id to centre the text, recolour it and show a button
     * that only dismisses it. Any exception from that lookup is printed and logged, not thrown.
     */
    public void showInternetWarning() {
        if (!Globals.checkInternet()&& lectureActivity != null) {
            try {
                final Snackbar snackbar = Snackbar.make(drawerLayout, "L\u01B0u \u00FD: Qu\u00E1 tr\u00ECnh h\u1ECDc s\u1EBD kh\u00F4ng \u0111\u01B0\u1EE3c l\u01B0u l\u1EA1i do m\u1EA5t k\u1EBFt n\u1ED1i m\u1EA1ng.", Snackbar.LENGTH_LONG);
                Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
                TextView textView = snackbarLayout.findViewById(R.id.snackbar_text);

                Button snackBarButton = snackbarLayout.findViewById(R.id.snackbar_action);

                textView.setVisibility(View.VISIBLE);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                // Replaces the LENGTH_LONG given to make, so the warning stays until the button is
                // tapped.
                snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
                snackbarLayout.setBackgroundColor(getResources().getColor(R.color.snackbar_color));

                snackBarButton.setText("V\u00E0o h\u1ECDc!");
                snackBarButton.setAllCaps(false);
                snackBarButton.setVisibility(View.VISIBLE);
                snackBarButton.setTextColor(getResources().getColor(R.color.white));
                snackBarButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                    }
                });
                snackbar.show();

            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, ex.getLocalizedMessage());

            }
        }
    }

    /**
     * Adds to totalPoint; nothing here checks the sign or range of points.
     */
    public void addTotalPoint(int points) {
        totalPoint += points;
    }

    public void addPoint(int points) {
        userPoint += points;
    }

    /**
     * Moves to the item after pos and shows it, or finishes the activity once pos + 1 is past the
     * last index. Items it cannot show are skipped by calling itself again with the new index: an
     * unknown type, a Question whose metaData starts with "null", an unknown question Type or bad
     * JSON. So [Article, X, Video] called with 0 ends on the Video at index 2. After such a call,
     * the outer transaction, which has nothing in it, is committed as well.
     */
    public void goNextFragment(int pos) {
        // Audio from the previous item is stopped before the switch.
        Helpers.stopAudio();

        currentIndex = pos+1;

        if (currentIndex < NUMBER_OF_PAGES) {
            // The bar animates from its current value to (currentIndex + 1) * 100 over one second.
            // With 4 items, moving to index 1 goes from 100 to 200.
            ProgressBarAnimation anim = new ProgressBarAnimation(lectureProgressBar, lectureProgressBar.getProgress(), (currentIndex + 1) * 100);
            anim.setDuration(1000); // 1.0 seconds
            lectureProgressBar.startAnimation(anim);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The first item uses the standard fade transition. Later items use the fade_in and
            // fade_out resources for enter, exit, pop enter and pop exit.
            if (currentIndex > 0){
                ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
            } else {
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            }
            currentItem = itemArrayList.get(currentIndex);

            String currentItemType = currentItem.getType();

            // The bookmark menu item is shown only for FlashCard items. The match is
            // case-insensitive here, while the switch below matches "FlashCard" exactly.
            showOverFlowMenu(currentItemType.equalsIgnoreCase("FlashCard"));

            Log.e(TAG, "currentItemType = " + currentItemType);

            // Item types are matched case-sensitively, and any other type is skipped through the
            // default branch.
            switch (currentItemType) {
                case "Article": {
                    ft.replace(
                        R.id.frame_layout,
                        ArticleFragment.newInstance(currentItem, currentIndex),
                        "ArticleFragment"
                    );
                    break;
                }
                case "Video": {
                    ft.replace(
                        R.id.frame_layout,
                        VideoFragment.newInstance(currentItem, currentIndex),
                        "VideoFragment"
                    );
                    break;
                }
                case "FlashCard": {
                    ft.replace(
                        R.id.frame_layout,
                        FlashCardFragment.newInstance(currentItem, currentIndex),
                        "FlashCardFragment"
                    );
                    break;
                }
                case "Conversation": {
                    ft.replace(
                        R.id.frame_layout,
                        ConversationFragment.newInstance(currentItem, currentIndex),
                        "ConversationFragment"
                    );
                    break;
                }
                // CheckPointFragment is the only fragment that also gets the points earned so far.
                case "CheckPoint":{
                    ft.replace(
                            R.id.frame_layout,
                            CheckPointFragment.newInstance(currentItem, currentIndex, userPoint),
                            "CheckPointFragment"
                    );
                    break;
                }
                // Question items carry a JSON metaData string whose "Type" field picks the
                // question fragment.
                case "Question": {
                    String currentItemMetaData = currentItem.getMetaData();

                    if (currentItemMetaData.startsWith("null")) {
                        Log.e(TAG, "BREAK getMetaData Null");
                        goNextFragment(currentIndex);
                        break;
                    }

                    try {
                        final JSONObject metaData = new JSONObject(currentItemMetaData);

                        // getString throws JSONException when "Type" is missing, which lands in
                        // the catch below and skips the item.
                        String currentItemTypeQuestion = metaData.getString("Type");
                        Log.e(TAG, "currentItemTypeQuestion = " + metaData.getString("Type"));

                        int index;
                        // Maps the question type name to an index from 0 to 7, or -1 for unknown
                        // names. The second switch turns that index into a fragment, so a new type
                        // needs an entry in both.
                        switch (currentItemTypeQuestion) {
                            case "Voice":
                                index = 7;
                                break;
                            case "Checkboxes":
                                index = 1;
                                break;
                            case "Fill":
                                index = 3;
                                break;
                            case "WordOrder":
                                index = 4;
                                break;
                            case "WordChoice":
                                index = 5;
                                break;
                            case "Matching":
                                index = 2;
                                break;
                            case "Choices":
                                index = 0;
                                break;
                            case "Crossword":
                                index = 6;
                                break;
                            default:
                                index = -1;
                        }

                        switch (index) {
                            case 0: {
                                ft.replace(
                                    R.id.frame_layout,
                                    ChoicesQuestionFragment.newInstance(currentItem, currentIndex),
                                    "ChoicesQuestionFragment"
                                );
                                break;
                            }
                            case 1: {
                                ft.replace(
                                    R.id.frame_layout,
                                    CheckboxesQuestionFragment.newInstance(currentItem, currentIndex),
                                    "CheckboxesQuestionFragment"
                                );
                                break;
                            }
                            case 2: {
                                ft.replace(
                                    R.id.frame_layout,
                                    MatchingQuestionFragment.newInstance(currentItem, currentIndex),
                                    "MatchingQuestionFragment"
                                );
                                break;
                            }
                            case 3: {
                                ft.replace(
                                    R.id.frame_layout,
                                    FillQuestionFragment.newInstance(currentItem, currentIndex),
                                    "FillQuestionFragment"
                                );
                                break;
                            }
                            case 4: {
                                ft.replace(
                                    R.id.frame_layout,
                                    WordOrderQuestionFragment.newInstance(currentItem, currentIndex),
                                    "WordOrderQuestionFragment"
                                );
                                break;
                            }
                            case 5: {
                                ft.replace(
                                    R.id.frame_layout,
                                    WordChoiceQuestionFragment.newInstance(currentItem, currentIndex),
                                    "WordChoiceQuestionFragment"
                                );
                                break;
                            }
                            case 6: {
                                ft.replace(
                                    R.id.frame_layout,
                                    CrosswordQuestionFragment.newInstance(currentItem, currentIndex),
                                    "CrosswordQuestionFragment"
                                );
                                break;
                            }
                            case 7: {
                                ft.replace(
                                    R.id.frame_layout,
                                    VoiceQuestionFragment.newInstance(currentItem, currentIndex),
                                    "VoiceQuestionFragment"
                                );
                                break;
                            }
                            default: {
                                Log.e(TAG, "BREAK IN QUESTION");
                                goNextFragment(currentIndex);
                                break;
                            }
                        }

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        Log.e(TAG, "BREAK -> JSONException");
                        goNextFragment(currentIndex);
                    }

                    break;
                }
                default:
                    Log.e(TAG, "BREAK");
                    goNextFragment(currentIndex);
                    break;
            }

            // Runs the transaction at once and allows it after the state has been saved, so a call
            // made while the activity is pausing does not throw.
            ft.commitNowAllowingStateLoss();
        } else {
            // Past the last item, the activity finishes and reports isFinished.
            handleFinishActivity();
        }
    }

    /**
     * At the last index, sends the points through saveYourAchivement and marks the lecture
     * finished, so handleFinishActivity reports finishLecture as true. The item sent is
     * currentItem; it is not looked up from index.
     */
    public void isLastFragment(int index) {
        if (index == NUMBER_OF_PAGES - 1){
            saveYourAchivement(currentItem);
            isFinished =true;
        }
    }

    /**
     * Starts the request chain at SaveCourse for the given item.
     */
    public void saveYourAchivement(Item currentItem) {
        // Requires Globals.profile to be non-null. Nothing is sent without a token or when either
        // user id is -99.
        if (Globals.token != null && Globals.token.getUserId() != -99 && Globals.profile.getUserId() != -99){
            SaveCourse(currentItem);
        }
    }

    /**
     * Opens FirstActivity and finishes this one; onCreate calls it when the stored token is
     * missing or expired.
     */
    public void goFirstActivity() {
        Intent firstActivity = new Intent(this, FirstActivity.class);
        startActivity(firstActivity);
        finish();
    }

    /**
     * Restarts the lecture from its first item with points and progress cleared. Setting
     * currentIndex to -1 makes goNextFragment show index 0.
     */
    public void resetLecture() {
        userPoint =0;
        totalPoint =0;
        currentIndex =-1;
        currentItem =null;
        lectureProgressBar.setProgress(0);
        goNextFragment(currentIndex);
        isFinished =false;
    }

    /**
     * Hands the text to the TTSManager queue.
     */
    public void speakOut(String outText){
        ttsManager.addQueue(outText);
    }

    /**
     * Hides the keyboard for the focused view. With no focused view, getCurrentFocus returns null,
     * and the exception that follows is only printed.
     */
    public void hideSoftKeyboard(){
        InputMethodManager imm =  (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        try{
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops and shuts down text-to-speech, cancels the reveal runnable if it has not run yet, and
     * stops audio.
     */
    @Override
    protected void onDestroy() {
        ttsManager.stop();
        ttsManager.shutDown();
        if (delayHandler != null) {
            delayHandler.removeCallbacks(delayRunnable);
        }
        Helpers.stopAudio();
        super.onDestroy();
        Helpers.printScr("onDestroy");
    }

    /**
     * Speech and audio stop whenever the activity leaves the foreground; onResume does not restart
     * them.
     */
    @Override
    protected void onPause() {
        ttsManager.stop();
        Helpers.stopAudio();
        super.onPause();
        Helpers.printScr("onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Helpers.printScr("onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Helpers.printScr("onStart");
    }

    /**
     * Keeps the menu and its bookmark item for showOverFlowMenu, and hides the bookmark item until
     * an item type asks for it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_lecture_menu, menu);

        optionMenu = menu;

        bookmarkBtn = optionMenu.findItem(R.id.action_bookmark);

        showOverFlowMenu(false);
        return true;
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu; the log line marks that case.
     */
    public void showOverFlowMenu(boolean show) {
        if (optionMenu == null) {

            Log.e(TAG, " showOverFlowMenu");

            return;
        }

        bookmarkBtn.setVisible(show);

        toggleOverFlowMenu(show);
    }

    /**
     * Makes the bookmark button match whether the current item's section id is in bookmarkIds.
     */
    public void toggleOverFlowMenu(boolean show) {
        // isBooked, the title and the icon are refreshed only when show is true. Otherwise they
        // keep their last values.
        if (show) {
            isBooked = bookmarkIds.contains("" + currentItem.getSectionId());

            bookmarkBtn.setTitle(isBooked ? R.string.un_book_mark : R.string.book_mark);
            bookmarkBtn.setIcon(isBooked ? R.drawable.ic_star_48dp : R.drawable.ic_star_border_48dp);
        }
    }

    /**
     * The menu passed here replaces the stored one each time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        optionMenu = menu;

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Home shows the exit dialog. The bookmark item asks for confirmation, then toggles the
     * bookmark on the server and in the local lists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                showExitDialog();

                return true;
            case R.id.action_bookmark: {
                // The two-second guard is set even when no dialog was shown because there is no
                // token.
                if (!isBooking) {
                    if (Globals.token != null) {
                        final String whatDo = getResources().getString(isBooked? R.string.un_book_mark: R.string.book_mark);

                        new AlertDialog.Builder(this)
                        .setTitle("Xác nhận : " + whatDo)
                        .setMessage("Bạn có chắc chắn?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // SaveBookmark reads isBooked, so it must run before the local
                                // lists change and before toggleOverFlowMenu recomputes isBooked.
                                // With an expired token the user is reset, but the local bookmark
                                // still changes.
                                if (!Globals.tokenIsExpired()) {
                                    SaveBookmark();
                                } else {
                                    Globals.resetUser();
                                }

                                if (isBooked) {
                                    int index = bookmarkIds.indexOf("" + currentItem.getSectionId());
                                    if (index > -1 && index < bookmarks.size()) {
                                        // remove(int) drops the bookmark by position, while
                                        // remove(String) drops the first matching id, which keeps
                                        // the two lists aligned.
                                        bookmarks.remove(index);
                                        bookmarkIds.remove("" + currentItem.getSectionId());
                                    }
                                } else {
                                    bookmarks.add(currentItem);
                                    bookmarkIds.add("" + currentItem.getSectionId());
                                }

                                // Publishes the updated list globally, then recomputes isBooked,
                                // the title and the icon from bookmarkIds.
                                Globals.setBookmarks(bookmarks);
                                toggleOverFlowMenu(true);
                            }
                        }).setNegativeButton("BỎ QUA", null).show();
                    }

                    isBooking = true;

                    // Ignore repeated bookmark taps for 2 seconds
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isBooking = false;
                        }
                    }, 2000);
                }

                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Passes every activity result to the fragment tagged "VideoQuestionFragment" is not used
     * here; the tag is "VoiceQuestionFragment", the one goNextFragment gives voice questions.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        VoiceQuestionFragment voiceQuestionFrag = (VoiceQuestionFragment) getSupportFragmentManager().findFragmentByTag("VoiceQuestionFragment");
        voiceQuestionFrag.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An Animation used only as a timer: each frame sets the bar's progress between from and to
     * and leaves the transformation untouched.
     */
    public class ProgressBarAnimation extends Animation {
        private ProgressBar progressBar;
        private float from;
        private float  to;

        public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
            super();
            this.progressBar = progressBar;
            this.from = from;
            this.to = to;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Linear in interpolatedTime: from 100 to 200 at interpolatedTime 0.5 gives 150, cast
            // down to an int.
            float value = from + (to - from) * interpolatedTime;
            progressBar.setProgress((int) value);
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    /**
     * Undoes goFull: clears the full-screen flag, forces non-fullscreen, locks portrait and shows
     * the action bar. Any failure, such as a missing action bar, is only logged.
     */
    public void exitFull() {
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().show();

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        } catch (Exception e) {
            Log.e(TAG, "" + e.getLocalizedMessage());
        }
    }

    /**
     * Switches to fullscreen landscape with the action bar hidden; exceptions are logged, not
     * thrown.
     */
    public void goFull() {
        try{
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getSupportActionBar().hide();

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        } catch (Exception e) {
            Log.e(TAG, "" + e.getLocalizedMessage());
        }
    }

    /**
     * Asks before leaving. The positive button calls handleFinishActivity, so leaving this way
     * still reports isFinished.
     */
    public void showExitDialog() {
            new AlertDialog.Builder(this)
            .setTitle("Bạn có chắc không?")
            .setMessage("Tất cả quá trình học trong bài này sẽ bị mất.")
            .setPositiveButton("THOÁT", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handleFinishActivity();
                }
            }).setNegativeButton("HỌC TIẾP", null).show();
    }

    /**
     * On a video item in full screen, back only leaves full screen. Otherwise back asks for
     * confirmation while currentIndex is a valid index or -1, and finishes at once after it has
     * moved past the last item: with 5 items, currentIndex 5 finishes directly.
     */
    @Override
    public void onBackPressed() {

        if (currentItem != null && currentItem.getType().equals("Video")) {
            VideoFragment videoFrag = (VideoFragment) getSupportFragmentManager().findFragmentByTag("VideoFragment");

            Log.e(TAG, "videoFrag " + videoFrag);

            if (videoFrag != null && videoFrag.isVisible() && videoFrag.isFullScreen()) {
                videoFrag.exitFullScreen();
            } else {
                if (currentIndex <= NUMBER_OF_PAGES -1) {
                    showExitDialog();
                } else {
                    handleFinishActivity();
                }
            }

        } else {
            if (currentIndex <= NUMBER_OF_PAGES -1) {
                showExitDialog();
            } else {
                handleFinishActivity();
            }
        }
    }

    /**
     * Posts the reveal runnable two seconds after processFinish is called. delayHandler is null
     * once that runnable has run.
     */
    @Override
    public void processFinish(){
        delayHandler.postDelayed(delayRunnable, 2000);
    }

    /**
     * Always returns RESULT_OK; the finishLecture extra tells whether the last item was reached.
     */
    public void handleFinishActivity() {
        Intent resultIntent = new Intent();
        if (isFinished) {
            resultIntent.putExtra("finishLecture", true);
        } else {
            resultIntent.putExtra("finishLecture", false);
        }
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Posts the lecture's Point record: the key is the item's parent id and the value is
     * userPoint, along with the token and the app id. A non-empty response triggers
     * GetUserCourses. An error with a network response is shown by toastVolleyMessage; any other
     * error is silent.
     */
    public void SaveCourse(final Item lectureItem) {
        HashMap<String, String> parrams = new HashMap<>();
        parrams.put("courseId", ""+ lectureItem.getCourseId());
        parrams.put("key", ""+ lectureItem.getParentId());
        parrams.put("value", ""+ userPoint);
        parrams.put("type", "Point");
        parrams.put("token", Globals.token.getTokenId());
        parrams.put("appId", "com.nornelin.math.three.android");

        // The same parameters go into the encoded URL and into the request. getParams below
        // returns an empty map in their place.
        String url = Helpers.encodeUrl(Helpers.USERCOURSE_API, parrams);

        GZipRequest userCourseReq = new GZipRequest(Request.Method.POST, url, parrams,
        new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, response);

                if (response == null || response.isEmpty()) return;

                GetUserCourses(lectureItem);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    Helpers.toastVolleyMessage(error.networkResponse, lectureActivity);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return new HashMap<>();
            }
        };

        // Response caching is turned off for every request in this chain.
        userCourseReq.setShouldCache(false);

        Globals.queue.add(userCourseReq);
    }

    /**
     * Reloads the user's course records, falls back to the cached file when the response is empty,
     * and updates the CDN and profile globals. It then counts this section's Point records and
     * passes the result to SaveParentProgress, even after an empty response with no cached copy.
     */
    public void GetUserCourses(final Item lectureItem) {
        HashMap<String, String> parrams = new HashMap<>();
        parrams.put("token", Globals.token.getTokenId());
        // The course id comes from the lecture, while SaveCourse takes it from the item.
        parrams.put("courseId", String.valueOf(lecture.getCourseId()));
        parrams.put("type", "");
        parrams.put("appId", "com.nornelin.math.three.android");

        String url = Helpers.encodeUrl(Helpers.USERCOURSES_API, parrams);

        GZipRequest getUserCoursesReq = new GZipRequest(
                Request.Method.GET,
                url,
                parrams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, response);

                        // A non-empty response replaces the per-course cache file; an empty one is
                        // swapped for that file's last contents.
                        if (response == null || response.isEmpty()) {
                            response = Helpers.getData(lectureActivity, "math_three_user_courses" + Globals.profile.getCourseId() + ".json");
                        } else {
                            Helpers.saveData(lectureActivity, response, "math_three_user_courses" + Globals.profile.getCourseId() + ".json");
                        }

                        // With neither a response nor a cached copy, the failure is reported and
                        // Globals.getProfile is given the string "null".
                        if (response == null || response.equals("")) {
                            Globals.report(new Exception("user " + Globals.profile.getUserName() + " cant getUserCourse"));
                            Globals.getProfile("null");
                        } else {
                            try {
                                JSONObject responseJSON = new JSONObject(response);

                                Gson gson = new Gson();

                                User user = gson.fromJson(responseJSON.getString("User"), User.class);

                                Globals.setCDN(user.getCDN());

                                // The CDN is set either way, but the profile is rebuilt from the
                                // full response only when the embedded User is authenticated.
                                if (user.isAuthenticated()) {
                                    Globals.getProfile(response);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        ArrayList<UserCourse> userCourses = Globals.getGlobalUserCourses();

                        parentProgress = 0;
                        lectureCount = 0;

                        // Count the section's lectures that already have points
                        for (int i = 0; i < userCourses.size(); i++) {
                            // Counts records whose key is one of the section's lecture ids and
                            // whose type is Point; parentProgress counts only those with a value
                            // above 0. With lectureIds [11, 12, 13] and Point records 11 → 5 and
                            // 12 → 0, parentProgress is 1 and lectureCount is 2.
                            if (lectureIds.contains(userCourses.get(i).getKeyValue()) && userCourses.get(i).getType().equalsIgnoreCase("Point")) {
                                if (userCourses.get(i).getDataValue() > 0) {
                                    parentProgress += 1;
                                }
                                lectureCount += 1;
                            }

                            // Stops once every lecture has a matched record. With empty
                            // lectureIds, this stops after the first record.
                            if (lectureCount == lectureIds.size()) break;
                        }

                        SaveParentProgress(lectureItem);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Helpers.toastVolleyMessage(error, lectureActivity);
                    }
                }
        );

        getUserCoursesReq.setShouldCache(false);

        Globals.queue.add(getUserCoursesReq);
    }

    /**
     * Posts the section's Progress record with parentProgress as the value. A non-empty response
     * triggers GetUserCoursesAfterAll.
     */
    public void SaveParentProgress(Item lectureItem){
        HashMap<String, String> parrams = new HashMap<>();
        parrams.put("courseId", ""+ lectureItem.getCourseId());
        // Unlike SaveCourse, the key here is the lecture's parent id, not the item's.
        parrams.put("key", ""+ lecture.getParentId());
        parrams.put("value", ""+ parentProgress);
        parrams.put("type", "Progress");
        parrams.put("token", Globals.token.getTokenId());
        parrams.put("appId", "com.nornelin.math.three.android");

        String url = Helpers.encodeUrl(Helpers.USERCOURSE_API, parrams);

        GZipRequest saveParentProgressReq = new GZipRequest(Request.Method.POST, url, parrams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, response);

                        if (response == null || response.isEmpty()) return;

                        GetUserCoursesAfterAll();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Helpers.toastVolleyMessage(error, lectureActivity);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                return new HashMap<>();
            }
        };

        saveParentProgressReq.setShouldCache(false);

        Globals.queue.add(saveParentProgressReq);
    }

    /**
     * Last reload of the user's course records after the progress save. It has the same cache
     * fallback and global updates as GetUserCourses, but no counting and no further request.
     */
    public void GetUserCoursesAfterAll() {
        HashMap<String, String> parrams = new HashMap<>();
        parrams.put("courseId", String.valueOf(lecture.getCourseId()));
        parrams.put("token", Globals.token.getTokenId());
        parrams.put("type", "");
        parrams.put("appId", "com.nornelin.math.three.android");

        String url = Helpers.encodeUrl(Helpers.USERCOURSES_API, parrams);

        GZipRequest getUserCoursesReq = new GZipRequest(
                Request.Method.GET,
                url,
                parrams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, response);

                        if (response == null || response.isEmpty()) {
                            response = Helpers.getData(lectureActivity, "math_three_user_courses" + Globals.profile.getCourseId() + ".json");
                        } else {
                            Helpers.saveData(lectureActivity, response, "math_three_user_courses" + Globals.profile.getCourseId() + ".json");
                        }

                        if (response == null || response.equals("")) {
                            Globals.report(new Exception("user " + Globals.profile.getUserName() + " cant getUserCourse"));
                            Globals.getProfile("null");
                        } else {
                            try {
                                JSONObject responseJSON = new JSONObject(response);

                                Gson gson = new Gson();

                                User user = gson.fromJson(responseJSON.getString("User"), User.class);

                                Globals.setCDN(user.getCDN());

                                if (user.isAuthenticated()) {
                                    Globals.getProfile(response);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Helpers.toastVolleyMessage(error, lectureActivity);
                    }
                }
        );

        getUserCoursesReq.setShouldCache(false);

        Globals.queue.add(getUserCoursesReq);
    }

    /**
     * Posts a Certificate record for currentItem when isFinished is true and the global course is
     * a subscription. The key is the item's parent id and the value is its section id.
     * Globals.token and Globals.profile must be non-null. A non-empty response runs GetUserCourses
     * again, which goes on into SaveParentProgress.
     */
    public void SaveYourCertificate(boolean isFinished) {
        if (Globals.token.getUserId() != -99 && Globals.profile.getUserId() != -99){
            Item lectureItem = currentItem;

            if (isFinished && Globals.getGlobalCourse()!= null && Globals.getGlobalCourse().isSubscription()){
                HashMap<String, String> parrams = new HashMap<>();
                parrams.put("courseId", ""+ lectureItem.getCourseId());
                parrams.put("key", ""+ lectureItem.getParentId());
                parrams.put("value", ""+ lectureItem.getSectionId());
                parrams.put("type", "Certificate");
                parrams.put("token", Globals.token.getTokenId());
                parrams.put("appId", "com.nornelin.math.three.android");

                String url = Helpers.encodeUrl(Helpers.USERCOURSE_API, parrams);

                GZipRequest certificateRequest = new GZipRequest(Request.Method.POST, url, parrams,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                Log.e(TAG, response);

                                if (response == null || response.isEmpty()) return;

                                GetUserCourses(currentItem);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Helpers.toastVolleyMessage(error, lectureActivity);
                            }
                        }) {
                    @Override
                    protected Map<String, String> getParams() {
                        return new HashMap<>();
                    }
                };

                certificateRequest.setShouldCache(false);

                Globals.queue.add(certificateRequest);
            }
        }
    }

    /**
     * Sends the Favourite record for currentItem: 1 to add it when it is not bookmarked yet, 0 to
     * remove it. The response is only logged; the caller updates the local lists.
     */
    public void SaveBookmark() {
        int bookmark = 0;

        if (!isBooked) {
            bookmark = 1;
        }

        HashMap<String, String> parrams = new HashMap<>();
        parrams.put("courseId", ""+ currentItem.getCourseId());
        parrams.put("key", ""+ currentItem.getSectionId());
        parrams.put("value", ""+ bookmark);
        parrams.put("type", "Favourite");
        parrams.put("token", Globals.token.getTokenId());
        parrams.put("appId", "com.nornelin.math.three.android");

        String url = Helpers.encodeUrl(Helpers.USERCOURSE_API, parrams);

        GZipRequest saveBookmarkRequest = new GZipRequest(Request.Method.POST, url, parrams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.e(TAG, response);

                        if (response == null || response.isEmpty()) return;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Helpers.toastVolleyMessage(error, lectureActivity);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return new HashMap<>();
            }
        };

        saveBookmarkRequest.setShouldCache(false);

        Globals.queue.add(saveBookmarkRequest);
    }

    /**
     * Turns on the up arrow, which onOptionsItemSelected handles as android.R.id.home, and removes
     * the action bar shadow. A missing action bar is only logged.
     */
    public void setActionBar() {
        try {
            android.support.v7.app.ActionBar ab = getSupportActionBar();

            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setElevation(0);
        } catch (Exception ex) {
            Log.e(TAG + "Exception", ex.toString());
        }
    }
}
