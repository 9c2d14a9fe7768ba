// Stand-in for Account Kit's phone number (see AccountKit): "+84" and "912345678" read "+84912345678".
package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

public class PhoneNumber implements Parcelable {
    private final String countryCode;
    private final String number;
    private final String countryIso;

    public PhoneNumber(String countryCode, String number, String countryIso) {
        this.countryCode = countryCode;
        this.number = number;
        this.countryIso = countryIso;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getPhoneNumber() {
        return number;
    }

    @Override
    public String toString() {
        return countryCode + number;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(countryCode);
        dest.writeString(number);
        dest.writeString(countryIso);
    }

    public static final Creator<PhoneNumber> CREATOR = new Creator<PhoneNumber>() {
        @Override
        public PhoneNumber createFromParcel(Parcel in) {
            return new PhoneNumber(in.readString(), in.readString(), in.readString());
        }

        @Override
        public PhoneNumber[] newArray(int size) {
            return new PhoneNumber[size];
        }
    };
}
