/*
 * Serializable account profile holding identity, contact, verification and status data, plus a
 * CourseId that starts at 12. Its four constructors differ mainly in what they set. The no-arg and
 * 22-argument forms leave CourseId at 12, and the 23-argument form sets it. The two-argument form
 * fills only UserId, Name and CourseId. Everything else is plain public fields with accessor pairs
 * and no validation.
 */
package com.nornelin.math.three.android.objects;

import java.io.Serializable;

/**
 * Every field is an int, a boolean or a String, so the object serializes without extra handling.
 * No serialVersionUID is declared, so changing the field set alters the derived one, and copies
 * written earlier will not read back.
 */
public class NorneLinProfile implements Serializable {
    public int UserId;
    public String Name;
    public String Email;
    public boolean EmailVerified;
    public String AvatarUrl;
    /**
     * Birthday and the other date-like fields (ModifiedOn, CreatedOn, IdDate, LoginDate) are plain
     * Strings, and this class neither parses them nor checks their format.
     */
    public String Birthday;
    public int Gender;
    public String Mobile;
    public boolean MobileVerified;
    public String Location;
    public String Title;
    public String Note;
    public String ModifiedOn;
    public String CreatedOn;
    public String MetaData;
    public String IdCard;
    public String IdPlace;
    public String IdDate;
    public boolean IdCardVerified;
    public String UserName;
    public int Status;
    public String LoginDate;
    /**
     * The field initializer runs before every constructor body, so 12 is what remains whenever a
     * constructor does not assign CourseId, as in the no-arg and 22-argument forms.
     */
    public int CourseId = 12;

    public NorneLinProfile() {

    }

    /**
     * Copies each of the 22 arguments into its matching field. CourseId is not among them, so it
     * keeps its initial 12.
     */
    public NorneLinProfile(int userId, String name, String email, boolean emailVerified, String avatarUrl, String birthday,
                        int gender, String mobile, boolean mobileVerified, String location, String title, String note,
                        String modifiedOn, String createdOn, String metaData, String idCard, String idPlace, String idDate,
                        boolean idCardVerified, String userName, int status, String loginDate) {
        UserId = userId;
        Name = name;
        Email = email;
        EmailVerified = emailVerified;
        AvatarUrl = avatarUrl;
        Birthday = birthday;
        Gender = gender;
        Mobile = mobile;
        MobileVerified = mobileVerified;
        Location = location;
        Title = title;
        Note = note;
        ModifiedOn = modifiedOn;
        CreatedOn = createdOn;
        MetaData = metaData;
        IdCard = idCard;
        IdPlace = idPlace;
        IdDate = idDate;
        IdCardVerified = idCardVerified;
        UserName = userName;
        Status = status;
        LoginDate = loginDate;
    }

    /**
     * Does the same as the 22-argument constructor and then writes courseId over the initial 12.
     * Passing 12 gives the same field values as the shorter form.
     */
    public NorneLinProfile(int userId, String name, String email, boolean emailVerified, String avatarUrl, String birthday,
                        int gender, String mobile, boolean mobileVerified, String location, String title, String note,
                        String modifiedOn, String createdOn, String metaData, String idCard, String idPlace, String idDate,
                        boolean idCardVerified, String userName, int status, String loginDate, int courseId) {
        UserId = userId;
        Name = name;
        Email = email;
        EmailVerified = emailVerified;
        AvatarUrl = avatarUrl;
        Birthday = birthday;
        Gender = gender;
        Mobile = mobile;
        MobileVerified = mobileVerified;
        Location = location;
        Title = title;
        Note = note;
        ModifiedOn = modifiedOn;
        CreatedOn = createdOn;
        MetaData = metaData;
        IdCard = idCard;
        IdPlace = idPlace;
        IdDate = idDate;
        IdCardVerified = idCardVerified;
        UserName = userName;
        Status = status;
        LoginDate = loginDate;
        CourseId = courseId;
    }

    /**
     * Sets just three fields. UserId becomes -99, the value Token(String) also uses, the email
     * argument lands in Name rather than Email, and CourseId takes the argument. So new
     * NorneLinProfile("x", 5) has Name "x", Email null, UserId -99 and CourseId 5, with the
     * booleans false and the other ints 0.
     */
    public NorneLinProfile(String email, int courseId) {
        this.UserId = -99;
        this.Name = email;
        this.CourseId = courseId;
    }

    public int getCourseId() {
        return CourseId;
    }

    public void setCourseId(int courseId) {
        CourseId = courseId;
    }

    /**
     * UserId is -99 only after the two-argument constructor. The 22- and 23-argument forms take it
     * from the caller, and the no-arg form leaves it at 0.
     */
    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public String getName() {
        return Name;
    }

    /**
     * Name is also where the two-argument constructor stores the email, so getName on such an
     * object returns that email string.
     */
    public void setName(String name) {
        Name = name;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public boolean isEmailVerified() {
        return EmailVerified;
    }

    public void setEmailVerified(boolean emailVerified) {
        EmailVerified = emailVerified;
    }

    public String getAvatarUrl() {
        return AvatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        AvatarUrl = avatarUrl;
    }

    public String getBirthday() {
        return Birthday;
    }

    public void setBirthday(String birthday) {
        Birthday = birthday;
    }

    public int getGender() {
        return Gender;
    }

    public void setGender(int gender) {
        Gender = gender;
    }

    public String getMobile() {
        return Mobile;
    }

    public void setMobile(String mobile) {
        Mobile = mobile;
    }

    public boolean isMobileVerified() {
        return MobileVerified;
    }

    public void setMobileVerified(boolean mobileVerified) {
        MobileVerified = mobileVerified;
    }

    public String getLocation() {
        return Location;
    }

    public void setLocation(String location) {
        Location = location;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getNote() {
        return Note;
    }

    public void setNote(String note) {
        Note = note;
    }

    public String getModifiedOn() {
        return ModifiedOn;
    }

    public void setModifiedOn(String modifiedOn) {
        ModifiedOn = modifiedOn;
    }

    public String getCreatedOn() {
        return CreatedOn;
    }

    public void setCreatedOn(String createdOn) {
        CreatedOn = createdOn;
    }

    public String getMetaData() {
        return MetaData;
    }

    public void setMetaData(String metaData) {
        MetaData = metaData;
    }

    public String getIdCard() {
        return IdCard;
    }

    public void setIdCard(String idCard) {
        IdCard = idCard;
    }

    public String getIdPlace() {
        return IdPlace;
    }

    public void setIdPlace(String idPlace) {
        IdPlace = idPlace;
    }

    public String getIdDate() {
        return IdDate;
    }

    public void setIdDate(String idDate) {
        IdDate = idDate;
    }

    public boolean isIdCardVerified() {
        return IdCardVerified;
    }

    public void setIdCardVerified(boolean idCardVerified) {
        IdCardVerified = idCardVerified;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public String getLoginDate() {
        return LoginDate;
    }

    public void setLoginDate(String loginDate) {
        LoginDate = loginDate;
    }
}
