/*
 * Shows one word-ordering question in a lecture. Answer sentences from the item's JSON metadata
 * are split into word tiles and shuffled into a source area, and the learner taps tiles to move
 * them into a target area and back. onCreate parses the metadata into fields and onCreateView
 * builds the views and tiles. The tile listeners keep targetWords in step with the target area and
 * enable the next button once every tile is placed. The first press of that button grades the
 * answer and slides in a result popup; the second press reports points to the hosting
 * LectureActivity and moves on.
 */
package com.nornelin.math.three.android.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.activities.LectureActivity;
import com.nornelin.math.three.android.custom.CenteredFlowLayout;
import com.nornelin.math.three.android.custom.FlowLayout;
import com.nornelin.math.three.android.objects.Item;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must implement OnFragmentInteractionListener, which onAttach checks. Tile taps and the
 * next button also cast the activity to LectureActivity.
 */
public class WordOrderQuestionFragment extends Fragment {
    private static final String ARG_ITEM = "Item";
    private static final String ARG_INDEX = "Index";
    private static final String TAG = "WordOrderFragment";
    private int index;
    private Item item;

    private Activity activity;
    private ImageView woSpeaker;
    private Button woNextBtn;
    private WebView woDescription;
    private TextView woName;

    private String description;
    private String mediaUrl;
    private String imageUrl;

    /**
     * Starts as an empty list, so when the metadata is absent the tile loop in onCreateView builds
     * no tiles.
     */
    private ArrayList<Answer> answers = new ArrayList<>();
    /**
     * On continue, this value is always added to the lecture total, but it is added to the
     * learner's points only when yourResult is true.
     */
    private int point;
    /**
     * HTML that the popup shows only after a wrong answer; null keeps the popup description
     * hidden.
     */
    private String note;
    private boolean hint;
    private String words;
    /**
     * Set by the first press of the next button. It chooses the popup colours, icon, title, sound
     * and the points awarded.
     */
    private boolean yourResult;

    /**
     * targetWords holds the texts of placed tiles in tap order, which is the order that gets
     * graded. sourceWords keeps every shuffled word and never shrinks, so its size is the total
     * tile count.
     */
    private ArrayList<String> targetWords, sourceWords;
    private FrameLayout popupLayout;
    private ImageView popupCloseBtn;
    private TextView popupTitle;
    private WebView popupDesc;
    private ImageView popupIcon;
    private View maskView;
    private LinearLayout popupContent;

    /**
     * False until the first press of the next button. myOnClickListener uses it to decide whether
     * a press grades or advances.
     */
    private boolean isAnswered = false;
    /**
     * Shared by the speaker click handler, the delayed auto-play and the completion and error
     * listeners, so every path keeps the icon in step.
     */
    private boolean isPlaying = false;

    private Animation clockwise, antiClockwise;
    private CenteredFlowLayout flowSource, flowTarget;
    private LinearLayout woQuestion;


