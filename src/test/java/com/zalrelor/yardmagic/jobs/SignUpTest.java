/*
 * Drives the sign-up screens end to end against the backend and then checks what the backend
 * stored. Consumer sign-up goes from the sign-up panel into SignInActivity. Provider sign-up goes
 * from ProviderSignUp into ProviderPaymentActivity for the bank details, and that screen's result
 * is fed back to ProviderSignUp so both screens close. Each account uses a fresh e-mail from
 * uniqueEmail, and the stored user is read back by signing in with login or through the
 * email/check query.
 */
package com.zalrelor.yardmagic.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.core.request.DBHandler;
import com.zalrelor.yardmagic.login.ProviderPaymentActivity;
import com.zalrelor.yardmagic.login.ProviderSignUp;
import com.zalrelor.yardmagic.login.SignInActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 and 5: consumer and provider sign-up with e-mail; the sign-up checks and the phone check; a Google photo on the provider form. */
public class SignUpTest extends AccountTest {

    /**
     * Opens the consumer form the way the sign-up panel does. The panel's started intent must
     * carry request code 195, and that same intent builds the activity, so any extras the panel
     * sets reach the form.
     */
    private static SignInActivity consumerSignUp() {
        ShadowActivity.IntentForResult started = chooseOnSignUpPanel(startReady(), R.id.consumer);
        assertEquals(195, started.requestCode);
        return Robolectric.buildActivity(SignInActivity.class, started.intent).setup().get();
    }

    /**
     * The names are fixed as Ann Lee, and the other four fields take the given text, so a case can
     * leave a field empty or make the two passwords differ.
     */
    private static void fillConsumer(Activity a, String email, String password, String retyped, String phone) {
        type(a, R.id.firstName, "Ann");
        type(a, R.id.lastName, "Lee");
        type(a, R.id.email_edittext, email);
        type(a, R.id.password_edittext, password);
        type(a, R.id.retyePass, retyped);
        type(a, R.id.mobile, phone);
    }

    /**
     * Asks the backend whether an account has this e-mail; the tests read "1" as registered and
     * "0" as not. The address is URL-encoded so characters such as "@" or "+" reach the query
     * intact.
     */
    private static String found(String email) throws Exception {
        return backendGet("email/check?email=" + URLEncoder.encode(email, "UTF-8")).getString("found");
    }

