/*
 * Drives the profile screen end to end against the backend. Each test signs an account in, reaches
 * the profile through the map screen's menu, edits fields and saves, then signs in again through
 * the backend to read what was stored. openProfile builds the screen from the intent that the menu
 * click starts. saveAndWait clears earlier toasts and dialogs before each save, so the wait ends
 * only on that save's answer. The consumer test saves three times on one screen, and the provider
 * test goes on into the payment screen that the profile starts for a result.
 */
package com.zalrelor.yardmagic.jobs;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.MainActivity;
import com.zalrelor.yardmagic.activities.ProfileActivity;
import com.zalrelor.yardmagic.login.ProviderPaymentActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: the profile's changes are saved to the backend. */
public class ProfileTest extends AccountTest {

    /**
     * Toast text that a successful save shows; both tests compare against it.
     */
    private static final String UPDATED = "Your profile has been updated.";

    /** Signs the account in on the device and opens "Manage profile" from the map screen's menu. */
    private static ProfileActivity openProfile(int userType, String email) throws Exception {
        signedInOnDevice(account(userType, email), email);
        MainActivity main = startReady();
        click(main, R.id.menuButton);
        ListView menu = main.findViewById(R.id.menu_list);
        // Stays -1 if no row reads Manage profile, and getView is then asked for an invalid
        // position; if several rows match, the last one wins.
        int row = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if ("Manage profile".equals(menu.getAdapter().getItem(i)))
                row = i;
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
        // Under Robolectric the menu click only records the intent it started, so the profile
        // screen is built from that intent by hand.
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ProfileActivity.class, started).setup().get();
    }

    private static void saveAndWait(ProfileActivity profile, int saveButton, String what) {
        // Without these resets, a toast or dialog left by an earlier save would end the wait at
        // once, before this save had answered.
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        click(profile, saveButton);
        // Either outcome ends the wait: a toast on success, or an alert dialog when the backend
        // refuses.
        waitFor(what, () -> ShadowToast.getTextOfLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void consumerChangesNamesPhotoAndPasswordWhichMustMatchTheOldOne() throws Exception {
        String email = uniqueEmail("prof");
        ProfileActivity profile = openProfile(1, email);
        type(profile, R.id.firstName, "Nia");
        type(profile, R.id.lastName, "Park");
        pickPhoto(profile, R.id.changeImg);
        saveAndWait(profile, R.id.next, "names and photo saved");
        assertEquals(UPDATED, ShadowToast.getTextOfLatestToast());

        type(profile, R.id.password_edittext, "not-the-old-one");
        type(profile, R.id.retyePass, "newpass99");
        // The current password field holds a wrong value, so the backend refuses the change.
        saveAndWait(profile, R.id.next, "the backend's refusal");
        assertEquals("Your current password is incorrect.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Signing in with the new password still fails, which shows the refused save left the
        // password as it was.
        assertEquals("error", login(email, "newpass99", 1).getString("status"));

        // The last name changes in the same save as the password, so the stored names should then
        // read Nia Lund.
        type(profile, R.id.password_edittext, PASSWORD);
        type(profile, R.id.retyePass, "newpass99");
        type(profile, R.id.lastName, "Lund");
        saveAndWait(profile, R.id.next, "new password saved");
        assertEquals(UPDATED, ShadowToast.getTextOfLatestToast());
        // The old password now fails and the new one succeeds.
        assertEquals("error", login(email, PASSWORD, 1).getString("status"));
        JSONObject user = login(email, "newpass99", 1).getJSONObject("user");
        assertEquals("Nia Lund", user.getString("first_name") + " " + user.getString("last_name"));
        // A positive image id shows that the picked photo was stored with the account.
        assertTrue(user.getInt("image_id") > 0);
    }

    @Test
    public void providerBecomesProfessionalWithCompanyInformationAndPayPal() throws Exception {
        String email = uniqueEmail("provprof");
        ProfileActivity profile = openProfile(2, email);
        ((Spinner) profile.findViewById(R.id.skillLevel)).setSelection(3);
        // Runs the work the spinner selection posted to the main thread; position 3 is later read
        // back as skill_level_id 3.
        ShadowLooper.idleMainLooper();
        click(profile, R.id.companyInfo);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.companyInfoLayout).getVisibility());
        type(profile, R.id.business_name, "Park Gardens");
        type(profile, R.id.business_license, "L-9");
        type(profile, R.id.federal_number, "987654321");
        type(profile, R.id.addressL1, "4 Oak St");
        type(profile, R.id.city, "Boston");
        type(profile, R.id.state, "MA");
        type(profile, R.id.zip, "02110");
        click(profile, R.id.confirm);
        // Confirm closes the company panel, and the payment screen later shows the address typed
        // here.
        assertEquals(View.GONE, profile.findViewById(R.id.companyInfoLayout).getVisibility());

        click(profile, R.id.paymentMethod);
        // Choosing a payment method first asks for confirmation; its positive button starts the
        // payment screen for a result.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult toPayment = shadowOf(profile).getNextStartedActivityForResult();
        ProviderPaymentActivity payment = Robolectric.buildActivity(ProviderPaymentActivity.class, toPayment.intent).setup().get();
        click(payment, R.id.payPalPaymentBtn);
        click(payment, R.id.accept);
        // The address typed in the company panel reaches the payment screen already filled in.
        assertEquals("4 Oak St", ((EditText) payment.findViewById(R.id.addressL1)).getText().toString());
        type(payment, R.id.firstName, "Nia");
        type(payment, R.id.lastName, "Park");
        type(payment, R.id.email_edittext, "paypal." + email);
        click(payment, R.id.saveDetails);
        // Polls until the screen has a view with the save id, which appears once the details are
        // saved.
        waitFor("payment information", () -> payment.findViewById(R.id.save) != null);
        click(payment, R.id.save);
        // Polls until the payment screen finishes; only then is the update toast expected.
        waitFor("saved", payment::isFinishing);
        assertEquals(UPDATED, ShadowToast.getTextOfLatestToast());

        JSONObject user = login(email, PASSWORD, 2).getJSONObject("user");
        assertEquals(3, user.getInt("skill_level_id"));
        JSONObject business = user.getJSONObject("business");
        // City is typed but not compared, and is_business reads 1 after the company panel was
        // confirmed.
        assertEquals(Arrays.asList("Park Gardens", "L-9", "987654321", "4 Oak St", "MA", "02110", "1"), Arrays.asList(
                business.getString("business_name"), business.getString("business_license"), business.getString("federal_number"),
                business.getString("line1"), business.getString("state"), business.getString("zip"), business.getString("is_business")));
        JSONObject pay = user.getJSONObject("payment");
        // Joining type and e-mail with a space checks both in one assertion, for example paypal
        // followed by paypal. and the account's e-mail.
        assertEquals("paypal paypal." + email, pay.getString("payment_type") + " " + pay.getString("email"));
    }
}
