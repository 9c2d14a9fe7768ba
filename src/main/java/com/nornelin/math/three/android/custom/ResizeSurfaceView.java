package com.nornelin.math.three.android.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The video surface. adjustSize fits the video into an area with its aspect ratio kept.
 */
public class ResizeSurfaceView extends SurfaceView {
    private static final String TAG = "ResizeSurfaceView";

    public ResizeSurfaceView(Context context) {
        super(context);
    }

    public ResizeSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sizes this view to the largest rectangle with the video's aspect ratio that fits in the
     * area. Nothing changes while any of the four sizes is unknown (not positive).
     */
    public void adjustSize(int areaWidth, int areaHeight, int videoWidth, int videoHeight) {
        if (areaWidth <= 0 || areaHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) return;
        int width;
        int height;
        // Compares the two ratios without division: a wider video than the area fills the width.
        if ((long) videoWidth * areaHeight > (long) areaWidth * videoHeight) {
            width = areaWidth;
            height = (int) ((long) areaWidth * videoHeight / videoWidth);
        } else {
            height = areaHeight;
            width = (int) ((long) areaHeight * videoWidth / videoHeight);
        }
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        }
        lp.width = width;
        lp.height = height;
        if (lp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) lp).gravity = Gravity.CENTER;
        }
        setLayoutParams(lp);
    }
}
