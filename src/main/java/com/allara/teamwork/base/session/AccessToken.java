/*
 * Holds an access token for one tbId, with its last refresh time and a validity flag, serialized
 * by Gson under the names shown. isNeedRefresh is true for any invalid token and for any valid one
 * refreshed more than 24 hours (86,400,000 ms) ago.
 */
package com.allara.teamwork.base.session;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class AccessToken {
    @SerializedName("tbId")
    private int tbId;

    @SerializedName("token")
    private String token;

    @SerializedName("lastRefreshDate")
    private long lastRefreshDate; //milliseconds

    @SerializedName("ACCESS_TOKEN_EXPIRE_PERIOD")
    private static final long ACCESS_TOKEN_EXPIRE_PERIOD = 60 * 60 * 24 * 1000; // milliseconds

    @SerializedName("isValid")
    private boolean isValid;

    public AccessToken(int tbId, String token) {
        this.tbId = tbId;
        this.token = token;
        isValid = true;
    }

    public long getLastRefreshDate() {
        return lastRefreshDate;
    }

    public int getTbId() {
        return tbId;
    }

    public String getToken() {
        return token;
    }

    public boolean isNeedRefresh() {
        if (isValid) {
            // The comparison is strict: refreshed at time T, a token needs a refresh at
            // T+86,400,001 but not at T+86,400,000, and with lastRefreshDate still 0 it always
            // does.
            return (new Date().getTime() - lastRefreshDate) > ACCESS_TOKEN_EXPIRE_PERIOD;
        }
        return true;
    }

    public boolean isValid() {
        return isValid;
    }

    public void refresh(String newToken, long refreshDate) {
        // refresh changes only the token and time and leaves isValid as it was.
        token = newToken;
        lastRefreshDate = refreshDate;
    }

    public void setLastRefreshDate(long lastRefreshDate) {
        this.lastRefreshDate = lastRefreshDate;
    }

    public void setValid(boolean is_valid) {
        this.isValid = is_valid;
    }
}
