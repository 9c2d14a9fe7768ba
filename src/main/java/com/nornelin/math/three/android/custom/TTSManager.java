/*
 * Wraps the Android TextToSpeech engine behind a speak queue. init creates the engine at rate 0.8
 * and pitch 1.1; the engine reports readiness later through onInit, which sets US English, sets
 * isLoaded and calls the TTSInterface. addQueue and initQueue speak only once isLoaded is set and
 * otherwise just log. shutDown releases the engine.
 */
package com.nornelin.math.three.android.custom;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.nornelin.math.three.android.interfaces.TTSInterface;

import java.util.Locale;

public class TTSManager {

    private TextToSpeech mTts = null;
    /**
     * Set only by a successful onInit; the two speaking methods check it.
     */
    private boolean isLoaded = false;
    private TTSInterface ttsInterface;

    private TextToSpeech.OnInitListener onInitListener = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int initStatus) {

            //if Text-To-Speech engine is initialized
            //set language and notify the listener
            if (initStatus == TextToSpeech.SUCCESS) {
                int result = mTts.setLanguage(Locale.US);
                isLoaded = true;
                // The listener is notified right after setLanguage, even if the result then
                // reports missing data or an unsupported language.
                ttsInterface.processFinish();

                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e("error", "This Language is not supported");
                    mTts.setLanguage(Locale.US);
                }
            }
            //Initialization failed
            else {
                Log.e("error", "Initialization Failed!");
            }
        }
    };

    public void init(Context context, TTSInterface ttsInterface) {
        try {
            mTts = new TextToSpeech(context, onInitListener);
            mTts.setSpeechRate(0.8f);
            mTts.setPitch(1.1f);

            this.ttsInterface = ttsInterface;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void shutDown() {
        if (mTts != null) {
            mTts.shutdown();
        }
    }

    /**
     * Needs init to have run first, since mTts is used here without a null check.
     */
    public void stop() {
        mTts.stop();
    }

    public void addQueue(String text) {
        if (isLoaded) {
            // QUEUE_ADD appends after any speech already playing, while initQueue uses QUEUE_FLUSH
            // to drop pending speech and speak at once.
            mTts.speak(text, TextToSpeech.QUEUE_ADD, null);
        } else {
            Log.e("error", "TTS Not Initialized");
        }

    }

    public void initQueue(String text) {
        if (isLoaded) {
            mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        } else {
            Log.e("error", "TTS Not Initialized");
        }
    }

}
