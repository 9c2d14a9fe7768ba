/*
 * Mutable course record holding an id, a subscription flag, a name and a type. Each field is
 * reachable both as a public field and through a getter and setter pair.
 */
package com.nornelin.math.three.android.objects;

public class Course {

    public int CourseId;
    public boolean IsSubscription;
    public String Name;
    public String Type;

    public Course() {

    }

    public int getCourseId() {
        return CourseId;
    }

    public void setCourseId(int courseId) {
        CourseId = courseId;
    }

    /**
     * The accessors drop the field's Is prefix, so isSubscription and setSubscription read and
     * write IsSubscription.
     */
    public boolean isSubscription() {
        return IsSubscription;
    }

    public void setSubscription(boolean subscription) {
        IsSubscription = subscription;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

}