    /**
     * Item travels as a Serializable argument and is read back in onCreate together with the
     * index, which is later passed to LectureActivity.
     */
    public static WordOrderQuestionFragment newInstance(Item item, int index) {
        WordOrderQuestionFragment fragment = new WordOrderQuestionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        args.putInt(ARG_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All parsing and animation loading happen only when arguments are present.
        if (getArguments() != null) {
            item = (Item) getArguments().getSerializable(ARG_ITEM);
            index = getArguments().getInt(ARG_INDEX);
            activity = getActivity();
            description = item.getDescription();
            try {
                String meta = item.getMetaData();
                // Metadata that begins with "null" is treated as absent, which leaves the
                // defaults: no answers, zero point, no note and no media URLs.
                meta = meta.startsWith("null") ? null : meta;
                if (meta != null) {
                    Gson gson = new Gson();
                    JSONObject jsonObject = new JSONObject(meta);
                    answers = gson.fromJson(jsonObject.getString("Answers"), new TypeToken<List<Answer>>() {
                    }.getType());
                    // Each optional key has its own default, so a missing Point gives 0, a missing
                    // Words gives an empty string, and a missing Note or URL gives null.
                    point = !jsonObject.has("Point") ? 0 : jsonObject.getInt("Point");
                    note = !jsonObject.has("Note") ? null : jsonObject.getString("Note");
                    hint = jsonObject.has("Hint") && jsonObject.getBoolean("Hint");
                    words = !jsonObject.has("Words") ? "" : jsonObject.getString("Words");
                    mediaUrl = !jsonObject.has("MediaUrl") ? null : jsonObject.getString("MediaUrl");
                    imageUrl = !jsonObject.has("ImageUrl") ? null : jsonObject.getString("ImageUrl");
                }
            } catch (JSONException e) {
                // A malformed key stops parsing at that point. Fields assigned before it keep
                // their parsed values, and later ones keep their defaults.
                e.printStackTrace();
            }

            // Rotation animations that toggleVolumeAnimation plays on the speaker icon when
            // playback starts or stops.
            clockwise = AnimationUtils.loadAnimation(activity, R.anim.rotate);
            antiClockwise = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_word_order_question, container, false);
        woSpeaker = (ImageView) view.findViewById(R.id.woSpeaker);
        woNextBtn = (Button) view.findViewById(R.id.woNextBtn);
        woDescription = (WebView) view.findViewById(R.id.woDescription);
        woName = (TextView) view.findViewById(R.id.woName);
        flowSource = (CenteredFlowLayout) view.findViewById(R.id.flowSource);
        flowTarget = (CenteredFlowLayout) view.findViewById(R.id.flowTarget);

        final MyCompleteListener myCompleteListener = new MyCompleteListener();
        final MyOnError myOnError = new MyOnError();
        // The speaker is hidden when there is no URL, including the literal text "null" in any
        // case.
        if (mediaUrl == null || mediaUrl.isEmpty() || mediaUrl.equalsIgnoreCase("null")) {
            woSpeaker.setVisibility(View.GONE);
        } else {
            // Playback starts automatically 500 ms after the view is built and marks isPlaying so
            // that the speaker and listeners agree on the state.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Helpers.playAudio(mediaUrl, activity, myCompleteListener, myOnError);
                    isPlaying = true;
                    toggleVolumeAnimation(true);
                }
            }, 500);
            woSpeaker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips the state. While stopped, a tap starts playback and shows the
                    // pause image; while playing, it stops audio through Helpers and shows the
                    // play image.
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
        }

        // Without a description, the web view is hidden and none of its settings are applied.
        if (description == null)
            woDescription.setVisibility(View.GONE);
        else {

            woDescription.getSettings().setJavaScriptEnabled(true);
            woDescription.getSettings().setSupportZoom(false);

            woDescription.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            woDescription.getSettings().setDefaultTextEncodingName("utf-8");
            woDescription.getSettings()
                    .setRenderPriority(WebSettings.RenderPriority.HIGH);
            woDescription.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

            woDescription.getSettings().setAppCacheEnabled(true);
            woDescription.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

            woDescription.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            woDescription.getSettings().setSupportZoom(false);
            woDescription.getSettings().setUseWideViewPort(true);
            woDescription.getSettings().setLoadWithOverviewMode(true);

            String html = Helpers.changedHeaderHtml(description, "wordorder");
            woDescription.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        }

        addPopupLayout(view);

        woName.setText(item.getName());
        FlowLayout.LayoutParams flowParams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearParams.setMargins(0, 0, 0, convertDpToPx(2));

        CenteredFlowLayout.LayoutParams centerParams = new CenteredFlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        targetWords = new ArrayList<>();
        sourceWords = new ArrayList<>();

        // Each answer is split on single spaces into tiles. For example, "a b c" gives three
        // tiles. The words of all answers are shuffled once before the tiles are built, so their
        // order on screen is random and each word gets one tile.
        for (Answer answer : answers) {
            sourceWords.addAll(Arrays.asList(answer.getDescription().split(" ")));
        }
        Collections.shuffle(sourceWords);
        for (int i = 0; i < sourceWords.size(); i++) {
            Log.e(TAG, sourceWords.get(i));
            // Each tile is inflated from cross_text_layout. A white tint with grey text marks a
            // tile that is still in the source area.
            TextView text = (TextView) activity.getLayoutInflater().inflate(R.layout.cross_text_layout, null);
            text.setText(sourceWords.get(i));
            text.setLayoutParams(centerParams);
            text.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.white)));
            text.setTextColor(activity.getResources().getColor(R.color.text_black_54));

            // Every tile starts with OnSourceClickListener, and the listeners replace each other
            // on each tap, so a tile's listener always matches its current area.
            text.setOnClickListener(new OnSourceClickListener());
            flowSource.addView(text, new CenteredFlowLayout.LayoutParams(convertDpToPx(2), convertDpToPx(2)));
        }
        // The button starts at alpha 64 and disabled, the same state hideNextBtn sets, so
        // showNextBtn's isEnabled check can turn it on later.
        woNextBtn.setOnClickListener(new myOnClickListener(this.index));
        woNextBtn.getBackground().setAlpha(64);
        woNextBtn.setEnabled(false);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any audio still playing through Helpers is stopped as soon as this fragment attaches.
        Helpers.stopAudio();
        // A host without the listener interface fails right away with a RuntimeException.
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
     * Forwards the URI only while attached, because onDetach clears mListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    private OnFragmentInteractionListener mListener;


    /////// POPUP LAYOUT


    public void addPopupLayout(View view) {
        maskView = view.findViewById(R.id.maskView);
        popupLayout = (FrameLayout) view.findViewById(R.id.popupLayout);
        popupContent = (LinearLayout) view.findViewById(R.id.popupContent);
        popupTitle = (TextView) view.findViewById(R.id.popupTitle);
        popupDesc = (WebView) view.findViewById(R.id.popupDesc);
        popupIcon = (ImageView) view.findViewById(R.id.popupIcon);
        popupCloseBtn = (ImageView) view.findViewById(R.id.popupCloseBtn);

        // The note HTML is loaded once here; showPopup later only switches its visibility.
        if (note != null) {
            popupDesc.getSettings().setSupportZoom(false);
            popupDesc.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            popupDesc.getSettings().setUseWideViewPort(true);
            popupDesc.getSettings().setLoadWithOverviewMode(true);

            String html = Helpers.changedHeaderHtml(note);
            popupDesc.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        }
        popupCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupLayout.setVisibility(View.GONE);
                maskView.setVisibility(View.GONE);
            }
        });
        // The popup, its description and the mask all start hidden until showPopup runs.
        popupDesc.setVisibility(View.GONE);
        popupLayout.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
    }

    private TranslateAnimation animation;

    /**
     * Plays the result sound through Helpers, then shows the mask and popup and slides the popup
     * in from the right edge.
     */
    private void showPopup() {
        try {
            Helpers.playAudioAssets(activity, yourResult);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The mask is raised first and the popup second, so the popup ends up above the mask.
        maskView.bringToFront();
        popupLayout.bringToFront();

        // The note appears only after a wrong answer that has a note.
        if (yourResult || note == null)
            popupDesc.setVisibility(View.GONE);
        else {
            popupDesc.setVisibility(View.VISIBLE);
        }

        maskView.setVisibility(View.VISIBLE);
        popupLayout.setVisibility(View.VISIBLE);

        popupContent.setBackgroundResource(yourResult ? R.drawable.popup_true_bg : R.drawable.popup_false_bg);
        popupTitle.setText(yourResult ? Helpers.getCorrectMessages() : Helpers.getWrongMessages());
        popupTitle.setTextColor(yourResult ? activity.getResources().getColor(R.color.colorPrimary) : activity.getResources().getColor(R.color.wrongColor));
        popupIcon.setBackground(yourResult ? activity.getResources().getDrawable(Helpers.getCorrectIcon()) : activity.getResources().getDrawable(Helpers.getWrongIcon()));
        popupIcon.bringToFront();
        popupCloseBtn.bringToFront();

        //Slide animation
        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        // The X offset starts at the screen width and ends at 0. On a screen 1080 px wide, the
        // popup moves from +1080 px to its place in 200 ms.
        animation = new TranslateAnimation(width, 0, 0.0f, 0.0f);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                // 500 ms after the slide ends, the button is re-enabled with the continue text.
                // isAnswered is already true, so the next press advances.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNextBtn();
                        woNextBtn.setText(R.string.cont);
                    }
                }, 500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animation.setDuration(200);
        animation.setFillAfter(false);
        // With fillBefore set, the popup is drawn at the starting offset before the animation
        // begins.
        animation.setFillBefore(true);
        popupLayout.startAnimation(animation);
        Helpers.printScr("showPopup yourResult " + width);
    }

    /**
     * Gson sets these fields by reflection, so the field names must match the JSON keys
     * Description and IsSpeech exactly.
     */
    private class Answer {
        String Description;
        boolean IsSpeech;

        public Answer() {

        }

        public String getDescription() {
            return Description;
        }

        public void setDescription(String description) {
            Description = description;
        }

        public boolean isSpeech() {
            return IsSpeech;
        }

        public void setSpeech(boolean speech) {
            IsSpeech = speech;
        }
    }

    /**
     * Handles both phases of the next button. Before isAnswered is set it grades; after that it
     * reports points and advances, using the index captured at construction.
     */
    private class myOnClickListener implements View.OnClickListener {
        int index;

        public myOnClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            if (isAnswered) {
                // Disabling the button here stops repeat taps during the delay from reporting
                // points or advancing more than once.
                v.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LectureActivity lectureActivity = (LectureActivity) activity;
                        if (lectureActivity != null) {
                            // For example, with point 10 and a wrong answer, the lecture total
                            // rises by 10 and the learner's points rise by 0.
                            lectureActivity.addTotalPoint(point);
                            lectureActivity.addPoint(yourResult ? point : 0);
                            lectureActivity.isLastFragment(index);
                            lectureActivity.goNextFragment(index);
                        }
                    }
                }, Helpers.DELAY_TO_NEXT_FRAG);
            } else {
                isAnswered = true;
                woNextBtn.setText("Đang kiểm tra");
                // The button stays disabled during the check. showPopup re-enables it when the
                // popup slide ends.
                hideNextBtn();
                String selectedAnswer = "";
                // The placed words are joined without separators, and spaces are removed from the
                // first answer. ["I","am","here"] gives "Iamhere", which matches "i am here"
                // because case is ignored. Only the first answer is used as the reference.
                for (int i = 0; i < targetWords.size(); i++) {
                    selectedAnswer += targetWords.get(i);
                }
                String realAnswer = answers.get(0).getDescription().replaceAll(" ", "");
                yourResult = selectedAnswer.equalsIgnoreCase(realAnswer);
                // Three chained 250 ms steps each add a dot to the label, and showPopup runs about
                // 750 ms after the press.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        woNextBtn.setText(" Đang kiểm tra.");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                woNextBtn.setText("  Đang kiểm tra..");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        woNextBtn.setText("   Đang kiểm tra...");
                                        showPopup();
                                    }
                                }, 250);
                            }
                        }, 250);
                    }
                }, 250);
            }
        }
    }

    /**
     * The isEnabled guard makes repeated calls harmless; showNextBtn and hideNextBtn both change
     * the tint, alpha and enabled state together.
     */
    public void showNextBtn() {
        if (!woNextBtn.isEnabled()) {
            woNextBtn.setBackgroundTintList(activity.getResources().getColorStateList(R.color.colorAccent));
            woNextBtn.getBackground().setAlpha(255);
            woNextBtn.setEnabled(true);
        }
    }

    public void hideNextBtn() {
        if (woNextBtn.isEnabled()) {
            woNextBtn.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
            woNextBtn.getBackground().setAlpha(64);
            woNextBtn.setEnabled(false);
        }
    }

    private class OnSourceClickListener implements View.OnClickListener {
        int position;

        public OnSourceClickListener() {
        }

        @Override
        public void onClick(View view) {
            // The listener is replaced first, so the next tap on this same tile sends it back to
            // the source area.
            view.setOnClickListener(new OnTargetClickListener());
            TextView textView = (TextView) view;
            String text = "" + textView.getText();
            ((LectureActivity) getActivity()).speakOut(text);
            // Words are appended in tap order, and this order is what grading joins.
            targetWords.add(text);
            textView.setTextColor(activity.getResources().getColor(R.color.white));
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            view.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.web_color)));
            flowSource.removeView(view);
            flowTarget.addView(view);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(ObjectAnimator.ofFloat(view, "alpha", 0.2f, 1.0f));
            set.setDuration(250).start();
            // The counts are compared, so the button turns on only when every tile has been
            // placed.
            if (targetWords.size() == sourceWords.size()) {
                showNextBtn();
            }
        }
    }

    private class OnTargetClickListener implements View.OnClickListener {
        public OnTargetClickListener() {
        }

        @Override
        public void onClick(View view) {
            view.setOnClickListener(new OnSourceClickListener());
            TextView textView = (TextView) view;
            String text = "" + textView.getText();
            // remove(Object) drops the first string equal to this tile's text.
            targetWords.remove(text);
            textView.setTextColor(activity.getResources().getColor(R.color.text_black_54));
            textView.setTypeface(Typeface.DEFAULT);
            view.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.white)));
            flowTarget.removeView(view);
            // A returned tile goes to the end of the source area, not back to its old position.
            flowSource.addView(view);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f));
            set.setDuration(250).start();
            // Any removal leaves the target incomplete, so the button is always disabled again.
            hideNextBtn();
        }
    }

    /**
     * Rotates the icon one way or the other, then after 250 ms swaps the image: true shows the
     * pause image and false shows the play image.
     */
    public void toggleVolumeAnimation(final boolean toggle) {
        woSpeaker.startAnimation(toggle ? clockwise : antiClockwise);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                woSpeaker.setImageResource(!toggle ? R.drawable.speaker_play_bg : R.drawable.speaker_pause_bg);

            }
        }, 250);
    }

    /**
     * The result is truncated toward zero. For example, 2 dp at density 3.0 gives 6 px, and at
     * density 1.5 gives 3 px.
     */
    public int convertDpToPx(int dpValue) {
        Resources r = getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, r.getDisplayMetrics());
        return (int) px;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * Resets the speaker state after audio playback completes
     */
    private class MyCompleteListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The isPlaying check keeps a completion that follows a manual stop from toggling the
            // icon a second time.
            if (isPlaying) {
                toggleVolumeAnimation(false);
                isPlaying = false;
            }
        }
    }

    /**
     * Resets the speaker state when audio playback fails
     */
    private class MyOnError implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (isPlaying) {
                toggleVolumeAnimation(false);
                isPlaying = false;
            }
            // Returning false lets MediaPlayer also call the completion listener, and the
            // isPlaying check there then does nothing.
            return false;
        }
    }
}
