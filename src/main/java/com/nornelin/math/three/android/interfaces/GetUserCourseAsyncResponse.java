/*
 * Callback that hands implementers a list of UserCourse records in one call.
 */
package com.nornelin.math.three.android.interfaces;

import com.nornelin.math.three.android.objects.UserCourse;

import java.util.ArrayList;

public interface GetUserCourseAsyncResponse {
    void processFinish(ArrayList<UserCourse> userCourses);
}
