package com.nornelin.math.three.android.translation_engine.utils;

/**
 * What a convertor reports back to its caller.
 */
public interface ConversionCallaback {
    void onSuccess(String result);

    void onCompletion();

    void onErrorOccured(String errorMessage);

    void onBeginningOfSpeech();
}
