/*
 * Two-outcome callback: onSuccess receives a FileInputStream, while onError carries no detail.
 */
package com.nornelin.math.three.android.interfaces;

import java.io.FileInputStream;

public interface OnCacheCallback {
    void onSuccess(FileInputStream fis);

    void onError();
}
