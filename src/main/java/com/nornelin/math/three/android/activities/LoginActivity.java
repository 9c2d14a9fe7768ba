/*
 * Runs the login screen, which offers a name-and-password form, Google and Facebook sign-in, and
 * AccountKit phone or email verification that leads into sign-up. The password, Google and
 * Facebook paths each end in a server token. Login posts the form values to LOGIN_API, and
 * OauthLogin posts a provider access token to OAUTH_LOGIN_API; both store the parsed Token in
 * Globals and call GetProfile. GetProfile stores the profile and either returns RESULT_OK with a
 * userType extra or opens ProfileActivity, whose return calls GetProfile again. Child activity
 * results all arrive in onActivityResult, while the isReady flag, showProgress and the type field
 * carry state between the asynchronous steps.
 */
package com.nornelin.math.three.android.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.gson.Gson;
import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.custom.GZipRequest;
import com.nornelin.math.three.android.custom.RetrieveTokenTask;
import com.nornelin.math.three.android.custom.TopToast;
import com.nornelin.math.three.android.interfaces.AccessTokenResponse;
import com.nornelin.math.three.android.objects.Token;
import com.nornelin.math.three.android.objects.NorneLinProfile;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the screen and the Google client's connection-failure listener. Every network step
 * runs through callbacks on the shared Globals.queue, so the methods that start a request return
 * before its result is known.
 */
