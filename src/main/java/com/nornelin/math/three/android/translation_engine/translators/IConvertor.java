/*
 * Contract for a convertor that starts work in initialize, which returns itself, and stops it in
 * release.
 */
package com.nornelin.math.three.android.translation_engine.translators;

import android.app.Activity;

public interface IConvertor {
    IConvertor initialize(String str, Activity activity);

    void release();
}
