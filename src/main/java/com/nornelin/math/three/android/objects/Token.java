/*
 * Serializable token record holding a token id, app id, user id, code, expiry and creation
 * strings, and a scope. It offers three constructors: empty, code-only, and one that sets all
 * seven fields. All other members are plain accessors.
 */
package com.nornelin.math.three.android.objects;

import java.io.Serializable;

public class Token implements Serializable {
    public String TokenId;
    public String AppId;
    public int UserId;
    public String Code;
    public String ExpiredOn;
    public String CreatedOn;
    public String Scope;

    public Token() {

    }

    /**
     * Sets only three fields: UserId to -99, Code to the argument, and TokenId to an empty string
     * rather than leaving it null. AppId, ExpiredOn, CreatedOn and Scope stay null, so
     * getTokenId() on such a token returns "", and a null check alone will not separate it from a
     * fully built one.
     */
    public Token(String code) {
        this.UserId = -99;
        this.Code = code;
        this.TokenId = "";
    }

    /**
     * Assigns every argument directly and keeps the String references as passed, with no trimming
     * or checks.
     */
    public Token(String tokenId, String appId, int userId, String code, String expiredOn, String createdOn, String scope) {
        TokenId = tokenId;
        AppId = appId;
        UserId = userId;
        Code = code;
        ExpiredOn = expiredOn;
        CreatedOn = createdOn;
        Scope = scope;
    }

    public String getTokenId() {
        return TokenId;
    }

    public void setTokenId(String tokenId) {
        TokenId = tokenId;
    }

    public String getAppId() {
        return AppId;
    }

    public void setAppId(String appId) {
        AppId = appId;
    }

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public String getCode() {
        return Code;
    }

    public void setCode(String code) {
        Code = code;
    }

    public String getExpiredOn() {
        return ExpiredOn;
    }

    public void setExpiredOn(String expiredOn) {
        ExpiredOn = expiredOn;
    }

    public String getCreatedOn() {
        return CreatedOn;
    }

    public void setCreatedOn(String createdOn) {
        CreatedOn = createdOn;
    }

    public String getScope() {
        return Scope;
    }

    public void setScope(String scope) {
        Scope = scope;
    }
}
