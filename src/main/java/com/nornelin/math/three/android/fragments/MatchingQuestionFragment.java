/*
 * Runs one drag-and-drop matching exercise inside a lecture. onCreate parses the Item's JSON
 * metadata into the answers list (one grid cell each) and a shuffled source queue of the correct
 * words. onCreateView shows the head of that queue in a draggable label and the answers in a grid
 * whose cells take words either by drop or by tapping their image. Drops and taps move words
 * between source and each answer's YourDescription, so each word sits either in the queue or in
 * one cell, and the next button is enabled once the queue empties. The first button press scores
 * the grid, reports points to the LectureActivity host and slides in a result popup; the second
 * press moves to the next fragment, while the isPlaying flag keeps the intro audio, the speaker
 * button and the media listeners in step.
 */
package com.nornelin.math.three.android.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.activities.LectureActivity;
import com.nornelin.math.three.android.objects.Item;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built through newInstance so the Item and index travel in the arguments Bundle. The host must
 * implement OnFragmentInteractionListener, and the next button also casts the hosting activity to
 * LectureActivity for scoring and navigation.
 */
public class MatchingQuestionFragment extends Fragment {
    MatchingQuestionFragment questionFragment;

    private static final String TAG = "MatchingQuestion";
    private static final String ARG_ITEM = "Item";
    private static final String ARG_INDEX = "Index";
    private static final String DRAG_TAG = "drag";
    private static final String DROP_TAG = "drop";
    private static final String TARGET_TAG = "target";

    /**
     * Question payload read from the arguments; its metadata JSON supplies point, note, hint,
     * mediaUrl, imageUrl and answers in onCreate.
     */
    private Item item;
    /**
     * Position of this question in the lecture, handed back to LectureActivity through
     * isLastFragment and goNextFragment.
     */
    private int index;
    private OnFragmentInteractionListener mListener;
    private Activity activity;
    public AlertDialog alertDialog;
    private FrameLayout popupLayout;
    private ImageView popupIcon;
    private WebView popupDesc;
    private LinearLayout popupContent;
    private TextView popupTitle;
    private ImageView popupCloseBtn;

    private LinearLayout matchingContent;
    private GridView matchingGridView;
    private WebView matchingDesc;
    private TextView matchingName;
    private TextView questionText;
    private Button mqNextButton;
    private LinearLayout choiceList;
    private LinearLayout optionList;

    private String mediaUrl;
    private String imageUrl;
    private String note;
    /**
     * Points at stake, from the "Point" key and 0 when absent; added in full to the total and,
     * only on a correct result, to the score.
     */
    private int point;
    private View maskView;
    /**
     * Set on the first next-button press; from then on drops and image taps change nothing and the
     * button switches to navigation.
     */
    private boolean isAnswered;
    /**
     * Outcome of checkYourAnswer, stored so the delayed popup and the point report use the same
     * value.
     */
    private boolean yourResult;
    /**
     * One entry per grid cell in JSON order; each YourDescription holds the word currently placed
     * in that cell, or "" when the cell is empty.
     */
    private ArrayList<MatchingQuestion> answers;
    /**
     * Queue of correct words not yet placed; index 0 is the word shown in questionText and the
     * only one that can be dragged or taken by a tap.
     */
    private ArrayList<String> source = new ArrayList<String>();
    private int currentQuestion = 0;
    private int questionCount = 0;
    /**
     * True while the intro audio counts as playing; the speaker button, the media listeners and
     * image taps flip it, each flip paired with a toggleVolumeAnimation call.
     */
    private boolean isPlaying = false;
    private ImageView matchingSpeaker;
    MyCompleteListener myCompleteListener;
    MyOnError myOnError;
    private boolean hint;
    private String[] result;
    private MyDragEventListener myDragEventListener;
    private View.DragShadowBuilder dragShadowBuilder;
    /**
     * Empty plain-text clip passed with every drag; only its MIME type matters, because
     * MyDragEventListener accepts drags by checking for text/plain and takes the word from source,
     * not from the clip.
     */
    private ClipData data;
    MatchingQuestionGridViewAdapter gridAdapter;
    private LinearLayout.LayoutParams layoutParams;
    LinearLayout.LayoutParams paramsRow;
    LinearLayout.LayoutParams paramsText;

    private int x_cord = 0;
    private int y_cord = 0;

    public MatchingQuestionFragment() {
    }

