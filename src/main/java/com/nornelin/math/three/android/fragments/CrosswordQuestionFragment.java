/*
 * Runs one letter-arrangement question for LectureActivity. onCreate parses the item's metadata
 * JSON into an answer string, points, an optional note and an optional audio URL. It then builds a
 * shuffled pool of source letters (the answer's letters plus six random lowercase letters) and one
 * empty target slot per answer letter. onCreateView turns both lists into tappable TextViews:
 * tapping a pool letter moves it into the first empty slot, and tapping a filled slot sends it
 * back. The Next button first grades the slots, reports points to the activity and shows a result
 * popup; a second press asks the activity to advance.
 */
package com.nornelin.math.three.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.activities.LectureActivity;
import com.nornelin.math.three.android.custom.CenteredFlowLayout;
import com.nornelin.math.three.android.objects.Item;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrosswordQuestionFragment extends Fragment {
    private static final String ARG_INDEX = "Index";
    private static final String ARG_ITEM = "Item";
    private OnFragmentInteractionListener mListener;
    private static final String TAG = "CrosswordQuestion";
    private static final String CSS = "crossword";
    private Item item;
    private int index;
    private Activity activity;

    /**
     * Becomes true on the first Next press. From then on it blocks all letter moves and makes Next
     * navigate instead of grade.
     */
    private boolean isAnswered;
    private boolean yourResult;
    /**
     * numberFill counts the filled target slots, from 0 to totalFill. totalFill is the length of
     * answers, which is also the number of slots.
     */
    private int numberFill;
    private int totalFill;
    /**
     * sourceWord holds one Letter per pool letter, in the same order as the source views, and each
     * source listener indexes into it. targetWord holds one Letter per slot, and each target
     * view's tag is its own Letter object.
     */
    private ArrayList<Letter> sourceWord;
    private ArrayList<Letter> targetWord;
    /**
     * All answers joined with their spaces removed; grading compares against it ignoring case.
     */
    private String answers;

    private LinearLayout crossSourceLayout;
    private LinearLayout crossTargetLayout;
    private Animation animPulse;
    private ImageView crossSpeaker;
    private TextView crossName;
    private WebView crossDescription;
    private Button crossNextBtn;

    private LinearLayout popupContent;
    private WebView popupDesc;
    private TextView popupTitle;
    private FrameLayout popupLayout;
    private ImageView popupCloseBtn;
    private ImageView popupIcon;

    private boolean isPlaying = false;
    private boolean hint;

    private String description;
    private String note;
    private int point;
    private String mediaUrl;
    private List<String> question;

    private static final String PATTERN = "abcdefghijklmnopqrstuvwxyz";
    private View maskView;

    CenteredFlowLayout sourceFlowLayout, targetFlowLayout;

    public CrosswordQuestionFragment() {
        // Required empty public constructor
    }

    /**
     * The Item goes into the arguments Bundle as a Serializable, so a fragment the system
     * recreates gets the same question back.
     */
    public static CrosswordQuestionFragment newInstance(Item item, int index) {
        CrosswordQuestionFragment fragment = new CrosswordQuestionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        args.putInt(ARG_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            item = (Item) getArguments().getSerializable(ARG_ITEM);
            index = getArguments().getInt(ARG_INDEX);
            activity = getActivity();

            isAnswered = false;
            sourceWord = new ArrayList<>();
            targetWord = new ArrayList<>();
            answers = "";
            description = item.getDescription();

            try {
                String metaData = item.getMetaData();
                // Metadata starting with the text "null" counts as absent. The answer then stays
                // empty and both letter lists stay empty.
                if (metaData.startsWith("null")) metaData = null;

                if (metaData != null) {
                    JSONObject json = new JSONObject(metaData);
                    // Missing keys fall back to zero points, no note, no audio and hint off.
                    point = json.has("Point") ? json.getInt("Point") : 0;
                    note = json.has("Note") ? json.getString("Note") : null;
                    mediaUrl = json.has("MediaUrl") ? json.getString("MediaUrl") : null;
                    hint = json.has("Hint") && json.getBoolean("Hint");

                    // Each answer's Description is trimmed and all its spaces removed before
                    // joining. For example, "ha noi" and "hue" give "hanoihue", so totalFill is 8
                    // and eight empty slots are built.
                    JSONArray jsonAnswers = json.getJSONArray("Answers");
                    for (int i = 0; i < jsonAnswers.length(); i++) {
                        JSONObject jsonAnswer = jsonAnswers.getJSONObject(i);
                        String answer = jsonAnswer.getString("Description").trim().replaceAll(" ", "");
                        answers += answer;
                    }
                    totalFill = answers.length();
                    numberFill = 0;

                    // The pool holds the answer's letters plus six decoys; a decoy may repeat a
                    // letter already in the answer.
                    question = addRandomCharacter(answers);

                    for (int i = 0; i < question.size(); i++)
                        sourceWord.add(new Letter(question.get(i), false, false));
                    for (int i = 0; i < answers.length(); i++)
                        targetWord.add(new Letter("", false, false));

                    Helpers.printScr(question.toString() + "--" + sourceWord.size() + "--" + targetWord.size());
                } // close metaData if
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_crossword_question, container, false);

        crossName = (TextView) rootView.findViewById(R.id.crossName);
        crossDescription = (WebView) rootView.findViewById(R.id.crossDescription);
        crossNextBtn = (Button) rootView.findViewById(R.id.crossNextBtn);
        crossTargetLayout = (LinearLayout) rootView.findViewById(R.id.crossTargetLayout);
        crossSourceLayout = (LinearLayout) rootView.findViewById(R.id.crossSourceLayout);
        crossSpeaker = (ImageView) rootView.findViewById(R.id.crossSpeaker);

        crossName.setText(item.getName());

        // A null description hides the description WebView entirely.
        if (description != null) {
            crossDescription.getSettings().setJavaScriptEnabled(true);
            crossDescription.getSettings().setSupportZoom(false);
            crossDescription.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            crossDescription.getSettings().setDefaultTextEncodingName("utf-8");
            crossDescription.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            crossDescription.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            crossDescription.getSettings().setAppCacheEnabled(true);
            crossDescription.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            crossDescription.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            crossDescription.getSettings().setSupportZoom(false);
            crossDescription.getSettings().setUseWideViewPort(true);
            crossDescription.getSettings().setLoadWithOverviewMode(true);

            String data = Helpers.changedHeaderHtml(description, CSS);
            // The android_asset base URL lets relative references in the generated HTML resolve to
            // files bundled in the app's assets.
            crossDescription.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
        } else crossDescription.setVisibility(View.GONE);

        // The same two listeners serve both the automatic playback and the speaker button.
        final MyCompleteListener myCompleteListener = new MyCompleteListener();
        final MyOnError myOnError = new MyOnError();

        // Audio is offered only for a non-empty URL that is not the literal text "null"; otherwise
        // the speaker icon is hidden.
        if (mediaUrl != null && !mediaUrl.isEmpty() && !mediaUrl.equalsIgnoreCase("null")) {

            // Playback starts on its own half a second after the view is built, and isPlaying and
            // the icon flip along with it.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Helpers.playAudio(mediaUrl, activity, myCompleteListener, myOnError);
                    isPlaying = true;
                    toggleVolumeAnimation(true);
                }
            }, 500);

            crossSpeaker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The speaker toggles. When idle it starts playback and shows the pause icon;
                    // when playing it stops and shows the play icon.
                    if (!isPlaying) {
                        isPlaying = true;
                        toggleVolumeAnimation(true);
                        Helpers.playAudio(mediaUrl, activity, myCompleteListener, myOnError);
                    } else {
                        isPlaying = false;
                        toggleVolumeAnimation(false);
                        Helpers.stopAudio();
                    }
                }
            });

        } else crossSpeaker.setVisibility(View.GONE);

        CenteredFlowLayout.LayoutParams flowLayoutParams = new CenteredFlowLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        targetFlowLayout = new CenteredFlowLayout(getActivity());
        sourceFlowLayout = new CenteredFlowLayout(getActivity());

        // Builds one blank TextView per slot. Its tag is that slot's Letter, so
        // SourceLetterClickListener can find the view with findViewWithTag.
        for (int i = 0; i < targetWord.size(); i++) {
            TextView tvTargetLetter = (TextView) activity.getLayoutInflater()
                    .inflate(R.layout.cross_text_layout, null);
            tvTargetLetter.setMinimumWidth(getResources()
                    .getDimensionPixelSize(R.dimen.cross_text_block));
            tvTargetLetter.setLayoutParams(flowLayoutParams);
            tvTargetLetter.setText("");
            tvTargetLetter.setBackgroundTintList(
                    getActivity().getResources()
                            .getColorStateList(R.color.web_color)
            );
            tvTargetLetter.setTextColor(activity.getResources().getColor(R.color.white));
            tvTargetLetter.setTypeface(Typeface.DEFAULT_BOLD);
            tvTargetLetter.setAllCaps(true);
            tvTargetLetter.setLines(1);
            tvTargetLetter.setOnClickListener(new TargetLetterClickListener(i));
            tvTargetLetter.setTag(targetWord.get(i));

            targetFlowLayout.addView(tvTargetLetter,
                    new CenteredFlowLayout.LayoutParams(1, 1));
        }
        crossTargetLayout.addView(targetFlowLayout);
        // Each source view gets a generated unique id, also stored as its tag. A filled slot
        // records that id so TargetLetterClickListener can find the view again.
        for (int i = 0; i < sourceWord.size(); i++) {
            TextView tvSourceLetter = (TextView) activity.getLayoutInflater()
                    .inflate(R.layout.cross_text_layout, null);
            tvSourceLetter.setLayoutParams(flowLayoutParams);
            tvSourceLetter.setMinimumWidth(getResources()
                    .getDimensionPixelSize(R.dimen.cross_text_block));
            tvSourceLetter.setText(sourceWord.get(i).getCharacter());
            tvSourceLetter.setAllCaps(true);
            tvSourceLetter.setLines(1);
            tvSourceLetter.setId(View.generateViewId());
            tvSourceLetter.setTag(tvSourceLetter.getId());
            tvSourceLetter.setOnClickListener(new SourceLetterClickListener(i));

            sourceFlowLayout.addView(tvSourceLetter,
                    new CenteredFlowLayout.LayoutParams(convertDpToPx(1), convertDpToPx(1)));
        }
        crossSourceLayout.addView(sourceFlowLayout);

        addPopupLayout(rootView);

        // Next starts faded (alpha 64 of 255) and disabled until at least one letter is placed.
        crossNextBtn.setOnClickListener(new NextBtnOnClickListener(index));
        crossNextBtn.getBackground().setAlpha(64);
        crossNextBtn.setEnabled(false);
        return rootView;
    }

    /**
     * Shuffles the alphabet and takes six entries as decoys, then appends the answer. The result
     * is split into single-character strings and shuffled again. The lists come from
     * Arrays.asList, so they are fixed-size: shuffle reorders them in place, but nothing may add
     * or remove elements.
     */
    public List<String> addRandomCharacter(String answer) {

        List<String> wordList = Arrays.asList(PATTERN.trim().split(""));
        System.out.println("fake size" + wordList.size());
        wordList = wordList.subList(1, wordList.size());
        Collections.shuffle(wordList);

        // The six decoys are drawn afresh on every call because the alphabet list was just
        // shuffled.
        List<String> fakeWord = wordList.subList(0, 6);
        StringBuilder fakeBuilder = new StringBuilder();

        for (String fake : fakeWord) {
            fakeBuilder.append(fake);
        }
        fakeBuilder.append(answer);

        // set het ky tu vao mang
        wordList = Arrays.asList(fakeBuilder.toString().trim().split(""));
        // cat ky tu dau
        wordList = wordList.subList(1, wordList.size());
        // xao tron mang
        Collections.shuffle(wordList);
        return wordList;
    }

    /**
     * showNextBtn and hideNextBtn switch Next between two looks. Shown means accent tint, full
     * opacity and enabled; hidden means black tint, alpha 64 and disabled.
     */
    public void showNextBtn() {
        crossNextBtn.setBackgroundTintList(activity.getResources().getColorStateList(R.color.colorAccent));
        crossNextBtn.getBackground().setAlpha(255);
        crossNextBtn.setEnabled(true);
    }

    public void hideNextBtn() {
        crossNextBtn.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
        crossNextBtn.getBackground().setAlpha(64);
        crossNextBtn.setEnabled(false);
    }

    /*Check your answer is correct or not*/
    public boolean checkYourAnswer() {
        // Joins the slot characters in order, and empty slots add nothing. With answer "cat" and
        // slots c, empty, t, the joined "ct" fails; a filled "CAT" passes because case is ignored.
        StringBuilder builder = new StringBuilder();

        for (Letter letter : targetWord) {
            builder.append(letter.getCharacter());
        }

        return answers.equalsIgnoreCase(builder.toString());
    }

    /**
     * Plays the right or wrong sound from assets and raises the mask and popup above the letter
     * rows. It styles the title, colours, background and icon for the result, then slides the
     * popup in. Half a second after the slide ends, Next is re-enabled with the continue label.
     */
    private void showPopup() {
        try {
            Helpers.playAudioAssets(activity, yourResult);
        } catch (IOException e) {
            e.printStackTrace();
        }

        maskView.bringToFront();
        popupLayout.bringToFront();

        // The note is shown only after a wrong answer, and only when the metadata had one.
        popupDesc.setVisibility((!yourResult && note != null) ? View.VISIBLE : View.GONE);

        maskView.setVisibility(View.VISIBLE);
        popupLayout.setVisibility(View.VISIBLE);
        popupContent.setBackgroundResource(yourResult ? R.drawable.popup_true_bg : R.drawable.popup_false_bg);
        popupTitle.setText(yourResult ? Helpers.getCorrectMessages() : Helpers.getWrongMessages());
        popupTitle.setTextColor(yourResult ? activity.getResources().getColor(R.color.colorPrimary) : activity.getResources().getColor(R.color.wrongColor));
        popupIcon.setBackground(yourResult ? activity.getResources().getDrawable(Helpers.getCorrectIcon()) : activity.getResources().getDrawable(Helpers.getWrongIcon()));

        popupIcon.bringToFront();
        popupCloseBtn.bringToFront();

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;
        // Starts shifted by the full screen width, off the right edge, and ends at its layout
        // position over 200 ms.
        TranslateAnimation showPopupAnimation = new TranslateAnimation(width, 0, 0, 0);
        showPopupAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Handler handler2 = new Handler();
                handler2.postDelayed(new Runnable() {
                    public void run() {
                        showNextBtn(); //show button;
                        crossNextBtn.setText(R.string.cont);
                    }
                }, 500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        showPopupAnimation.setDuration(200);
        showPopupAnimation.setFillAfter(false);
        showPopupAnimation.setFillBefore(true);

        popupLayout.startAnimation(showPopupAnimation);
        Helpers.printScr("showPopup yourResult " + width);
    }

    /**
     * Rotates the speaker icon forward when playback starts and backward when it stops. After 250
     * ms it swaps the image: the pause icon while playing, the play icon otherwise.
     */
    public void toggleVolumeAnimation(final boolean toggleVolume) {
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        Animation animationReverse = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);
        crossSpeaker.startAnimation(toggleVolume ? animation : animationReverse);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                crossSpeaker.setImageResource(toggleVolume ? R.drawable.speaker_pause_bg : R.drawable.speaker_play_bg);
            }
        }, 250);
    }

    /**
     * Looks up the popup views and loads the note into its WebView once, ahead of time. It wires
     * the close button to hide the popup and mask, then starts everything hidden so showPopup can
     * reveal it later.
     */
    public void addPopupLayout(View rootView) {
        popupLayout = (FrameLayout) rootView.findViewById(R.id.popupLayout);
        maskView = rootView.findViewById(R.id.maskView);
        popupContent = (LinearLayout) rootView.findViewById(R.id.popupContent);
        popupTitle = (TextView) rootView.findViewById(R.id.popupTitle);
        popupDesc = (WebView) rootView.findViewById(R.id.popupDesc);
        popupIcon = (ImageView) rootView.findViewById(R.id.popupIcon);
        popupCloseBtn = (ImageView) rootView.findViewById(R.id.popupCloseBtn);

        /* Add note for popup */
        if (note != null) {
            popupDesc.getSettings().setSupportZoom(false);
            popupDesc.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            popupDesc.getSettings().setUseWideViewPort(true);
            popupDesc.getSettings().setLoadWithOverviewMode(true);

            String data = Helpers.changedHeaderHtml(note);
            popupDesc.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
        }

        popupCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupLayout.setVisibility(View.GONE);
                maskView.setVisibility(View.GONE);
            }
        });

        // The note view starts hidden even when a note was loaded; showPopup decides its
        // visibility.
        popupDesc.setVisibility(View.GONE);
        popupLayout.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) mListener.onFragmentInteraction(uri);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stops any audio Helpers is playing when the fragment attaches.
        Helpers.stopAudio();

        // The host must implement OnFragmentInteractionListener; otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener)
            mListener = (OnFragmentInteractionListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so onButtonPressed does nothing once the fragment is detached.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * One cell of either row. character is the letter shown, and is empty for an empty slot. For
     * slots, isFilled marks occupancy and sourceId holds, as a string, the id of the source view
     * the letter came from.
     */
    public class Letter {
        String character;
        String sourceId;

        boolean isSelected;
        boolean isFilled;

        public Letter(String character, boolean isSelected, boolean isFilled) {
            this.character = character;
            this.isSelected = isSelected;
            this.isFilled = isFilled;
        }

        public String getCharacter() {
            return character;
        }

        public void setCharacter(String character) {
            this.character = character;
        }

        public String getSourceId() {
            return sourceId;
        }

        public void setSourceId(String sourceId) {
            this.sourceId = sourceId;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        public boolean isFilled() {
            return isFilled;
        }

        public void setFilled(boolean filled) {
            isFilled = filled;
        }
    }

    /**
     * Moves the tapped pool letter into the first unfilled slot, scanning left to right. After a
     * slot in the middle is cleared, the next tap fills that gap first.
     */
    public class SourceLetterClickListener implements View.OnClickListener {
        int index;

        public SourceLetterClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            // Taps do nothing after grading or once every slot is full.
            if (!isAnswered && numberFill < totalFill) {
                // lay doi tuong gui tu Source Word
                Letter temp = sourceWord.get(index);

                // tim cho trong` trong Target Word
                for (int i = 0; i < targetWord.size(); i++) {
                    // neu vi tri nay trong
                    if (!targetWord.get(i).isFilled) {
                        // Any placed letter enables Next, so a partly filled answer can be
                        // submitted; it is then graded wrong.
                        numberFill++;

                        if(numberFill > 0 ) {
                            showNextBtn();
                        }

                        // lay doi tuong neu o vi tri nay trong
                        Letter slot = targetWord.get(i);
                        TextView targetLetter = (TextView) targetFlowLayout.findViewWithTag(slot);
                        targetLetter.setText(temp.getCharacter());

                        slot.setCharacter(temp.getCharacter());
                        slot.setFilled(true);
                        slot.setSourceId(view.getTag().toString());

                        // INVISIBLE rather than GONE keeps the letter's space in the flow layout,
                        // so the remaining pool letters do not shift.
                        view.setVisibility(View.INVISIBLE);
                        // Returning after the first empty slot makes one tap fill exactly one
                        // slot.
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns a slot's letter to the pool. It restores the source view found by the stored id,
     * clears the slot and its text, and hides Next when no slot is left filled. Taps on empty
     * slots do nothing.
     */
    public class TargetLetterClickListener implements View.OnClickListener {
        int index;

        public TargetLetterClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {

            if (!isAnswered && numberFill > 0) {
                Letter temp = targetWord.get(index);
                // neu vi tri nay da co chu
                if (temp.isFilled) {
                    numberFill--;

                    if(numberFill == 0) {
                        hideNextBtn();
                    }
                    // hien lai chu o Source Word
                    View sourceLetter = sourceFlowLayout
                            .findViewById(Integer.parseInt(temp.getSourceId()));

                    sourceLetter.setVisibility(View.VISIBLE);

                    temp.setCharacter("");
                    temp.setFilled(false);
                    temp.setSourceId("");

                    ((TextView) view).setText("");
                }
            }
        }
    }

    /**
     * Resets the speaker flag and icon when playback fails. Returning false reports the error to
     * MediaPlayer as not handled.
     */
    private class MyOnError implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (isPlaying) {
                toggleVolumeAnimation(false);
                isPlaying = false;
            }
            return false;
        }
    }

    /**
     * The same button grades on its first press and navigates on its second. index is this
     * question's position, which is passed to LectureActivity.
     */
    private class NextBtnOnClickListener implements View.OnClickListener {
        int index;

        public NextBtnOnClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            if (isAnswered) {
                // Disabled at once so repeated taps during the delay do not request the next
                // fragment again.
                view.setEnabled(false);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        ((LectureActivity) getActivity()).goNextFragment(index);
                    }
                }, Helpers.DELAY_TO_NEXT_FRAG);
            } else {
                // Grading happens before any delay, so the popup shows the result of the slots as
                // they were at the press.
                yourResult = checkYourAnswer();

                crossNextBtn.setText("Đang kiểm tra");
                hideNextBtn();

                // Three chained 250 ms steps each add a dot to the checking label, so the popup
                // appears 750 ms after the press. Adding the 200 ms slide and the 500 ms wait in
                // showPopup, Next comes back about 1.45 s after the press.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        crossNextBtn.setText(" Đang kiểm tra.");
                        Handler handler1 = new Handler();
                        handler1.postDelayed(new Runnable() {
                            public void run() {
                                crossNextBtn.setText("  Đang kiểm tra..");
                                Handler handler2 = new Handler();
                                handler2.postDelayed(new Runnable() {
                                    public void run() {
                                        crossNextBtn.setText("   Đang kiểm tra...");

                                        showPopup();
                                    }
                                }, 250);
                            }
                        }, 250);
                    }
                }, 250);

                // Set right away, not when the popup appears, so letter taps already stop working
                // during the checking delay.
                isAnswered = true;
                LectureActivity lect = (LectureActivity) activity;

                if (lect != null) {
                    // The question's points always count toward the total. The points earned equal
                    // that value for a correct answer and zero otherwise.
                    lect.addTotalPoint(point);
                    lect.addPoint(yourResult ? point : 0);
                    lect.isLastFragment(index);
                }
            }
        }
    }

    /**
     * Resets the speaker icon and flag when playback ends by itself. The isPlaying check skips the
     * reverse animation if the user had already stopped playback.
     */
    private class MyCompleteListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (isPlaying) {
                toggleVolumeAnimation(false);
                isPlaying = false;
            }
        }
    }

    /**
     * Scales by the display density: 1 dp becomes 2 px at density 2.0. The int cast drops
     * fractions, so 1 dp at density 1.5 gives 1 px.
     */
    public int convertDpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
                .getDisplayMetrics());
    }

}
