/*
 * Maps a SpeechRecognizer error code to a short English text by a plain switch with no state. Any
 * code outside the nine listed cases falls to the generic retry message.
 */
package com.nornelin.math.three.android.translation_engine.utils;

import android.speech.SpeechRecognizer;

/**
 * Texts for the speech recognizer's error codes. Callers compare the permission text,
 * "Insufficient permissions", to tell a missing microphone permission from other errors.
 */
public class TranslatorUtil {
    private static final String TAG = "TranslatorUtil";

    /**
     * Pure lookup: ERROR_NO_MATCH gives "No match", while an unlisted value such as -1 reaches the
     * default branch and gives the retry text. The method never returns null.
     */
    public static String getErrorText(int errorCode) {
        switch (errorCode) {
            case SpeechRecognizer.ERROR_AUDIO:
                return "Audio recording error";
            case SpeechRecognizer.ERROR_CLIENT:
                return "Client side error";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "Insufficient permissions";
            case SpeechRecognizer.ERROR_NETWORK:
                return "Network error";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "Network timeout";
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "No match";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "RecognitionService busy";
            case SpeechRecognizer.ERROR_SERVER:
                return "Error from server";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "No speech input";
            default:
                return "Didn't understand, please try again.";
        }
    }
}
