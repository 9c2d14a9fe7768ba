/*
 * Links a user id to a course id, along with two int values (KeyValue and DataValue), a Type
 * string and a CreatedOn string. It does not implement Serializable, unlike Section or Token, so
 * passing it to ObjectOutputStream throws NotSerializableException.
 */
package com.nornelin.math.three.android.objects;

public class UserCourse {

    public int UserCourseId;
    public int UserId;
    public int CourseId;
    public int KeyValue;
    public int DataValue;
    public String Type;
    public String CreatedOn;

    /**
     * The only constructor: every int starts at 0, and Type and CreatedOn start null.
     */
    public UserCourse() {
    }

    public int getUserCourseId() {
        return UserCourseId;
    }

    public void setUserCourseId(int userCourseId) {
        UserCourseId = userCourseId;
    }

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public int getCourseId() {
        return CourseId;
    }

    public void setCourseId(int courseId) {
        CourseId = courseId;
    }

    public int getKeyValue() {
        return KeyValue;
    }

    public void setKeyValue(int keyValue) {
        KeyValue = keyValue;
    }

    public int getDataValue() {
        return DataValue;
    }

    public void setDataValue(int dataValue) {
        DataValue = dataValue;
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
}
