/*
 * Presents one word-choice question from a lecture item: it parses the item's JSON metadata into
 * rows of tappable words, where words wrapped in square brackets are the ones the learner must
 * pick. Each displayed word gets a WordChoiceQuestion entry in yourAnswer, and its
 * WordClickListener holds that entry's index, so a tap toggles the entry and enables the next
 * button once at least one word is chosen. The next button works in two phases driven by
 * isAnswered: the first press grades every entry, shows a sliding result popup and reports points
 * to the host LectureActivity, and the second press asks the host to move on. An optional audio
 * clip plays automatically and can be toggled from the speaker icon, with isPlaying shared by the
 * click handler and the media listeners.
 */
package com.nornelin.math.three.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.activities.LectureActivity;
import com.nornelin.math.three.android.custom.CenteredFlowLayout;
import com.nornelin.math.three.android.custom.FlowLayout;
import com.nornelin.math.three.android.objects.Item;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WordChoiceQuestionFragment extends Fragment {
    /**
     * ARG_ITEM and ARG_INDEX are the argument keys written by newInstance and read back in
     * onCreate; CSS is the style name passed to Helpers.changedHeaderHtml for the description
     * page.
     */
    private static final String ARG_ITEM = "Item", ARG_INDEX = "Index", CSS = "wordchoice";
    private static final String TAG = "WordChoiceQuestion";
    private Item item;
    private int index, numOfAnswer = 0;
    private OnFragmentInteractionListener mListener;
    private LinearLayout questionContent;
    private String imageUrl, description, mediaUrl, note;
    private TextView wordChoiceName;
    private ImageView wordChoiceSpeaker;
    private WebView wcqDescription;
    /**
     * One entry per displayed word, in display order across all rows, so the position stored in
     * each WordClickListener indexes straight into this list.
     */
    private ArrayList<WordChoiceQuestion> yourAnswer;
    /**
     * Holds each non-blank answer line as it came from the JSON, before whitespace is collapsed.
     */
    private ArrayList<String> systemQuestion;
    private Button wcqNextButton;
    /**
     * isAnswered stays false until the first press of the next button, which also stores the
     * grading outcome in yourResult.
     */
    private boolean isAnswered, yourResult;
    private Animation animPulse;
    /**
     * Score for this question taken from the metadata "Point" key, 0 when the key is absent.
     */
    private int point;
    // Popup
    private LinearLayout popupContent;
    private View maskView;
    private FrameLayout popupLayout;
    private TextView popupTitle;
    private WebView popupDesc;
    private ImageView popupIcon, popupCloseBtn;
    private Activity activity;

    public WordChoiceQuestionFragment() {
        // Required empty public constructor
    }

    /**
     * Use this instead of the constructor so the item and its position survive fragment
     * re-creation through the arguments bundle.
     */
    public static WordChoiceQuestionFragment newInstance(Item item, int index) {
        WordChoiceQuestionFragment fragment = new WordChoiceQuestionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        args.putInt(ARG_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity reference is only captured when arguments exist, and later code relies on
        // both item and activity being set.
        if (getArguments() != null) {
            item = (Item) getArguments().getSerializable(ARG_ITEM);
            index = getArguments().getInt(ARG_INDEX);
            isAnswered = false;
            activity = getActivity();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_word_choice_question, container, false);
        wordChoiceName = rootView.findViewById(R.id.wordChoiceName);
        wcqNextButton = rootView.findViewById(R.id.wcqNextButton);
        questionContent = rootView.findViewById(R.id.questionContent);
        wcqDescription = rootView.findViewById(R.id.wcqDescription);
        wordChoiceSpeaker = rootView.findViewById(R.id.wordChoiceSpeaker);
        description = item.getDescription();
        Log.e(TAG + item.getName(), "" + item);
        // The WebView is configured and loaded only when a description exists; otherwise it is
        // removed from the layout entirely.
        if (description != null) {
            wcqDescription.getSettings().setJavaScriptEnabled(true);
            wcqDescription.getSettings().setSupportZoom(false);
            wcqDescription.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            wcqDescription.getSettings().setDefaultTextEncodingName("utf-8");
            wcqDescription.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            wcqDescription.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            wcqDescription.getSettings().setAppCacheEnabled(true);
            wcqDescription.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            wcqDescription.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            wcqDescription.getSettings().setSupportZoom(false);
            wcqDescription.getSettings().setUseWideViewPort(true);
            wcqDescription.getSettings().setLoadWithOverviewMode(true);
            String html = Helpers.changedHeaderHtml(description, CSS);
            // Loading with the asset base URL lets relative references inside the generated HTML
            // resolve against the app's bundled assets.
            wcqDescription.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        } else {
            wcqDescription.setVisibility(View.GONE);
        }
        yourAnswer = new ArrayList<>();
        systemQuestion = new ArrayList<>();

        try {
            String data = item.getMetaData();
            // Metadata that starts with the text "null" is treated as absent, leaving yourAnswer
            // empty so no words are shown.
            if (data.startsWith("null")) data = null;

            if (data != null) {
                JSONObject jsonObject = new JSONObject(data);
                JSONArray array = jsonObject.getJSONArray("Answers");
                // Every optional key falls back to a default (0 or null) so a partial JSON object
                // still builds the question.
                point = jsonObject.has("Point") ? jsonObject.getInt("Point") : 0;
                note = jsonObject.has("Note") ? jsonObject.getString("Note") : null;
                mediaUrl = jsonObject.has("MediaUrl") ? jsonObject.getString("MediaUrl") : null;
                imageUrl = jsonObject.has("ImageUrl") ? jsonObject.getString("ImageUrl") : null;
                FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams topMargin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                topMargin.setMargins(0, 0, 0, convertDpToPx(8));
                CenteredFlowLayout.LayoutParams centeredFl = new CenteredFlowLayout.LayoutParams(CenteredFlowLayout.LayoutParams.WRAP_CONTENT, CenteredFlowLayout.LayoutParams.WRAP_CONTENT);
                // counter runs across all answer lines, not per line, so the second row's first
                // word continues numbering where the first row ended.
                int length = array.length(), counter = 0;
                String systemAnswer = "";
                for (int i = 0; i < length; i++) {
                    String answer = array.getJSONObject(i).getString("Description");
                    // A line is spoken aloud on tap only when "IsSpeech" is present and true.
                    boolean isSpeech = array.getJSONObject(i).has("IsSpeech") && array.getJSONObject(i).getBoolean("IsSpeech") ? true : false;
                    String separator = array.getJSONObject(i).has("Separator") ? array.getJSONObject(i).getString("Separator") : " ";
                    // An empty separator would split into single characters, so it is replaced
                    // with a space.
                    if (separator.length() == 0) separator = " ";
                    // Blank or whitespace-only lines are skipped, producing no row and no entries.
                    if (!answer.trim().equals("") && answer.length() > 0) {
                        systemQuestion.add(answer);
                        // Collapsing whitespace runs means a space separator yields one token per
                        // word, e.g. "The  [cat]   sat" becomes "The [cat] sat" and splits into
                        // three words.
                        answer = answer.trim().replaceAll("\\s+", " ");
                        systemAnswer += answer + " ";
                        Log.e(TAG, "dòng " + i + ":" + separator);
                        // String.split takes a regular expression, so a bare "|" would match the
                        // empty string everywhere; it is escaped to split on the literal bar.
                        if (separator.equals("|"))
                            separator = "\\|";
                        String[] words = answer.split(separator);
                        // With more than one entry in the Answers array, each line gets its own
                        // left-aligned row, and rows after the first get a top border; a single
                        // line uses a centred row instead.
                        if (length > 1) {
                            final FlowLayout fl = new FlowLayout(getActivity());
                            fl.setLayoutParams(topMargin);
                            fl.setClipChildren(false);
                            fl.setClipToPadding(false);
                            fl.setPadding(0, convertDpToPx(8), 0, 0);
                            if (i > 0) {
                                fl.setBackgroundResource(R.drawable.top_border_bg);
                            }

                            for (int j = 0; j < words.length; j++) {
                                // The entry is added before its view so that the listener position
                                // counter always matches the entry's index in yourAnswer.
                                yourAnswer.add(new WordChoiceQuestion(words[j], isSpeech));
                                final TextView textView = (TextView) activity.getLayoutInflater().inflate(R.layout.cross_text_layout, null);
                                textView.setLayoutParams(params);
                                // The label shows the word without its brackets, so the learner
                                // cannot see which words are correct.
                                textView.setText(getTagValues(words[j]));
                                textView.setOnClickListener(new WordClickListener(counter));
                                fl.addView(textView, new FlowLayout.LayoutParams(convertDpToPx(4), convertDpToPx(4)));
                                counter++;
                            }
                            questionContent.addView(fl);
                        } else {
                            final CenteredFlowLayout fl = new CenteredFlowLayout(getActivity());
                            fl.setLayoutParams(topMargin);
                            fl.setClipChildren(false);
                            fl.setClipToPadding(false);
                            fl.setPadding(0, convertDpToPx(8), 0, 0);

                            for (int j = 0; j < words.length; j++) {
                                yourAnswer.add(new WordChoiceQuestion(words[j], isSpeech));
                                final TextView textView = (TextView) activity.getLayoutInflater().inflate(R.layout.cross_text_layout, null);
                                textView.setLayoutParams(centeredFl);
                                textView.setText(getTagValues(words[j]));
                                textView.setOnClickListener(new WordClickListener(counter));
                                // Fewer than five words get wider spacing: three words use 16dp,
                                // while six words use 4dp.
                                fl.addView(textView, new CenteredFlowLayout.LayoutParams(words.length < 5 ? convertDpToPx(16) : convertDpToPx(4), convertDpToPx(8)));
                                counter++;
                            }
                            questionContent.addView(fl);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final MyCompleteListener myCompleteListener = new MyCompleteListener();
        final MyOnError myOnError = new MyOnError();
        // The literal text "null" is treated like a missing URL, hiding the speaker icon.
        if (mediaUrl == null || mediaUrl.isEmpty() || mediaUrl.equalsIgnoreCase("null")) {
            wordChoiceSpeaker.setVisibility(View.GONE);
        } else {
            // Playback starts half a second after the view is built, and isPlaying is set so the
            // first speaker tap stops the clip instead of restarting it.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Helpers.playAudio(mediaUrl, activity, myCompleteListener, myOnError);
                    isPlaying = true;
                    toggleVolumeAnimation(true);
                }
            }, 500);
            wordChoiceSpeaker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The speaker acts as a toggle over the shared isPlaying flag; the completion
                    // and error listeners reset it so the next tap plays again.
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
        // Must run after the metadata is parsed, because it reads note to decide whether to load
        // the popup's explanation page.
        addPopupLayout(rootView);
        wordChoiceName.setText(item.getName());
        wcqNextButton.setOnClickListener(new myOnClickListener(index));
        // The next button starts dimmed to 64 of 255 alpha and disabled, and stays so until a word
        // is selected.
        wcqNextButton.getBackground().setAlpha(64);
        wcqNextButton.setEnabled(false);
        return rootView;
    }

    /**
     * Shared between the autoplay runnable, the speaker click handler and both media listeners.
     */
    private boolean isPlaying = false;

    /**
     * true shows the playing state and false the stopped state; the icon swap is delayed 250ms so
     * it lands partway through the rotation.
     */
    public void toggleVolumeAnimation(final boolean toggleVolume) {
        Animation rotate = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        Animation rotateReverse = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);
        wordChoiceSpeaker.startAnimation(!toggleVolume ? rotateReverse : rotate);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                wordChoiceSpeaker.setImageResource(!toggleVolume ? R.drawable.speaker_play_bg : R.drawable.speaker_pause_bg);
            }
        }, 250);
    }

    private class MyCompleteListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            toggleVolumeAnimation(false);
            isPlaying = false;
        }
    }

    /**
     * Returning false reports the error as unhandled, which makes MediaPlayer also call the
     * completion listener.
     */
    private class MyOnError implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            toggleVolumeAnimation(false);
            isPlaying = false;
            return false;
        }
    }


    /**
     * Looks up the popup views and hides the popup, its mask and the explanation page; showPopup
     * later decides what to reveal.
     */
    public void addPopupLayout(View rootView) {
        maskView = rootView.findViewById(R.id.maskView);
        popupLayout = rootView.findViewById(R.id.popupLayout);
        popupContent = rootView.findViewById(R.id.popupContent);
        popupTitle = rootView.findViewById(R.id.popupTitle);
        popupDesc = rootView.findViewById(R.id.popupDesc);
        popupIcon = rootView.findViewById(R.id.popupIcon);
        popupCloseBtn = rootView.findViewById(R.id.popupCloseBtn);
        // The note uses the single-argument changedHeaderHtml, unlike the description, which
        // passes the CSS name.
        if (note != null) {
            popupDesc.getSettings().setSupportZoom(false);
            popupDesc.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            popupDesc.getSettings().setUseWideViewPort(true);
            popupDesc.getSettings().setLoadWithOverviewMode(true);
            String html = Helpers.changedHeaderHtml(note);
            popupDesc.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        }
        // Closing only hides the popup and mask; the answered state and the next button are left
        // as they are.
        popupCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupLayout.setVisibility(View.GONE);
                maskView.setVisibility(View.GONE);
            }
        });
        popupDesc.setVisibility(View.GONE);
        popupLayout.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
    }


    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    public void showNextBtn() {
        // The isEnabled guard makes repeated calls harmless, so the word click handler can call it
        // on every tap.
        if (!wcqNextButton.isEnabled()) {
            wcqNextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.colorAccent));
            wcqNextButton.getBackground().setAlpha(255);
            wcqNextButton.setEnabled(true);
        }
    }

    /**
     * Restores the dim black look set up in onCreateView and disables the button.
     */
    public void hideNextBtn() {
        if (wcqNextButton.isEnabled()) {
            wcqNextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
            wcqNextButton.getBackground().setAlpha(64);
            wcqNextButton.setEnabled(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stops any clip still playing from the previous question before this one attaches.
        Helpers.stopAudio();
        // The host must implement the interaction interface, otherwise attaching fails with a
        // RuntimeException.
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
     * Uses the screen density and truncates toward zero, e.g. 8dp at density 2.0 gives 16px and
     * 4dp at 1.5 gives 6px.
     */
    public int convertDpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Correct only when every word's checked state equals whether it was bracketed: picking an
     * extra word or missing a bracketed one fails, and an empty list counts as correct.
     */
    public boolean checkYourAnswer() {
        boolean result = true;
        for (int i = 0; i < yourAnswer.size(); i++) {
            WordChoiceQuestion wordChoiceQuestion = yourAnswer.get(i);
            // The two halves together test that Status and Checked differ, e.g. Status true with
            // Checked false.
            if (wordChoiceQuestion.Status && !wordChoiceQuestion.Checked || !wordChoiceQuestion.Status && wordChoiceQuestion.Checked) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Number of selected words; the click handler uses it to enable or disable the next button.
     */
    public int choiceCount() {
        int counter = 0;
        for (int i = 0; i < yourAnswer.size(); i++) {
            if (yourAnswer.get(i).Checked)
                counter++;
        }
        return counter;
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * pos is the word's index in yourAnswer, fixed when the row is built.
     */
    private class WordClickListener implements View.OnClickListener {
        int pos;

        public WordClickListener(int pos) {
            this.pos = pos;
        }

        @Override
        public void onClick(View view) {
            // Taps are ignored once grading has started, which freezes the selection shown in the
            // result.
            if (!isAnswered) {
                WordChoiceQuestion wordChoiceAnswer = yourAnswer.get(pos);
                TextView textView = (TextView) view;
                wordChoiceAnswer.Checked = !wordChoiceAnswer.Checked;
                // Speaks the bracket-free word through the host activity, on every tap, both when
                // selecting and when deselecting.
                if (wordChoiceAnswer.IsSpeech) {
                    ((LectureActivity) getActivity()).speakOut(wordChoiceAnswer.Desc);
                }
                // Selected words get the highlight tint with white text; deselected ones return to
                // white with dimmed black text.
                textView.setBackgroundTintList(ColorStateList.valueOf(wordChoiceAnswer.Checked ?
                        activity.getResources().getColor(R.color.web_color) : activity.getResources().getColor(R.color.white)));
                textView.setTextColor(wordChoiceAnswer.Checked ?
                        activity.getResources().getColor(R.color.white) : activity.getResources().getColor(R.color.text_black_54));
                if (choiceCount() > 0) showNextBtn();
                else hideNextBtn();
            }
        }
    }

    /**
     * Status marks a correct word and Checked the learner's current selection; Desc is the word
     * used for speech.
     */
    private class WordChoiceQuestion {
        public String Desc;
        public boolean Checked, IsSpeech, Status;

        public WordChoiceQuestion(String text, boolean isSpeech) {
            this.IsSpeech = isSpeech;
            // Both brackets only need to appear somewhere in the token, so "[cat]," counts as
            // correct.
            this.Status = text.contains("[") && text.contains("]");
            this.Desc = text.replaceAll("\\[", "").replaceAll("\\]", "");
            this.Checked = false;
        }
    }

    /**
     * Produces the label text: with both brackets present it returns the content of the last
     * bracketed pair, so "[cat]," shows "cat" and "[a]b[c]" shows "c"; otherwise it strips any
     * lone bracket, so "cat]" shows "cat".
     */
    private String getTagValues(final String str) {
        String text = str;
        if (str.contains("[") && str.contains("]")) {
            final Pattern pattern = Pattern.compile("\\[(.*?)\\]");
            final Matcher matcher = pattern.matcher(str);
            while (matcher.find()) {
                text = matcher.group(1);
            }
        } else {
            text = text.replaceAll("\\[", "").replaceAll("\\]", "");
        }
        return text;
    }

    /**
     * index is this question's position, handed to the host when moving to the next fragment.
     */
    private class myOnClickListener implements View.OnClickListener {
        int index;

        public myOnClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            // Second phase: the button is disabled at once so a double tap cannot request
            // navigation twice.
            if (isAnswered) {
                view.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        ((LectureActivity) getActivity()).goNextFragment(index);
                    }
                }, Helpers.DELAY_TO_NEXT_FRAG);
            } else {
                // Checkanswer
                yourResult = checkYourAnswer();
                wcqNextButton.setText("Đang kiểm tra");
                hideNextBtn();
                // Three nested 250ms steps each add one more dot and leading space to the label,
                // then show the popup about 750ms after the press.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        wcqNextButton.setText(" Đang kiểm tra.");
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                wcqNextButton.setText("  Đang kiểm tra..");
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        wcqNextButton.setText("   Đang kiểm tra...");
                                        showPopup();
                                    }
                                }, 250);
                            }
                        }, 250);
                    }
                }, 250);
                // Set immediately rather than after the delays, so word taps are already blocked
                // while the checking label animates.
                isAnswered = true;
            }
        }
    }

    private TranslateAnimation animation;

    private void showPopup() {
        try {
            // Plays the bundled sound matching the result; a failure to read the asset is only
            // logged and the popup still shows.
            Helpers.playAudioAssets(activity, yourResult);
        } catch (IOException e) {
            e.printStackTrace();
        }
        LectureActivity lectureActivity = (LectureActivity) activity;
        if (lectureActivity != null) {
            // The question's points always count toward the total, but are earned only when the
            // answer is correct.
            lectureActivity.addTotalPoint(point);
            lectureActivity.addPoint(yourResult ? point : 0);
            lectureActivity.isLastFragment(index);
        }
        maskView.bringToFront();
        popupLayout.bringToFront();
        // The explanation page appears only for a wrong answer that has a note.
        popupDesc.setVisibility(!yourResult && note != null ? View.VISIBLE : View.GONE);
        maskView.setVisibility(View.VISIBLE);
        popupLayout.setVisibility(View.VISIBLE);
        popupContent.setBackgroundResource(yourResult ? R.drawable.popup_true_bg : R.drawable.popup_false_bg);
        popupTitle.setText(yourResult ? Helpers.getCorrectMessages() : Helpers.getWrongMessages());
        popupTitle.setTextColor(yourResult ? activity.getResources().getColor(R.color.colorPrimary) : activity.getResources().getColor(R.color.wrongColor));
        popupIcon.setBackground(yourResult ? activity.getResources().getDrawable(Helpers.getCorrectIcon()) : activity.getResources().getDrawable(Helpers.getWrongIcon()));
        popupIcon.bringToFront();
        popupCloseBtn.bringToFront();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        // Slides the popup in from the right edge, starting one screen width to the right and
        // ending at its laid-out position.
        animation = new TranslateAnimation(width, 0, 0, 0);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Half a second after the slide ends, the button is re-enabled with the continue
                // label, switching it to its second phase.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showNextBtn();
                        wcqNextButton.setText(R.string.cont);
                    }
                }, 500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animation.setDuration(200);
        animation.setFillAfter(false);
        // Fill-before keeps the popup at the off-screen start position until the animation runs.
        animation.setFillBefore(true);
        popupLayout.startAnimation(animation);
        Helpers.printScr("showPopup yourResult " + (width));
    }
}
