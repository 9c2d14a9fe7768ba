/*
 * Builds a fill-in-the-blank question screen. onCreate reads points, note, hint mode, audio and
 * answer-checking options from the item's JSON metadata, then rewrites the description so each
 * bracketed answer becomes an empty slot with a shuffled word bank (hint mode) or a text input.
 * onCreateView loads that HTML into a WebView whose page script reports back through
 * JavaScriptInterface whether the blanks are filled and, after checking, whether the answer is
 * right. The next button starts disabled; the first press freezes the page and runs the check, the
 * result opens an animated popup and records points on LectureActivity, and a second press moves
 * on. isPlaying is shared by the speaker click handler and the player callbacks.
 */
package com.nornelin.math.three.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.activities.LectureActivity;
import com.nornelin.math.three.android.objects.Item;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FillQuestionFragment extends Fragment {

    private LinearLayout popupContent;
    private Button fillNextBtn;
    private TextView fillName;
    private WebView fillDescription;
    private ImageView fillSpeaker;

    private Item item;
    /**
     * Position of this question, passed to LectureActivity both for navigation and for the
     * last-fragment check.
     */
    private int index;
    private String description;
    /**
     * Word bank: HTML-escaped extra words from the "Words" key, plus every answer taken from the
     * brackets.
     */
    private ArrayList<String> words;
    private Activity activity;
    /**
     * False until the first press of the next button; it decides whether a press checks the answer
     * or advances.
     */
    private boolean isAnswered;

    private final static String TAG = "Fill:";
    private final static String ARG_ITEM = "Item";
    private final static String ARG_INDEX = "Index";

    /**
     * Non-greedy, so "[a] and [b]" yields two matches, "a" and "b", instead of one match spanning
     * both brackets.
     */
    private static final String ANS_REGEX = "\\[(.*?)\\]";
    /**
     * Captures the src value of an img tag, with tag and attribute names matched in any letter
     * case and either quote style.
     */
    private static final String IMG_REGEX = "<[iI][mM][gG][^>]+[sS][rR][cC]\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
    private static final String DES_REGEX = "<p style=\"text-align: center;\">(.*?)</p>";

    private OnFragmentInteractionListener mListener;

    private FrameLayout popupLayout;
    private View maskView;
    private WebView popupDesc;
    private ImageView popupIcon;
    private TextView popupTitle;
    private ImageView popupCloseBtn;
    private TranslateAnimation animation;
    /**
     * Last result reported by the page; showPopup reads it to pick the visuals, the sound and the
     * points earned.
     */
    private boolean yourResult;

    /**
     * These are set only when metadata is present; otherwise they keep Java defaults (0, false,
     * null).
     */
    private String note;
    private int point;
    private String mediaUrl;
    private boolean hint;
    private String allow;
    private String deny;
    private boolean exactly;

    private Animation animPulse;


    private static final String CSS = "fill";

    /**
     * Shared by auto-play, the speaker click handler and both MediaPlayer callbacks, so the icon
     * state matches the player.
     */
    private boolean isPlaying = false;

    public FillQuestionFragment() {
        // Required empty public constructor
    }


    /**
     * The item goes in as a Serializable argument so it survives re-creation; onCreate reads it
     * back from the bundle.
     */
    public static FillQuestionFragment newInstance(Item item, int index) {
        FillQuestionFragment fragment = new FillQuestionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        args.putInt(ARG_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments nothing is parsed, and item and description stay null.
        if (getArguments() != null) {
            item = (Item) getArguments().getSerializable(ARG_ITEM);
            index = getArguments().getInt(ARG_INDEX);
            // Kept for later use by delayed Handler tasks and JavaScript callbacks.
            activity = getActivity();
            words = new ArrayList<>();

            try {
                String metaData = item.getMetaData();

                // A metadata string beginning with "null" is treated as absent.
                if (metaData != null && metaData.startsWith("null")) metaData = null;

                if (metaData != null) {
                    JSONObject json = new JSONObject(metaData);

                    // Each missing key falls back to a default: point 0, note null, hint false,
                    // exactly false, allow and deny empty strings.
                    point = json.has("Point") ? json.getInt("Point") : 0;

                    note = json.has("Note") ? json.getString("Note") : null;

                    hint = json.has("Hint") && json.getBoolean("Hint");

                    mediaUrl = json.has("MediaUrl") ? json.getString("MediaUrl") : null;

                    exactly = (json.has("Exactly")) && json.getBoolean("Exactly");

                    allow = json.has("Allow") ? json.getString("Allow") : "";

                    deny = json.has("Deny") ? json.getString("Deny") : "";

                    Log.e(TAG, "mediaUrl" + mediaUrl);

                    // Split on "|" and drop empty parts, so "cat||dog" gives cat and dog; each
                    // part is HTML-escaped because it is placed into markup.
                    if (json.has("Words")) {
                        String[] words = json.getString("Words").split("\\|");
                        for (String w : words) { if (w.length() > 0) this.words.add(TextUtils.htmlEncode(w)); }
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

            description = item.getDescription();

            if (description != null) {
                String wordHtml = "";
                int wordsSize = 0;
                // The bank holds the extra words plus every answer, and is shuffled so its order
                // does not reveal which slot each word belongs to.
                words.addAll(getTagValues(description, ANS_REGEX));
                Collections.shuffle(words);

                for (String word: words) {
                    Log.e(TAG, word.length() + " dai " + word.length());
                    // Each word is both the span's visible text and the value of its
                    // android-data-fill attribute.
                    wordHtml += "<span class=\"android-word\" android-data-fill=\"" + word + "\">" + word + "</span>";

                    // Total characters across all bank words, used below for the average word
                    // length.
                    wordsSize += word.length();
                }

                Log.e(TAG, wordHtml);

                String wordSize = "";
                // Integer average decides the slot class: "ab" and "c" give 3/2 = 1, so "
                // android-small"; "ab" and "cd" give 4/2 = 2, so " android-big". Outside hint mode
                // wordSize stays empty.
                if (hint) { wordSize = (wordsSize / words.size()) > 1 ? " android-big" : " android-small"; }

                // In hint mode each [x] becomes a span whose contenteditable is "false" (it is
                // !hint); otherwise it becomes a text input. Both keep the whole bracket text, so
                // "[cat|kitten]" carries "cat|kitten" in android-data-fill.
                description = hint
                        ? description.replaceAll(ANS_REGEX, "<span class=\"android-data-fill" + wordSize +"\"  contenteditable=\"" + !hint +"\" android-data-fill=\"$1\"></span>")
                        : description.replaceAll(ANS_REGEX, "<input class=\"android-data-edit" + wordSize + "\" type=\"text\" android-data-fill=\"$1\"/>");

                // The word bank goes in a centered paragraph after the text, and only in hint
                // mode.
                description = hint ? description + "<p style=\"text-align: center;\">" + wordHtml + "</p>" : description;

                Log.e(TAG, description);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_fill_question, container, false);

        fillDescription = (WebView) view.findViewById(R.id.fillDescription);
        fillName = (TextView) view.findViewById(R.id.fillName);
        fillNextBtn = (Button) view.findViewById(R.id.fillNextBtn);
        fillSpeaker = (ImageView) view.findViewById(R.id.fillSpeaker);


        // One listener pair is shared by auto-play and manual play, so both paths reset isPlaying
        // the same way.
        final MyCompleteListener myCompleteListener = new MyCompleteListener();
        final MyOnError myOnError = new MyOnError();

        // Audio is offered only when the URL is non-empty and is not the literal text "null";
        // otherwise the speaker icon is hidden.
        if (mediaUrl != null && !mediaUrl.isEmpty() && !mediaUrl.equalsIgnoreCase("null")) {
            // Auto-play starts 500 ms after the view is built and marks the state as playing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Helpers.playAudio(mediaUrl, activity, myCompleteListener, myOnError);
                    isPlaying = true;

                    toggleVolumeAnimation(true);
                }
            }, 500);




            fillSpeaker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The speaker toggles: if idle it starts playback and the pause icon,
                    // otherwise it stops playback and restores the play icon.
                    if (!isPlaying) {
                        isPlaying = true;

                        toggleVolumeAnimation(true);

                        Helpers.playAudio(mediaUrl, getActivity(), myCompleteListener, myOnError);

                    } else {
                        isPlaying = false;

                        toggleVolumeAnimation(false);

                        Helpers.stopAudio();
                    }
                }
            });


        } else {
            Log.e(TAG, "ẩn");
            fillSpeaker.setVisibility(View.GONE);
        }

        Helpers.readImageUrl(description);

        if (description != null) {
            // JavaScript must be on, because the blanks are checked by page script that answers
            // through the "JSInterface" object.
            fillDescription.getSettings().setJavaScriptEnabled(true);
            fillDescription.getSettings().setDomStorageEnabled(true);
            fillDescription.getSettings().setSupportZoom(false);
            fillDescription.addJavascriptInterface(new JavaScriptInterface(activity), "JSInterface");
            fillDescription.getSettings().setDefaultTextEncodingName("utf-8");
            fillDescription.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            fillDescription.getSettings().setAppCacheEnabled(true);
            fillDescription.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            fillDescription.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            fillDescription.getSettings().setUseWideViewPort(true);
            fillDescription.getSettings().setLoadWithOverviewMode(true);

            String header = Helpers.changedHeaderHtml(description, CSS);
            // The page loads asynchronously; its script takes the settings once the page exists.
            fillDescription.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // The three settings reach the page as one comma-joined string, e.g.
                    // "true,a,b"; JSONObject.quote escapes it into a valid JavaScript string
                    // literal. It runs after load because the page function exists only then.
                    view.loadUrl("javascript:setExactlyAllowDeny(" + JSONObject.quote(exactly + "," + allow + "," + deny) + ")");
                }
            });
            // The asset base URL lets relative paths in the HTML resolve against the app's bundled
            // assets.
            fillDescription.loadDataWithBaseURL("file:///android_asset/", header, "text/html", "UTF-8", null);

            Log.e(TAG, "htmlData: " + header);
        } else fillDescription.setVisibility(View.GONE);

        addPopupLayout(view);
        fillName.setText(item.getName());
        fillNextBtn.setOnClickListener(new myOnClickListener(index));

        // Disable button
        fillNextBtn.getBackground().setAlpha(64);
        fillNextBtn.setEnabled(false);

        return view;
    }

    /**
     * Finds the popup views, preloads the note HTML into popupDesc and hides everything; showPopup
     * later decides what to reveal.
     */
    public void addPopupLayout(View v) {
        popupLayout = (FrameLayout) v.findViewById(R.id.popupLayout);
        maskView = v.findViewById(R.id.maskView);
        popupContent = (LinearLayout) v.findViewById(R.id.popupContent);

        popupTitle = (TextView) v.findViewById(R.id.popupTitle);
        popupDesc = (WebView) v.findViewById(R.id.popupDesc);
        popupIcon = (ImageView) v.findViewById(R.id.popupIcon);
        popupCloseBtn = (ImageView) v.findViewById(R.id.popupCloseBtn);

        popupDesc.getSettings().setSupportZoom(false);

        popupDesc.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        popupDesc.getSettings().setUseWideViewPort(true);
        popupDesc.getSettings().setLoadWithOverviewMode(true);

        String header = Helpers.changedHeaderHtml(note);
        popupDesc.loadDataWithBaseURL("file:///android_asset/", header, "text/html", "UTF-8", null);

        popupCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupLayout.setVisibility(View.GONE);
                maskView.setVisibility(View.GONE);
            }
        });

        // The note stays hidden by default; showPopup reveals it only for a wrong answer that has
        // a note.
        popupDesc.setVisibility(View.GONE);
        popupLayout.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
    }

    /**
     * Forwards to the host activity; after onDetach mListener is null and the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    // Display button
    public void showNextButton() {
        // The enabled check skips the accent tint and full opacity (alpha 255) when the button is
        // already active.
        if (!fillNextBtn.isEnabled()) {
            fillNextBtn.setBackgroundTintList(activity.getResources().getColorStateList(R.color.colorAccent));
            fillNextBtn.getBackground().setAlpha(255);
            fillNextBtn.setEnabled(true);
        }
    }

    // Disable button
    public void hideNextButton() {
        // Alpha 64 of 255 leaves the button at about a quarter opacity alongside the black tint.
        if (fillNextBtn.isEnabled()) {
            fillNextBtn.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
            fillNextBtn.getBackground().setAlpha(64);
            fillNextBtn.setEnabled(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Stops any audio still playing through Helpers before this fragment takes over.
        Helpers.stopAudio();

        // The host activity must implement the listener, or attaching fails with a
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

    // Collects the non-empty answers inside the brackets; "|" separates alternatives
    private ArrayList<String> getTagValues(String str, String regex) {
        ArrayList<String> tagValues = new ArrayList<>();
        Matcher matcher = Pattern.compile(regex).matcher(str);
        while (matcher.find()) {
            if (matcher.group(1).contains("|")) {
                for (String value : matcher.group(1).split("\\|")) {
                    if (!value.isEmpty()) tagValues.add(value);
                }
            } else if (!matcher.group(1).isEmpty()) {
                tagValues.add(matcher.group(1));
            }
        }
        Log.e(TAG, "tagValues = " + tagValues.size());
        return tagValues;
    }

    /**
     * The page script calls these methods; each moves its UI work onto the main thread with
     * runOnUiThread after a short delay.
     */
    public class JavaScriptInterface {

        private Activity activity;

        public JavaScriptInterface(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void getResult(boolean result) {
            // Stored before the delayed popup so showPopup reads the value the page just reported.
            yourResult = result;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPopup();
                        }
                    });
                }
            }, 250);
        }

        @JavascriptInterface
        public void isFilled(final boolean filled) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (filled) { showNextButton(); } else { hideNextButton(); }
                        }
                    });
                }
            }, 50);
        }

        @JavascriptInterface
        public void showText(final String text) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG + "TEXT = ", text);
                        }
                    });
                }
            }, 50);
        }

        @JavascriptInterface
        public void isEdited(final boolean edited) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (edited) { showNextButton(); } else { hideNextButton(); }
                        }
                    });
                }
            }, 50);
        }
    }

    /**
     * Picks the check script for the current mode; the page then answers through getResult, which
     * opens the popup.
     */
    private void checkYourAnswerInJS() {
        if (hint) { fillDescription.loadUrl("javascript:checkFill()"); }
        else      { fillDescription.loadUrl("javascript:checkEdit()"); }
    }

    /**
     * Plays the matching sound and reports the score: with point 5, a wrong answer adds 5 to the
     * total and 0 to the earned points. It then styles and slides in the popup.
     */
    private void showPopup() {
        int displayHeight = 0;
        int displayWidth = 0;

        try {
            Helpers.playAudioAssets(activity, yourResult);
        } catch (IOException e) {
            e.printStackTrace();
        }

        LectureActivity lectureActivity = (LectureActivity) activity;

        // Only a null activity is filtered here; the cast itself needs the host to be a
        // LectureActivity.
        if (lectureActivity != null) {
            lectureActivity.addTotalPoint(point);
            lectureActivity.addPoint(yourResult ? point : 0);
            lectureActivity.isLastFragment(index);
        }

        // Raising mask and popup keeps them above the WebView, which was added to the layout
        // earlier.
        maskView.bringToFront();
        popupLayout.bringToFront();

        // The explanatory note appears only for a wrong answer that has a note.
        popupDesc.setVisibility(!yourResult && note != null ? View.VISIBLE : View.GONE);


        maskView.setVisibility(View.VISIBLE);
        popupLayout.setVisibility(View.VISIBLE);


        popupContent.setBackgroundResource(yourResult ? R.drawable.popup_true_bg : R.drawable.popup_false_bg);
        popupTitle.setText(yourResult ? Helpers.getCorrectMessages(): Helpers.getWrongMessages());
        popupTitle.setTextColor(yourResult ? activity.getResources().getColor(R.color.colorPrimary) : activity.getResources().getColor(R.color.wrongColor));
        popupIcon.setBackground(yourResult ? activity.getResources().getDrawable(Helpers.getCorrectIcon()) : activity.getResources().getDrawable(Helpers.getWrongIcon()));


        popupIcon.bringToFront();
        popupCloseBtn.bringToFront();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        displayHeight = displayMetrics.heightPixels;
        displayWidth = displayMetrics.widthPixels;


        // Starts one display width to the right and slides to x = 0, bringing the popup in from
        // the right edge over 200 ms.
        animation = new TranslateAnimation(displayWidth, 0, 0, 0);
        animation.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {



                // 500 ms after the slide ends the button comes back with the continue label;
                // isAnswered is already true, so the next press advances.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNextButton();
                        fillNextBtn.setText(R.string.cont);

                    }
                }, 500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.setDuration(200);
        animation.setFillAfter(false);
        // fillBefore applies the start offset before the animation runs, so the popup does not
        // flash in its final place first.
        animation.setFillBefore(true);
        popupLayout.startAnimation(animation);

        Log.e(TAG, "showPopup yourResult " +  displayWidth);

    }

    /**
     * Example: 10 dp at density 2.0 gives 20 px; the cast truncates any fraction.
     */
    public int convertDpToPx(int dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Resets only when isPlaying is set, so a stop already handled by the click handler does not
     * rotate the icon again.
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

    private class MyOnError implements MediaPlayer.OnErrorListener {

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            if (isPlaying) {
                toggleVolumeAnimation(false);
                isPlaying = false;
            }
            // Returning false lets MediaPlayer go on to call the completion listener; the
            // isPlaying guard keeps the icon from toggling twice.
            return false;
        }
    }

    /**
     * Two-phase handler: the first press checks the answer and the second goes to the next
     * fragment.
     */
    private class myOnClickListener implements View.OnClickListener{
        int index;

        public myOnClickListener(int index) { this.index = index; }

        @Override
        public void onClick(View v) {
            // The button is disabled at once so repeated taps during the DELAY_TO_NEXT_FRAG wait
            // cannot queue more navigation.
            if (isAnswered) {
                v.setEnabled(false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((LectureActivity) getActivity()).goNextFragment(index);
                    }
                }, Helpers.DELAY_TO_NEXT_FRAG);
            } else {
                ((LectureActivity) getActivity()).hideSoftKeyboard();
                // isAnswered is set before the delayed check, so any press that lands before the
                // popup takes the advance path.
                hideNextButton();
                fillNextBtn.setText("Đang kiểm tra");
                isAnswered = true;
                // Removing focus and calling disableAll freezes the answers so they cannot change
                // while the check runs.
                fillDescription.clearFocus();
                fillDescription.setFocusable(false);
                fillDescription.setFocusableInTouchMode(false);
                fillDescription.loadUrl("javascript:disableAll()");

                // Three steps of 250 ms add one dot each to the checking label; the check script
                // runs about 750 ms after the press.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fillNextBtn.setText(" Đang kiểm tra.");

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fillNextBtn.setText("  Đang kiểm tra..");

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        fillNextBtn.setText("   Đang kiểm tra...");

                                        checkYourAnswerInJS();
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
     * Damped cosine: f(0) = -1 * 1 * 1 + 1 = 0, and with amplitude 1 and frequency 10, f(1) =
     * -e^-1 * cos(10) + 1, about 1.31, so the value overshoots and then settles toward 1.
     */
    private class MyBounceInterpolator implements android.view.animation.Interpolator {
        /**
         * These defaults are always overwritten by the constructor.
         */
        double mAmplitude = 1;
        double mFrequency = 10;

        MyBounceInterpolator(double amplitude, double frequency) {
            mAmplitude = amplitude;
            mFrequency = frequency;
        }

        @Override
        public float getInterpolation(float time) {
            return (float) (-1 * Math.pow(Math.E, -time/ mAmplitude) *
                    Math.cos(mFrequency * time) + 1);
        }
    }

    /**
     * Rotates one way when playback starts and the other way when it stops; the icon image changes
     * after 250 ms, showing pause while playing and play otherwise.
     */
    public void toggleVolumeAnimation(final boolean toggleVolume) {
        final Animation rotateAnim = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        final Animation rotateAnimReverse = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);

        fillSpeaker.startAnimation(toggleVolume ? rotateAnim :  rotateAnimReverse);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fillSpeaker.setImageResource(toggleVolume ? R.drawable.speaker_pause_bg :  R.drawable.speaker_play_bg);
            }
        }, 250);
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
}
