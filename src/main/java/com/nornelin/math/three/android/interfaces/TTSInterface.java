/*
 * Callback whose single method, processFinish, takes no arguments and returns nothing.
 */
package com.nornelin.math.three.android.interfaces;

public interface TTSInterface {
    void processFinish();
}
