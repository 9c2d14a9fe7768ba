/*
 * Shows one voice question inside a lecture and scores it. onCreate parses the item's metadata
 * JSON into a point value, an optional note and a VoiceQuestion whose AudioUrl is played by the
 * speaker button and whose Description is the sentence the learner must say. The mic button starts
 * an IConvertor speech-to-text session with this fragment as its callback, and onSuccess compares
 * the recognized text with the Description. The next button then opens a result popup that credits
 * points to the hosting LectureActivity, and a second tap moves to the next fragment. Four flags
 * (isAnswered, yourResult, sayAgain, isPlaying) are shared by the button handlers, media listeners
 * and speech callbacks.
 */
package com.nornelin.math.three.android.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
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

import com.google.gson.Gson;
import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.activities.LectureActivity;
import com.nornelin.math.three.android.objects.Item;
import com.nornelin.math.three.android.translation_engine.TranslatorFactory;
import com.nornelin.math.three.android.translation_engine.translators.IConvertor;
import com.nornelin.math.three.android.translation_engine.utils.ConversionCallaback;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement OnFragmentInteractionListener, and the point, popup and
 * navigation calls also cast it to LectureActivity.
 */
public class VoiceQuestionFragment extends Fragment implements ConversionCallaback {
    private static final String TAG = "VoiceQuestion";

    protected static final int RESULT_SPEECH = 1;
    private OnFragmentInteractionListener mListener;

    private static final String CSS = "voice";
    private static final String ARG_ITEM = "Item";
    private static final String ARG_INDEX = "Index";

    private Item item;
    /**
     * Position of this question in the lecture, passed back to LectureActivity so it can pick the
     * next fragment.
     */
    private int index;

    private TextView vqNameTextView;
    private TextView vqDescription;
    private TextView vqHint;
    private ImageView vqSpeaker;
    private ImageView vqMic;
    private ImageView vqMicBack;
    private Button vqNextButton;

    private TextView popupTitle;
    private WebView popupDesc;
    private FrameLayout popupLayout;
    private LinearLayout popupContent;
    private ImageView popupIcon;
    private ImageView popupCloseBtn;
    private View maskView;
    private TranslateAnimation animation;
    private Button vSkipBtn;
    private Button settingBtn;
    private Animation animPulse;

    // data
    private VoiceQuestion voiceQuestion;
    /**
     * Points this question is worth, read from the metadata "Point" key, or 0 when the key or the
     * metadata is missing.
     */
    private int point;
    private Activity parentActivity;
    /**
     * Optional HTML explanation from the metadata "Note" key; when it is present, the result popup
     * shows it only after a wrong answer.
     */
    private String note;
    private boolean hint;

    private Activity activity;
    /**
     * Set by the first tap on next or by skip; afterwards the mic ignores taps and next advances
     * instead of scoring again.
     */
    private boolean isAnswered;
    /**
     * Outcome of the latest recognition; it stays false until onSuccess finds a match, so skipping
     * or continuing without a match earns 0 points.
     */
    private boolean yourResult = false;
    /**
     * When true, the next mic tap cancels instead of recording; set while a recording is running
     * or right after playback is stopped by hand.
     */
    private boolean sayAgain = false;
    private VoiceQuestionFragment instance;
    /**
     * True while the question audio plays; the speaker button and both media listeners use it to
     * toggle the icon only once per playback.
     */
    private boolean isPlaying = false;

    private SpeechRecognizer speech;
    private Intent recognizerIntent;

