package com.nornelin.math.three.android.custom;

/**
 * The GetOfflineMediaInfo reply, read with Gson: Status 1 means the section's media is ready, and
 * LastUpdateTime is shaped like "/Date(1500000000000)/". Message explains any other status.
 */
public class OfflineMediaInfo {
    public int Status;
    public String LastUpdateTime;
    public String Message;

    public int getStatus() {
        return Status;
    }

    public String getLastUpdateTime() {
        return LastUpdateTime;
    }

    public String getMessage() {
        return Message;
    }
}
