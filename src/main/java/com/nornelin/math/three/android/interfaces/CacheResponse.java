/*
 * Callback that delivers a Section list through processFinishCache.
 */
package com.nornelin.math.three.android.interfaces;

import com.nornelin.math.three.android.objects.Section;

import java.util.ArrayList;

public interface CacheResponse {
    void processFinishCache(ArrayList<Section> output);
}