    /**
     * Current speech-to-text session; at most one is kept and it is released before playback,
     * before a new recording, on cancel and on detach.
     */
    private IConvertor iConvertor ;
    /**
     * Passes the item and index through the arguments Bundle so they survive the fragment being
     * recreated; Item must therefore be Serializable.
     */
    public static VoiceQuestionFragment newInstance(Item item, int index) {
        VoiceQuestionFragment fragment = new VoiceQuestionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        args.putInt(ARG_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    public VoiceQuestionFragment() {
        // Required empty public constructor
    }

    /**
     * Parses everything onCreateView needs, so it must have filled item and voiceQuestion before
     * the view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            item = (Item) getArguments().getSerializable(ARG_ITEM);
            index = getArguments().getInt(ARG_INDEX);
            activity = getActivity();
            isAnswered = false;

            // xử lý data
            voiceQuestion = new VoiceQuestion();


            // array starts null and is only assigned once an "Answers" array has been found.
            Gson gson = new Gson();
            JSONArray array = null;

            try {
                String meta = item.getMetaData();
                // Metadata whose text starts with "null" counts as absent, leaving point 0, note
                // null and the empty VoiceQuestion.
                boolean noMetaData = meta !=null && meta.startsWith("null");
                JSONObject object = noMetaData ? null : new JSONObject(item.getMetaData());
                if (object != null) {
                    // point, note and hint are set before "Answers" is read, so they keep their
                    // values even if that lookup throws below.
                    point = object.has("Point") ? object.getInt("Point") : 0;
                    note = object.has("Note") ? object.getString("Note") : null;
                    hint = object.has("Hint") && object.getBoolean("Hint");
                    // getJSONArray throws when "Answers" is missing, which skips to the catch and
                    // keeps the empty VoiceQuestion.
                    array = object.getJSONArray("Answers");

                    if (array.length() > 0) {
                        // Only the first answer is used; Gson maps its ImageUrl, AudioUrl and
                        // Description keys onto the same-named fields.
                        voiceQuestion = gson.fromJson(array.get(0).toString(), VoiceQuestion.class);
                        // When Gson yields null, the first element is read key by key instead,
                        // with "" for each missing key.
                        if (voiceQuestion == null){
                            Log.e(TAG, "câu hỏi null nên tạo lại" );
                            JSONObject jsonObj = array.getJSONObject(0);

                            if (jsonObj !=null){
                                voiceQuestion = new VoiceQuestion();
                                voiceQuestion.setAudioUrl(jsonObj.has("AudioUrl")?jsonObj.getString("AudioUrl"):"");
                                voiceQuestion.setImageUrl(jsonObj.has("ImageUrl")?jsonObj.getString("ImageUrl"):"");
                                voiceQuestion.setDescription(jsonObj.has("Description")?jsonObj.getString("Description"):"");

                                // Only logs; an empty audio URL plus an empty description still
                                // leaves a question object in place.
                                if (Objects.equals(voiceQuestion.getAudioUrl(), "") && Objects.equals(voiceQuestion.getDescription(), "")){
                                   Log.e(TAG, "câu hỏi vẫn null thì chịu rồi" );
                                }
                            }
                        }
                    } else {
                        // An empty answers list is reported with the user's id and name, and the
                        // question keeps the empty VoiceQuestion.
                        Globals.report(new Exception("Không thể lấy được câu hỏi phần Voice " + Globals.token.getUserId() + Globals.profile.getName()));
                    }
                }
            } catch (JSONException e) {
                // Any JSON failure is only printed, so the fragment still opens with whatever
                // fields were set before the failure.
                e.printStackTrace();
            }



                parentActivity = getActivity();


        }
    }

    /**
     * Binds the views and wires the skip, settings, speaker, mic and next handlers; the popup
     * views are bound last by addPopupLayout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_voice_question, container, false);
        vqNameTextView = v.findViewById(R.id.vqNameTextView);
        vqDescription = v.findViewById(R.id.vqDescription);
        vqHint = v.findViewById(R.id.vqHint);
        vqSpeaker = v.findViewById(R.id.vqSpeaker);
        vqMic = v.findViewById(R.id.vqMic);
        vqMicBack = v.findViewById(R.id.vqMicBack);
        vqNextButton = v.findViewById(R.id.vqNextButton);
        vSkipBtn = v.findViewById(R.id.vSkipBtn);
        settingBtn = v.findViewById(R.id.settingBtn);

        // Skipping credits the question's points to the total and scores zero unless an earlier
        // attempt was correct. The button disables itself and marks the question answered, so
        // neither a second tap nor the next button in the 250 ms window can credit twice.
        vSkipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (!isAnswered) {
                    view.setEnabled(false);
                    isAnswered = true;

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((LectureActivity) getActivity()).addTotalPoint(point);
                            ((LectureActivity) getActivity()).addPoint(yourResult ? point : 0);
                            ((LectureActivity) getActivity()).isLastFragment(index);
                            ((LectureActivity) getActivity()).goNextFragment(index);
                        }
                    }, Helpers.DELAY_TO_NEXT_FRAG);
                }
            }
        });

        // Stays hidden until onErrorOccured reports missing recording permission, then opens this
        // app's system settings page.
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goAppInfo();
            }
        });

        settingBtn.setVisibility(View.GONE);

        animPulse = AnimationUtils.loadAnimation(activity, R.anim.pulse);
        vqNameTextView.setText(item.getName());
        vqDescription.setText(voiceQuestion.Description);
        // Next starts disabled and dimmed to alpha 64, the same look hideNextBtn applies;
        // showNextBtn enables it once a recognition result arrives.
        vqNextButton.setOnClickListener(new nextButtonOnClickListener(index));
        vqNextButton.getBackground().setAlpha(64);
        vqNextButton.setEnabled(false);

        // Both listeners are created once and shared by every playback started from the speaker
        // button.
        final MediaPlayer.OnCompletionListener completeListener = new MyCompleteListener();
        final MediaPlayer.OnErrorListener errorListener = new MyOnError();
        vqSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each tap toggles playback: the first starts the audio, the second stops it and
                // sets sayAgain so the next mic tap only resets.
                if (!isPlaying) {
                    isPlaying = true;
                    // An active recognizer is released first so recording and playback never run
                    // together.
                    if (iConvertor != null) {
                        iConvertor.release();
                    }
                    toggleVolumeAnimation(true);
                    Helpers.playAudio(voiceQuestion.getAudioUrl(), activity, completeListener, errorListener);

                    // Stops the mic pulse left by a recording that was cut off by playback.
                    vqMicBack.clearAnimation();

                    // A true sayAgain here means a recording or a stopped playback came before, so
                    // the old hint text is cleared.
                    if (sayAgain) {
                        vqHint.setTypeface(Typeface.DEFAULT);
                        vqHint.setText("");
                    }

                    sayAgain = false;
                }else {
                    sayAgain = true;
                    isPlaying = false;
                    toggleVolumeAnimation(false);
                    Helpers.stopAudio();
                }
            }
        });

        vqMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mic taps alternate: one starts a recording and sets sayAgain, the next one
                // cancels it; onSuccess and onErrorOccured clear sayAgain so the tap after a
                // result records again.
                if (!isAnswered) {
                    // A retry hides the permission shortcut again; onErrorOccured shows it again
                    // if the permission is still missing.
                    if (settingBtn.getVisibility() == View.VISIBLE) {
                        settingBtn.setVisibility(View.GONE);
                    }
                    Log.e(TAG, "sayAgain"+ sayAgain );
                    if (sayAgain) {

                        vqMicBack.clearAnimation();
                        // Cancelling drops any earlier result's enabled next button, so next can
                        // only be used after a finished recognition.
                        hideNextBtn();
                        vqHint.setText("");
                        vqHint.setTypeface(Typeface.DEFAULT);
                        sayAgain = false;

                        if (iConvertor != null) {
                            iConvertor.release();
                        }
                    } else {
                        // Resets the icon, which onSuccess may have changed to the correct or
                        // incorrect image.
                        vqMic.setImageResource(R.drawable.microphone);
                        vqMicBack.startAnimation(animPulse);
                        vqHint.setText(R.string.speech_prompt);
                        vqHint.setTypeface(Typeface.DEFAULT);
                        vqHint.setTextColor(activity.getResources().getColor(R.color.text_black_87));

                        recordVoice();
                        // Set after recordVoice returns, so even a failed start leaves the mic in
                        // the listening state until the next tap cancels it.
                        sayAgain = true;
                    }
                }
            }
        });

        addPopupLayout(v);
        return v;
    }

    /**
     * Always replaces the session: the old convertor is released and a fresh speech-to-text
     * translator is created with this fragment as the callback for onSuccess, onErrorOccured and
     * onBeginningOfSpeech.
     */
    public void recordVoice() {

        try {

            if (iConvertor != null) {
                iConvertor.release();
            }
            iConvertor = TranslatorFactory.getInstance().getTranslator(TranslatorFactory.TRANSLATOR_TYPE.SPEECH_TO_TEXT, this);
            iConvertor.initialize("Mời bạn nói",activity);
        } catch (Exception e) {
            // Failures while creating or starting the session are only printed; no callback then
            // arrives to stop the pulse.
            e.printStackTrace();
        }
    }

    /**
     * Binds the result popup, loads the note once, and leaves the popup, mask and note view hidden
     * until showPopup.
     */
    public void addPopupLayout(View view) {
        maskView = view.findViewById(R.id.maskView);
        popupLayout = (FrameLayout) view.findViewById(R.id.popupLayout);
        popupContent = (LinearLayout) view.findViewById(R.id.popupContent);
        popupTitle = (TextView) view.findViewById(R.id.popupTitle);
        popupDesc = (WebView) view.findViewById(R.id.popupDesc);
        popupIcon = (ImageView) view.findViewById(R.id.popupIcon);
        popupCloseBtn = (ImageView) view.findViewById(R.id.popupCloseBtn);

        if (note != null) {
            popupDesc.getSettings().setSupportZoom(false);
            popupDesc.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            popupDesc.getSettings().setUseWideViewPort(true);
            popupDesc.getSettings().setLoadWithOverviewMode(true);
            String html = Helpers.changedHeaderHtml(note);
            // The asset base URL makes relative references in the note's HTML resolve against the
            // app's assets folder.
            popupDesc.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        }

        // Closing only hides the popup; moving on still needs the next button, which showPopup
        // relabels as continue.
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
     * Forwards a URI to the host listener and does nothing when no listener is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Only acts when next is disabled, so repeated results do not reapply the accent tint;
     * hideNextBtn mirrors this by acting only when next is enabled.
     */
    public void showNextBtn() {
        if (!vqNextButton.isEnabled()) {
            vqNextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.colorAccent));
            vqNextButton.getBackground().setAlpha(255);
            vqNextButton.setEnabled(true);
        }
    }

    public void hideNextBtn() {
        if (vqNextButton.isEnabled()) {
            vqNextButton.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
            vqNextButton.getBackground().setAlpha(64);
            vqNextButton.setEnabled(false);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stops any audio still playing from the previous fragment before this one becomes active.
        Helpers.stopAudio();
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;

        } else {
            // Fails fast at attach time when the host does not implement
            // OnFragmentInteractionListener.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Runs once per question, from the first next tap; it plays the correct or wrong sound,
     * credits the total and earned points, and fills the popup for the current yourResult.
     */
    private void showPopup() {

        try {
            Helpers.playAudioAssets(activity, yourResult);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Casting null gives null, so point crediting is skipped when no activity was captured in
        // onCreate.
        LectureActivity lectureActivity = ((LectureActivity) activity);
        if (lectureActivity != null) {
            lectureActivity.addTotalPoint(point);
            lectureActivity.addPoint(yourResult ? point : 0);
            lectureActivity.isLastFragment(index);
        }

        // The mask and popup are raised above the question views so the mask covers them while the
        // popup is open.
        maskView.bringToFront();
        popupLayout.bringToFront();

        // The note shows only for a wrong answer that has a note, e.g. yourResult false with note
        // set makes it VISIBLE.
        popupDesc.setVisibility((!yourResult && note != null) ? View.VISIBLE : View.GONE);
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

        // Slides the popup in from the right edge: with a 1080-pixel-wide screen it starts 1080 px
        // to the right and moves to 0 over 200 ms.
        animation = new TranslateAnimation(width, 0, 0, 0);
        animation.setDuration(200);
        animation.setFillAfter(false);
        // Fill-before applies the off-screen start offset at once, so the popup is not drawn in
        // place before sliding.
        animation.setFillBefore(true);
        popupLayout.startAnimation(animation);

        // From now on next means continue, because isAnswered is already true.
        vqNextButton.setText(R.string.cont);
        Helpers.printScr("showPopup yourResult " + width);
    }



    /**
     * First tap scores and opens the popup, second tap moves on; the index field holds the same
     * value as the fragment's own.
     */
    private class nextButtonOnClickListener implements View.OnClickListener {
        int index;

        public nextButtonOnClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            if (!isAnswered) {
                isAnswered = true;

                // The 250 ms delay comes before the popup appears; isAnswered is set at once so a
                // quick second tap takes the advance branch.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPopup();
                    }
                }, 250);
                // => show popup
            } else {
                // Disabled before the delayed navigation so extra taps cannot request the next
                // fragment twice.
                v.setEnabled(false);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((LectureActivity) getActivity()).goNextFragment(index);
                    }
                }, Helpers.DELAY_TO_NEXT_FRAG);
                // => show next fragment
            }
        }
    }

    /**
     * Shows the recognized text and compares it with the Description after both sides are
     * simplified.
     */
    @Override
    public void onSuccess(String result) {
        if (result != null) {
            vqHint.setText(result.trim());
            // Java's \w is ASCII-only here, so both sides keep only ASCII letters, digits,
            // underscores and whitespace; plain spaces are then removed, e.g. "Hello, World!"
            // becomes "helloworld".
            String exampleSimplified = (voiceQuestion == null || voiceQuestion.Description == null) ? "" : voiceQuestion.Description.toLowerCase().replaceAll("[^\\w\\s]", "").replaceAll(" ", "");
            // The result is not lowercased, but the equalsIgnoreCase below makes "Hello world"
            // match "helloworld" anyway.
            String resultSimplified = result.replaceAll("[^\\w\\s]", "").replaceAll(" ", "");
            vqHint.setTypeface(Typeface.DEFAULT_BOLD);
            if (exampleSimplified.equalsIgnoreCase(resultSimplified)) {
                yourResult = true;
                vqMic.setImageResource(R.drawable.correct);
                vqHint.setTextColor(activity.getResources().getColor(R.color.trueVoice));
            } else {
                yourResult = false;
                vqMic.setImageResource(R.drawable.incorrect);
                vqHint.setTextColor(activity.getResources().getColor(R.color.falseVoice));
            }
            // A finished recognition enables next whether it matched or not, and each new result
            // overwrites yourResult.
            showNextBtn();
            // Clearing sayAgain makes the next mic tap start a fresh attempt instead of
            // cancelling.
            sayAgain = false;
            vqMicBack.clearAnimation();
        }

    }

    @Override
    public void onErrorOccured(String errorMessage) {
        // Only this exact message (trimmed, any case) is treated as missing permission: it is
        // reported and the settings shortcut fades in.
        if (errorMessage.trim().equalsIgnoreCase("Insufficient permissions")){
            Globals.report(new Exception(Globals.getGlobalUser().getUserId() + " : " + errorMessage + Globals.profile.getName()));
            vqHint.setText("Chưa cấp quyền ghi âm");
            Animation fade_in =  AnimationUtils.loadAnimation(activity, R.anim.fade_in);
            settingBtn.startAnimation(fade_in);
            settingBtn.setVisibility(View.VISIBLE);
        }else
        {
            vqHint.setText(R.string.no_voice);
        }
        // On any error the pulse stops and sayAgain clears, so the next mic tap records again.
        vqMicBack.clearAnimation();
        sayAgain = false;

    }

    /**
     * Opens the details page of this app's package, where recording permission can be granted, or
     * the general app list when that page cannot be opened.
     */
    public void goAppInfo()
    {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + "com.nornelin.math.three.android"));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            startActivity(intent);
        }
    }

    /**
     * Once speech is detected, the listening prompt is replaced by the recording text.
     */
    @Override
    public void onBeginningOfSpeech() {
        vqHint.setText(R.string.record_voice);
    }

    @Override
    public void onCompletion() {

    }

    /**
     * true shows playing: a clockwise spin and the pause icon; false spins back and restores the
     * play icon. The icon is swapped 250 ms after the spin starts.
     */
    public void toggleVolumeAnimation(final boolean toggleVolume) {
        Animation rotateClockwise = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        Animation rotateAntiClockwise = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);
        vqSpeaker.startAnimation((!toggleVolume ? rotateAntiClockwise : rotateClockwise));
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                vqSpeaker.setImageResource((!toggleVolume ? R.drawable.speaker_play_bg : R.drawable.speaker_pause_bg));
            }
        }, 250);
    }

    /**
     * Releases the recognizer so a session started here does not outlive the fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (iConvertor != null) {
            iConvertor.release();
        }
    }

    /**
     * Returns false, so per Android's MediaPlayer contract the completion listener also runs; the
     * isPlaying check keeps the icon from toggling twice.
     */
    private class MyOnError implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (isPlaying) {
                toggleVolumeAnimation(false);
                isPlaying = false;
            }
            // false tells MediaPlayer the error was not handled here.
            return false;
        }
    }

    /**
     * Restores the play icon when playback ends; it does nothing if the user already stopped the
     * audio.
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
     * Gson target for one answer; the field names match the JSON keys exactly, so renaming them
     * breaks the mapping in onCreate.
     */
    private class VoiceQuestion {
        public String ImageUrl;
        public String AudioUrl;
        public String Description;

        public VoiceQuestion() {
        }

        public String getImageUrl() {
            return ImageUrl;
        }

        public String getAudioUrl() {
            return AudioUrl;
        }

        public String getDescription() {
            return Description;
        }

        public void setDescription(String description) {
            Description = description;
        }

        public void setImageUrl(String imageUrl) {
            ImageUrl = imageUrl;
        }

        public void setAudioUrl(String audioUrl) {
            AudioUrl = audioUrl;
        }
    }

    /**
     * Implemented by the host activity, which receives the URIs passed to onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
