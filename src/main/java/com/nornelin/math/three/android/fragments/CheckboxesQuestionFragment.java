/*
 * Shows one multiple-select question inside a lecture. It parses the item's JSON metadata into a
 * shuffled list of answer entries, lays out up to four tappable answer cells in a two-column grid,
 * and can play question audio through a speaker icon. Tapping a cell flips that entry's Checked
 * flag, and the next button is enabled while at least one entry is checked. The first press of the
 * next button grades every entry, reports points to LectureActivity and then slides in a result
 * popup; the second press moves to the next fragment. The shared flags isPlaying and isAnswered
 * tie the speaker icon, the audio callbacks and the click handlers together, and onCreate must
 * fill mediaUrl, note and the answer list before onCreateView reads them.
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
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CheckboxesQuestionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CheckboxesQuestionFragment extends Fragment {
    private static final String TAG = "CheckboxesQuestion";
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_ITEM = "Item";
    private static final String ARG_INDEX = "Index";
    /**
     * Style name passed to Helpers.changedHeaderHtml for the description HTML only; the note popup
     * uses the overload without it.
     */
    private static final String CSS = "checkbox";
    private String mediaUrl;
    private String description;
    private String note;
    /**
     * Score from the metadata key "Point", default 0; it is always added to the lesson total, but
     * to the earned points only when the answer is correct.
     */
    private int point;
    private LinearLayout cbContent;
    private GridLayout answerContent;
    private TextView cbqNameTextView;
    private FrameLayout popupLayout;
    private LinearLayout popupContent;
    private TextView popupTitle;
    private View maskView;
    private WebView cbqDescription, popupDesc;
    private ImageView checkboxSpeaker, popupIcon, popupCloseBtn;
    private Button cbqNextButton;
    /**
     * Answer entries in shuffled order; list positions 0 to 3 become grid cells, and each entry's
     * Checked flag is the only record of what the user selected.
     */
    private ArrayList<CheckboxesQuestion> checkboxesQuestionArrayList;
    private DisplayMetrics displaymetrics;
    private TranslateAnimation animation;
    /**
     * yourResult is written by grading and read by showPopup; isPlaying tracks whether question
     * audio is treated as playing and drives the speaker icon.
     */
    private boolean hint, yourResult, isPlaying = false;
    /**
     * False until the first press of the next button; after that, cell taps are ignored and the
     * next button navigates instead of grading.
     */
    boolean isAnswered;
    private Item item;
    private int index;
    public AlertDialog alertDialog;
    private Activity activity;
    private OnFragmentInteractionListener mListener;

    public CheckboxesQuestionFragment() {
        // Required empty public constructor
    }


    /**
     * Packs the item (as Serializable) and its position into the arguments that onCreate reads
     * back; index is later handed to LectureActivity to check for the last fragment and to move
     * on.
     */
    public static CheckboxesQuestionFragment newInstance(Item item, int index) {
        CheckboxesQuestionFragment fragment = new CheckboxesQuestionFragment();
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
            // The activity is cached here because later callbacks use it for resources, audio
            // playback and window metrics.
            activity = getActivity();
            isAnswered = false;
            displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            checkboxesQuestionArrayList = new ArrayList<>();
            Gson gson = new Gson();
            try {
                String content = item.getMetaData();
                // Metadata starting with "null" counts as absent, so no answers are parsed and
                // point stays 0.
                if (content.startsWith("null")) {
                    content = null;
                }
                if (content != null) {
                    JSONObject json = new JSONObject(content);
                    // Optional keys fall back to 0, null, false and null; "Answers" is required,
                    // and if it is missing the JSONException is caught below with the answer list
                    // still empty.
                    this.point = json.has("Point") ? json.getInt("Point") : 0;
                    this.note = json.has("Note") ? json.getString("Note") : null;
                    this.hint = json.has("Hint") && json.getBoolean("Hint");
                    this.mediaUrl = json.has("MediaUrl") ? json.getString("MediaUrl") : null;
                    JSONArray jsonArray = json.getJSONArray("Answers");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each element is turned back into a string and mapped by Gson onto the
                        // fields of CheckboxesQuestion, so the JSON keys must match the field
                        // names exactly, including case.
                        CheckboxesQuestionFragment.CheckboxesQuestion checkboxesQuestion = gson.fromJson(jsonArray.get(i).toString(), CheckboxesQuestionFragment.CheckboxesQuestion.class);
                        // The selection is reset to false whatever the JSON said, so the toggle in
                        // CheckboxOnClickListener never unboxes a null.
                        checkboxesQuestion.Checked = false;
                        checkboxesQuestionArrayList.add(checkboxesQuestion);
                    }
                    // Shuffling changes the cell order each time the fragment is created; grading
                    // compares flags rather than positions, so the order does not affect the
                    // result.
                    Collections.shuffle(checkboxesQuestionArrayList);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_checkboxes_question, container, false);
        cbqNameTextView = view.findViewById(R.id.cbqNameTextView);
        maskView = view.findViewById(R.id.maskView);
        cbqNextButton = view.findViewById(R.id.cbqNextButton);
        cbContent = view.findViewById(R.id.cbContent);
        cbqDescription = view.findViewById(R.id.cbqDescription);
        checkboxSpeaker = view.findViewById(R.id.checkboxSpeaker);
        description = item.getDescription();
        System.out.println("cb description " + description);
        // The description web view is set up with JavaScript only when there is a description;
        // otherwise it is removed from the layout.
        if (description != null) {
            cbqDescription.getSettings().setJavaScriptEnabled(true);
            cbqDescription.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            cbqDescription.getSettings().setSupportZoom(false);
            cbqDescription.getSettings().setUseWideViewPort(true);
            cbqDescription.getSettings().setLoadWithOverviewMode(true);
            String html = Helpers.changedHeaderHtml(description, CSS);
            // The asset base URL lets relative references in the generated HTML resolve to files
            // in the app's assets.
            cbqDescription.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        } else {
            cbqDescription.setVisibility(View.GONE);
        }

        final MediaPlayer.OnCompletionListener myCompleteListener = new MyCompleteListener();
        final MediaPlayer.OnErrorListener myOnError = new MyOnError();

        // An empty URL or the literal text "null" (any case) counts as no audio, and the speaker
        // icon is hidden.
        if (mediaUrl != null && !mediaUrl.isEmpty() && !mediaUrl.equalsIgnoreCase("null")) {
            // Auto-play the question audio shortly after the view is shown
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Helpers.playAudio(mediaUrl , activity, myCompleteListener, myOnError);
                    isPlaying = true;
                    toggleVolumeAnimation(true);
                }
            }, 500);
            checkboxSpeaker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips between playing and stopped; the icon follows through
                    // toggleVolumeAnimation, and the listeners below clear the flag when playback
                    // ends by itself.
                    if (!isPlaying) {
                        isPlaying = true;
                        toggleVolumeAnimation( true);
                        Helpers.playAudio(mediaUrl , activity, myCompleteListener, myOnError);
                    } else {
                        isPlaying = false;
                        toggleVolumeAnimation( false);
                        Helpers.stopAudio();
                    }
                }
            });
        } else {
            checkboxSpeaker.setVisibility(View.GONE);
        }

        // Must run after onCreate has parsed note, since the popup text is loaded from it here.
        addPopupLayout(view);

        cbqNameTextView.setText(item.getName());
        cbqNextButton.setOnClickListener(new CheckboxesQuestionFragment.myOnClickListener(index));
        // The button starts dimmed (alpha 64 of 255) and disabled; showNextBtn and hideNextBtn
        // switch it once cells are checked.
        cbqNextButton.getBackground().setAlpha(64);
        cbqNextButton.setEnabled(false);
        createGrid();
        return view;
    }

    /**
     * Looks up the popup views, loads the note HTML when one exists, and makes the close button
     * hide both the popup and the mask; everything starts hidden until showPopup reveals it.
     */
    public void addPopupLayout(View view) {
        // get popup contents
        popupLayout = view.findViewById(R.id.popupLayout);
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
            String html = Helpers.changedHeaderHtml(note);
            popupDesc.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        }

        popupCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupLayout.setVisibility(View.GONE);
                maskView.setVisibility(View.GONE);
            }
        });
        // The note view is hidden even when loaded; showPopup shows it only after a wrong answer.
        popupDesc.setVisibility(View.GONE);
        popupLayout.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);

    }

    /**
     * Forwards a Uri to the host; does nothing after onDetach has cleared the listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The isEnabled check makes repeated calls harmless, so the enabled state is the only marker
     * of which look the button has.
     */
    public void showNextBtn() {
        if (!cbqNextButton.isEnabled()) {
            cbqNextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.colorAccent));
            cbqNextButton.getBackground().setAlpha(255);
            cbqNextButton.setEnabled(true);
        }
    }

    public void hideNextBtn() {
        if (cbqNextButton.isEnabled()) {
            cbqNextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
            cbqNextButton.getBackground().setAlpha(64);
            cbqNextButton.setEnabled(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any audio still playing from an earlier screen is stopped on attach; the host must
        // implement the listener interface, or attaching fails with a RuntimeException.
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
     * Converts density-independent pixels using the current display density and truncates; for
     * example, 32 dp at density 3.0 gives 96 px.
     */
    public int convertDpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Returns the inner text of the first <p>...</p> pair, or the whole string if none is found;
     * "<p>2+2</p><p>x</p>" gives "2+2". Because "." does not match line breaks, a paragraph that
     * spans lines is not matched.
     */
    private String getTagValues(final String str) {
        final List<String> tagValues = new ArrayList<String>();
        final Matcher matcher = Pattern.compile("<p>(.+?)</p>").matcher(str);
        while (matcher.find()) {
            tagValues.add(matcher.group(1));
        }
        return tagValues.size() > 0 ? tagValues.get(0) : str;
    }

    /**
     * Plays the right or wrong sound, styles the popup from yourResult, slides it in from the
     * right, and 500 ms after the slide ends re-enables the next button with the continue text,
     * which then navigates because isAnswered is already true.
     */
    private void showPopup() {
        try {
            // A failure to play the asset sound is only logged, and the popup is still shown.
            Helpers.playAudioAssets(activity, yourResult);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The mask is raised first and the popup after it, so the popup ends up above the mask.
        maskView.bringToFront();
        popupLayout.bringToFront();
        popupDesc.setVisibility(!yourResult && note != null ? View.VISIBLE : View.GONE);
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

        // Starts the popup offset by the full screen width to the right and moves it to its own
        // place; on a 1080 px screen it travels 1080 px in 200 ms.
        animation = new TranslateAnimation(width, 0, 0, 0);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNextBtn();
                        cbqNextButton.setText(R.string.cont);
                    }
                }, 500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.setDuration(200);
        animation.setFillAfter(false);
        // fillBefore applies the starting offset from the first frame; the end offset is 0, so not
        // filling after leaves the popup where its layout puts it.
        animation.setFillBefore(true);
        popupLayout.startAnimation(animation);
        Helpers.printScr("showPopup yourResult " + width);
    }

    /**
     * Rotates the speaker forward when starting playback and in reverse when stopping, then swaps
     * to the pause or play image 250 ms after the rotation begins.
     */
    public void toggleVolumeAnimation(final boolean toggleVolume) {
        Animation rotate = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        Animation rotate_reverse = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);
        checkboxSpeaker.startAnimation(toggleVolume ? rotate : rotate_reverse);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkboxSpeaker.setImageResource(toggleVolume ? R.drawable.speaker_pause_bg : R.drawable.speaker_play_bg);
            }
        }, 250);
    }

    /**
     * Counts checked entries across the whole list, including any without a cell; returns false
     * for an empty list.
     */
    public boolean checkedOne(){
        int checked = 0;
        for (CheckboxesQuestionFragment.CheckboxesQuestion cb : checkboxesQuestionArrayList) {
            checked += cb.Checked ? 1 : 0;
        }
        return checked > 0 ? true : false;
    }

    /**
     * Adds a new two-column GridLayout to cbContent and inflates one cell per answer: the first
     * two in grid row 2 and the next two in row 3. Each cell is tagged with its entry so
     * CheckboxOnClickListener can find it again.
     */
    public void createGrid() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Point p = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(p);
        int screenWidth = p.x;
        int screenHeight = p.y;
        // Cell width is half of the screen width less 32 dp and 16 px; for example, 1080 px at
        // density 3.0 gives 1080 - 96 - 16 = 968, and imgSize is 484.
        int cbWidth = screenWidth - convertDpToPx(32) - 16;
        int imgSize = (int) (cbWidth * 0.5);
        GridLayout.Spec column0 = GridLayout.spec(0, 2);
        GridLayout.Spec row2 = GridLayout.spec(2);
        GridLayout.Spec row3 = GridLayout.spec(3);
        GridLayout.Spec column4 = GridLayout.spec(4, 2);

        GridLayout.Spec column_0 = GridLayout.spec(0);
        GridLayout.Spec column_1 = GridLayout.spec(1);
        GridLayout.Spec row = GridLayout.spec(0, 2);

        answerContent = new GridLayout(activity);
        cbContent.addView(answerContent);
        answerContent.setColumnCount(2);
        answerContent.setRowCount(15);

        // Row 1
        LinearLayout cqList1 = (LinearLayout) inflater.inflate(R.layout.choices_question_list_layout, null);

        GridLayout.LayoutParams choice1Params = new GridLayout.LayoutParams(row2, column_0);
        choice1Params.width = imgSize;
        choice1Params.height = GridLayout.LayoutParams.WRAP_CONTENT;
        choice1Params.setMargins(4, 4, 4, 4);

        // A missing first or second answer leaves its cell out, as for the third and fourth.
        // Entries past the fourth get no cell but are still graded.
        final CheckboxesQuestion choice1 = checkboxesQuestionArrayList.size() >= 1 ? checkboxesQuestionArrayList.get(0) : null;
        if (choice1 != null) {
            boolean hasImg = false;
            ImageView cqImage = cqList1.findViewById(R.id.cqImageView);
            TextView cqName = cqList1.findViewById(R.id.cqItemName);
            // The image appears only for a non-empty URL; text-only cells get top padding and a 90
            // dp minimum height instead.
            if (choice1.getImageUrl() != null && !choice1.getImageUrl().isEmpty()) {
                Helpers.loadImageWithErrorHanler(activity, cqImage, choice1.getImageUrl(), R.drawable.gray_image_bg, imgSize);
                cqImage.setVisibility(View.VISIBLE);
                hasImg = true;
            }
            if (choice1.getDescription() != null && !choice1.getDescription().isEmpty()) {
                // Only the first paragraph of the description is shown, as plain text through
                // getTagValues, not as HTML.
                cqName.setText(getTagValues(choice1.getDescription()));
                cqName.setTextColor(getResources().getColor(R.color.text_black_54));
                cqName.setVisibility(View.VISIBLE);
                cqName.setPadding(convertDpToPx(3), 0, convertDpToPx(3), convertDpToPx(6));
            }
            if (!hasImg) {
                cqName.setPadding(convertDpToPx(3), convertDpToPx(3), convertDpToPx(3), convertDpToPx(6));
                cqList1.setMinimumHeight(convertDpToPx(90));
            }

            // The tag is the entry object itself; findViewWithTag compares with equals, which
            // CheckboxesQuestion does not override, so the lookup matches by identity.
            cqList1.setTag(choice1);
            cqList1.setOnClickListener(new CheckboxesQuestionFragment.CheckboxOnClickListener(choice1, 0));
            answerContent.addView(cqList1, choice1Params);
        }

        LinearLayout cqList2 = (LinearLayout) inflater.inflate(R.layout.choices_question_list_layout, null);
        GridLayout.LayoutParams choice2Params = new GridLayout.LayoutParams(row2, column_1);
        choice2Params.width = imgSize;
        choice2Params.height = GridLayout.LayoutParams.WRAP_CONTENT;
        choice2Params.setMargins(4, 4, 4, 4);

        CheckboxesQuestion choice2 = checkboxesQuestionArrayList.size() >= 2 ? checkboxesQuestionArrayList.get(1) : null;
        if (choice2 != null) {
            boolean hasImg = false;
            ImageView cqImage = cqList2.findViewById(R.id.cqImageView);
            TextView cqName = cqList2.findViewById(R.id.cqItemName);
            if (choice2.getImageUrl() != null && !choice2.getImageUrl().isEmpty()) {
                Helpers.loadImageWithErrorHanler(activity, cqImage, choice2.getImageUrl(), R.drawable.gray_image_bg, imgSize);
                cqImage.setVisibility(View.VISIBLE);
                hasImg = true;
            }
            if (choice2.getDescription() != null && !choice2.getDescription().isEmpty()) {
                cqName.setText(getTagValues(choice2.getDescription()));
                cqName.setTextColor(getResources().getColor(R.color.text_black_54));
                cqName.setVisibility(View.VISIBLE);
                cqName.setPadding(convertDpToPx(3), 0, convertDpToPx(3), convertDpToPx(6));
            }
            if (!hasImg) {
                cqName.setPadding(convertDpToPx(3), convertDpToPx(3), convertDpToPx(3), convertDpToPx(6));
                cqList2.setMinimumHeight(convertDpToPx(90));
            }

            cqList2.setTag(choice2);
            cqList2.setOnClickListener(new CheckboxesQuestionFragment.CheckboxOnClickListener(choice2, 1));
            answerContent.addView(cqList2, choice2Params);
        }

        // Row 2
        if (checkboxesQuestionArrayList.size() >= 3) {
            LinearLayout cqList3 = (LinearLayout) inflater.inflate(R.layout.choices_question_list_layout, null);
            GridLayout.LayoutParams choice3Params = new GridLayout.LayoutParams(row3, column_0);
            choice3Params.width = imgSize;
            choice3Params.height = GridLayout.LayoutParams.WRAP_CONTENT;
            choice3Params.setMargins(4, 4, 4, 4);

            CheckboxesQuestion choice3 = checkboxesQuestionArrayList.get(2);
            if (choice3 != null) {
                boolean hasImg = false;
                ImageView cqImage = cqList3.findViewById(R.id.cqImageView);
                TextView cqName = cqList3.findViewById(R.id.cqItemName);
                if (choice3.getImageUrl() != null && !choice3.getImageUrl().isEmpty()) {
                    Helpers.loadImageWithErrorHanler(activity, cqImage, choice3.getImageUrl(), R.drawable.gray_image_bg, imgSize);
                    cqImage.setVisibility(View.VISIBLE);
                    hasImg = true;
                }
                if (choice3.getDescription() != null && !choice3.getDescription().isEmpty()) {
                    cqName.setText(getTagValues(choice3.getDescription()));
                    cqName.setTextColor(getResources().getColor(R.color.text_black_54));
                    cqName.setVisibility(View.VISIBLE);
                    cqName.setPadding(convertDpToPx(3), 0, convertDpToPx(3), convertDpToPx(6));
                }
                if (!hasImg) {
                    cqName.setPadding(convertDpToPx(3), convertDpToPx(3), convertDpToPx(3), convertDpToPx(6));
                    cqList3.setMinimumHeight(convertDpToPx(90));
                }

                cqList3.setTag(choice3);
                cqList3.setOnClickListener(new CheckboxesQuestionFragment.CheckboxOnClickListener(choice3, 2));
                answerContent.addView(cqList3, choice3Params);
            }
        }

        // The fourth answer follows the same pattern at row 3, column 1.
        if (checkboxesQuestionArrayList.size() >= 4) {
            LinearLayout cqList4 = (LinearLayout) inflater.inflate(R.layout.choices_question_list_layout, null);
            GridLayout.LayoutParams choice4Params = new GridLayout.LayoutParams(row3, column_1);
            choice4Params.width = imgSize;
            choice4Params.height = GridLayout.LayoutParams.WRAP_CONTENT;
            choice4Params.setMargins(4, 4, 4, 4);

            CheckboxesQuestion choice4 = checkboxesQuestionArrayList.get(3);
            if (choice4 != null) {
                boolean hasImg = false;
                ImageView cqImage = cqList4.findViewById(R.id.cqImageView);
                TextView cqName = cqList4.findViewById(R.id.cqItemName);
                if (choice4.getImageUrl() != null && !choice4.getImageUrl().isEmpty()) {
                    Helpers.loadImageWithErrorHanler(activity, cqImage, choice4.getImageUrl(), R.drawable.gray_image_bg, imgSize);
                    cqImage.setVisibility(View.VISIBLE);
                    hasImg = true;
                }
                if (choice4.getDescription() != null && !choice4.getDescription().isEmpty()) {
                    cqName.setText(getTagValues(choice4.getDescription()));
                    cqName.setTextColor(getResources().getColor(R.color.text_black_54));
                    cqName.setVisibility(View.VISIBLE);
                    cqName.setPadding(convertDpToPx(3), 0, convertDpToPx(3), convertDpToPx(6));
                }
                if (!hasImg) {
                    cqName.setPadding(convertDpToPx(3), convertDpToPx(3), convertDpToPx(3), convertDpToPx(6));
                    cqList4.setMinimumHeight(convertDpToPx(90));
                }

                cqList4.setTag(choice4);
                cqList4.setOnClickListener(new CheckboxesQuestionFragment.CheckboxOnClickListener(choice4, 3));
                answerContent.addView(cqList4, choice4Params);
            }
        }
    }

    /**
     * Contract the host activity must implement; onAttach checks it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Resets the speaker icon when playback ends; the isPlaying guard skips the reverse rotation
     * if a tap has already stopped playback.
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

    private class MyOnError implements MediaPlayer.OnErrorListener {

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            if (isPlaying) {
                toggleVolumeAnimation(false);
                isPlaying = false;
            }
            // Returning false reports the error as unhandled, and MediaPlayer then calls the
            // completion listener if one was set.
            return false;
        }
    }

    /**
     * One answer option as mapped from the JSON: Status is the expected selection and Checked is
     * the user's current selection.
     */
    private class CheckboxesQuestion {
        public String Description;
        public String ImageUrl;
        public String AudioUrl;
        /**
         * Left null when the JSON omits it; grading then treats the option as one that must stay
         * unchecked.
         */
        public Boolean Status;
        public Boolean Checked;

        CheckboxesQuestion() {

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

        public Boolean getChecked() {
            return Checked;
        }

        public void setChecked(Boolean checked) {
            this.Checked = checked;
        }
    }

    /**
     * Handles the next button in two phases, keyed on isAnswered: grade first, then navigate.
     */
    private class myOnClickListener implements View.OnClickListener {
        int index;

        public myOnClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            if (!isAnswered) {
                yourResult = true;
                // The answer is correct only if every entry's Checked matches its Status, with a
                // null Status counting as false. Example: Status [true, false, null] with Checked
                // [true, false, false] is correct; also checking the third entry, or unchecking
                // the first, makes it wrong.
                for(int i =0 ; i < checkboxesQuestionArrayList.size(); i++) {
                    CheckboxesQuestionFragment.CheckboxesQuestion checkboxesQuestion = checkboxesQuestionArrayList.get(i);
                    Helpers.printScr("cbq " + checkboxesQuestion.Status );
                    if (checkboxesQuestion.Status == null ) {
                        if (checkboxesQuestion.Checked) {
                            yourResult = false;
                        }
                    } else if (!checkboxesQuestion.Status && checkboxesQuestion.Checked || checkboxesQuestion.Status && !checkboxesQuestion.Checked) {
                        yourResult = false;
                    }
                }

                // The status text gains one dot every 250 ms and the popup opens at about 750 ms;
                // the button stays disabled meanwhile, so grading cannot start twice.
                cbqNextButton.setText("Đang kiểm tra");
                hideNextBtn();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cbqNextButton.setText(" Đang kiểm tra.");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cbqNextButton.setText("  Đang kiểm tra..");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        cbqNextButton.setText("   Đang kiểm tra...");
                                        showPopup();
                                    }
                                }, 250);
                            }
                        }, 250);
                    }
                }, 250);

                // The answered state and points are recorded at once, before the popup appears:
                // the total always gains point, and the earned score gains point only when
                // correct.
                isAnswered = true;
                LectureActivity lectureActivity = (LectureActivity) activity;
                if (lectureActivity != null) {
                    lectureActivity.addTotalPoint(point);
                    lectureActivity.addPoint(yourResult ? point : 0);
                    lectureActivity.isLastFragment(index);
                }
            } else {
                // Disabling the pressed view keeps repeated taps during the delay from navigating
                // more than once.
                v.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((LectureActivity) Objects.requireNonNull(getActivity())).goNextFragment(index);
                    }
                }, Helpers.DELAY_TO_NEXT_FRAG);
            }
        }
    }

    /**
     * Toggles one answer's selection and updates its cell's look and the next button.
     */
    private class CheckboxOnClickListener implements View.OnClickListener {
        private CheckboxesQuestionFragment.CheckboxesQuestion checkboxesQuestion;
        private int pos;

        public CheckboxOnClickListener(CheckboxesQuestionFragment.CheckboxesQuestion checkboxesQuestion, int pos) {
            this.checkboxesQuestion = checkboxesQuestion;
            this.pos = pos;
        }

        @Override
        public void onClick(View v) {
            if (!isAnswered) {
                // Taps are ignored once the question is graded, so the selection stays as it was
                // when graded.
                checkboxesQuestion.Checked = !checkboxesQuestion.Checked;
                // Stops the question audio before playing this answer's own audio; the answer
                // audio gets no completion listener, and its error listener does nothing because
                // isPlaying is now false.
                if (isPlaying) {
                    isPlaying = false;
                    toggleVolumeAnimation(false);
                    Helpers.stopAudio();
                }
                Helpers.playAudio(checkboxesQuestion.getAudioUrl(), activity, null, new MyOnError());
                // Finds the cell by its tag; the selected background and white text mark a checked
                // entry.
                LinearLayout cqItem = (LinearLayout) answerContent.findViewWithTag(checkboxesQuestion);
                cqItem.setBackgroundResource(checkboxesQuestion.getChecked() ? R.drawable.choice_select : R.drawable.choice_not_select);
                TextView cqItemName = cqItem.findViewById(R.id.cqItemName);
                cqItemName.setTextColor(checkboxesQuestion.getChecked() ? getResources().getColor(R.color.white) : getResources().getColor(R.color.text_black_54));

                // The next button stays enabled only while at least one entry is checked.
                if (checkedOne()) {
                    showNextBtn();
                } else {
                    hideNextBtn();
                }
            }
        }
    }
}
