/*
 * Fills a form from the shared Globals.profile, checks it and posts it, keeping the screen locked
 * while one request is out. onCreate copies the name, birthday and gender into the views, and a
 * click runs submitForm. submitForm stops at the first field that fails; otherwise it calls
 * showProgress(true) and then SaveProfile. The shared profile changes only in the success
 * listener, so a failed request leaves it as it was, and the error listener unlocks the button for
 * another try.
 */
package com.nornelin.math.three.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.custom.GZipRequest;
import com.nornelin.math.three.android.custom.TopToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Shows and saves the profile's name, birthday and gender through PROFILE_API (POST, token in
 * the headers). Opened by LoginActivity ("GoFrom"="Login", request 112) when the server's profile
 * lacks a name or a valid birthday, and from the achievements avatar. On success Globals.profile
 * is updated and saved, and the screen finishes with RESULT_OK.
 */
public class ProfileActivity extends AppCompatActivity {
    /**
     * Log tag; setActionBar appends "Exception" to it for its own message.
     */
    private static final String TAG = "ProfileActivity";
    /**
     * Gender codes: a negative value means "not set" (MainActivity.checkWarning flags it).
     */
    private static final int GENDER_FEMALE = 0;
    private static final int GENDER_MALE = 1;

    /**
     * Kept so the inner listeners can pass this screen to TopToast and Helpers.toastVolleyMessage.
     */
    private ProfileActivity activity;

    private TextInputLayout inputLayoutName;
    private EditText profileName;
    private DatePicker profileBirthday;
    private RadioGroup profileGender;
    private Button saveBtn;
    private ProgressBar profileProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        activity = this;
        setTitle("Thông tin cá nhân");
        setActionBar();

        inputLayoutName = (TextInputLayout) findViewById(R.id.profile_input_layout_name);
        profileName = (EditText) findViewById(R.id.profile_name);
        profileBirthday = (DatePicker) findViewById(R.id.profile_birthday);
        profileGender = (RadioGroup) findViewById(R.id.profile_gender);
        saveBtn = (Button) findViewById(R.id.profile_save_button);
        profileProgress = (ProgressBar) findViewById(R.id.profile_progress);

        // Stops the picker from offering any day after today.
        profileBirthday.setMaxDate(System.currentTimeMillis());

        if (Globals.profile != null) {
            if (Globals.profile.getName() != null) {
                profileName.setText(Globals.profile.getName());
            }
            // A missing birthday shows today's date.
            Calendar birthday = Calendar.getInstance();
            if (Globals.profile.getBirthday() != null) {
                birthday.setTimeInMillis(Helpers.dateStringToLong(Globals.profile.getBirthday()));
            }
            profileBirthday.updateDate(birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH));
            // A gender value other than 0 or 1, such as a negative "not set", checks no button, so
            // submitForm makes the user pick one.
            if (Globals.profile.getGender() == GENDER_MALE) {
                profileGender.check(R.id.profile_gender_male);
            } else if (Globals.profile.getGender() == GENDER_FEMALE) {
                profileGender.check(R.id.profile_gender_female);
            }
        }

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });
    }

    private void submitForm() {
        // Trimmed, so a name of only spaces counts as empty and the saved name has no spaces at
        // its ends.
        String name = profileName.getText().toString().trim();
        if (name.isEmpty()) {
            inputLayoutName.setError("Bạn chưa nhập họ tên");
            return;
        } else {
            // Clears an error left from an earlier failed attempt, along with the space it took
            // under the field.
            inputLayoutName.setErrorEnabled(false);
        }

        String birthday = getBirthdayString();
        if (!Helpers.checkBirthdayValid(birthday)) {
            (new TopToast(activity)).show("Ngày sinh không hợp lệ");
            return;
        }

        int gender;
        // The two radio ids map back to the same 0 and 1 codes that onCreate reads, so a saved
        // gender shows checked next time.
        if (profileGender.getCheckedRadioButtonId() == R.id.profile_gender_male) {
            gender = GENDER_MALE;
        } else if (profileGender.getCheckedRadioButtonId() == R.id.profile_gender_female) {
            gender = GENDER_FEMALE;
        } else {
            (new TopToast(activity)).show("Bạn chưa chọn giới tính");
            return;
        }

        // Locking the button before the request stops a second tap from sending a second POST;
        // every early return above leaves it enabled.
        showProgress(true);
        SaveProfile(name, birthday, gender);
    }

    /**
     * The picked day at midnight, in the "yyyy-MM-dd'T'HH:mm:ss" form that checkBirthdayValid and
     * dateStringToLong read.
     */
    private String getBirthdayString() {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields and milliseconds that getInstance filled from the current
        // moment, so the string always ends in T00:00:00 instead of the current time.
        calendar.clear();
        // DatePicker.getMonth and Calendar.set both count months from 0, so month index 2 stays
        // March here and the MM pattern prints it as 03.
        calendar.set(profileBirthday.getYear(), profileBirthday.getMonth(), profileBirthday.getDayOfMonth());
        // Locale.US keeps the digits Western whatever the device language, so every reader of the
        // string sees the same text.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(calendar.getTime());
    }

    /**
     * POST PROFILE_API with the form Name, Birthday and Gender; tokenId and appId go in the
     * headers and the query, as for LoginActivity.GetProfile.
     */
    public void SaveProfile(final String name, final String birthday, final int gender) {
        Map<String, String> mHeader = new HashMap<>();
        mHeader.put("tokenId", Globals.token.getTokenId());
        mHeader.put("appId", Helpers.APP_ID);
        // The same map serves as the query for encodeUrl and as the request headers.
        String url = Helpers.encodeUrl(Helpers.PROFILE_API, mHeader);
        GZipRequest saveProfileRequest = new GZipRequest(Request.Method.POST, url, mHeader, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The body is only logged; any response delivered here counts as a successful
                // save.
                Log.e(TAG, "" + response);
                Globals.profile.setName(name);
                Globals.profile.setBirthday(birthday);
                Globals.profile.setGender(gender);
                Globals.SaveProfileToLocal();
                // RESULT_OK tells the caller the profile was saved; leaving by the up button
                // finishes with the default RESULT_CANCELED instead.
                setResult(RESULT_OK, new Intent());
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Helpers.toastVolleyMessage(error, activity);
                // Unlocks the form so the user can retry; Globals.profile has not been touched.
                showProgress(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Gender goes as its number string, "0" or "1".
                Map<String, String> params = new HashMap<String, String>();
                params.put("Name", name);
                params.put("Birthday", birthday);
                params.put("Gender", String.valueOf(gender));
                return params;
            }
        };
        // Keeps Volley from caching the answer to this POST.
        saveProfileRequest.setShouldCache(false);
        Globals.queue.add(saveProfileRequest);
    }

    private void showProgress(boolean show) {
        profileProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        saveBtn.setEnabled(!show);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setActionBar() {
        try {
            // getSupportActionBar returns null under a theme without an action bar; the
            // NullPointerException that follows is caught and only logged.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setElevation(0);
        } catch (Exception e) {
            Log.e(TAG + "Exception", e.toString());
        }
    }
}
