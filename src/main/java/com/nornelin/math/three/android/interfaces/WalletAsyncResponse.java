/*
 * Callback that delivers a list of Wallet objects through processFinishBookmark.
 */
package com.nornelin.math.three.android.interfaces;

import com.nornelin.math.three.android.objects.Wallet;

import java.util.ArrayList;

public interface WalletAsyncResponse {
    void processFinishBookmark(ArrayList<Wallet> output);
}
