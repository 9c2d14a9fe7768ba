package com.nornelin.math.three.android.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A plain GridView; MainActivity only declares a field of this type.
 */
public class MyGridView extends GridView {

    public MyGridView(Context context) {
        super(context);
    }

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
