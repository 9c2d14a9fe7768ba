/*
 * Checks an account and password form and posts it to get a token, keeping the button locked while
 * the request is out. onCreate may prefill and lock the account field from the starting intent. A
 * click hides the keyboard and runs submitForm, which checks the account, then the password, and
 * calls showProgress(true) before SignUp. The success listener accepts the answer only when it
 * parses to a Token with a non-empty id; any other answer, and any network error, is shown to the
 * user and unlocks the form.
 */
package com.nornelin.math.three.android.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.custom.GZipRequest;
import com.nornelin.math.three.android.custom.TopToast;
import com.nornelin.math.three.android.objects.Token;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers an account (phone number or email, and a password) through SIGNUP_API. LoginActivity
 * starts it for request 113, either empty or with the "Account" and "Type" ("sms" | "email") that
 * Account Kit verified. The returned Token is kept in Globals.token and saved before RESULT_OK,
 * because LoginActivity then reads the profile with it.
 */
public class SignUpActivity extends AppCompatActivity {
    private static final String TAG = "SignUpActivity";

    /**
     * Kept so the inner listeners can pass this screen to TopToast and Helpers.toastVolleyMessage.
     */
    private SignUpActivity activity;
    /**
     * One parser, reused for each response.
     */
    private Gson gson = new Gson();

    private TextInputLayout inputLayoutAccount, inputLayoutPass;
    private EditText signupAccount, signupPass;
    private Button signupBtn;
    private ProgressBar signupProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        activity = this;
        setTitle("Đăng ký");
        setActionBar();

        inputLayoutAccount = (TextInputLayout) findViewById(R.id.signup_input_layout_account);
        inputLayoutPass = (TextInputLayout) findViewById(R.id.signup_input_layout_pass);
        signupAccount = (EditText) findViewById(R.id.signup_account);
        signupPass = (EditText) findViewById(R.id.signup_password);
        signupBtn = (Button) findViewById(R.id.signup_button);
        signupProgress = (ProgressBar) findViewById(R.id.signup_progress);

        // An account verified by Account Kit is filled in and kept as it is.
        String account = getIntent().getStringExtra("Account");
        String type = getIntent().getStringExtra("Type");
        if (account != null) {
            signupAccount.setText(account);
            // Disabled so a verified account cannot be edited before it is sent; without the extra
            // the field stays open.
            signupAccount.setEnabled(false);
            // A type that matches neither constant keeps the hint from the layout.
            if (Helpers.SMS.equals(type)) {
                inputLayoutAccount.setHint("Số điện thoại");
            } else if (Helpers.EMAIL.equals(type)) {
                inputLayoutAccount.setHint("Email");
            }
        }

        signupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs first, so the keyboard is closed before a field error or the progress bar
                // appears.
                hideSoftKeyboard();
                submitForm();
            }
        });
    }

    private void submitForm() {
        // The account is checked before the password; when it fails the password is not checked,
        // so an earlier password error stays on screen until the account passes.
        if (!validateAccount()) {
            return;
        }

        if (!validatePassword()) {
            return;
        }

        showProgress(true);
        // Both values are sent trimmed, so spaces at the ends of the password are dropped, and a
        // password of only spaces never gets this far.
        SignUp(signupAccount.getText().toString().trim(), signupPass.getText().toString().trim());
    }

    private boolean validateAccount() {
        if (signupAccount.getText().toString().trim().isEmpty()) {
            inputLayoutAccount.setError("Bạn chưa nhập email hoặc số điện thoại");
            return false;
        } else {
            inputLayoutAccount.setErrorEnabled(false);
        }
        return true;
    }

    private boolean validatePassword() {
        if (signupPass.getText().toString().trim().isEmpty()) {
            inputLayoutPass.setError("Bạn chưa nhập mật khẩu");
            return false;
        } else {
            inputLayoutPass.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * POST SIGNUP_API with the form UserName and Password; the answer is a Token, as for login.
     */
    public void SignUp(final String userName, final String password) {
        // Only appId goes out here; there is no token yet to send.
        final Map<String, String> mHeader = new HashMap<>();
        mHeader.put("appId", Helpers.APP_ID);
        // The same map serves as the query for encodeUrl and as the request headers.
        String url = Helpers.encodeUrl(Helpers.SIGNUP_API, mHeader);
        Log.e(TAG, url);
        GZipRequest signUpRequest = new GZipRequest(Request.Method.POST, url, mHeader, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Token token = null;
                // A null or empty body leaves token null, and the answer falls through to the
                // error branch below.
                if (response != null && !response.isEmpty()) {
                    token = gson.fromJson(response, Token.class);
                }
                // An answer that parses but has a null or empty tokenId, such as {} with no id, is
                // treated as a failed sign-up.
                if (token != null && token.getTokenId() != null && !token.getTokenId().isEmpty()) {
                    Globals.token = token;
                    Globals.SaveTokenToLocal();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // The reported exception carries the account and the raw answer; the form is
                    // then unlocked for another try.
                    Globals.report(new Exception(userName + " signup response : " + response));
                    (new TopToast(activity)).show("Xảy ra lỗi, vui lòng thử lại.");
                    showProgress(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Helpers.toastVolleyMessage(error, activity);
                showProgress(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("UserName", userName);
                params.put("Password", password);
                return params;
            }
        };
        // Keeps Volley from caching the answer to this POST.
        signUpRequest.setShouldCache(false);
        Globals.queue.add(signUpRequest);
    }

    private void showProgress(boolean show) {
        signupProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        // A disabled button stops a second tap from sending a second sign-up while one is out.
        signupBtn.setEnabled(!show);
    }

    public void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus is null when no view has focus; then there is no window token to pass
        // and nothing is done.
        View v = getCurrentFocus();
        if (v != null) {
            // HIDE_NOT_ALWAYS hides the keyboard unless it was opened with SHOW_FORCED.
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaving by the up button sets no result, so the caller gets RESULT_CANCELED.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setActionBar() {
        try {
            // A theme without an action bar makes getSupportActionBar return null; the exception
            // is caught and logged.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setElevation(0);
        } catch (Exception e) {
            Log.e(TAG + "Exception", e.toString());
        }
    }
}
