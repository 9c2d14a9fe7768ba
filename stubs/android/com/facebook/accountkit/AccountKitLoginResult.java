// Stand-in for Account Kit's login result (see AccountKit): an access token, or cancelled.
package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountKitLoginResult implements Parcelable {
    public static final String RESULT_KEY = "account_kit_log_in_result";

    private final String accountId;

    public AccountKitLoginResult(AccessToken accessToken) {
        this.accountId = accessToken != null ? accessToken.getAccountId() : null;
    }

    /**
     * Always null here, whereas Account Kit puts a failed login's error here.
     */
    public AccountKitError getError() {
        return null;
    }

    public boolean wasCancelled() {
        return accountId == null;
    }

    public AccessToken getAccessToken() {
        return accountId != null ? new AccessToken(accountId) : null;
    }

    /**
     * Always null here, unlike Account Kit, which gives a code for ResponseType.CODE logins.
     */
    public String getAuthorizationCode() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accountId);
    }

    public static final Creator<AccountKitLoginResult> CREATOR = new Creator<AccountKitLoginResult>() {
        @Override
        public AccountKitLoginResult createFromParcel(Parcel in) {
            String accountId = in.readString();
            return new AccountKitLoginResult(accountId != null ? new AccessToken(accountId) : null);
        }

        @Override
        public AccountKitLoginResult[] newArray(int size) {
            return new AccountKitLoginResult[size];
        }
    };
}
