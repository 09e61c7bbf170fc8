/*
 * Tests e-mail sign-in, social sign-up and password reset through the screens against the backend.
 * signInScreen opens the sign-in screen from the map screen's sign-up panel and keeps the request
 * in toSignIn. signInWithEmail later uses that request to hand the result back to the same map
 * screen. social plays the Google or Facebook screen by answering its started request with an
 * account intent. signUpThenSignIn uses social first to register through the consumer form and
 * then, after signing out, to sign in. dialogMessage reads the latest alert, and each error check
 * waits for it to be non-null.
 */
package com.zalrelor.yardmagic.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.MainActivity;
import com.zalrelor.yardmagic.login.ForgotPasswordActivity;
import com.zalrelor.yardmagic.login.SignInActivity;
import com.zalrelor.yardmagic.stub.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 to 9: sign in with e-mail, Google and Facebook, and forgot password; the backend's errors shown. */
public class SignInTest extends AccountTest {

    /**
     * Set by each signInScreen call and read by signInWithEmail; being static, it holds the
     * request of the screen opened last.
     */
    private static ShadowActivity.IntentForResult toSignIn;

    /** The sign-in screen as the map screen's sign-up panel opens it. */
    private static SignInActivity signInScreen(MainActivity main) {
        // Keeps the request so its result can be fed back to the map screen that made it.
        toSignIn = chooseOnSignUpPanel(main, R.id.signIn);
        return Robolectric.buildActivity(SignInActivity.class, toSignIn.intent).setup().get();
    }

