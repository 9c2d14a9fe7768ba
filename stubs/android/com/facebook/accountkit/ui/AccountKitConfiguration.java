// Stand-in for Account Kit's configuration (see com.facebook.accountkit.AccountKit): how to sign
// in and what to show first.
package com.facebook.accountkit.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.accountkit.PhoneNumber;

public class AccountKitConfiguration implements Parcelable {
    final LoginType loginType;
    final PhoneNumber initialPhoneNumber;
    final String initialEmail;

    AccountKitConfiguration(LoginType loginType, PhoneNumber initialPhoneNumber, String initialEmail) {
        this.loginType = loginType;
        this.initialPhoneNumber = initialPhoneNumber;
        this.initialEmail = initialEmail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(loginType.name());
        dest.writeParcelable(initialPhoneNumber, flags);
        dest.writeString(initialEmail);
    }

    public static final Creator<AccountKitConfiguration> CREATOR = new Creator<AccountKitConfiguration>() {
        @Override
        public AccountKitConfiguration createFromParcel(Parcel in) {
            return new AccountKitConfiguration(LoginType.valueOf(in.readString()),
                    (PhoneNumber) in.readParcelable(PhoneNumber.class.getClassLoader()), in.readString());
        }

        @Override
        public AccountKitConfiguration[] newArray(int size) {
            return new AccountKitConfiguration[size];
        }
    };

    public static class AccountKitConfigurationBuilder {
        private final LoginType loginType;
        private PhoneNumber initialPhoneNumber;
        private String initialEmail;

        /**
         * responseType is dropped here, so every login yields a token; Account Kit keeps it and
         * gives an authorization code for CODE.
         */
        public AccountKitConfigurationBuilder(LoginType loginType, AccountKitActivity.ResponseType responseType) {
            this.loginType = loginType;
        }

        public AccountKitConfigurationBuilder setInitialPhoneNumber(PhoneNumber phoneNumber) {
            this.initialPhoneNumber = phoneNumber;
            return this;
        }

        public AccountKitConfigurationBuilder setInitialEmail(String email) {
            this.initialEmail = email;
            return this;
        }

        public AccountKitConfiguration build() {
            return new AccountKitConfiguration(loginType, initialPhoneNumber, initialEmail);
        }
    }
}
