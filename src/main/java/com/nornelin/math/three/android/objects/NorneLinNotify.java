package com.nornelin.math.three.android.objects;

/**
 * A received push message, kept with Gson in the list in math_three_notify.json. Id is the receive
 * time in milliseconds; Url is "" when the message has no link.
 */
public class NorneLinNotify {
    public String Id;
    public String Message;
    public String Url;

    public NorneLinNotify(String id, String message, String url) {
        Id = id;
        Message = message;
        Url = url;
    }

    public String getMessage() {
        return Message;
    }
}