    /**
     * The consumer choice on the same panel opens the sign-in screen as a sign-up form.
     */
    private static SignInActivity consumerSignUpScreen() {
        return Robolectric.buildActivity(SignInActivity.class, chooseOnSignUpPanel(startReady(), R.id.consumer).intent).setup().get();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown, so callers can wait for one.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Signs in with e-mail on the sign-in screen and hands its result back to the map screen. */
    private static MainActivity signInWithEmail(int userType, int button) throws Exception {
        String email = uniqueEmail("user");
        account(userType, email);
        MainActivity main = startReady();
        SignInActivity signIn = signInScreen(main);
        type(signIn, R.id.email_edittext, email);
        type(signIn, R.id.password_edittext, PASSWORD);
        // button picks the consumer or the provider sign-in, matching the account type created
        // above.
        click(signIn, button);
        waitFor("sign-in", signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals("You are now logged in.", ShadowToast.getTextOfLatestToast());
        // The sign-in screen's result is passed to the map screen by hand, and the map screen then
        // switches to its signed-in views.
        shadowOf(main).receiveResult(toSignIn.intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, main.signUp.getVisibility());
        assertEquals(View.VISIBLE, main.menuButton.getVisibility());
        // The token the app now holds is the backend's.
        assertEquals("ok", backend("payment-token", "access_token", ActivityController.user.getAccessToken(),
                "user_id", "" + ActivityController.user.getUser_id()).getString("status"));
        return main;
    }

    @Test
    public void consumerSignsInWithEmailAndTheMapSwitchesToSignedIn() throws Exception {
        MainActivity main = signInWithEmail(1, R.id.consumerSignin);
        // A consumer sees the right button, and the map loads from users/providers.
        assertFalse(ActivityController.isProvider);
        assertEquals(View.VISIBLE, main.rightButton.getVisibility());
        assertEquals("users/providers", main.path);
    }

    @Test
    public void providerSignsInWithEmailAndTheMapSwitchesToProviderViews() throws Exception {
        MainActivity main = signInWithEmail(2, R.id.providerSignin);
        // A provider loses the right and pin buttons, and the map loads from jobs/get.
        assertTrue(ActivityController.isProvider);
        assertEquals(View.GONE, main.rightButton.getVisibility());
        assertEquals(View.GONE, main.pinButton.getVisibility());
        assertEquals("jobs/get", main.path);
    }

    @Test
    public void wrongPasswordShowsTheBackendsMessage() throws Exception {
        String email = uniqueEmail("wrong");
        account(1, email);
        SignInActivity signIn = signInScreen(startReady());
        type(signIn, R.id.email_edittext, email);
        type(signIn, R.id.password_edittext, "not-the-password");
        click(signIn, R.id.consumerSignin);
        // The error arrives as a dialog, and the screen stays open for another try.
        waitFor("the error", () -> dialogMessage() != null);
        assertEquals("Incorrect e-mail or password.", dialogMessage());
        assertFalse(signIn.isFinishing());
    }

    /** Taps the Google or Facebook button and returns the account the service's screen gives back. */
    private static void social(SignInActivity screen, int button, Intent account) {
        click(screen, button);
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        // The Facebook button must start its login action; any other button is checked against
        // Google's sign-in action.
        assertEquals(button == R.id.fbButton ? LoginManager.ACTION_LOGIN : GoogleSignInApi.ACTION_SIGN_IN, asked.intent.getAction());
        // The account intent stands as the service screen's answer, and settle lets the app finish
        // handling it.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, account);
        settle();
    }

    /** Signs up with the account on the consumer sign-up form it fills, then signs in with it on a signed-out device. */
    private void signUpThenSignIn(int button, Intent account, String email, String loginType, String token) throws Exception {
        SignInActivity signUp = consumerSignUpScreen();
        social(signUp, button, account);
        TextView emailField = signUp.findViewById(R.id.email_edittext);
        // The form is filled from the account after the answer arrives, so the e-mail field is
        // polled.
        waitFor("the form filled from the account", () -> email.equals(emailField.getText().toString()));
        assertEquals("Gil Moss", ((TextView) signUp.findViewById(R.id.firstName)).getText() + " "
                + ((TextView) signUp.findViewById(R.id.lastName)).getText());
        // A social account needs no password, so that field is hidden.
        assertEquals(View.GONE, signUp.findViewById(R.id.password_edittext).getVisibility());
        click(signUp, R.id.next);
        waitFor("registered and signed in", signUp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        // The backend finds the new user by the service's account id, sent as token, together with
        // the login type: 1 for Google and 2 for Facebook in the tests below.
        JSONObject user = backend("users/login", "token", token, "login_type_id", loginType).getJSONObject("user");
        assertEquals("Gil Moss " + email, user.getString("first_name") + " " + user.getString("last_name") + " " + user.getString("email"));

        signedOut();
        SignInActivity signIn = signInScreen(startReady());
        if (button == R.id.fbButton) {
            // A Facebook account without an e-mail is refused in a dialog and the screen stays
            // open; the real account then signs in on the same screen.
            social(signIn, button, new Intent().putExtra(LoginManager.EXTRA_ID, "fb-x").putExtra(LoginManager.EXTRA_NAME, "No Mail"));
            assertTrue(dialogMessage().startsWith("We were unable to get your email address."));
            assertFalse(signIn.isFinishing());
        }
        social(signIn, button, account);
        waitFor("signed in", signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // The signed-in user is the one the sign-up created.
        assertEquals(user.getInt("id"), ActivityController.user.getUser_id());
    }

    @Test
    public void googleSignUpThenSignIn() throws Exception {
        // nanoTime makes the service's account id differ from one run to the next.
        String email = uniqueEmail("g"), id = "g-" + System.nanoTime();
        signUpThenSignIn(R.id.googleButton, new Intent().putExtra(GoogleSignInApi.EXTRA_ID, id)
                .putExtra(GoogleSignInApi.EXTRA_EMAIL, email).putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "Gil Moss"), email, "1", id);
    }

    /** Also: a Facebook account without e-mail is told why it cannot sign in. */
    @Test
    public void facebookSignUpThenSignIn() throws Exception {
        String email = uniqueEmail("fb"), id = "fb-" + System.nanoTime();
        signUpThenSignIn(R.id.fbButton, new Intent().putExtra(LoginManager.EXTRA_ID, id).putExtra(LoginManager.EXTRA_NAME, "Gil Moss")
                .putExtra(LoginManager.EXTRA_EMAIL, email).putExtra(LoginManager.EXTRA_PICTURE_URL, BackendServer.start() + "no-picture"), email, "2", id);
    }

    @Test
    public void forgotPasswordForKnownAndUnknownEmail() throws Exception {
        String email = uniqueEmail("forgot");
        account(1, email);
        SignInActivity signIn = signInScreen(startReady());
        click(signIn, R.id.forgot_password);
        Intent started = shadowOf(signIn).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), started.getComponent().getClassName());
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, started).setup().get();
        type(forgot, R.id.email_reset, email);
        click(forgot, R.id.resetPasswordButton);
        waitFor("the answer", () -> dialogMessage() != null);
        assertEquals("We sent you an email with instructions for resetting your password.", dialogMessage());
        // Removes the first answer's dialog so that the wait below ends only on the second answer.
        ShadowAlertDialog.reset();
        type(forgot, R.id.email_reset, uniqueEmail("nobody"));
        click(forgot, R.id.resetPasswordButton);
        waitFor("the error", () -> dialogMessage() != null);
        assertEquals("No account is registered with this e-mail address.", dialogMessage());
    }
}
