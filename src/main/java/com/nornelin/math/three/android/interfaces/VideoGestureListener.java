/*
 * Gesture callback: vertical scroll with percent and side, a horizontal direction flag, and single
 * tap.
 */
package com.nornelin.math.three.android.interfaces;

public interface VideoGestureListener {
    void onVerticalScroll(float percent, int side);

    void onHorizontalScroll(boolean isRight);

    void onSingleTap();
}
