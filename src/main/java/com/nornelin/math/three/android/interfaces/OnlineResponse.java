/*
 * Callback that delivers a Section list through processFinishOnline.
 */
package com.nornelin.math.three.android.interfaces;

import com.nornelin.math.three.android.objects.Section;

import java.util.ArrayList;

public interface OnlineResponse {
    void processFinishOnline(ArrayList<Section> sections);
}
