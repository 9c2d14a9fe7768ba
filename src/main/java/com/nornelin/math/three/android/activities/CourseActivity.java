/*
 * Lets the user pick a course through one button tied to Helpers.MATH_12 and returns the pick to
 * the caller as an activity result. The button starts invisible and is shown and zoom-faded in 250
 * ms after creation. The listener on that animation sets isReady, which gates taps. The screen is
 * kept on while this activity is displayed, and the action bar gets an up button with no
 * elevation.
 */
package com.nornelin.math.three.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.R;

public class CourseActivity extends AppCompatActivity {
    final static String TAG = "CourseActivity";
    /**
     * False until the zoom animation ends; taps on the course button before then are ignored.
     */
    private boolean isReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_course);
        setTitle("Chọn khóa học");
        setActionBar();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final LinearLayout courseButton = (LinearLayout) findViewById(R.id.math_12_btn);
        // Hidden at start so it appears only when the delayed animation runs.
        courseButton.setVisibility(View.INVISIBLE);

        courseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isReady keeps early taps from doing anything while the button is still animating
                // in.
                if (isReady) {
                    // Disabled first so a second tap cannot hand the choice back twice.
                    courseButton.setEnabled(false);
                    goBackSplash(Helpers.MATH_12);
                }
            }
        });

        final Animation zoomAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_fade_in);
        final Animation fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_fade_in);
        zoomAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                courseButton.setVisibility(View.VISIBLE);
                isReady = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isReady = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The no-argument Handler binds to the looper of the thread running onCreate, so the
        // reveal runs on the UI thread 250 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                courseButton.setVisibility(View.VISIBLE);
                courseButton.startAnimation(zoomAnimation);
            }
        }, 250);
    }

    /**
     * Hands the chosen id back to FirstActivity (request 24680) under "courseIdFromCourse" and
     * finishes this screen; FirstActivity saves it in the profile and opens MainActivity.
     */
    public void goBackSplash(int seletedCourseId) {
        Intent backIntent = new Intent();
        backIntent.putExtra("courseIdFromCourse", seletedCourseId);
        setResult(RESULT_OK, backIntent);
        finish();
        overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
    }


    /**
     * Enables the up/home button and removes the action bar shadow. If getSupportActionBar returns
     * null, the resulting exception is caught and logged under the tag CourseActivityException
     * instead of crashing the screen.
     */
    public void setActionBar() {
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setElevation(0);
        } catch (Exception e) {
            Log.e(TAG + "Exception", e.toString());
        }
    }
}