public class LoginActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Log tag for every Log call in this class.
     */
    private final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Request code compared in onActivityResult to forward the result to callbackManager, which
     * drives the Facebook LoginButton callback.
     */
    private static int F_SIGN_IN = 64206;
    /**
     * False from the moment a login step starts; set back to true when a step ends, fails or is
     * cancelled.
     */
    private boolean isReady = false;
    /**
     * Request code for the Google sign-in intent; its result goes to handleSignInResult.
     */
    private static int G_SIGN_IN = 12321;


    /**
     * Parses the Token and NorneLinProfile JSON bodies returned by the server.
     */
    private Gson gson = new Gson();
    /**
     * Context reference for the anonymous callbacks, which need it for TopToast, Intents and
     * Helpers.toastVolleyMessage.
     */
    private LoginActivity activity;

    private Button regBtn;
    private Button signBtn;
    private Button forgotBtn;
    private Button googleBtn;
    private Button facebookBtn;
    private TextInputLayout inputLayoutName, inputLayoutPass;
    private EditText regName, regPass;
    private LoginButton facebook_login_button;
    /**
     * The progress message and the social buttons area, which showProgress swaps so that only one
     * of them is visible.
     */
    private RelativeLayout loginMessage, socialLogin;

    /**
     * Login kind passed to goBackFirst. phoneRegister and emailRegister set it to "sms" or
     * "email", and GetProfile overwrites it with its argument.
     */
    String type = "";

    //Phone Login Variable
    public static int APP_PHONE_REQUEST_CODE = 99;
    /**
     * Request codes for the AccountKit phone and email screens, matched in onActivityResult.
     */
    public static int APP_EMAIL_REQUEST_CODE = 98;
    AccessToken accessToken = AccountKit.getCurrentAccessToken();

    // Google Sign In
    private GoogleApiClient mGoogleApiClient;
    private ProgressBar mProgressBar;
    private boolean isShowSocial = true;

    //Facebook Auth
    private CallbackManager callbackManager;
    private AccessTokenTracker accessTokenTracker;
    private ProfileTracker profileTracker;
    /**
     * Last token delivered by RetrieveTokenTask, which is then sent to OauthLogin.
     */
    private String googleAccessToken = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        activity = this;
        setTitle(R.string.login_string);
        setActionBar();

        // Computes a SHA digest of each signing certificate of this package and logs it in Base64.
        // A missing package or algorithm is only printed, so onCreate goes on.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.nornelin.math.three.android",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("KeyHash:", Base64.encodeToString(md.digest(),
                        Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        /**
         * SignIn Views
         */
        inputLayoutName = (TextInputLayout) findViewById(R.id.login_input_layout_name);
        inputLayoutPass = (TextInputLayout) findViewById(R.id.login_input_layout_pass);
        regBtn = (Button) findViewById(R.id.register_button);

        regName = (EditText) findViewById(R.id.reg_phone_or_email);
        regPass = (EditText) findViewById(R.id.reg_password);
        signBtn = (Button) findViewById(R.id.signin_button);
        forgotBtn = (Button) findViewById(R.id.forgot_button);

        // Focus is cleared and the keyboard hidden first. submitForm then returns without a
        // request if either field is blank after trimming.
        signBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (regName.hasFocus() || regPass.hasFocus()) {
                    Log.e(TAG, regName.hasFocus() + " ::: " + regPass.hasFocus());
                    hideSoftKeyboard();
                    regName.clearFocus();
                    regPass.clearFocus();
                }
                submitForm();
            }
        });
        // Clears focus the same way, then opens Helpers.RECOVERY_URL through Globals.openUrl; no
        // request is made here.
        forgotBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (regName.hasFocus() || regPass.hasFocus()) {
                    hideSoftKeyboard();
                    regName.clearFocus();
                    regPass.clearFocus();
                }
                Globals.openUrl(Helpers.RECOVERY_URL);
            }
        });
        // Starts SignUpActivity for SIGNUP_CODE with no extras; a RESULT_OK return makes
        // onActivityResult call GetProfile("").
        regBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String signupStr = regName.getText().toString();
                if (regName.hasFocus() || regPass.hasFocus()) {
                    hideSoftKeyboard();
                    regName.clearFocus();
                    regPass.clearFocus();
                }
                Intent intent = new Intent(activity, SignUpActivity.class);
                startActivityForResult(intent, Helpers.SIGNUP_CODE);
                overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
            }
        });

        loginMessage = (RelativeLayout) findViewById(R.id.login_message);
        socialLogin = (RelativeLayout) findViewById(R.id.social_login);
        // A tap on the social area hides the keyboard and clears focus from whichever field holds
        // it.
        socialLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                if (regName.hasFocus()) regName.clearFocus();
                if (regPass.hasFocus()) regPass.clearFocus();
            }
        });

        // Login Google
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.me"))
                .requestScopes(new Scope(Scopes.PROFILE))
                .build();

        // enableAutoManage ties the client's connection to this activity and makes this activity
        // its failure listener, so onConnectionFailed restores the form. The options ask for
        // email, profile and two scopes.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        mProgressBar = (ProgressBar) findViewById(R.id.login_progress);

        // Tints the progress bar background with the primary color.
        mProgressBar.setBackgroundTintList(getResources().getColorStateList(R.color.colorPrimary));

        //Login Facebook Auth
        callbackManager = CallbackManager.Factory.create();

        // Face Call Back
        FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
            // Loads id, name and email with a Graph "me" request and then logs in with them. When
            // no Profile is current yet, the request waits in a ProfileTracker until the profile
            // arrives.
            @Override
            public void onSuccess(LoginResult loginResult) {
                if (Profile.getCurrentProfile() == null) {
                    profileTracker = new ProfileTracker() {
                        @Override
                        protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                            // The tracker stops at its first change, so a later profile change
                            // cannot start a second request.
                            profileTracker.stopTracking();
                            Profile.setCurrentProfile(currentProfile);
                            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    Log.e(TAG, response.toString());
                                    if (object != null) {
                                        try {

                                            String name = "";
                                            if (object.has("name")) name = object.getString("name");
                                            // getString throws JSONException when "id" is absent;
                                            // the catch reports it to Globals.report.
                                            String facebookId = object.getString("id");
                                            String userEmail = "";
                                            if (object.has("email")) userEmail = object.getString("email");

                                            Log.e(TAG, facebookId + "=" + name);

                                            // Sends the SDK's current access token with provider
                                            // "Facebook"; the Graph id only appears in
                                            // OauthLogin's report messages.
                                            OauthLogin(com.facebook.AccessToken.getCurrentAccessToken().getToken(), "Facebook", facebookId);

                                        } catch (JSONException e1) {
                                            Globals.report(new Exception("Facebook GraphRequest JSONException -> " + e1.getLocalizedMessage() + " => " + e1.getMessage()));
                                            e1.printStackTrace();
                                        }
                                    } else {
                                        // A null object means the Graph call returned no user. The
                                        // response is reported, a message is shown, and the form
                                        // comes back with isReady true.
                                        Globals.report(new Exception("Facebook GraphRequest-> " + response.toString()));
                                        (new TopToast(activity)).show("Không thể kết nối với Facebook\nVui lòng thử lại.");
                                        showProgress(false);
                                        isReady = true;
                                    }

                                }
                            });

                            // Limits the response to the three fields read in onCompleted.
                            // executeAsync returns at once, and onCompleted runs later.
                            Bundle parameters = new Bundle();
                            parameters.putString("fields", "id,name,email");
                            request.setParameters(parameters);
                            request.executeAsync();

                        }
                    };
                } else {
                    // A profile is already present, so the same Graph request and handling run
                    // without waiting for a tracker.
                    Profile profile = Profile.getCurrentProfile();

                    GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            Log.e(TAG, response.toString());
                            if (object != null) {
                                try {

                                    String name = "";
                                    if (object.has("name")) name = object.getString("name");
                                    String facebookId = object.getString("id");
                                    String userEmail = "";
                                    if (object.has("email")) userEmail = object.getString("email");

                                    OauthLogin(com.facebook.AccessToken.getCurrentAccessToken().getToken(), "Facebook", facebookId);

                                } catch (JSONException e1) {
                                    Globals.report(new Exception("Facebook GraphRequest JSONException -> " + e1.getLocalizedMessage() + " => " + e1.getMessage()));
                                    e1.printStackTrace();
                                }
                            } else {
                                Globals.report(new Exception("Facebook GraphRequest -> " + response.toString()));
                                (new TopToast(activity)).show("Không thể kết nối với Facebook\nVui lòng thử lại.");
                                showProgress(false);
                                isReady = true;
                            }
                        }
                    });
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,name,email");
                    request.setParameters(parameters);
                    request.executeAsync();
                }

            }

            // A cancelled Facebook login only restores the form; nothing is reported.
            @Override
            public void onCancel() {
                Log.e(TAG, "onCancel Face");
                showProgress(false);
                isReady = true;
            }

            // The SDK error is logged and reported, then the form is restored.
            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "onError FacebookException :" + error.getLocalizedMessage() + " => " + error.getMessage());
                Globals.report(new Exception("Facebook onError FacebookException -> " + error.getLocalizedMessage() + " => " + error.getMessage()));
                showProgress(false);
                isReady = true;
            }
        };
        // The LoginButton asks only for the email permission and hands its results to callback
        // through callbackManager.
        facebook_login_button = (LoginButton) findViewById(R.id.facebook_login_button);
        facebook_login_button.setPermissions("email");
        facebook_login_button.registerCallback(callbackManager, callback);

        facebookBtn = (Button) findViewById(R.id.face_button);
        facebookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The hidden LoginButton is clicked after one second, and only when no Facebook
                // Profile is present. If one is present, its access token logs in at once, as the
                // callback does after a login.
                showProgress(true);
                // The form switches to the progress view before the one-second delay, so both
                // branches below run with isReady false.
                isReady = false;
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (Profile.getCurrentProfile() == null) {
                            facebook_login_button.performClick();
                        } else {
                            OauthLogin(com.facebook.AccessToken.getCurrentAccessToken().getToken(), "Facebook", Profile.getCurrentProfile().getId());
                        }
                    }
                }, 1000);
            }
        });

        googleBtn = (Button) findViewById(R.id.google_button);
        // After one second this starts Google's sign-in intent for G_SIGN_IN. The result returns
        // through onActivityResult to handleSignInResult.
        googleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgress(true);
                isReady = false;
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                        startActivityForResult(signInIntent, G_SIGN_IN);

                    }
                }, 1000);

            }
        });

        // Each time the screen is created, any connected Google account is signed out and
        // Globals.resetUser is called before a login can start.
        revokeAccess();
        Globals.resetUser();
    }

    // Exit Activity
    public void closeActivity() {
        // Ends the screen with the same fade animation used to enter SignUpActivity.
        finish();
        overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
    }

    @Override
    public void onBackPressed() {
        if (isReady) {
            closeActivity();
        } else {
            closeActivity();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up/Home closes the screen the same way as Back and consumes the event; other items go to
        // the superclass.
        if (id == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            if (isReady) {
                closeActivity();
            } else {
                closeActivity();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With true, loginMessage is shown and socialLogin is hidden; with false, the reverse.
     * Visibility is set before the fade and again in onAnimationEnd, so after the fade it matches
     * show.
     */
    private void showProgress(final boolean show) {
        // The fade length is the platform's short animation time.
        int mShortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        loginMessage.setVisibility(show ? View.VISIBLE : View.GONE);
        loginMessage.animate().setDuration(mShortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginMessage.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
        socialLogin.setVisibility(show ? View.GONE : View.VISIBLE);
        socialLogin.animate().setDuration(mShortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                socialLogin.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Called from the AccountKit callbacks. A null account or type does nothing; otherwise the
     * verified value and its kind go to SignUpActivity as the "Account" and "Type" extras, for
     * example ("0987…", "sms").
     */
    public void goSignUpActivity(String account, String type) {
        if (account != null && type != null) {
            showProgress(true);
            isReady = false;
            Intent intent = new Intent(this, SignUpActivity.class);
            intent.putExtra("Account", account);
            intent.putExtra("Type", type);
            startActivityForResult(intent, Helpers.SIGNUP_CODE);
        }
    }

    /**
     * Ends a completed login: the caller gets RESULT_OK and the login kind in the "userType"
     * extra.
     */
    public void goBackFirst(String userType) {
        loginMessage.setVisibility(View.GONE);
        try {
            // Blocks the calling thread for 250 ms after hiding the message and before the result
            // is set.
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Intent returnIntent = new Intent();
        returnIntent.putExtra("userType", userType);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    public void goProfileActivity() {
        // Marks the start with GoFrom=Login. The return, under PROFILE_CODE, reloads the profile
        // whatever result ProfileActivity gives.
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("GoFrom", "Login");
        startActivityForResult(intent, Helpers.PROFILE_CODE);
    }

    /**
     * Exchanges a provider token for a server Token. The body, built in getParams, carries
     * AccessToken and ProviderName, and the headers appId and userId "0" also go to
     * Helpers.encodeUrl. On success GetProfile(mSocial) runs, so type becomes "Facebook" or
     * "Google".
     */
    public void OauthLogin(final String actToken, final String mSocial, final String mId) {
        final Map<String, String> mHeader = new HashMap<>();
        mHeader.put("appId", "com.nornelin.math.three.android");
        mHeader.put("userId", "0");
        String url = Helpers.OAUTH_LOGIN_API;
        url = Helpers.encodeUrl(url, mHeader);
        Log.e(TAG, url);
        GZipRequest loginRequest = new GZipRequest(Request.Method.POST, url, mHeader, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null && !response.isEmpty()) {
                    final Token token = gson.fromJson(response, Token.class);
                    // A body that parses to a token with a non-empty id is stored and saved
                    // locally before the profile is fetched, because GetProfile reads
                    // Globals.token.
                    if (token != null && !token.getTokenId().isEmpty()) {
                        Globals.token = token;
                        Globals.SaveTokenToLocal();
                        GetProfile(mSocial);
                    } else { // Vo day thi co van de
                        // An empty body, or a token with an empty id, is only passed to
                        // Globals.report.
                        Globals.report(new Exception(mSocial + " : " + mId + " token : " + response));
                    }
                } else {
                    Globals.report(new Exception(mSocial + " : " + mId + " : " + response));
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or server error is shown through Helpers and the progress view is
                // hidden.
                Helpers.toastVolleyMessage(error, activity);
                showProgress(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("AccessToken", actToken);
                params.put("ProviderName", mSocial);
                return params;
            }
        };
        // Queued on the shared queue; the method returns before any response.
        Globals.queue.add(loginRequest);
    }

    /**
     * Same flow as OauthLogin, except the body carries UserName and Password, which submitForm has
     * already trimmed, and only appId is sent as a header. On success GetProfile("") runs, so type
     * becomes "".
     */
    public void Login(final String loginName, final String loginPass) {
        final Map<String, String> mHeader = new HashMap<>();
        mHeader.put("appId", "com.nornelin.math.three.android");
        String url = Helpers.LOGIN_API;
        url = Helpers.encodeUrl(url, mHeader);
        Log.e(TAG, url);
        GZipRequest loginRequest = new GZipRequest(Request.Method.POST, url, mHeader, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null && !response.isEmpty()) {
                    final Token token = gson.fromJson(response, Token.class);
                    if (token != null && !token.getTokenId().isEmpty()) {
                        Globals.token = token;
                        Globals.SaveTokenToLocal();
                        // A successful login is also sent to Globals.report along with the user id
                        // from the new token.
                        Globals.report(new Exception(loginName + " : " + Globals.token.getUserId() + " dang nhap thanh cong"));
                        GetProfile("");

                    } else {
                        Globals.report(new Exception(loginName + " token : " + response));
                    }
                } else {
                    Globals.report(new Exception(loginName + " response : " + response));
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
                params.put("UserName", loginName);
                params.put("Password", loginPass);
                return params;
            }
        };
        Globals.queue.add(loginRequest);
    }

    /**
     * Requires Globals.token to be set, because its tokenId is sent as a header with appId on a
     * GET to PROFILE_API.
     */
    public void GetProfile(final String mType) {
        Map<String, String> mHeader = new HashMap<>();
        mHeader.put("tokenId", Globals.token.getTokenId());
        mHeader.put("appId", "com.nornelin.math.three.android");
        String url = Helpers.PROFILE_API;
        url = Helpers.encodeUrl(url, mHeader);
        GZipRequest getProfileRequest = new GZipRequest(Request.Method.GET, url, mHeader, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, response);
                if (response != null) {
                    if (!response.isEmpty()) {
                        // The parsed profile replaces Globals.profile; its course id is forced to
                        // Helpers.MATH_12 on every fetch before it is saved.
                        NorneLinProfile profile = gson.fromJson(response, NorneLinProfile.class);
                        if (profile != null) {
                            Globals.profile = profile;
                            Globals.profile.setCourseId(Helpers.MATH_12);
                            Globals.SaveProfileToLocal();
                            // Stored before the branch so that the PROFILE_CODE return can call
                            // GetProfile with the same kind.
                            type = mType;
                            // A profile counts as complete when its name is non-empty and
                            // Helpers.checkBirthdayValid accepts its birthday. For example, an
                            // empty name opens ProfileActivity, and each return repeats this check
                            // until the profile passes.
                            if (!TextUtils.isEmpty(profile.getName()) && Helpers.checkBirthdayValid(profile.getBirthday())) {
                                goBackFirst(type);
                            } else {
                                goProfileActivity();
                            }
                        }
                    }

                }

                // Runs for any response, including a null or empty body.
                isReady = true;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Helpers.toastVolleyMessage(error, activity);
                showProgress(false);
                isReady = true;
            }
        });

        Globals.queue.add(getProfileRequest);

    }

    /**
     * Shows the Up button with zero elevation; any exception, such as a missing support action
     * bar, is only logged.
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

    public void hideSoftKeyboard() {
        // Does nothing once the activity is destroyed or when no view has focus.
        if (!isDestroyed()) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = this.getCurrentFocus();
            if (v != null) {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        // Each block below tests one request code against requestCode.
        super.onActivityResult(requestCode, responseCode, data);

        Log.e(TAG, requestCode + " requestCode = " + responseCode);

        if (requestCode == G_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // The Google result and the activity result code both go to handleSignInResult, which
            // uses the code to decide whether to show a message.
            handleSignInResult(result, responseCode);
            Log.e(TAG, "Google responseCode = " + responseCode);
        }

        if (requestCode == F_SIGN_IN) {
            Log.e(TAG, "Facebook responseCode = " + responseCode);
            // Forwarding the result lets the SDK run the FacebookCallback registered on the
            // LoginButton.
            callbackManager.onActivityResult(requestCode, responseCode, data);
        }

        if (requestCode == Helpers.PROFILE_CODE) {
            Log.e(TAG, "Profile responseCode = " + responseCode);
            // Reloads the profile with the saved login kind, whatever responseCode ProfileActivity
            // returned.
            GetProfile(type);
        }

        if (requestCode == APP_PHONE_REQUEST_CODE) { // confirm that this response matches your request
            // An error shows a message, and a cancel is only logged. On success, the account id or
            // the first ten characters of the authorization code are logged, then the account is
            // fetched so its number can go to sign-up.
            AccountKitLoginResult loginResult = data.getParcelableExtra(AccountKitLoginResult.RESULT_KEY);
            String toastMessage;
            if (loginResult.getError() != null) {
                toastMessage = loginResult.getError().getErrorType().getMessage();
                (new TopToast(this)).show("Xảy ra lỗi, hãy thử lại.");
                Log.e(TAG, toastMessage);
            } else if (loginResult.wasCancelled()) {
                toastMessage = "Login Cancelled";
                Log.e(TAG, toastMessage);
            } else {
                if (loginResult.getAccessToken() != null) {
                    toastMessage = "Success:" + loginResult.getAccessToken().getAccountId();
                    Log.e(TAG, toastMessage);
                } else {
                    toastMessage = String.format(
                            "Success:%s...",
                            loginResult.getAuthorizationCode().substring(0, 10));
                    Log.e(TAG, toastMessage);
                }

                AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                    @Override
                    public void onSuccess(final Account account) {
                        String accountId = account.getId();
                        final PhoneNumber phoneNumber = account.getPhoneNumber();
                        // Any "+84" in the number's string form becomes "0", for example "+84987…"
                        // becomes "0987…". SignUpActivity opens only while AccountKit still holds
                        // a current token.
                        String localPhoneNumber = phoneNumber.toString().replace("+84", "0");
                        if (AccountKit.getCurrentAccessToken() != null) {
                            Log.e(TAG, accountId + " ::: " + localPhoneNumber);
                            goSignUpActivity(localPhoneNumber, "sms");
                        }
                    }


                    @Override
                    public void onError(final AccountKitError error) {
                    }
                });
            }
        }
        if (requestCode == APP_EMAIL_REQUEST_CODE) { // confirm that this response matches your request
            // Same handling as the phone result, except the account's email goes to sign-up with
            // type "email".
            AccountKitLoginResult loginResult = data.getParcelableExtra(AccountKitLoginResult.RESULT_KEY);
            String toastMessage;
            if (loginResult.getError() != null) {
                toastMessage = loginResult.getError().getErrorType().getMessage();
                Log.e(TAG, toastMessage);
                (new TopToast(this)).show("Xảy ra lỗi, hãy thử lại.");
            } else if (loginResult.wasCancelled()) {
                toastMessage = "Login Cancelled";
                Log.e(TAG, toastMessage);
            } else {
                if (loginResult.getAccessToken() != null) {
                    toastMessage = "Success:" + loginResult.getAccessToken().getAccountId();
                    Log.e(TAG, toastMessage);
                } else {
                    toastMessage = String.format(
                            "Success:%s...",
                            loginResult.getAuthorizationCode().substring(0, 10));
                    Log.e(TAG, toastMessage);
                }
                AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                    @Override
                    public void onSuccess(final Account account) {
                        String accountId = account.getId();
                        final String email = account.getEmail();
                        if (AccountKit.getCurrentAccessToken() != null) {
                            Log.e(TAG, accountId + " ::: " + email);
                            goSignUpActivity(email, "email");
                        }
                    }

                    @Override
                    public void onError(final AccountKitError error) {
                    }
                });
            }
        }
        if (requestCode == Helpers.SIGNUP_CODE) {
            // Only RESULT_OK from sign-up triggers a profile fetch; any other result leaves the
            // screen as it is.
            if (responseCode == RESULT_OK) {
                Log.e(TAG, responseCode + " ::: " + RESULT_OK);
                GetProfile("");
            }
        }
    }

    // Google Sign In
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Called through enableAutoManage when the Google client cannot connect; the failure is
        // reported and the form restored.
        Globals.report(new Exception("Google onConnectionFailed -> " + connectionResult.toString()));
        showProgress(false);
        isReady = true;
    }

    /**
     * A successful result with an account starts RetrieveTokenTask, which fetches an access token
     * for that account off the main thread and hands it to processFinish.
     */
    private void handleSignInResult(GoogleSignInResult result, final int responseCode) {
        Log.e(TAG, "handleSignInResult - result.isSuccess() =  " + result.isSuccess());
        if (result.isSuccess()) {
            // Signed in successfully
            final GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {


                // executeOnExecutor with THREAD_POOL_EXECUTOR lets the task run alongside other
                // AsyncTasks instead of queuing on the serial default.
                new RetrieveTokenTask(activity, new AccessTokenResponse() {
                    @Override
                    public void processFinish(String output) {
                        // Without a token (the fetch failed) the sign-in stops as for a failed
                        // Google result, and no earlier token is sent.
                        googleAccessToken = output;
                        if (TextUtils.isEmpty(output)) {
                            (new TopToast(activity)).show("Không thể kết nối với Google\nVui lòng thử lại.");
                            showProgress(false);
                            isReady = true;
                        } else if (Globals.checkInternet()) {
                            OauthLogin(googleAccessToken, "Google", acct.getId());
                        } else {
                            (new TopToast(activity)).show("Vui lòng mở kết nối mạng để đăng nhập.");
                            showProgress(false);
                            isReady = true;
                        }

                    }
                }, acct).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                // Runs right after the task starts, before the token arrives.
                Log.e(TAG, " nhan dc google id " + acct.getId());
            }
        } else {
            // A message is shown only when the result code is RESULT_CANCELED; every failure
            // restores the form.
            if (responseCode == RESULT_CANCELED) {
                Globals.report(new Exception("Google result.isSuccess = " + result.isSuccess() + " -> " + result.getStatus().getStatusMessage()));
                (new TopToast(activity)).show("Không thể kết nối với Google\nVui lòng thử lại.");
            }
            showProgress(false);
            isReady = true;
        }
    }

    private void revokeAccess() {

        // Only a client that reports isConnected is signed out and cleared; otherwise only a log
        // line is written.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            Log.e(TAG, "REVOKEACCESS " + status);
                        }
                    });

            // Clears the default account, and the callback then disconnects, so the client ends up
            // disconnected.
            mGoogleApiClient.clearDefaultAccountAndReconnect().setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    mGoogleApiClient.disconnect();
                }
            });
        } else {
            Log.e(TAG, "REVOKEACCESS");
        }
    }

    /**
     * PHONE LOGIN
     */

    public void phoneRegister(final View view) {
        // Its View parameter fits the android:onClick handler signature. This opens AccountKit
        // phone verification with a TOKEN response, prefilled from the name field.
        final Intent intent = new Intent(this, AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(
                        LoginType.PHONE,
                        AccountKitActivity.ResponseType.TOKEN);

        String formatPhone = regName.getText().toString();
        // Drops one leading "0" and adds country code "+84", so "0987" is passed as "987".
        if (formatPhone.startsWith("0")) formatPhone = formatPhone.substring(1);
        PhoneNumber phoneNumber = new PhoneNumber("+84", formatPhone, "VNM");
        configurationBuilder.setInitialPhoneNumber(phoneNumber);

        intent.putExtra(
                AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                configurationBuilder.build());
        startActivityForResult(intent, APP_PHONE_REQUEST_CODE);
        // Set after the start call; the result arrives later in onActivityResult under
        // APP_PHONE_REQUEST_CODE.
        type = "sms";
    }

    public void emailRegister(final View view) {


        // Opens AccountKit email verification with a TOKEN response, prefilled with the untrimmed
        // text of the name field.
        final Intent intent = new Intent(this, AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(
                        LoginType.EMAIL,
                        AccountKitActivity.ResponseType.TOKEN);

        configurationBuilder.setInitialEmail(regName.getText().toString());
        intent.putExtra(
                AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                configurationBuilder.build());
        startActivityForResult(intent, APP_EMAIL_REQUEST_CODE);
        type = "email";
    }

    /**
     * LOGIN
     */
    private void submitForm() {
        // The name is checked before the password, so with both blank only the name error shows.
        // The trimmed values go to Login, and the progress view shows while the request is queued.
        if (!validateName()) {
            return;
        }

        if (!validatePassword()) {
            return;
        }

        Login(regName.getText().toString().trim(), regPass.getText().toString().trim());
        showProgress(true);
        isReady = false;
    }

    private boolean validateName() {
        // A name that is blank after trimming sets an error on its layout and fails; otherwise the
        // layout's error is turned off. An exception from setError is only logged.
        if (regName.getText().toString().trim().isEmpty()) {
            try {
                inputLayoutName.setError("Bạn chưa nhập email hoặc số điện thoại");
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
            return false;
        } else {
            inputLayoutName.setErrorEnabled(false);
        }
        return true;
    }

    private boolean validatePassword() {
        // Same rule as validateName, applied to the trimmed password and its layout.
        if (regPass.getText().toString().trim().isEmpty()) {
            try {
                inputLayoutPass.setError("Bạn chưa nhập mật khẩu");
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
            return false;
        } else {
            inputLayoutPass.setErrorEnabled(false);
        }
        return true;
    }

    private static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void goCourseActivity() {
        Intent intent = new Intent(this, CourseActivity.class);
        startActivity(intent);
        finish();
    }
}
