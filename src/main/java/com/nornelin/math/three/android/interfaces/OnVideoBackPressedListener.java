/*
 * Callback with one argument-free method, doBack, for a back action.
 */
package com.nornelin.math.three.android.interfaces;

public interface OnVideoBackPressedListener {
    void doBack();
}
