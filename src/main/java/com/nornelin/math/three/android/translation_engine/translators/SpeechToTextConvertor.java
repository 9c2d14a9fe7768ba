/*
 * Runs one US-English speech recognition session and reports the outcome through a
 * ConversionCallaback. initialize builds the recognizer intent, creates a SpeechRecognizer wired
 * to the inner listener, and starts listening. The listener forwards the start of speech and
 * passes errors to onErrorOccured as text from TranslatorUtil.getErrorText. On results it passes
 * the first hypothesis to onSuccess. Both the error and result paths release the recognizer first,
 * so another session needs another initialize call.
 */
package com.nornelin.math.three.android.translation_engine.translators;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.nornelin.math.three.android.translation_engine.utils.ConversionCallaback;
import com.nornelin.math.three.android.translation_engine.utils.TranslatorUtil;

import java.util.ArrayList;
import java.util.Locale;

public class SpeechToTextConvertor implements IConvertor {
    CustomRecognitionListener listener;

    private ConversionCallaback conversionCallaback;
    /**
     * Holds the most recent hypothesis list, set in onResults.
     */
    private ArrayList data;
    /**
     * Null until initialize runs, which is why release checks it.
     */
    SpeechRecognizer sr;


    public SpeechToTextConvertor(ConversionCallaback conversionCallaback) {
        this.conversionCallaback = conversionCallaback;
    }

    @Override
    public SpeechToTextConvertor initialize(String extraPrompt, Activity activity) {

        final Intent SpeechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        SpeechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        SpeechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.US.toString());
        SpeechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, Locale.US.toString());
        SpeechIntent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, Locale.US.toString());
        SpeechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, extraPrompt);
        // Asks the recognizer for at most one hypothesis.
        SpeechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        SpeechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName());


        listener = new CustomRecognitionListener();
        sr = SpeechRecognizer.createSpeechRecognizer(activity);
        sr.setRecognitionListener(listener);
        sr.startListening(SpeechIntent);
        return this;
    }

    @Override
    public void release() {
        if (sr != null) {
            try {
                // cancel stops any session in progress before destroy frees the recognizer;
                // failures in either are printed and ignored.
                sr.cancel();
                sr.destroy();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    class CustomRecognitionListener implements RecognitionListener {
        private static final String TAG = "RecognitionListener";

        public void onReadyForSpeech(Bundle params) {
        }

        public void onBeginningOfSpeech() {
            conversionCallaback.onBeginningOfSpeech();
        }

        public void onRmsChanged(float rmsdB) {

        }

        public void onBufferReceived(byte[] buffer) {

        }

        public void onEndOfSpeech() {

        }

        /**
         * The recognizer is released before the callback runs, so the session is already over when
         * the caller learns of the error.
         */
        public void onError(int error) {
            release();
            conversionCallaback.onErrorOccured(TranslatorUtil.getErrorText(error));
        }

        public void onResults(Bundle results) {
            String str = new String();
            Log.d(TAG, "onResults " + results);

            // A null or empty list is treated as no match below, so data.get(0) is reached only
            // when at least one hypothesis exists.
            data = results
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // No hypothesis is reported as the recognizer's own no-match error.
            if (data == null || data.isEmpty()) {
                onError(SpeechRecognizer.ERROR_NO_MATCH);
                return;
            }
            // Each hypothesis is logged; the joined text in str is used for nothing else.
            for (int i = 0; i < data.size(); i++) {
                Log.d(TAG, "result " + data.get(i));
                str += data.get(i) + "\n";
            }

            // Released before onSuccess, matching the error path.
            release();
            // Only the first hypothesis reaches the callback.
            conversionCallaback.onSuccess(data.get(0).toString());

        }

        public void onPartialResults(Bundle partialResults) {

        }

        public void onEvent(int eventType, Bundle params) {

        }
    }
}
