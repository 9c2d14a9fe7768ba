/*
 * Callback with two processFinish overloads, picked by argument type: a String array or a Section
 * list.
 */
package com.nornelin.math.three.android.interfaces;

import com.nornelin.math.three.android.objects.Section;

import java.util.ArrayList;

public interface AsyncResponse {
    void processFinish(String[] resultLinks);

    void processFinish(ArrayList<Section> output);
}