    @Test
    public void consumerSignsUpWithEmailAndIsSignedIn() throws Exception {
        SignInActivity signUp = consumerSignUp();
        String email = uniqueEmail("ann");
        fillConsumer(signUp, email, PASSWORD, PASSWORD, "781-555-0199");
        click(signUp, R.id.next);
        // Signing up runs asynchronously, so the test waits for the form to finish. It must then
        // close with RESULT_OK, show the sign-in toast and leave a signed-in user in the local
        // database.
        waitFor("sign-in after sign-up", signUp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        assertEquals("You are now logged in.", ShadowToast.getTextOfLatestToast());
        assertTrue(DBHandler.getInstance(signUp).isUserLogin());
        assertEquals("1", found(email));
        JSONObject user = login(email, PASSWORD, 1).getJSONObject("user");
        // Joining the four fields into one string makes a single failure show every stored value
        // at once; type 1 is the type the login above asked for.
        assertEquals("Ann Lee 1 781-555-0199", user.getString("first_name") + " " + user.getString("last_name") + " " + user.getInt("user_type_id")
                + " " + user.getString("phone"));
    }

    @Test
    public void signUpChecksStopWrongEntriesWithTheirMessage() throws Exception {
        String taken = uniqueEmail("taken");
        // The taken address is registered first so the duplicate check has something to find; the
        // fresh one is never registered.
        account(1, taken);
        String fresh = uniqueEmail("fresh");
        // Each row holds the e-mail, the password, the retyped password, the phone and the
        // expected toast, and each row breaks one rule. For example, "abc12" has 5 characters, one
        // short of 6, and "61755501" has 8 digits instead of 10.
        String[][] cases = {
                {"", PASSWORD, PASSWORD, "", "Please complete all fields to continue the registration!"},
                {fresh, "", "", "", "Please complete all fields to continue the registration!"},
                {"ann@", PASSWORD, PASSWORD, "", "Please enter a valid email address."},
                {fresh, PASSWORD, "secret13", "", "The passwords do not match!"},
                {fresh, "abc12", "abc12", "", "The password must have at least 6 characters."},
                {taken, PASSWORD, PASSWORD, "", "This email address has already been registered!"},
                {fresh, PASSWORD, PASSWORD, "61755501", "Please enter a 10 digit phone number."},
        };
        // One form serves every row, and each row types all six fields again before submitting.
        SignInActivity signUp = consumerSignUp();
        for (String[] c : cases) {
            // Clearing the toasts first means the toast read below can only come from this row's
            // click. The assertion message names the row's inputs.
            ShadowToast.reset();
            fillConsumer(signUp, c[0], c[1], c[2], c[3]);
            click(signUp, R.id.next);
            assertEquals(c[0] + "/" + c[1] + "/" + c[2] + "/" + c[3], c[4], ShadowToast.getTextOfLatestToast());
        }
        // After the loop, no check may have let a sign-up through: the form stays open and the
        // fresh address is still unregistered.
        settle();
        assertFalse(signUp.isFinishing());
        assertEquals("0", found(fresh));
    }

    private static void typeAddress(Activity a) {
        type(a, R.id.addressL1, "12 Elm St");
        type(a, R.id.city, "Boston");
        type(a, R.id.state, "Massachusetts");
        type(a, R.id.zip, "02108");
    }

    /**
     * Unlike the consumer form, the provider form's request code is not checked; only the started
     * intent is used.
     */
    private static ProviderSignUp providerSignUp() {
        return Robolectric.buildActivity(ProviderSignUp.class, chooseOnSignUpPanel(startReady(), R.id.provider).intent).setup().get();
    }

    /** Signs up by e-mail with a photo and a bank account at the skill level (3, Professional: with a business, renamed on the bank form); answers the backend's user. */
    private static JSONObject providerSignsUpWithBankAccount(int skill) throws Exception {
        ProviderSignUp signUp = providerSignUp();
        // The picked photo must make the profile image visible before the rest of the form is
        // filled.
        pickPhoto(signUp, R.id.addPhoto);
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.profileImage).getVisibility());
        String email = uniqueEmail("pro");
        type(signUp, R.id.firstName, "Bo");
        type(signUp, R.id.lastName, "Reed");
        type(signUp, R.id.email_edittext, email);
        type(signUp, R.id.password_edittext, PASSWORD);
        type(signUp, R.id.retyePass, PASSWORD);
        ((Spinner) signUp.findViewById(R.id.skillLevel)).setSelection(skill);
        // Running the main looper delivers the spinner selection to the form before submit is
        // clicked.
        ShadowLooper.idleMainLooper();
        click(signUp, R.id.submit);
        // Only skill 3 opens the company form. Its business, licence, federal number and address
        // are filled and confirmed before the payment screen starts.
        if (skill == 3) {
            assertEquals(View.VISIBLE, signUp.findViewById(R.id.companyInfoLayout).getVisibility());
            type(signUp, R.id.business_name, "Reed Lawns");
            type(signUp, R.id.business_license, "L-77");
            type(signUp, R.id.federal_number, "123456789");
            typeAddress(signUp);
            click(signUp, R.id.confirm);
        }

