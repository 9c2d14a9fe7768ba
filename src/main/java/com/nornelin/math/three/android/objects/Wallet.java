/*
 * Plain data holder for one wallet record: text fields for its name, description, type,
 * timestamps, metadata and avatar link, plus integer ids, status and balance. Every field is
 * public and also has a getter and setter that read or write it with no checks, so code using
 * either path shares the same state.
 */
package com.nornelin.math.three.android.objects;

public class Wallet {
    public String Name;
    public String Description;
    public String Type;
    /**
     * Created and modified times are kept as plain strings; nothing here parses or checks their
     * format.
     */
    public String CreatedOn;
    public String ModifiedOn;
    public String MetaData;
    public String AvatarUrl;

    public int WalletId;
    public int UserId;
    public int CourseId;
    public int Status;

    public int getBalance() {
        return Balance;
    }

    public void setBalance(int balance) {
        Balance = balance;
    }

    /**
     * Balance is declared after its accessors, which makes no difference in Java; like the other
     * ints it stays 0 until set.
     */
    public int Balance;

    public int getWalletId() {
        return WalletId;
    }

    public void setWalletId(int walletId) {
        WalletId = walletId;
    }

    public int getCourseId() {
        return CourseId;
    }

    public void setCourseId(int courseId) {
        CourseId = courseId;
    }

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getCreatedOn() {
        return CreatedOn;
    }

    public void setCreatedOn(String createdOn) {
        CreatedOn = createdOn;
    }

    public String getModifiedOn() {
        return ModifiedOn;
    }

    public void setModifiedOn(String modifiedOn) {
        ModifiedOn = modifiedOn;
    }

    public String getMetaData() {
        return MetaData;
    }

    public void setMetaData(String metaData) {
        MetaData = metaData;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getAvatarUrl() {
        return AvatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        AvatarUrl = avatarUrl;
    }

    @Override
    public String toString() {
        // Only five fields reach the text, and it starts with a newline so lists of wallets print
        // one per line; e.g. WalletId 3, UserId 7, Type "x", Balance 50 and a null Name give
        // "\nWalletId:3,UserId:7,Type:x,Balance:50,Name:null", because concatenation prints null
        // as "null".
        return "\nWalletId:" + WalletId + ",UserId:" + UserId + ",Type:" + Type + ",Balance:" + Balance + ",Name:" + Name;
    }
}
