/*
 * Mutable record pairing a lesson id and a course id with a long modified time. Its accessors keep
 * the field's m prefix, as in getmLessonId.
 */
package com.nornelin.math.three.android.objects;

public class DataUpdateTime {
    public int mLessonId;
    public int mCourseId;
    public long mModifiedTime;

    public DataUpdateTime(int lessonId, int courseId, long mModifiedTime){
        this.mLessonId = lessonId;
        this.mCourseId = courseId;
        this.mModifiedTime = mModifiedTime;
    }

    /**
     * Leaves both ids and the time at 0 until the setters or direct field writes fill them.
     */
    public DataUpdateTime(){

    }

    public int getmLessonId() {
        return mLessonId;
    }

    public void setmLessonId(int mLessonId) {
        this.mLessonId = mLessonId;
    }

    public int getmCourseId() {
        return mCourseId;
    }

    public void setmCourseId(int mCourseId) {
        this.mCourseId = mCourseId;
    }

    public long getmModifiedTime() {
        return mModifiedTime;
    }

    public void setmModifiedTime(long mModifiedTime) {
        this.mModifiedTime = mModifiedTime;
    }
}
