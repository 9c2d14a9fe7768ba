package com.nornelin.math.three.android.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A FlowLayout whose every row is centred horizontally. Its LayoutParams are FlowLayout's
 * (horizontal and vertical spacing).
 */
public class CenteredFlowLayout extends FlowLayout {
    private static final String TAG = "CenteredFlowLayout";

    public CenteredFlowLayout(Context context) {
        super(context);
    }

    public CenteredFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int rowOffset(int availableWidth, int rowWidth) {
        return Math.max(0, (availableWidth - rowWidth) / 2);
    }
}
