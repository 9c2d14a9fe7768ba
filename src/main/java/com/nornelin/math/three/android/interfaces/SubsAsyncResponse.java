/*
 * Callback that delivers a list of Subscription records in one call.
 */
package com.nornelin.math.three.android.interfaces;

import com.nornelin.math.three.android.objects.Subscription;

import java.util.ArrayList;

public interface SubsAsyncResponse {
    void processFinishSubscription(ArrayList<Subscription> output);
}