    public static MatchingQuestionFragment newInstance(Item item, int index) {
        MatchingQuestionFragment fragment = new MatchingQuestionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        args.putInt(ARG_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Parses the arguments once per instance. Metadata text starting with "null" counts as absent,
     * leaving answers and source empty, which the view code handles by hiding questionText and
     * showing one blank cell. A JSONException stops parsing where it occurs, keeps the answers
     * read so far and skips the shuffle and count.
     */
    @Override
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            item = (Item) getArguments().getSerializable(ARG_ITEM);
            index = getArguments().getInt(ARG_INDEX);
            activity = getActivity();
            isAnswered = false;
            answers = new ArrayList<>();
            Gson gson = new Gson();

            try {
                String metaData = item.getMetaData();
                if (metaData.startsWith("null")) {
                    metaData = null;
                }

                if (metaData != null) {
                    JSONObject jsonObject = new JSONObject(metaData);
                    point = jsonObject.has("Point") ? jsonObject.getInt("Point") : 0;
                    note = jsonObject.has("Note") ? jsonObject.getString("Note") : null;
                    hint = jsonObject.has("Hint") && jsonObject.getBoolean("Hint");
                    mediaUrl = jsonObject.has("MediaUrl") ? jsonObject.getString("MediaUrl") : null;
                    imageUrl = jsonObject.has("ImageUrl") ? jsonObject.getString("ImageUrl") : null;
                    // "Answers" is required: getJSONArray throws when the key is missing, which
                    // lands in the catch below with the scalar fields already read.
                    JSONArray jsonArray = jsonObject.getJSONArray("Answers");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Gson maps each answer object onto MatchingQuestion by field name, so the
                        // JSON keys must match Description, MatchedDescription, ImageUrl and
                        // AudioUrl exactly. YourDescription is then forced to "" so later equals
                        // and isEmpty calls always have a string.
                        MatchingQuestion answer = gson.fromJson(jsonArray.get(i).toString(), MatchingQuestion.class);
                        answer.setYourDescription("");
                        answers.add(answer);
                        // One correct word is queued per answer, so two answers with the same
                        // matched text put two equal words in source, and either copy satisfies
                        // either cell.
                        source.add(answer.MatchedDescription);
                    }
                }

                // * Thứ tự đáp án
                Collections.shuffle(source);
                // After the shuffle, source offers the words in random order while answers keeps
                // JSON order, so the grid position gives no hint; with three answers the queue
                // might read C, A, B.
                questionCount = source.size();
                Log.e(TAG, "" + gson.toJson(answers));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Connects the views to the state built in onCreate and depends on item having been read there
     * from the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_matching_question, container, false);

        // * Find views
        maskView = view.findViewById(R.id.maskView);
        matchingGridView = view.findViewById(R.id.matchingGridView);
        matchingDesc = view.findViewById(R.id.matchingDesc);
        matchingName = view.findViewById(R.id.matchingName);
        questionText = view.findViewById(R.id.questionText);
        mqNextButton = view.findViewById(R.id.mqNextButton);
        matchingSpeaker = view.findViewById(R.id.matchingSpeaker);

        String desc = item.getDescription();
        Log.e(TAG, "desc" + desc);
        if (desc != null) {
            // The description HTML passes through Helpers.changedHeaderHtml and is loaded with the
            // asset folder as base URL, so relative references in it resolve against the app's
            // bundled assets.
            matchingDesc.getSettings().setJavaScriptEnabled(true);
            matchingDesc.getSettings().setSupportZoom(false);
            matchingDesc.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            matchingDesc.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            matchingDesc.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            matchingDesc.getSettings().setUseWideViewPort(true);
            matchingDesc.getSettings().setLoadWithOverviewMode(true);

            String descData = Helpers.changedHeaderHtml(desc, "choice");
            matchingDesc.loadDataWithBaseURL("file:///android_asset/", descData, "text/html", "UTF-8", null);
        } else {
            matchingDesc.setVisibility(View.INVISIBLE);
        }

        myDragEventListener = new MyDragEventListener();
        myCompleteListener = new MyCompleteListener();
        myOnError = new MyOnError();

        // Audio is set up only when mediaUrl is a non-empty string other than "null" in any letter
        // case; otherwise the speaker is removed from the layout.
        if (mediaUrl != null && !mediaUrl.isEmpty() && !mediaUrl.equalsIgnoreCase("null")) {
            // Playback starts half a second after the view is built, and the flag and icon switch
            // to the playing state together.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Helpers.playAudio(mediaUrl, activity, myCompleteListener, myOnError);
                    isPlaying = true;
                    toggleVolumeAnimation(true);
                }
            }, 500);

            // A tap first stops any current audio. If nothing was marked playing it restarts from
            // the beginning; otherwise the stop is the whole effect, so the button acts as
            // play/stop, not pause/resume.
            matchingSpeaker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Helpers.stopAudio();
                    if (!isPlaying) {
                        isPlaying = true;
                        toggleVolumeAnimation(true);
                        Helpers.playAudio(mediaUrl, activity, myCompleteListener, myOnError);
                    } else {
                        isPlaying = false;
                        toggleVolumeAnimation(false);
                    }
                }
            });
        } else {
            matchingSpeaker.setVisibility(View.GONE);
        }

        matchingName.setText(item.getName());
        // questionText always shows the head of source, and is hidden while source is empty; the
        // drop and tap handlers keep the two in step.
        if (source.size() > 0) {
            questionText.setText(source.get(0));
        } else {
            questionText.setVisibility(View.INVISIBLE);
        }
        // Pressing the label starts a system drag that carries the empty clip, uses the label as
        // local state and as its shadow, then hides the label so it looks lifted out.
        // ACTION_DRAG_ENDED shows it again when no cell accepted the drop; returning true on
        // ACTION_DOWN claims the gesture.
        questionText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    questionText.startDrag(data, dragShadowBuilder, questionText, 0);
                    questionText.setVisibility(View.INVISIBLE);
                    return true;
                } else {
                    return false;
                }
            }
        });
        // These are read only when a touch arrives, so creating them after the listener is
        // attached still comes before any drag.
        data = ClipData.newPlainText("", "");
        dragShadowBuilder = new View.DragShadowBuilder(questionText);

        // The adapter holds the same answers list the handlers change, so reload only needs
        // notifyDataSetChanged to redraw placements.
        gridAdapter = new MatchingQuestionGridViewAdapter(answers);
        matchingGridView.setAdapter(gridAdapter);
        mqNextButton.setOnClickListener(new nextButtonOnClickListener(index));

        // The popup views are bound and hidden here; hideNextBtn then keeps the button disabled
        // until every word is placed.
        addPopupLayout(view);
        hideNextBtn();
        return view;
    }

    /**
     * Plays a rotation on the speaker and swaps its icon 250 ms later: true shows the pause image
     * for the playing state, false the play image. It changes only the visuals, so callers set
     * isPlaying and control the audio themselves.
     */
    public void toggleVolumeAnimation(boolean toggleVolume) {
        final Animation animRotate = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        final Animation animRotateReverse = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);

        matchingSpeaker.startAnimation(!toggleVolume ? animRotateReverse : animRotate);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                matchingSpeaker.setImageResource(!toggleVolume ? R.drawable.speaker_play_bg : R.drawable.speaker_pause_bg);
            }
        }, 250);
    }

    /**
     * Disabled look: black tint at alpha 64 of 255, about a quarter opacity. Called when the view
     * is created, during the checking sequence, and whenever a tap returns a word to the queue.
     */
    public void hideNextBtn() {
        mqNextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
        mqNextButton.getBackground().setAlpha(64);
        mqNextButton.setEnabled(false);
    }

    /**
     * Restores the accent tint and full opacity; reached when the queue empties and half a second
     * after the result popup finishes sliding in.
     */
    public void showNextButton() {
        mqNextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.colorAccent));
        mqNextButton.setEnabled(true);
        mqNextButton.getBackground().setAlpha(255);
    }

    /**
     * Forwards a Uri to the host listener and does nothing once onDetach has cleared it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Stops any audio left from an earlier screen before this question shows, and throws at attach
     * time for hosts that do not implement the interaction interface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Helpers.stopAudio();
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Correct only when every non-null answer holds exactly its matched text; the comparison is
     * case-sensitive and an empty cell "" fails any non-empty match. An empty list gives true.
     * Example: cells holding B and A against matches A and B return false at the first cell.
     */
    public boolean checkYourAnswer() {
        Gson gson = new Gson();
        Log.e(TAG, "" + gson.toJson(answers));
        for (MatchingQuestion answer : answers) {
            if (answer != null && !answer.getYourDescription().equals(answer.getMatchedDescription())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two-phase handler. The first press scores the grid, runs the checking animation and reports
     * points; once isAnswered is set the same button advances. A second press is possible only
     * after showPopup re-enables the button, and it disables the view at once so repeated taps
     * during the delay queue no extra navigation.
     */
    private class nextButtonOnClickListener implements View.OnClickListener {
        int index;

        public nextButtonOnClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            if (!isAnswered) {
                yourResult = checkYourAnswer();
                // The label then gains a dot at 250, 500 and 750 ms through nested posts, and the
                // popup opens with the third, about three quarters of a second after the press.
                mqNextButton.setText("\u0110ang ki\u1ec3m tra");
                hideNextBtn();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mqNextButton.setText(" \u0110ang ki\u1ec3m tra.");

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mqNextButton.setText("  \u0110ang ki\u1ec3m tra..");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mqNextButton.setText("   \u0110ang ki\u1ec3m tra...");
                                        showPopup();
                                    }
                                }, 250);
                            }
                        }, 250);
                    }
                }, 250);

                // Set right away, before the posted steps run, so any drop or tap in the meantime
                // is already ignored.
                isAnswered = true;

                // The total always grows by point, the score only when correct; with Point 10 a
                // wrong grid adds 10 to the total and 0 to the score. isLastFragment receives this
                // question's index.
                LectureActivity parentActivity = (LectureActivity) activity;
                if (parentActivity != null) {
                    parentActivity.addTotalPoint(point);
                    parentActivity.addPoint(yourResult ? point : 0);
                    parentActivity.isLastFragment(index);
                }
            } else {
                view.setEnabled(false);
                // Navigation waits Helpers.DELAY_TO_NEXT_FRAG and uses getActivity() at that
                // moment rather than the stored activity.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((LectureActivity) getActivity()).goNextFragment(index);
                    }
                }, Helpers.DELAY_TO_NEXT_FRAG);
            }
        }
    }

    /**
     * Plays the correct or wrong sound from assets, raises the mask and popup above the grid and
     * styles them from yourResult; an IOException from the sound is only logged, so the popup
     * still shows. The note view appears only for a wrong answer that has a note. The popup slides
     * in from an offset equal to the screen width in pixels over 200 ms, and half a second after
     * the slide ends the button becomes enabled with the continue label.
     */
    private void showPopup() {
        try {
            Helpers.playAudioAssets(activity, yourResult);
        } catch (IOException e) {
            e.printStackTrace();
        }

        maskView.bringToFront();
        popupLayout.bringToFront();
        popupDesc.setVisibility(!yourResult && note != null ? View.VISIBLE : View.GONE);
        maskView.setVisibility(View.VISIBLE);
        popupLayout.setVisibility(View.VISIBLE);
        popupContent.setBackgroundResource(yourResult ? R.drawable.popup_true_bg : R.drawable.popup_false_bg);
        popupTitle.setText(yourResult ? Helpers.getCorrectMessages() : Helpers.getWrongMessages());
        popupTitle.setTextColor(yourResult ? activity.getResources().getColor(R.color.colorPrimary) : activity.getResources().getColor(R.color.wrongColor));
        // The icon and close button are brought to the front last so they sit above their
        // siblings, including popupContent.
        popupIcon.setBackground(yourResult ? activity.getResources().getDrawable(Helpers.getCorrectIcon()) : activity.getResources().getDrawable(Helpers.getWrongIcon()));
        popupIcon.bringToFront();
        popupCloseBtn.bringToFront();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        TranslateAnimation animation = new TranslateAnimation(width, 0, 0, 0);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNextButton();
                        mqNextButton.setText(R.string.cont);
                    }
                }, 500);
            }
        });
        animation.setDuration(200);// animation duration
        // Fill-before without fill-after: the popup holds its start offset while the animation
        // begins and rests at its layout position afterwards.
        animation.setFillAfter(false);
        animation.setFillBefore(true);
        popupLayout.startAnimation(animation);

        Helpers.printScr("showPopup yourResult " + width);
    }

    /**
     * Binds the result popup and prepares it hidden. The note is rendered into popupDesc once
     * here, so showPopup only toggles its visibility. The close button hides popup and mask but
     * leaves the next button as it is, so closing does not advance.
     */
    public void addPopupLayout(View view) {
        popupLayout = view.findViewById(R.id.popupLayout);
        maskView = view.findViewById(R.id.maskView);
        popupContent = view.findViewById(R.id.popupContent);
        popupTitle = view.findViewById(R.id.popupTitle);
        popupDesc = view.findViewById(R.id.popupDesc);
        popupIcon = view.findViewById(R.id.popupIcon);
        popupCloseBtn = view.findViewById(R.id.popupCloseBtn);

        if (note != null) {
            popupDesc.getSettings().setSupportZoom(false);
            popupDesc.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            popupDesc.getSettings().setUseWideViewPort(true);
            popupDesc.getSettings().setLoadWithOverviewMode(true);
            String contentData = Helpers.changedHeaderHtml(note);
            popupDesc.loadDataWithBaseURL("file:///android_asset/", contentData, "text/html", "UTF-8", null);
            Log.e(TAG, "note = " + contentData);
        }

        popupCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupLayout.setVisibility(View.GONE);
                maskView.setVisibility(View.GONE);
            }
        });

        popupDesc.setVisibility(View.GONE);
        popupLayout.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
    }

    /**
     * Converts dp to pixels through TypedValue with the current display metrics, dropping the
     * fraction; getResources needs the fragment attached.
     */
    public int convertDpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Returns the text inside the last bracketed pair of str, or str unchanged when there is none:
     * "a[b]c[d]" gives "d". The reluctant group stops at the first closing bracket, so "[x]y]"
     * gives "x".
     */
    private String getTagValues(String str) {
        final Pattern pattern = Pattern.compile("\\[(.*?)\\]");
        final Matcher matcher = pattern.matcher(str);
        while (matcher.find()) {
            str = matcher.group(1);
        }
        return str;
    }

    /**
     * Resets the speaker when audio finishes; the isPlaying check leaves the icon alone when the
     * user already stopped playback.
     */
    private class MyCompleteListener implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (isPlaying) {
                toggleVolumeAnimation(false);
                isPlaying = false;
            }
        }
    }

    /**
     * Same reset on playback errors; returning false reports the error as not handled to
     * MediaPlayer, and the isPlaying check keeps any later completion callback from repeating the
     * reset.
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
     * Rounds dp times density to the nearest pixel for non-negative values: 3 dp at density 1.5
     * gives 4.5 + 0.5 = 5. Static, so the caller passes the activity in.
     */
    public static int getDpUnit(int dp, Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        return (int) ((((float) dp) * density) + 0.5f);
    }

    /**
     * Re-binds every visible cell from answers, which also refreshes the position tags that the
     * drop handler reads.
     */
    private void reload() {
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * getView attaches this to every grid cell, so each cell gets the start and end events of a
     * drag while only the cell under the finger gets enter, exit and drop. A tint marks the
     * hovered cell; unknown actions fall through to false.
     */
    protected class MyDragEventListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View view, final DragEvent event) {
            final int action = event.getAction();
            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Accept only plain-text drags
                    if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                        // Every drag here carries the plain-text clip from onCreateView, so all
                        // cells accept, and accepting is what lets a cell receive the later
                        // events.
                        view.setBackgroundTintList(null);
                        return true;
                    } else {
                        return false;
                    }

                case DragEvent.ACTION_DRAG_ENTERED:
                    view.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                    return true;

                case DragEvent.ACTION_DRAG_LOCATION:
                    return true;

                case DragEvent.ACTION_DRAG_EXITED:
                    view.setBackgroundTintList(null);
                    return true;

                case DragEvent.ACTION_DROP:
                    // Needs a non-empty source, which holds because the label that starts drags is
                    // shown only while the queue has a head. Swap example: with source [A, B] and
                    // cell 1 holding C, a drop on cell 1 leaves source [C, B] and cell 1 holding
                    // A.
                    if (!isAnswered) {
                        // ** Ghi lại thông tin drop
                        String draggedWord = source.get(0);

                        // The cast requires the root of R.layout.matching_gridview to be a
                        // ConstraintLayout, since the listener is attached to that root.
                        ConstraintLayout myView = (ConstraintLayout) view;
                        TextView cellWord = myView.findViewById(R.id.matchingGridWord);

                        // The tag is the answers index that getView wrote when it last bound this
                        // cell view.
                        int drop = (int) cellWord.getTag();
                        // Removing the head before re-inserting any displaced word puts the
                        // displaced word at the front, so it is the next word offered.
                        try {
                            source.remove(0);
                        } catch (Exception e) {
                            Log.e(TAG, e.getLocalizedMessage());
                        }

                        // The displaced word is read from the cell's displayed text, which getView
                        // last set from this answer's YourDescription.
                        if (answers.get(drop).getYourDescription() != null && !answers.get(drop).getYourDescription().isEmpty()) {
                            source.add(0, (String) cellWord.getText());
                        }

                        answers.get(drop).setYourDescription(draggedWord);

                        // A drop starts only with a non-empty queue, while the button is already
                        // disabled, and can only keep or shrink the queue, so this branch only
                        // ever needs to enable it.
                        if (source.size() > 0) {
                            questionText.setVisibility(View.VISIBLE);
                            questionText.setText(source.get(0));
                        } else {
                            questionText.setVisibility(View.INVISIBLE);
                            showNextButton();
                        }

                        reload();
                    }
                    return true;

                case DragEvent.ACTION_DRAG_ENDED:
                    // Runs through view.post after this callback returns. Every cell gets this
                    // event, so the restore may run several times, but it only ever makes the
                    // label visible. getResult is false when no listener accepted the drop, for
                    // example a release outside the grid, and then the lifted label reappears.
                    view.post(new Runnable() {
                        public void run() {
                            // Clear any color tinting
                            view.setBackgroundTintList(null);

                            // ** Xử lý cho drag
                            if (event.getResult()) {
                                Log.e(TAG, "The drop was handled.");
                            } else {
                                Log.e(TAG, "The drop did not work.");
                                if (questionText.getVisibility() == View.INVISIBLE) {
                                    questionText.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                    return true;

                default:
                    Log.e("Drag and Drop example", "Unknown action type received.");
                    break;
            }

            return false;
        }
    }

    /**
     * One grid cell: Description and ImageUrl form the prompt, AudioUrl its optional sound,
     * MatchedDescription the correct word and YourDescription the word placed now. The field names
     * double as the JSON keys Gson reads.
     */
    private class MatchingQuestion {
        public String Description;
        public String MatchedDescription;
        public String YourDescription;
        public String ImageUrl;
        public String AudioUrl;
        public boolean Status;

        public MatchingQuestion() {
            this.YourDescription = "";
            this.Status = false;
        }

        public String getDescription() {
            return Description;
        }

        public void setDescription(String description) {
            Description = description;
        }

        public String getMatchedDescription() {
            return MatchedDescription;
        }

        public void setMatchedDescription(String matchedDescription) {
            MatchedDescription = matchedDescription;
        }

        public String getImageUrl() {
            return ImageUrl;
        }

        public String getAudioUrl() {
            return AudioUrl;
        }

        public String getYourDescription() {
            return YourDescription;
        }

        public void setYourDescription(String yourDescription) {
            YourDescription = yourDescription;
        }
    }

    /**
     * Shows answers as one cell per entry. getCount reports 1 for an empty list, so the grid still
     * shows one blank placeholder cell that getView leaves unrendered.
     */
    private class MatchingQuestionGridViewAdapter extends BaseAdapter {
        private ArrayList<MatchingQuestion> matchingQuestions;

        public MatchingQuestionGridViewAdapter(ArrayList<MatchingQuestion> matchingQuestions) {
            this.matchingQuestions = matchingQuestions;
        }

        @Override
        public int getCount() {
            return matchingQuestions.size() > 0 ? matchingQuestions.size() : 1;
        }

        @Override
        public Object getItem(int i) {
            return matchingQuestions.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Uses the view-holder pattern: a new cell stores its three child views in its root tag,
         * and recycled cells reuse them. Every cell, the placeholder included, gets the shared
         * drag listener; only real cells get a tap listener on their image.
         */
        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            MViewHolder mViewHolder;
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.matching_gridview, null);
                mViewHolder = new MViewHolder();
                mViewHolder.matchingGridText = convertView.findViewById(R.id.matchingGridText);
                mViewHolder.matchingGridWord = convertView.findViewById(R.id.matchingGridWord);
                mViewHolder.matchingGridImage = convertView.findViewById(R.id.matchingGridImage);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (MViewHolder) convertView.getTag();
            }
            // The tag is written on every bind, so a recycled view carries its new position.
            mViewHolder.matchingGridWord.setTag(i);

            // Render
            if (matchingQuestions.size() > 0) {
                MatchingQuestion q = matchingQuestions.get(i);
                if (q.getDescription() != null && !q.getDescription().isEmpty()) {
                    mViewHolder.matchingGridText.setText(q.getDescription());
                    mViewHolder.matchingGridText.setVisibility(View.VISIBLE);
                } else {
                    mViewHolder.matchingGridText.setVisibility(View.INVISIBLE);
                }

                // An image is loaded only when a URL is present, with the gray drawable as
                // placeholder.
                if (q.getImageUrl() != null) {
                    Helpers.loadImage(activity, mViewHolder.matchingGridImage, q.getImageUrl(), R.drawable.gray_image_bg);
                }

                // The placed word shows only when non-empty and is removed from the layout
                // otherwise, so an empty cell keeps no space for it.
                if (q.getYourDescription() != null && !q.getYourDescription().isEmpty()) {
                    mViewHolder.matchingGridWord.setText(q.getYourDescription());
                    mViewHolder.matchingGridWord.setVisibility(View.VISIBLE);
                } else {
                    mViewHolder.matchingGridWord.setVisibility(View.GONE);
                }

                mViewHolder.matchingGridImage.setOnClickListener(new MatchingOnClickListener(i));
            }

            convertView.setOnDragListener(myDragEventListener);
            return convertView;
        }

        /**
         * Tapping a cell's image places or removes a word without dragging, using the cell's
         * position from bind time.
         */
        private class MatchingOnClickListener implements View.OnClickListener {
            int index;

            public MatchingOnClickListener(int index) {
                this.index = index;
            }

            @Override
            public void onClick(View view) {
                // Toggle example: with source [A, B], tapping empty cell 0 moves A into it and
                // leaves [B]; tapping it again puts A back in front, giving [A, B]. A filled cell
                // never takes the head in the same tap, so swapping a word takes two taps.
                if (!isAnswered) {
                    MatchingQuestion q = matchingQuestions.get(index);

                    // * Dừng audio
                    if (isPlaying) {
                        // Stops the intro audio and resets its icon so the cell's own sound does
                        // not overlap it.
                        isPlaying = false;
                        toggleVolumeAnimation(false);
                        Helpers.stopAudio();
                    }

                    // * Phát âm câu hỏi của bạn nếu có
                    if (q.getAudioUrl() != null && !q.getAudioUrl().isEmpty() && !q.getAudioUrl().equalsIgnoreCase("null")) {
                        // The cell audio plays without listeners, so it never changes isPlaying or
                        // the speaker icon.
                        Helpers.stopAudio();
                        Helpers.playAudio(q.getAudioUrl(), activity, null, null);
                    }

                    // ** RESTORE
                    if (q.getYourDescription() != null && !q.getYourDescription().isEmpty()) {
                        // Returning the word to index 0 makes it the next word offered.
                        String temp = q.getYourDescription();

                        // * Di chuyển câu hỏi về vị trí đầu tiên
                        source.add(0, temp);

                        // * Reset câu trả lời của bạn
                        q.setYourDescription("");
                    } else {
                        // * Lấy phần tử đầu tiên trong danh sách (.get(0))
                        String temp = source.get(0);

                        // * Xoá phần tử đầu tiên để hiển thị câu hỏi tiếp theo
                        try {
                            source.remove(0);
                        } catch (Exception e) {
                            Log.e(TAG, e.getLocalizedMessage());
                        }

                        q.setYourDescription(temp);
                    }

                    // Unlike a drop, a tap can grow the queue, so this also disables the button;
                    // while unanswered, the button is enabled exactly when every word is placed.
                    if (source.size() > 0) {
                        questionText.setVisibility(View.VISIBLE);
                        questionText.setText(source.get(0));
                        hideNextBtn();
                    } else {
                        questionText.setVisibility(View.INVISIBLE);
                        showNextButton();
                    }

                    reload();
                }
            }
        }

        /**
         * Caches a cell's text, image and word views so recycled cells skip findViewById.
         */
        private class MViewHolder {
            private TextView matchingGridText;
            private ImageView matchingGridImage;
            private TextView matchingGridWord;
        }
    }

    /**
     * Plain holder pairing a view tag with a view id and a position, set once in the constructor.
     */
    private class TextViewAtt {
        public String viewTag;
        public int viewId;
        public int viewPos;

        public TextViewAtt(String viewTag, int viewId, int viewPos) {
            this.viewId = viewId;
            this.viewTag = viewTag;
            this.viewPos = viewPos;
        }
    }
}
