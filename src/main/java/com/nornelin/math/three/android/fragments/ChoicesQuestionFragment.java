/*
 * Shows one multiple-choice question and scores the learner's pick. onCreate parses the item's
 * metadata JSON into a point value, an optional note, an optional audio URL and a list of
 * ChoicesQuestion answers. onCreateView then renders the name, an HTML description, an optional
 * speaker control, a hidden result popup and a two-column grid of up to four answer cells. Tapping
 * a cell records yourAnswer, highlights it and enables the next button. The first press of that
 * button scores the answer, runs a short label sequence and slides the popup in; a later press
 * asks LectureActivity to move on. The fields isAnswered, isPlaying and selectedPosition are
 * shared by the click and audio listeners and keep these steps in order.
 */
package com.nornelin.math.three.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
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
import android.widget.GridLayout;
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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoicesQuestionFragment extends Fragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
     * strings or the arguments come back empty.
     */
    private static final String ARG_ITEM = "Item";
    private static final String ARG_INDEX = "Index";

    /**
     * Position of this question in the lecture, handed back to LectureActivity through
     * isLastFragment and goNextFragment.
     */
    private int index;
    /**
     * Score the question is worth, taken from metadata "Point" and 0 when absent. It is always
     * added to the total and added to the earned points only on a correct answer.
     */
    private int point;
    private String description;
    private String imageUrl;
    private String mediaUrl;
    /**
     * HTML shown in the popup only after a wrong answer; null when the metadata has no "Note".
     */
    private String note;
    /**
     * Set on the first next-button press from yourAnswer.Status; it picks the popup colours, icon,
     * title, sound and points.
     */
    private boolean yourResult;

    private Item item;
    public Activity activity;

    /**
     * Host callback set in onAttach and cleared in onDetach, so it is null while the fragment is
     * detached.
     */
    private OnFragmentInteractionListener mListener;

    private LinearLayout cqContent, Row1, Row2;
    private Button cqNextButton;
    private WebView cqDescription;
    private ImageView choiceSpeaker;
    private GridLayout answerContent;

    private FrameLayout popupLayout;
    private LinearLayout popupContent;
    private TextView cqNameTextView, popupTitle;
    private View maskView;
    private WebView popupDesc;
    private ImageView popupIcon, popupCloseBtn;

    private DisplayMetrics displaymetrics;

    /**
     * Last tapped answer; null until a cell is tapped, and the next button stays disabled until
     * then.
     */
    public ChoicesQuestion yourAnswer;

    /**
     * isAnswered turns true on the first next-button press, after which cell taps are ignored and
     * the button advances instead of checking. isPlaying tracks only the question audio, for the
     * speaker toggle and the audio listeners.
     */
    private boolean isAnswered, isPlaying;

    /**
     * Style name passed to Helpers.changedHeaderHtml when wrapping the description HTML.
     */
    private static final String CSS = "choice";
    public ArrayList<ChoicesQuestion> choicesQuestionArrayList;
    /**
     * Index into choicesQuestionArrayList of the highlighted cell; -1 means nothing is selected
     * yet, so the first tap skips the reset loop.
     */
    public int selectedPosition = -1;

    public AlertDialog alertDialog;
    private TranslateAnimation animation;

    private static final String TAG = "ChoicesQuestionFragment";

    /**
     * The speaker starts in the stopped state until audio is started by onCreateView or a tap.
     */
    public ChoicesQuestionFragment() {
        isPlaying = false;
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param item Parameter 1.
     * @return A new instance of fragment ChoicesQuestionFragment.
     */
    public static ChoicesQuestionFragment newInstance(Item item, int index) {
        // Arguments travel in a Bundle so the framework can restore them when it recreates the
        // fragment; the Item is stored as a Serializable.
        ChoicesQuestionFragment fragment = new ChoicesQuestionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        args.putInt(ARG_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field keeps its default, while onCreateView still reads item, so
        // the fragment depends on being built through newInstance.
        if (getArguments() != null) {
            item = (Item) getArguments().getSerializable(ARG_ITEM);
            index = getArguments().getInt(ARG_INDEX);
            // Kept for the helpers, inflaters and resource lookups used later; the fragment is
            // attached by onCreate, so getActivity returns the host here.
            activity = getActivity();
            isAnswered = false;

            // The screen width from these metrics becomes the starting x offset of the popup
            // slide-in in showPopup.
            displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            choicesQuestionArrayList = new ArrayList<>();
            Gson gson = new Gson();
            JSONObject jsonObject;
            JSONArray answerJson;
            try {
                String meta_data = item.getMetaData();
                // Metadata that begins with the text "null" is handled like no metadata: point
                // stays 0, note and mediaUrl stay null and the answer list stays empty.
                if (meta_data.startsWith("null")) {
                    meta_data = null;
                }
                if (meta_data != null) {
                    jsonObject = new JSONObject(meta_data);

                    // Optional keys fall back, Point to 0 and the strings to null. "Answers" is
                    // required; when it is missing, getJSONArray throws, the catch below runs and
                    // the fields set before it are kept.
                    point = jsonObject.has("Point") ? jsonObject.getInt("Point") : 0;
                    note = jsonObject.has("Note") ? jsonObject.getString("Note") : null;
                    mediaUrl = jsonObject.has("MediaUrl") ? jsonObject.getString("MediaUrl") : null;
                    imageUrl = jsonObject.has("ImageUrl") ? jsonObject.getString("ImageUrl") : null;
                    answerJson = jsonObject.getJSONArray("Answers");

                    for (int i = 0; i < answerJson.length(); i++) {
                        // Each element is turned back into text and mapped by Gson onto
                        // ChoicesQuestion's public fields by matching names (Description,
                        // ImageUrl, Status, AudioUrl). Keys left out stay null, so Status can be
                        // null.
                        ChoicesQuestion choicesQuestion = gson.fromJson(answerJson.get(i).toString(), ChoicesQuestion.class);
                        Log.e(TAG, "choicesQuestion = " + choicesQuestion.Description);
                        choicesQuestionArrayList.add(choicesQuestion);
                    }
                }
            } catch (JSONException e) {
                // A parse failure stops the loop at the failing element; answers added before it
                // stay in the list.
                e.printStackTrace();
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_choices_question, container, false);

        cqContent = (LinearLayout) v.findViewById(R.id.cqContent);
        cqNameTextView = (TextView) v.findViewById(R.id.cqNameTextView);
        cqNextButton = (Button) v.findViewById(R.id.cqNextButton);
        cqDescription = (WebView) v.findViewById(R.id.cqDescription);
        choiceSpeaker = (ImageView) v.findViewById(R.id.choiceSpeaker);

        final MyCompleteListener myCompleteListener = new MyCompleteListener();
        final MyOnError myOnError = new MyOnError();

        // item was filled in onCreate, so that method must have run with arguments before the view
        // is built.
        cqNameTextView.setText(item.getName());
        description = item.getDescription();
        Log.e(TAG, "desc" + description);
        Log.e(TAG, "id=" + item.getSectionId());
        
        if (description != null) {
            cqDescription.getSettings().setJavaScriptEnabled(true);
            cqDescription.getSettings().setSupportZoom(false);
            cqDescription.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            cqDescription.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            cqDescription.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            cqDescription.getSettings().setUseWideViewPort(true);
            cqDescription.getSettings().setLoadWithOverviewMode(true);

            String content = Helpers.changedHeaderHtml(description, CSS);
            cqDescription.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", null);
        } else {
            cqDescription.setVisibility(View.GONE);
        }

        // Audio is offered only for a non-empty URL that is not the text "null"; otherwise the
        // speaker icon is hidden. When offered, it starts playing by itself after 500 ms.
        if (mediaUrl != null && !mediaUrl.isEmpty() && !mediaUrl.equalsIgnoreCase("null")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Helpers.playAudio(mediaUrl, activity, myCompleteListener, myOnError);
                    isPlaying = true;
                    toggleVolumeAnimation(true);
                }
            }, 500);
            choiceSpeaker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The speaker flips between states. A tap while playing stops the audio, and a
                    // tap while stopped plays it again. The completion and error listeners clear
                    // isPlaying, so the tap after a natural end replays the audio.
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
        } else {
            choiceSpeaker.setVisibility(View.GONE);
        }

        // Needs note from onCreate, because the popup's HTML is loaded inside addPopupLayout.
        addPopupLayout(v);
        // The button starts dimmed to alpha 64 of 255 and disabled. showNextBtn only acts on a
        // disabled button, so this starting state is what lets the first selection enable it.
        cqNextButton.setOnClickListener(new myOnClickListener(index));
        cqNextButton.getBackground().setAlpha(64);
        cqNextButton.setEnabled(false);

        // The answer grid is appended to cqContent after the views found above.
        createGrid();

        return v;
    }

    /**
     * Bound to one answer and its fixed index in choicesQuestionArrayList; the index is compared
     * with selectedPosition.
     */
    private class ChoicesOnClickListener implements View.OnClickListener {

        private ChoicesQuestion choicesQuestion;
        private int pos;

        public ChoicesOnClickListener(ChoicesQuestion choicesQuestion, int pos) {
            this.choicesQuestion = choicesQuestion;
            this.pos = pos;
        }

        @Override
        public void onClick(View v) {
            // Once the answer has been checked, every tap on a cell does nothing.
            if (!isAnswered) {
                yourAnswer = choicesQuestion;
                // The question audio is stopped first so it does not overlap the answer's own
                // audio.
                if (isPlaying) {
                    isPlaying = false;
                    toggleVolumeAnimation(false);
                    Helpers.stopAudio();
                }

                // The answer audio gets no completion listener, so it never touches isPlaying or
                // the speaker icon.
                Helpers.playAudio(choicesQuestion.getAudioUrl(), activity, null, new MyOnError());
                // Tapping the cell that is already selected only replays its audio. For example,
                // with selectedPosition 1, a tap on position 1 skips the redraw.
                if (selectedPosition != pos) {
                    // The reset runs only after some earlier selection, and it repaints every cell
                    // except the tapped one instead of only the old one.
                    if (selectedPosition > -1) {
                        for (int i = 0; i < choicesQuestionArrayList.size(); i++) {
                            if (i != pos) {
                                // findViewWithTag compares tags with equals, which ChoicesQuestion
                                // does not override, so this finds the cell tagged with this exact
                                // instance. An answer past the fourth has no cell to reset.
                                LinearLayout tempLayout = (LinearLayout) answerContent.findViewWithTag(choicesQuestionArrayList.get(i));
                                if (tempLayout == null) continue;
                                tempLayout.setBackgroundResource(R.drawable.choice_not_select);
                                TextView textView = (TextView) tempLayout.findViewById(R.id.cqItemName);
                                textView.setTextColor(getResources().getColor(R.color.text_black_54));
                            }
                        }
                    }

                    // v is the tapped cell itself, so it is repainted directly without a tag
                    // lookup.
                    v.setBackgroundResource(R.drawable.choice_select);
                    TextView textView = (TextView) v.findViewById(R.id.cqItemName);
                    textView.setTextColor(getResources().getColor(R.color.white));

                    selectedPosition = pos;
                    // The first selection enables the button; later ones call it on an already
                    // enabled button, where it does nothing.
                    showNextBtn();
                }
            }
        }
    }

    /**
     * Builds a full-width vertical list of cells straight into cqContent for every answer, with
     * the same cell setup as createGrid. It loads images without a target size.
     */
    public void addQuestionToView() {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, not dp.
        params.setMargins(0, 8, 0, 8);

        LayoutInflater inflater = (LayoutInflater)
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(inflater != null) {
            for (int i = 0; i < choicesQuestionArrayList.size(); i++) {
                LinearLayout tempLayout;
                ImageView cqImageView;
                TextView cqItemName;
                // True when the answer shows an image; the text then keeps zero top padding below
                // it and the cell gets no minimum height.
                boolean isFullImage = false;

                ChoicesQuestion choicesQuestion = choicesQuestionArrayList.get(i);
                if (choicesQuestion != null) {
                    tempLayout = (LinearLayout) inflater.inflate(R.layout.choices_question_list_layout, null);
                    cqImageView = tempLayout.findViewById(R.id.cqImageView);
                    cqItemName = tempLayout.findViewById(R.id.cqItemName);

                    if (choicesQuestion.getImageUrl() != null && !choicesQuestion.getImageUrl().isEmpty()) {
                        Helpers.loadImage(activity, cqImageView, choicesQuestion.getImageUrl(), R.drawable.gray_image_bg);
                        cqImageView.setVisibility(View.VISIBLE);
                        isFullImage = true;
                    }

                    if (choicesQuestion.getDescription() != null && !choicesQuestion.getDescription().isEmpty()) {
                        // Only the text inside the first paragraph tag is shown; see getTagValues.
                        String tempStr = getTagValues(choicesQuestion.getDescription());
                        cqItemName.setText(tempStr);
                        cqItemName.setTextColor(getResources().getColor(R.color.text_black_54));
                        cqItemName.setVisibility(View.VISIBLE);
                        cqItemName.setPadding(convertDpToPx(3), 0, convertDpToPx(3), convertDpToPx(6));
                    }

                    if (!isFullImage) {
                        // Text-only cells get top padding and a 90 dp minimum height, which
                        // overrides the padding set just above.
                        cqItemName.setPadding(convertDpToPx(3), convertDpToPx(3), convertDpToPx(3), convertDpToPx(6));
                        tempLayout.setMinimumHeight(convertDpToPx(90));
                    }

                    tempLayout.setLayoutParams(params);
                    tempLayout.setBackgroundResource(R.drawable.choice_not_select);

                    // The tag lets ChoicesOnClickListener find this cell again through its answer
                    // object.
                    tempLayout.setTag(choicesQuestion);
                    tempLayout.setOnClickListener(new ChoicesOnClickListener(choicesQuestion, i));
                    cqContent.addView(tempLayout, params);
                }
            }
        }
    }

    /**
     * Binds the popup views, loads the note once, wires the close button and leaves everything
     * hidden until showPopup.
     */
    public void addPopupLayout(View v) {
        popupLayout = (FrameLayout) v.findViewById(R.id.popupLayout);
        maskView = v.findViewById(R.id.maskView);
        popupContent = (LinearLayout) v.findViewById(R.id.popupContent);
        popupTitle = (TextView) v.findViewById(R.id.popupTitle);
        popupDesc = (WebView) v.findViewById(R.id.popupDesc);
        popupIcon = (ImageView) v.findViewById(R.id.popupIcon);
        popupCloseBtn = (ImageView) v.findViewById(R.id.popupCloseBtn);

        // The note is loaded even when it may never be shown; showPopup decides whether it is
        // visible.
        if (note != null) {
            popupDesc.getSettings().setSupportZoom(false);
            popupDesc.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            popupDesc.getSettings().setUseWideViewPort(true);
            popupDesc.getSettings().setLoadWithOverviewMode(true);

            String content = Helpers.changedHeaderHtml(note);
            popupDesc.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", null);
        }

        // Closing hides only the popup and its mask; the next button keeps its current state.
        popupCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupLayout.setVisibility(View.GONE);
                maskView.setVisibility(View.GONE);
            }
        });

        // The popup, its note and the dimming mask all start hidden; showPopup is the only place
        // here that shows them again.
        popupDesc.setVisibility(View.GONE);
        popupLayout.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
    }

    /**
     * Forwards a URI to the host while attached; after onDetach, mListener is null and the call
     * does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Two-phase handler for the next button. The first press checks the answer, and any later
     * press advances using the captured index.
     */
    private class myOnClickListener implements View.OnClickListener {

        int index;

        public myOnClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {

            if (!isAnswered) {
                yourResult = false;
                // Status is a Boolean read from JSON and may be null. No answer, a null Status and
                // false all score as wrong.
                if (yourAnswer != null && yourAnswer.Status != null && yourAnswer.Status) {
                    yourResult = true;
                }

                // The label changes at 0, 250, 500 and 750 ms, each step adding a leading space
                // and a trailing dot. The popup opens at the last step.
                cqNextButton.setText("Đang kiểm tra");
                // The button is disabled during the sequence so this branch cannot start again;
                // showPopup enables it after its animation.
                hideNextBtn();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cqNextButton.setText(" Đang kiểm tra.");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cqNextButton.setText("  Đang kiểm tra..");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        cqNextButton.setText("   Đang kiểm tra...");
                                        try {
                                            showPopup();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, 250);
                            }
                        }, 250);
                    }
                }, 250);

                // Set straight away rather than after the delays, so cell taps are already blocked
                // during the 750 ms label sequence.
                isAnswered = true;
            } else {
                //finish frament;
                v.setEnabled(false);
                // The button was disabled just before this delay, so repeated presses during it
                // cannot schedule a second goNextFragment.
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
     * Accent tint and full alpha; the isEnabled guard makes repeated calls harmless.
     */
    public void showNextBtn()
    {
        if (cqNextButton.isEnabled()==false) {
            cqNextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.colorAccent));
            cqNextButton.getBackground().setAlpha(255);
            cqNextButton.setEnabled(true);
        }
    }

    /**
     * Reverses showNextBtn with a black tint and alpha 64; it does nothing while the button is
     * already disabled.
     */
    public void hideNextBtn()
    {
        if (cqNextButton.isEnabled()==true) {
            cqNextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
            cqNextButton.getBackground().setAlpha(64);
            cqNextButton.setEnabled(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stops any audio still playing from an earlier screen before this question starts.
        Helpers.stopAudio();
        // The host must implement OnFragmentInteractionListener; any other context throws here and
        // the fragment never attaches.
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
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Gson target for one answer. Field names match the JSON keys exactly, including the capital
     * letters. Status true marks a correct answer.
     */
    private class ChoicesQuestion {
        public String Description;
        public String ImageUrl;
        public Boolean Status;
        public String AudioUrl;

        public ChoicesQuestion() {
        }

        public String getDescription() {
            return Description;
        }

        public String getImageUrl() {
            return ImageUrl;
        }

        public String getAudioUrl() {
            return AudioUrl;
        }

        public void setDescription(String description) {
            Description = description;
        }

        public void setImageUrl(String imageUrl) {
            ImageUrl = imageUrl;
        }
    }

    /**
     * Returns the text inside the first paragraph tag, matched lazily, so "<p>a</p><p>b</p>" gives
     * "a". With no match it returns the whole string. The dot does not match line breaks, so a
     * paragraph spanning lines is not matched.
     */
    private String getTagValues(final String str) {
        final List<String> tagValues = new ArrayList<>();
        final Matcher matcher = Pattern.compile("<p>(.+?)</p>").matcher(str);
        while (matcher.find()) {
            tagValues.add(matcher.group(1));
        }
        return tagValues.size() > 0 ? tagValues.get(0) : str;
    }

    public int convertDpToPx(int dp) {
        // The current display density turns dp into pixels, and the cast truncates. For example,
        // 90 dp at density 2.0 gives 180 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Plays the result sound, reports points, styles the popup for right or wrong and slides it in
     * from the right edge.
     */
    private void showPopup() throws IOException {

        Helpers.playAudioAssets(activity, yourResult);

        LectureActivity lectureActivity = ((LectureActivity) activity);

        if (lectureActivity != null) {
            // Every checked question adds point to the total, and only a correct one adds it to
            // the earned score. For example, point 10 answered wrong gives total +10 and earned
            // +0.
            lectureActivity.addTotalPoint(point);
            lectureActivity.addPoint(yourResult ? point : 0);
            lectureActivity.isLastFragment(index);
        }

        // The mask is raised first and the popup second, so the popup ends up above the mask and
        // both cover the answer grid.
        maskView.bringToFront();
        popupLayout.bringToFront();

        // The note appears only for a wrong answer that has a note.
        popupDesc.setVisibility(yourResult || note == null ? View.GONE : View.VISIBLE);

        maskView.setVisibility(View.VISIBLE);
        popupLayout.setVisibility(View.VISIBLE);

        popupContent.setBackgroundResource(yourResult ? R.drawable.popup_true_bg : R.drawable.popup_false_bg);
        popupTitle.setText(yourResult ? Helpers.getCorrectMessages() : Helpers.getWrongMessages());
        popupTitle.setTextColor(yourResult ? activity.getResources().getColor(R.color.colorPrimary) : activity.getResources().getColor(R.color.wrongColor));
        popupIcon.setBackground(yourResult ? activity.getResources().getDrawable(Helpers.getCorrectIcon()) : activity.getResources().getDrawable(Helpers.getWrongIcon()));

        // Raised within the popup so the icon and close button draw over its content.
        popupIcon.bringToFront();
        popupCloseBtn.bringToFront();

        // Starts at x equal to the screen width and moves to 0 over 200 ms, sliding the popup in
        // from the right. fillBefore applies the start offset before the animation begins.
        animation = new TranslateAnimation(displaymetrics.widthPixels, 0, 0, 0);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 500 ms after the slide ends, the next button is re-enabled with the continue
                // label, so the next press takes the advancing branch.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNextBtn();
                        cqNextButton.setText(R.string.cont);
                    }
                }, 500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.setDuration(200);
        animation.setFillAfter(false);
        animation.setFillBefore(true);
        popupLayout.startAnimation(animation);
        Helpers.printScr("showPopup yourResult " + displaymetrics.widthPixels);
    }


    private class MyCompleteListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Resets the icon only while still marked playing, so a stop already made by a tap
            // does not rotate the icon a second time.
            if (isPlaying) {
                toggleVolumeAnimation(false);
                isPlaying = false;
            }
        }
    }

    private class MyOnError implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (isPlaying) {
                toggleVolumeAnimation(false);
                isPlaying = false;
            }
            // Returning false tells MediaPlayer the error was not handled, so it also calls the
            // completion listener. That listener sees isPlaying already false and does nothing.
            return false;
        }
    }

    /**
     * true plays the forward rotation and, 250 ms later, shows the pause image; false plays the
     * reverse rotation and then shows the play image.
     */
    public void toggleVolumeAnimation(boolean toggleVolume) {
        final Animation animationUp = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        final Animation animationDown = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);
        choiceSpeaker.startAnimation(!toggleVolume ? animationDown : animationUp);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                choiceSpeaker.setImageResource(!toggleVolume ? R.drawable.speaker_play_bg : R.drawable.speaker_pause_bg);
            }
        }, 250);
    }

    public void createGrid() {
        LayoutInflater inflater = (LayoutInflater)
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        // The grid width is the screen width minus 32 dp, minus 16 px for the 4 px side margins of
        // both cells, and each cell gets half of it. Example: 1080 px at density 3 gives 1080 − 96
        // − 16 = 968, so cellsize is 484.
        int width = size.x - convertDpToPx(32) - 16;
        int height = size.y;

        int cellsize = (int) (width * .5);

        GridLayout.Spec r1 = GridLayout.spec(0, 2);
        // Grid rows 2 and 3 hold the answers; column0 and column1 are the two columns.
        GridLayout.Spec row2 = GridLayout.spec(2);
        GridLayout.Spec row3 = GridLayout.spec(3);

        GridLayout.Spec r2 = GridLayout.spec(4, 2);
        GridLayout.Spec column0 = GridLayout.spec(0);
        GridLayout.Spec column1 = GridLayout.spec(1);

        GridLayout.Spec c3 = GridLayout.spec(0, 2);

        // Built in code and appended to cqContent, so it appears below the description and
        // question views.
        answerContent = new GridLayout(activity);
        cqContent.addView(answerContent);
        answerContent.setColumnCount(2);
        answerContent.setRowCount(15);

        // Answers are laid out two per row: rows 2 and 3, columns 0 and 1
        LinearLayout tempLayout;
        ImageView cqImageView;
        TextView cqItemName;
        boolean isFullImage = false;
        ChoicesQuestion choicesQuestion;
        // 1st element
        tempLayout = (LinearLayout) inflater.inflate(R.layout.choices_question_list_layout, null);
        // GridLayout.LayoutParams takes the row spec first and the column spec second, so row2 and
        // row3 pick the row and column0 and column1 pick the column.
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                row2, column0);
        params.width = cellsize;
        params.height = GridLayout.LayoutParams.WRAP_CONTENT;
        // Raw 4 px on each side, matching the 16 px taken off the width above.
        params.setMargins(4, 4, 4, 4);

        // A missing first or second answer leaves its cell out, as for the third and fourth.
        // Only the first four answers are ever placed.
        choicesQuestion = choicesQuestionArrayList.size() >= 1 ? choicesQuestionArrayList.get(0) : null;
        if (choicesQuestion != null) {

            cqImageView = tempLayout.findViewById(R.id.cqImageView);
            cqItemName = tempLayout.findViewById(R.id.cqItemName);

            if (choicesQuestion.getImageUrl() != null && !choicesQuestion.getImageUrl().isEmpty()) {
                // cellsize is passed as the image's target size, and the placeholder stays if
                // loading fails.
                Helpers.loadImageWithErrorHanler(activity, cqImageView, choicesQuestion.getImageUrl(), R.drawable.gray_image_bg, cellsize);
                cqImageView.setVisibility(View.VISIBLE);
                isFullImage = true;
            }

            if (choicesQuestion.getDescription() != null && !choicesQuestion.getDescription().isEmpty()) {
                String tempStr = getTagValues(choicesQuestion.getDescription());
                cqItemName.setText(tempStr);
                cqItemName.setTextColor(getResources().getColor(R.color.text_black_54));
                cqItemName.setVisibility(View.VISIBLE);
                cqItemName.setPadding(convertDpToPx(3), 0, convertDpToPx(3), convertDpToPx(6));
            }

            if (!isFullImage) {
                cqItemName.setPadding(convertDpToPx(3), convertDpToPx(3), convertDpToPx(3), convertDpToPx(6));
                tempLayout.setMinimumHeight(convertDpToPx(90));
            }

            tempLayout.setTag(choicesQuestion);
            // The position must match the answer's index in the list, because the reset loop in
            // ChoicesOnClickListener walks the list by index.
            tempLayout.setOnClickListener(new ChoicesOnClickListener(choicesQuestion, 0));
            answerContent.addView(tempLayout, params);
        }

        // 2nd element
        isFullImage = false;
        // isFullImage was reset just above because the variable is shared; otherwise a text-only
        // second answer would inherit the first answer's image flag.
        tempLayout = (LinearLayout) inflater.inflate(R.layout.choices_question_list_layout, null);
        params = new GridLayout.LayoutParams(
                row2, column1);
        params.width = cellsize;
        params.height = GridLayout.LayoutParams.WRAP_CONTENT;
        params.setMargins(4, 4, 4, 4);

        // Index 1 is read only when the list has at least two entries.
        choicesQuestion = choicesQuestionArrayList.size() >= 2 ? choicesQuestionArrayList.get(1) : null;
        if (choicesQuestion != null) {

            cqImageView = tempLayout.findViewById(R.id.cqImageView);
            cqItemName = tempLayout.findViewById(R.id.cqItemName);

            if (choicesQuestion.getImageUrl() != null && !choicesQuestion.getImageUrl().isEmpty()) {
                Helpers.loadImageWithErrorHanler(activity, cqImageView, choicesQuestion.getImageUrl(), R.drawable.gray_image_bg, cellsize);
                cqImageView.setVisibility(View.VISIBLE);
                isFullImage = true;
            }

            if (choicesQuestion.getDescription() != null && !choicesQuestion.getDescription().isEmpty()) {
                String tempStr = getTagValues(choicesQuestion.getDescription());
                cqItemName.setText(tempStr);
                cqItemName.setTextColor(getResources().getColor(R.color.text_black_54));
                cqItemName.setVisibility(View.VISIBLE);
                cqItemName.setPadding(convertDpToPx(3), 0, convertDpToPx(3), convertDpToPx(6));
            }

            if (!isFullImage) {
                cqItemName.setPadding(convertDpToPx(3), convertDpToPx(3), convertDpToPx(3), convertDpToPx(6));
                tempLayout.setMinimumHeight(convertDpToPx(90));
            }

            tempLayout.setTag(choicesQuestion);
            tempLayout.setOnClickListener(new ChoicesOnClickListener(choicesQuestion, 1));
            answerContent.addView(tempLayout, params);
        }

        // 3rd element
        if (choicesQuestionArrayList.size() >= 3) {
            // The size check around this block makes get(2) in range.
            isFullImage = false;
            tempLayout = (LinearLayout) inflater.inflate(R.layout.choices_question_list_layout, null);
            params = new GridLayout.LayoutParams(
                    row3, column0);
            params.width = cellsize;
            params.height = GridLayout.LayoutParams.WRAP_CONTENT;
            params.setMargins(4, 4, 4, 4);

            choicesQuestion = choicesQuestionArrayList.get(2);
            if (choicesQuestion != null) {

                cqImageView = tempLayout.findViewById(R.id.cqImageView);
                cqItemName = tempLayout.findViewById(R.id.cqItemName);

                if (choicesQuestion.getImageUrl() != null && !choicesQuestion.getImageUrl().isEmpty()) {
                    Helpers.loadImageWithErrorHanler(activity, cqImageView, choicesQuestion.getImageUrl(), R.drawable.gray_image_bg, cellsize);
                    cqImageView.setVisibility(View.VISIBLE);
                    isFullImage = true;
                }

                if (choicesQuestion.getDescription() != null && !choicesQuestion.getDescription().isEmpty()) {
                    String tempStr = getTagValues(choicesQuestion.getDescription());
                    cqItemName.setText(tempStr);
                    cqItemName.setTextColor(getResources().getColor(R.color.text_black_54));
                    cqItemName.setVisibility(View.VISIBLE);
                    cqItemName.setPadding(convertDpToPx(3), 0, convertDpToPx(3), convertDpToPx(6));
                }

                if (!isFullImage) {
                    cqItemName.setPadding(convertDpToPx(3), convertDpToPx(3), convertDpToPx(3), convertDpToPx(6));
                    tempLayout.setMinimumHeight(convertDpToPx(90));
                }

                tempLayout.setTag(choicesQuestion);
                tempLayout.setOnClickListener(new ChoicesOnClickListener(choicesQuestion, 2));
                answerContent.addView(tempLayout, params);
            }
        }

        // 4th element;
        if (choicesQuestionArrayList.size() >= 4) {
            // The size check around this block makes get(3) in range.
            isFullImage = false;
            tempLayout = (LinearLayout) inflater.inflate(R.layout.choices_question_list_layout, null);
            params = new GridLayout.LayoutParams(
                    row3, column1);
            params.width = cellsize;
            params.height = GridLayout.LayoutParams.WRAP_CONTENT;
            params.setMargins(4, 4, 4, 4);

            choicesQuestion = choicesQuestionArrayList.get(3);
            if (choicesQuestion != null) {

                cqImageView = tempLayout.findViewById(R.id.cqImageView);
                cqItemName = tempLayout.findViewById(R.id.cqItemName);

                if (choicesQuestion.getImageUrl() != null && !choicesQuestion.getImageUrl().isEmpty()) {
                    Helpers.loadImageWithErrorHanler(activity, cqImageView, choicesQuestion.getImageUrl(), R.drawable.gray_image_bg, cellsize);
                    cqImageView.setVisibility(View.VISIBLE);
                    isFullImage = true;
                }

                if (choicesQuestion.getDescription() != null && !choicesQuestion.getDescription().isEmpty()) {
                    String tempStr = getTagValues(choicesQuestion.getDescription());
                    cqItemName.setText(tempStr);
                    cqItemName.setTextColor(getResources().getColor(R.color.text_black_54));
                    cqItemName.setVisibility(View.VISIBLE);
                    cqItemName.setPadding(convertDpToPx(3), 0, convertDpToPx(3), convertDpToPx(6));
                }

                if (!isFullImage) {
                    cqItemName.setPadding(convertDpToPx(3), convertDpToPx(3), convertDpToPx(3), convertDpToPx(6));
                    tempLayout.setMinimumHeight(convertDpToPx(90));
                }

                tempLayout.setTag(choicesQuestion);
                tempLayout.setOnClickListener(new ChoicesOnClickListener(choicesQuestion, 3));
                answerContent.addView(tempLayout, params);
            }
        }
    }
}
