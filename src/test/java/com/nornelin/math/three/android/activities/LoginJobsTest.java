/*
 * Drives the login screen through Robolectric against the backend stub from TestSupport.backend(),
 * checking the password, social sign-in and recovery paths end to end. Each test builds activities
 * by hand and relays their results with receiveResult. A started intent is taken from a shadow and
 * the next activity is built from it, in the order the app would run them. Screens share state
 * through the static Globals.token and Globals.profile, which signedOut clears before every test,
 * and waitFor polls until network work has landed.
 */
package com.nornelin.math.three.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.MainActivity;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4, 7 and 8: log in with a password, with Facebook or Google, and forgot password. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @Before
    public void signedOut() {
        // Runs before each test, and again in the middle of the Facebook test; clearing both
        // statics is what makes the login screen start signed out.
        signedPackage();
        Globals.token = null;
        Globals.profile = null;
    }

    @Test
    public void passwordLoginGoesOnToMainWithTheProfileInTheDrawer() throws Exception {
        TestSupport.backend();
        // Collects each finished request for the header checks below; synchronized because the
        // listener and the test's reads may run on different threads.
        final List<Request<?>> sent = Collections.synchronizedList(new ArrayList<Request<?>>());
        // The listener is registered before any click, so the login and profile calls made by the
        // flow are all recorded.
        Globals.queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                sent.add(request);
            }
        });
        // FirstActivity -> parents -> the gate's "log in" -> LoginActivity
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        first.findViewById(R.id.parentsBtn).performClick();
        // The gate is started for a result, so its result has to be relayed to first by hand.
        IntentForResult toParents = shadowOf(first).getNextStartedActivityForResult();
        ParentsActivity parents = Robolectric.buildActivity(ParentsActivity.class, toParents.intent).setup().get();
        // goLogin sets the gate's result; relaying it to first is what makes first start
        // LoginActivity.
        parents.goLogin();
        shadowOf(first).receiveResult(toParents.intent, shadowOf(parents).getResultCode(), shadowOf(parents).getResultIntent());
        // started waits for the next start for result, pops it and asserts its request code, so a
        // start under any other code fails here.
        Intent toLogin = started(first, 13579);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();

        type(login, R.id.reg_phone_or_email, BackendStub.DEMO_USER);
        type(login, R.id.reg_password, BackendStub.DEMO_PASSWORD);
        login.findViewById(R.id.signin_button).performClick();
        // Finishing is the signal that the token and the profile have both arrived; waitFor polls
        // until isFinishing returns true.
        TestSupport.waitFor("login -> token -> profile", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(BackendStub.DEMO_USER_ID, Globals.token.getUserId());

        // The profile request carries the token and asks for a gzip body, which it reads unzipped.
        Request<?> profileRequest = null;
        // If several requests match the profile API prefix, the last one is kept.
        for (Request<?> r : sent) if (r.getUrl().startsWith(Helpers.PROFILE_API)) profileRequest = r;
        assertEquals(Globals.token.getTokenId(), profileRequest.getHeaders().get("tokenId"));
        assertEquals("gzip", profileRequest.getHeaders().get("Accept-Encoding"));

        // Relaying the login result is what lets FirstActivity move on to the course picker.
        shadowOf(first).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // FirstActivity has the course picked (course 12), then opens MainActivity.
        Intent toCourse = started(first, Helpers.COURSE_SELECT_RESULT_CODE);
        CourseActivity picker = Robolectric.buildActivity(CourseActivity.class, toCourse).setup().get();
        TestSupport.idle(1000);
        picker.findViewById(R.id.math_12_btn).performClick();
        shadowOf(first).receiveResult(toCourse, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The picker's result makes first start MainActivity with a plain start, not a start for
        // result, so getNextStartedActivity is used here rather than started.
        Intent toMain = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        // The drawer header shows the name from the profile that the backend returned for the demo
        // user.
        assertEquals("Nguyễn Minh Anh", ((TextView) main.findViewById(R.id.profileName)).getText().toString());
    }

    @Test
    public void emptyFieldsAreFlaggedAndAWrongPasswordShowsTheServersMessage() {
        TestSupport.backend();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextInputLayout nameLayout = login.findViewById(R.id.login_input_layout_name);
        TextInputLayout passLayout = login.findViewById(R.id.login_input_layout_pass);

        // With both fields empty, only the name layout gets an error and the password layout stays
        // clear.
        login.findViewById(R.id.signin_button).performClick();
        assertEquals("Bạn chưa nhập email hoặc số điện thoại", String.valueOf(nameLayout.getError()));
        assertNull(passLayout.getError());

        type(login, R.id.reg_phone_or_email, BackendStub.DEMO_USER);
        // A whitespace-only password counts as empty: its error is set, the name error is cleared,
        // and no toast shows that a request went out.
        type(login, R.id.reg_password, "   ");
        login.findViewById(R.id.signin_button).performClick();
        assertNull(nameLayout.getError());
        assertEquals("Bạn chưa nhập mật khẩu", String.valueOf(passLayout.getError()));
        assertNull(ShadowToast.getLatestToast());

        // The stand-in answers 400 with a gzipped {"Error","Message"}; the message is shown.
        type(login, R.id.reg_password, "654321");
        // A wrong but non-empty password passes the local checks, so the request goes out and the
        // failure comes back as a toast.
        login.findViewById(R.id.signin_button).performClick();
        TestSupport.waitFor("the server's message", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Mật khẩu không đúng, vui lòng thử lại.", toastText());
        // A rejection from the server clears the field error, keeps the screen open and leaves no
        // token.
        assertNull(passLayout.getError());
        assertFalse(login.isFinishing());
        assertNull(Globals.token);
    }

    @Test
    public void forgotPasswordOpensTheRecoveryPage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgot_button).performClick();
        // The recovery page is looked up on the application's shadow, as an ACTION_VIEW intent
        // whose data is the recovery URL.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Helpers.RECOVERY_URL, page.getDataString());
    }

    /**
     * The Facebook SDK runs here up to FacebookActivity, whose result the test hands back; its
     * Graph requests cannot reach Facebook here, so the test sets the Profile the SDK would fetch,
     * and from the Graph "me" answer on goes on as its callback does.
     */
    @Test
    public void facebookResultLeadsToOauthLogin() throws Exception {
        BackendStub backend = TestSupport.backend();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The click goes through the Facebook SDK, which starts FacebookActivity for a result.
        login.findViewById(R.id.face_button).performClick();
        TestSupport.idle(1000);
        Intent toFacebook = started(login, 64206);
        assertEquals("com.facebook.FacebookActivity", toFacebook.getComponent().getClassName());

        // The result handed back carries a new AccessToken, which the SDK stores as its current
        // token.
        shadowOf(login).receiveResult(toFacebook, Activity.RESULT_OK, facebookResult(toFacebook, "EAAB.fb-token-1"));
        assertEquals("EAAB.fb-token-1", AccessToken.getCurrentAccessToken().getToken());
        Profile.setCurrentProfile(new Profile("10150", "Bé", null, "Na", "Bé Na", null));
        // The Graph me call gets no answer, so the screen shows a connection toast and sets no
        // token.
        TestSupport.waitFor("the Graph me request", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Không thể kết nối với Facebook\nVui lòng thử lại.", toastText());
        assertNull(Globals.token);

        // OauthLogin gets the arguments the callback would pass: the SDK's token, the provider
        // name and the user id.
        login.OauthLogin(AccessToken.getCurrentAccessToken().getToken(), "Facebook", "10150");
        TestSupport.waitFor("OauthLogin -> profile", () -> Globals.profile != null);
        // The backend now holds an account for the returned user id, and the loaded profile
        // belongs to that id.
        assertNotNull(backend.account(Globals.token.getUserId()));
        assertEquals(Globals.token.getUserId(), Globals.profile.getUserId());
        // A new Facebook account has no name yet.
        assertEquals(ProfileActivity.class.getName(), started(login, 112).getComponent().getClassName());

        // Back on the screen with that Facebook login still there, the button logs in with its token at once.
        signedOut();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        again.findViewById(R.id.face_button).performClick();
        TestSupport.waitFor("OauthLogin -> profile", () -> Globals.profile != null);
        // Once more the account has no name, so ProfileActivity is started.
        assertEquals(ProfileActivity.class.getName(), started(again, 112).getComponent().getClassName());
    }

    /**
     * Google's sign-in screen is started and its result handed back; the access token comes from
     * Play services (GoogleAuthUtil), which does not exist here, so from the token on the test
     * goes on as processFinish does.
     */
    @Test
    public void googleSignInResultLeadsToOauthLogin() throws Exception {
        BackendStub backend = TestSupport.backend();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View social = login.findViewById(R.id.social_login);
        login.findViewById(R.id.google_button).performClick();
        TestSupport.idle(1000);
        // The social buttons stay hidden while Google sign-in is in progress.
        assertEquals(View.GONE, social.getVisibility());
        Intent toGoogle = started(login, 12321);
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", toGoogle.getComponent().getClassName());

        // Builds the signed-in account from JSON with an expiry one hour past now in seconds, so
        // it is not treated as expired; for example, with now at 1000 s the expiry is 4600.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g-42\",\"email\":\"be.an@gmail.example\","
                + "\"displayName\":\"Bé An\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600)
                + "\",\"obfuscatedIdentifier\":\"g-42\",\"grantedScopes\":[\"email\",\"profile\"]}");
        // The intent carries the account and a success status under the extra keys that the
        // sign-in result is read from.
        shadowOf(login).receiveResult(toGoogle, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        // RetrieveTokenTask gets no token without Play services; the sign-in stops and the buttons come back.
        TestSupport.waitFor("the token task", () -> social.getVisibility() == View.VISIBLE);
        assertEquals("Không thể kết nối với Google\nVui lòng thử lại.", toastText());
        assertNull(Globals.token);

        // Calls OauthLogin with a token string and the account id, as processFinish would once a
        // token came back.
        login.OauthLogin("ya29.google-token-1", "Google", account.getId());
        TestSupport.waitFor("OauthLogin -> profile", () -> Globals.profile != null);
        assertNotNull(backend.account(Globals.token.getUserId()));
        assertEquals(ProfileActivity.class.getName(), started(login, 112).getComponent().getClassName());
    }

    /* ------------------------------------------------------------------------------------------ */

    /** An installed app is always signed; LoginActivity logs its key hashes. */
    static void signedPackage() {
        // Gives the package a single signature, so code that reads PackageInfo.signatures finds a
        // non-empty array.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082")};
    }

    /** The activity the screen started for the given request code, once it has been started. */
    static Intent started(final Activity activity, int requestCode) {
        // peek leaves the start queued, so the get below pops the same entry; waitFor polls until
        // a start for result appears.
        TestSupport.waitFor("a start for result " + requestCode, () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        // A mismatch means the screen started something under a different request code.
        assertEquals(requestCode, next.requestCode);
        return next.intent;
    }

    /**
     * Sets the field text directly, without key events.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String toastText() {
        // Reads the message from the toast's custom view through toast_mes_text, not from a plain
        // toast text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_mes_text)).getText().toString();
    }

    /** What FacebookActivity hands back for a granted login: a LoginClient.Result for the request it got. */
    private static Intent facebookResult(Intent toFacebook, String token) throws Exception {
        // The result has to carry the same request the SDK sent, so it is taken from the bundle in
        // the start intent.
        Parcelable request = toFacebook.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "10150",
                Arrays.asList("email", "public_profile"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // Fields are written in a fixed order for the Result CREATOR to read back: a code name,
        // the token, two null strings, the request, then two ints.
        Parcel parcel = Parcel.obtain();
        parcel.writeString("SUCCESS");
        parcel.writeParcelable(accessToken, 0);
        parcel.writeString(null);
        parcel.writeString(null);
        parcel.writeParcelable(request, 0);
        parcel.writeInt(0);
        parcel.writeInt(0);
        // Rewinds the parcel so the CREATOR starts reading at the first field.
        parcel.setDataPosition(0);
        // The Result class is reached by reflection through its public static CREATOR field.
        Parcelable.Creator<?> creator = (Parcelable.Creator<?>) Class.forName("com.facebook.login.LoginClient$Result")
                .getField("CREATOR").get(null);
        Parcelable result = (Parcelable) creator.createFromParcel(parcel);
        // The parcel is recycled once the result has been built from it.
        parcel.recycle();
        // The result goes back under the key that the Facebook login fragment reads when the
        // activity result arrives.
        return new Intent().putExtra("com.facebook.LoginFragment:Result", result);
    }
}
