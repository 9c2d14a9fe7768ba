/*
 * Holds an account's display data (avatar url, CDN string, authentication flag, name, id and
 * username) as public fields with accessor pairs. It has only a no-arg constructor, so
 * IsAuthenticated starts false, UserId starts at 0 and the Strings start null.
 */
package com.nornelin.math.three.android.objects;

/**
 * Not Serializable, unlike Token and NorneLinProfile, so writing it with ObjectOutputStream fails.
 */
public class User {
    public String AvatarUrl;
    public String CDN;
    /**
     * The getter isAuthenticated and the setter setAuthenticated drop the field's Is prefix.
     */
    public boolean IsAuthenticated;
    public String Name;
    public int UserId;
    public String UserName;

    public User(){

    }

    public String getAvatarUrl() {
        return AvatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        AvatarUrl = avatarUrl;
    }

    public String getCDN() {
        return CDN;
    }

    /**
     * The parameter shares the field's name, so this.CDN is needed to reach the field.
     */
    public void setCDN(String CDN) {
        this.CDN = CDN;
    }

    public boolean isAuthenticated() {
        return IsAuthenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        IsAuthenticated = authenticated;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }
}