        // The payment screen is built from the intent that ProviderSignUp started for a result,
        // and that same intent is used below to hand the result back.
        ShadowActivity.IntentForResult toPayment = shadowOf(signUp).getNextStartedActivityForResult();
        ProviderPaymentActivity payment = Robolectric.buildActivity(ProviderPaymentActivity.class, toPayment.intent).setup().get();
        // Choosing the bank option must fill the how-it-works list. Accepting it shows the detail
        // fields, which are found by their string-resource tags.
        click(payment, R.id.braintreePaymentBtn);
        assertTrue(((LinearLayout) payment.findViewById(R.id.howItWorksLayout)).getChildCount() > 0);
        click(payment, R.id.accept);
        View details = payment.findViewById(R.id.paymentInformation);
        // For skill 3, the address typed on the company form is already on the bank form, and the
        // business name is changed there; the professional test expects the changed name. Other
        // skills type the address here, with a second line.
        if (skill == 3) {
            assertEquals("12 Elm St", ((EditText) payment.findViewById(R.id.addressL1)).getText().toString());
            ((EditText) details.findViewWithTag(R.string.businessName)).setText("Reed Lawns Co");
        } else {
            typeAddress(payment);
            type(payment, R.id.addressL2, "Apt #4");
        }
        ((EditText) details.findViewWithTag(R.string.dateB)).setText("12051980");
        ((EditText) details.findViewWithTag(R.string.bankAccount)).setText("000123456789");
        ((EditText) details.findViewWithTag(R.string.routingNr)).setText("110000000");
        // Saving the details builds the summary asynchronously, and the save button exists only
        // once it is built, so the test waits for it before clicking.
        click(payment, R.id.saveDetails);
        waitFor("payment information", () -> payment.findViewById(R.id.save) != null);
        assertTrue(((LinearLayout) payment.findViewById(R.id.paymentInformation)).getChildCount() > 0);
        click(payment, R.id.save);
        // The final save registers and signs in, and the payment screen must close with RESULT_OK.
        waitFor("register and sign in", payment::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        // Robolectric does not pass results between activities by itself, so the payment result is
        // handed to ProviderSignUp here; that screen must then close with RESULT_OK too.
        shadowOf(signUp).receiveResult(toPayment.intent, Activity.RESULT_OK, null);
        assertTrue(signUp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());

        // Signing in with type 2 and checking user_type_id shows the account was stored with the
        // type the login asked for.
        JSONObject user = login(email, PASSWORD, 2).getJSONObject("user");
        assertEquals(2, user.getInt("user_type_id"));
        return user;
    }

    @Test
    public void professionalProviderSignsUpWithPhotoBusinessAndBankAccount() throws Exception {
        JSONObject user = providerSignsUpWithBankAccount(3);
        assertEquals(3, user.getInt("skill_level_id"));
        assertTrue(user.getInt("image_id") > 0);
        JSONObject business = user.getJSONObject("business");
        // The state typed as "Massachusetts" is stored as "MA", and is_business reads "1".
        assertEquals("Reed Lawns Co MA 1", business.getString("business_name") + " " + business.getString("state") + " " + business.getString("is_business"));
        assertEquals(42.36, business.getDouble("lat"), 0.01);
        // The date typed as "12051980" comes back as "12-05-1980". The city and the tax id are the
        // ones typed on the company form: Boston, and the federal number 123456789.
        JSONObject pay = user.getJSONObject("payment");
        assertEquals("bank 000123456789 110000000 12-05-1980 Boston 123456789", pay.getString("payment_type") + " " + pay.getString("account_number")
                + " " + pay.getString("routing_number") + " " + pay.getString("date_of_birth") + " " + pay.getString("city") + " " + pay.getString("tax_id"));
    }

    @Test
    public void experiencedProviderSignsUpWithBankAccount() throws Exception {
        // Skill 2 skips the company form, so the address is typed on the bank form.
        assertEquals(2, providerSignsUpWithBankAccount(2).getInt("skill_level_id"));
    }

    @Test
    public void providerFormShowsTheGooglePhoto() throws Exception {
        ProviderSignUp signUp = providerSignUp();
        click(signUp, R.id.googleButton);
        // The Google sign-in result is faked with a unique id from System.nanoTime, a fresh e-mail
        // and a photo URL pointing at a local picture file.
        shadowOf(signUp).receiveResult(shadowOf(signUp).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_ID, "g-" + System.nanoTime()).putExtra(GoogleSignInApi.EXTRA_EMAIL, uniqueEmail("g"))
                .putExtra(GoogleSignInApi.EXTRA_PHOTO_URL, JobSteps.picture("google").toURI().toString()));
        // Filling the form from the account hides the password field, so its GONE state marks that
        // the account data has been applied; the photo from the URL must then be visible.
        waitFor("the form filled from the account", () -> signUp.findViewById(R.id.password_edittext).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.profileImage).getVisibility());
    }
}
