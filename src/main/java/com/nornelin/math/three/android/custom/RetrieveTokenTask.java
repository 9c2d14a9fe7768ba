/*
 * Fetches an OAuth2 access token for a signed-in Google account on a background thread and hands
 * it to a callback. The background step turns the sign-in email into an Account and asks
 * GoogleAuthUtil for a token with the profile scope. onPostExecute then passes the result, which
 * may be null, to processFinish on the UI thread.
 */
package com.nornelin.math.three.android.custom;

import android.accounts.Account;
import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.nornelin.math.three.android.interfaces.AccessTokenResponse;

import java.io.IOException;

public class RetrieveTokenTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "RetrieveTokenTask";
    private AccessTokenResponse asyncResponse = null;
    private Activity activity = null;
    private GoogleSignInAccount acct = null;

    public RetrieveTokenTask(Activity activity, AccessTokenResponse response, GoogleSignInAccount acct) {
        this.activity = activity;
        this.asyncResponse = response;
        this.acct = acct;
    }

    /**
     * Returns null when getToken throws IOException or GoogleAuthException; the error is only
     * logged, so the callback must cope with a null token.
     */
    @Override
    protected String doInBackground(Void... voids) {
        String token = null;
        try {
            String accountName = acct.getEmail();
            // "com.google" is the account type GoogleAuthUtil uses for Google accounts.
            Account account = new Account(accountName, "com.google");
            token = GoogleAuthUtil.getToken(activity, account, "oauth2:profile");
        } catch (IOException | GoogleAuthException e) {
            Log.e(TAG, e.toString());
        }
        return token;
    }

    @Override
    protected void onPostExecute(String s) {
        // Logs only whether a token arrived, not the token itself.
        Log.e(TAG, "Access token retrieved:" + (s != null));
        asyncResponse.processFinish(s);
    }

}
