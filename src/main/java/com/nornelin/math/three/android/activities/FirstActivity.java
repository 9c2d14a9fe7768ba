/*
 * Decides where the app starts. A profile saved as JSON is loaded into Globals together with its
 * token, and the user goes straight to MainActivity; otherwise the children and parents buttons
 * are offered. Both buttons start screens for one shared request code. An OK result from it either
 * creates an empty profile and token and opens MainActivity, or runs login, then course selection,
 * then MainActivity, each step coming back through onActivityResult. Any cancelled or empty result
 * shows and re-enables the buttons, and a "url" extra is opened 1.5 s after creation.
 */
package com.nornelin.math.three.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.MainActivity;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.objects.Token;
import com.nornelin.math.three.android.objects.NorneLinProfile;

public class FirstActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "FirstActivity";
    private Button childrenBtn, parentsBtn;

    /**
     * Course id handed to MainActivity; it starts as Helpers.MATH_12 and is only changed by
     * results in onActivityResult, so the stored-profile path passes this initial value, not the
     * profile's own course id.
     */
    private int courseIdSelected = Helpers.MATH_12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        Log.e(TAG, "onCreate");
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        childrenBtn = (Button) findViewById(R.id.childrenBtn);
        parentsBtn = (Button) findViewById(R.id.parentsBtn);

        Gson gson = new Gson();
        Log.e(TAG, gson.toJson(Globals.profile));

        String sharedPrefsProfileJson = Helpers.getData(this, "profile_math_three.json");
        // A null or empty string means nothing is saved yet. If the JSON instead parses to null,
        // neither branch runs, so the buttons get no listener and no screen is opened.
        if (sharedPrefsProfileJson != null && !sharedPrefsProfileJson.isEmpty()) {
            NorneLinProfile tempNorneLinProfile = gson.fromJson(sharedPrefsProfileJson, NorneLinProfile.class);
            if (tempNorneLinProfile != null) {
                Globals.profile = tempNorneLinProfile;
                if (Globals.profile.getAvatarUrl() != null) {
                    String tempPicUrl = Globals.profile.getAvatarUrl();
                }

                // Gson leaves a missing int field at 0, so a profile saved without a course id,
                // e.g. courseId 0, is given Helpers.MATH_12 here.
                if (Globals.profile.getCourseId() <= 0) {
                    Globals.profile.setCourseId(Helpers.MATH_12);
                }
                Log.e(TAG, "Globals.profile =  " + sharedPrefsProfileJson);

                String sharedPrefsTokenJson = Helpers.getData(this, "token_math_three.json");
                Globals.token = gson.fromJson(sharedPrefsTokenJson, Token.class);

                // finish() does not end onCreate, so the "url" extra below is still handled; the
                // "GoFrom" one is not, as this activity is finishing.
                goMainActivity();
            }

        } else {
            childrenBtn.setVisibility(View.VISIBLE);
            parentsBtn.setVisibility(View.VISIBLE);

            childrenBtn.setOnClickListener(this);
            parentsBtn.setOnClickListener(this);
        }


        Intent intent = getIntent();
        if (intent.hasExtra("url")) {
            final String url = intent.getStringExtra("url");
            if (url != null && !url.isEmpty()) {
                Handler handler = new Handler();
                // A link containing the store's app-details path opens the rating flow; any other
                // non-empty url is opened as given. Both run 1500 ms later on this thread's
                // looper, even when this activity has already finished.
                if (url.contains("play.google.com/store/apps/details?id")) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            Globals.openAppRating();
                        }
                    }, 1500);
                } else {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            Globals.openUrl(url);
                        }
                    }, 1500);
                }

            }
        }

        if (intent.hasExtra("GoFrom")) {
            String goFrom = intent.getStringExtra("GoFrom");
            Log.e(TAG, "GoFrom2 =  " + goFrom);
            // Coming back from Main with no stored profile skips the choice and reopens the parents
            // screen.
            if (goFrom != null && goFrom.equalsIgnoreCase("Main") && !isFinishing()) {
                Log.e(TAG, "GoFrom3 =  " + goFrom);
                goParentActivity();
            }
        }
    }


    @Override
    public void onClick(View view) {
        // The other button is disabled and both are hidden so a second tap cannot open a second
        // screen; onActivityResult restores them when the opened screen returns without an OK
        // result.
        if (view == childrenBtn) {
            parentsBtn.setEnabled(false);
            childrenBtn.setVisibility(View.INVISIBLE);
            parentsBtn.setVisibility(View.INVISIBLE);
            goChildActivity();
        }

        if (view == parentsBtn) {
            childrenBtn.setEnabled(false);
            childrenBtn.setVisibility(View.INVISIBLE);
            parentsBtn.setVisibility(View.INVISIBLE);
            goParentActivity();
        }
    }


    /**
     * Passes courseIdSelected as courseIdFromSplash and then finishes, so Back from MainActivity
     * does not return here.
     */
    public void goMainActivity() {
        Log.e(TAG, "goMainActivity()" + courseIdSelected);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("courseIdFromSplash", courseIdSelected);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
        finish();
    }

    public void goParentActivity() {
        Intent intent = new Intent(this, ParentsActivity.class);
        startActivityForResult(intent, Helpers.PARENT_REQUIRE_RESULT_CODE);
        overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
    }

    /**
     * Shares the parents request code, so its result goes through the same branch in
     * onActivityResult.
     */
    public void goChildActivity() {
        Intent intent = new Intent(this, ChildrenActivity.class);
        startActivityForResult(intent, Helpers.PARENT_REQUIRE_RESULT_CODE);
        overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent myIntent) {
        // Checked before the request code: any cancelled result or missing intent, from any screen
        // started here, brings the two buttons back.
        if (resultCode == RESULT_OK && myIntent != null) {
            switch (requestCode) {
                case Helpers.PARENT_REQUIRE_RESULT_CODE: {
                    // A missing extra reads as 0, which takes the login branch.
                    int goTo = myIntent.getIntExtra("gotoooo", 0);
                    Log.e(TAG, "goTo =  " + goTo);
                    if (goTo == 1) { // Học thử không đăng nhập
                        // Mặc định là lớp 12
                        courseIdSelected = 12;

                        // An existing profile or token is kept as it is; only missing ones are
                        // created and saved.
                        if (Globals.profile == null) {
                            Globals.profile = new NorneLinProfile("", courseIdSelected);
                            Globals.SaveProfileToLocal();
                        }
                        if (Globals.token == null) {
                            Globals.token = new Token("");
                            Globals.SaveTokenToLocal();
                        }
                        goMainActivity();
                    } else { // Đăng nhập
                        goLoginActivity();
                    }
                    break;
                }
                case Helpers.COURSE_SELECT_RESULT_CODE: {
                    // Falls back to Helpers.MATH_12 when CourseActivity sent no course id.
                    courseIdSelected = myIntent.getIntExtra("courseIdFromCourse", Helpers.MATH_12);
                    Globals.profile.setCourseId(courseIdSelected);
                    Globals.SaveProfileToLocal();
                    goMainActivity();
                    break;
                }
                case Helpers.LOGIN_RESULT_CODE: {
                    // courseId mặc định là math 12
                    courseIdSelected = Helpers.MATH_12;
                    Globals.profile.setCourseId(courseIdSelected);
                    Globals.SaveProfileToLocal();
                    // Login leads to course selection, whose OK result arrives in the case above
                    // and then opens MainActivity.
                    startActivityForResult(new Intent(this, CourseActivity.class), Helpers.COURSE_SELECT_RESULT_CODE);
                    break;
                }
                default: {
                    break;
                }
            }

        } else {
            childrenBtn.setVisibility(View.VISIBLE);
            parentsBtn.setVisibility(View.VISIBLE);

            childrenBtn.setEnabled(true);
            parentsBtn.setEnabled(true);
        }
    }

    /**
     * Its OK result arrives under Helpers.LOGIN_RESULT_CODE.
     */
    private void goLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, Helpers.LOGIN_RESULT_CODE);
        overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
    }
}
