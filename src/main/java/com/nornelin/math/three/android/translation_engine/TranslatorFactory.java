package com.nornelin.math.three.android.translation_engine;

import com.nornelin.math.three.android.translation_engine.translators.IConvertor;
import com.nornelin.math.three.android.translation_engine.translators.SpeechToTextConvertor;
import com.nornelin.math.three.android.translation_engine.utils.ConversionCallaback;

/**
 * Hands out a convertor of the requested type, bound to the given callback.
 */
public class TranslatorFactory {
    private static final String TAG = "TranslatorFactory";
    private static TranslatorFactory instance;

    public enum TRANSLATOR_TYPE {
        SPEECH_TO_TEXT
    }

    private TranslatorFactory() {
    }

    public static synchronized TranslatorFactory getInstance() {
        if (instance == null) {
            instance = new TranslatorFactory();
        }
        return instance;
    }

    /**
     * Each call gives a new convertor; the caller releases the previous one.
     */
    public IConvertor getTranslator(TRANSLATOR_TYPE type, ConversionCallaback callback) {
        switch (type) {
            case SPEECH_TO_TEXT:
                return new SpeechToTextConvertor(callback);
            default:
                return null;
        }
    }
}
