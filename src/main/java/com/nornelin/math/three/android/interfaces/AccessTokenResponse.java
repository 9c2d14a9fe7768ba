/*
 * Single-method callback through which a caller receives an access token string.
 */
package com.nornelin.math.three.android.interfaces;

public interface AccessTokenResponse {
    void processFinish(String accessToken);
}
