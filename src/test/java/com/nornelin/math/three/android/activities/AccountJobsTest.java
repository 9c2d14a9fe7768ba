/*
 * Replays the account flows of the app against the backend stub by chaining Robolectric activities
 * by hand. Each test builds LoginActivity, clicks, and reads the Intent it started with started().
 * It then builds the next screen from that Intent and feeds the screen's result back with
 * handBack, in place of the system's activity-result round trip. Globals.token and Globals.profile
 * are static state: they are cleared before each test and read afterwards to check what sign-up,
 * sign-in, logout or expiry left behind. The withText helpers locate views by their shown label
 * where a test clicks something without an id.
 */
package com.nornelin.math.three.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.accountkit.ui.AccountKitActivity;
import com.google.gson.Gson;
import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.MainActivity;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.TestSupport;
import com.nornelin.math.three.android.objects.Token;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.backend.BackendStub;

import static com.nornelin.math.three.android.activities.LoginJobsTest.started;
import static com.nornelin.math.three.android.activities.LoginJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5, 6 and 9: sign up (also through Account Kit), complete the profile, log out; token expiry. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void signedOut() {
        LoginJobsTest.signedPackage();
        // Globals keeps the token and profile in static fields that outlive a test, so both are
        // cleared here so that each test begins with no signed-in user.
        Globals.token = null;
        Globals.profile = null;
    }

    @Test
    public void signUpCompleteTheProfileAndTheNewAccountLogsIn() {
        // backend() starts and resets the backend to its seeded data, so the account this test
        // signs up does not already exist.
        TestSupport.backend();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register_button).performClick();
        // started(login, 113) returns the Intent login launched under request code 113.
        // SignUpActivity is built from it, so it sees exactly the extras login sent.
        Intent toSignUp = started(login, 113);
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, toSignUp).setup().get();
        type(signUp, R.id.signup_account, "be.moi@example.com");
        type(signUp, R.id.signup_password, "matkhau1");
        signUp.findViewById(R.id.signup_button).performClick();
        // handBack waits for sign-up to finish with RESULT_OK, then delivers that result to
        // login's onActivityResult, which is what moves login on to its next start.
        handBack(login, toSignUp, signUp);

        // The new account has neither a name nor a birthday: the profile screen comes first.
        Intent toProfile = started(login, 112);
        // The profile screen is told it was opened from login through the GoFrom extra.
        assertEquals("Login", toProfile.getStringExtra("GoFrom"));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, toProfile).setup().get();
        type(profile, R.id.profile_name, "Bé Mới");
        ((DatePicker) profile.findViewById(R.id.profile_birthday)).updateDate(2015, 5, 1);
        ((RadioGroup) profile.findViewById(R.id.profile_gender)).check(R.id.profile_gender_female);
        profile.findViewById(R.id.profile_save_button).performClick();
        handBack(login, toProfile, profile);
        // After the profile result, login reads the profile again before finishing. waitFor keeps
        // running the main looper until the finish happens.
        TestSupport.waitFor("the profile read again", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("", shadowOf(login).getResultIntent().getStringExtra("userType"));

        // The new account logs in with its password, and its profile is complete now.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A second LoginActivity is built because the first one has already finished.
        type(again, R.id.reg_phone_or_email, "be.moi@example.com");
        type(again, R.id.reg_password, "matkhau1");
        again.findViewById(R.id.signin_button).performClick();
        TestSupport.waitFor("login", again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals("Bé Mới", Globals.profile.getName());
        // The female radio button was checked on the profile screen, and the saved gender reads
        // back as 0.
        assertEquals(0, Globals.profile.getGender());
    }

    @Test
    public void accountKitPhoneAndEmailRoutesSignUpTheVerifiedAccount() {
        TestSupport.backend();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.reg_phone_or_email, "0912345678");
        // The phone sign-up button is found by its label, because this route is clicked without an
        // id.
        withText(login, "Đăng ký bằng số điện thoại").performClick();
        // The Account Kit activity started under APP_PHONE_REQUEST_CODE is confirmed, and its
        // result makes login start sign-up with the verified number.
        Intent toSignUp = verifyInAccountKit(login, started(login, LoginActivity.APP_PHONE_REQUEST_CODE));
        assertEquals("0912345678", toSignUp.getStringExtra("Account"));
        assertEquals("sms", toSignUp.getStringExtra("Type"));
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, toSignUp).setup().get();
        EditText account = signUp.findViewById(R.id.signup_account);
        assertEquals("0912345678", account.getText().toString());
        // The verified number is prefilled and locked, so the user cannot change the account they
        // just verified.
        assertFalse(account.isEnabled());
        type(signUp, R.id.signup_password, "matkhau2");
        signUp.findViewById(R.id.signup_button).performClick();
        handBack(login, toSignUp, signUp);
        // As with the plain sign-up, the new account has no name or birthday, so the profile start
        // follows. By then Globals.profile already holds the verified mobile.
        started(login, 112);
        assertEquals("0912345678", Globals.profile.getMobile());

        // The email route runs on the same login activity once the phone route is done.
        type(login, R.id.reg_phone_or_email, "be.thu@example.com");
        withText(login, "Đăng ký bằng email").performClick();
        toSignUp = verifyInAccountKit(login, started(login, LoginActivity.APP_EMAIL_REQUEST_CODE));
        assertEquals("be.thu@example.com", toSignUp.getStringExtra("Account"));
        assertEquals("email", toSignUp.getStringExtra("Type"));
    }

    /** The profile check: a name without a birthday still asks for the profile, again until it is saved. */
    @Test
    public void aProfileWithoutABirthdayIsAskedForUntilSaved() throws Exception {
        TestSupport.backend();
        // The account is created directly over HTTP with a URL-encoded form. It is signed up and
        // then given only a name, so it has a name but no birthday.
        Token token = new Gson().fromJson(TestSupport.http("POST", Helpers.SIGNUP_API, "UserName=be.ba%40example.com&Password=matkhau3"), Token.class);
        TestSupport.http("POST", Helpers.PROFILE_API + "?tokenId=" + token.getTokenId(), "Name=B%C3%A9+Ba");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.reg_phone_or_email, "be.ba@example.com");
        type(login, R.id.reg_password, "matkhau3");
        login.findViewById(R.id.signin_button).performClick();
        Intent toProfile = started(login, 112);
        assertEquals("Bé Ba", Globals.profile.getName());

        // Cancelling the profile screen does not let login finish; login starts the profile screen
        // again.
        shadowOf(login).receiveResult(toProfile, Activity.RESULT_CANCELED, null);
        started(login, 112);
        assertFalse(login.isFinishing());
    }

    @Test
    public void logOutFromTheDrawerResetsTheUserAndOpensFirst() {
        TestSupport.backend();
        // signIn saves the token and profile to Globals and to files, with course 12.
        TestSupport.signIn(BackendStub.DEMO_USER, BackendStub.DEMO_PASSWORD);
        MainActivity main = startMain();
        // The user's records file for course 12 appears once MainActivity has stored what it
        // fetched.
        File userCourses = new File(main.getFilesDir(), "math_three_user_courses12.json");
        TestSupport.waitFor("the user's records kept", userCourses::exists);
        // flushSaves drains queued writes, so the file checks made after logout see the final
        // state.
        TestSupport.flushSaves();

        ((NavigationView) main.findViewById(R.id.nav_view_main)).getMenu().performIdentifierAction(R.id.nav_login_logout, 0);
        // Logout finishes only after the 250 ms of looper time given here has run.
        TestSupport.idle(250);
        assertTrue(main.isFinishing());
        Intent toFirst = shadowOf(main).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), toFirst.getComponent().getClassName());
        assertNull(Globals.token);
        assertNull(Globals.profile);
        assertFalse(userCourses.exists());
        assertFalse(new File(main.getFilesDir(), "profile_math_three.json").exists());
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class, toFirst).setup().get();
        assertEquals(View.VISIBLE, first.findViewById(R.id.parentsBtn).getVisibility());
    }

    @Test
    public void anExpiredTokenSignsTheUserOut() {
        // The reset backend is kept so that its tokens can be expired in the second half of the
        // test.
        BackendStub backend = TestSupport.backend();
        // The saved token's own expiry has passed: Globals.tokenIsExpired signs out at once (and the
        // video list read from the cache meanwhile sends no request without a token).
        TestSupport.signIn(BackendStub.DEMO_USER, BackendStub.DEMO_PASSWORD);
        // Only the in-memory token is changed, before MainActivity starts. Main finishes during
        // setup(), so no waitFor is needed.
        Globals.token.setExpiredOn("2020-01-01T00:00:00");
        MainActivity main = startMain();
        assertTrue(main.isFinishing());
        assertEquals(FirstActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(Globals.profile);

        // The server has ended the session: usercourses answers IsAuthenticated false.
        TestSupport.signIn(BackendStub.DEMO_USER, BackendStub.DEMO_PASSWORD);
        // From here the server rejects the demo user's token. Main finishes only after its request
        // returns, hence the waitFor.
        backend.expireTokens(BackendStub.DEMO_USER_ID);
        main = startMain();
        TestSupport.waitFor("sign-out", main::isFinishing);
        assertEquals(FirstActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(Globals.profile);
    }

    /* ------------------------------------------------------------------------------------------ */

    private static MainActivity startMain() {
        // Course 12 matches the course id that TestSupport.signIn sets on the profile.
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("courseIdFromSplash", 12)).setup().get();
    }

    /** Waits until the screen finishes with RESULT_OK and hands its result back to the one that started it. */
    private static void handBack(Activity caller, Intent started, Activity screen) {
        // The wait is needed because screens that finish after a network reply finish only once
        // the looper has run.
        TestSupport.waitFor(screen.getClass().getSimpleName() + " to finish", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The screen's own result code and Intent are forwarded unchanged, just as the system
        // would deliver them.
        shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Confirms the number or email in the Account Kit stand-in as entered; returns the SignUpActivity start. */
    private static Intent verifyInAccountKit(LoginActivity login, Intent toKit) {
        // Account Kit is built from the Intent login started, so it holds the phone number or
        // email typed on login.
        AccountKitActivity kit = Robolectric.buildActivity(AccountKitActivity.class, toKit).setup().get();
        withText(kit, "Tiếp tục").performClick();
        handBack(login, toKit, kit);
        // Sign-up is always started under request code 113 after verification, on either route.
        return started(login, 113);
    }

    private static View withText(Activity activity, String text) {
        // The search starts at the decor view, so it covers the whole window, dialogs excluded.
        View view = withText(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view shows " + text);
        return view;
    }

    private static View withText(View view, String text) {
        // contentEquals compares against the CharSequence, spans and all. The search is
        // depth-first and returns the first match in child order, or null when nothing matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
