/*
 * Callback that delivers a list of Item objects through processFinishBookmark.
 */
package com.nornelin.math.three.android.interfaces;

import com.nornelin.math.three.android.objects.Item;

import java.util.ArrayList;

public interface BookmarkAsyncResponse {
    void processFinishBookmark(ArrayList<Item> output);
}
