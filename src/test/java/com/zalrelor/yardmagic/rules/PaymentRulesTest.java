/*
 * Drives three payment rules: PaymentActivity's post button, CreditCardM.isDateValid and
 * Job.putParams. Results land in the shared static Data.job and Data.paramsJobs or in the message
 * of the latest alert dialog, which lastAlert reads. The amount test needs a signed-in session and
 * a payment screen that has received its client token, which the payment helper waits for. The
 * expiry test builds its accepted and refused dates from the current month, so it holds on any run
 * date. The putParams test only fills and clears Data.paramsJobs.
 */
package com.zalrelor.yardmagic.rules;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zalrelor.yardmagic.AppTest;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.JobReviewActivity;
import com.zalrelor.yardmagic.activities.PaymentActivity;
import com.zalrelor.yardmagic.core.controllers.CreditCardM;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.model.Job;
import com.zalrelor.yardmagic.jobs.JobSteps;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The payment screen's amount rules, the card expiry check and the job parameters of reposts and charity jobs. */
public class PaymentRulesTest extends AppTest {

    @Test
    public void amountIsRequiredForPaidJobsKeepsItsDollarAndIsZeroForAnEmptyDonation() throws Exception {
        // The session is set up before any payment screen exists, since each screen built by
        // payment() must obtain client_token1 before the test goes on.
        JobSteps.session(account(1, uniqueEmail("payer")));
        // Charity flag 0 makes this a paid job, where an empty amount is refused.
        PaymentActivity paid = payment(0);
        paid.findViewById(R.id.postJob).performClick();
        assertEquals("Please enter the amount you want to pay for this job.", lastAlert());
        // Refusing the amount stops before the Braintree fragment is created.
        assertNull(paid.braintreeFragment);

        TextView money = paid.findViewById(R.id.textView19);
        // A lone decimal point still counts as no amount.
        money.setText(".");
        // The alert is cleared so lastAlert has to find a dialog raised by this click, not the
        // earlier one.
        ShadowAlertDialog.reset();
        paid.findViewById(R.id.postJob).performClick();
        assertEquals("Please enter the amount you want to pay for this job.", lastAlert());
        money.setText("12.5");
        // The field is expected to put a dollar sign in front of the typed digits.
        assertEquals("$12.5", money.getText().toString());
        paid.findViewById(R.id.postJob).performClick();
        // The amount is stored with two decimals: 12.5 becomes 12.50.
        assertEquals("12.50", Data.job.getTotal());
        // With a valid amount and no card entered, the next refusal is the expiry check.
        assertEquals("Expiration date is not valid.", lastAlert());

        // Charity flag 1 makes this a donation, for which the amount may be left out.
        PaymentActivity charity = payment(1);
        ((TextView) charity.findViewById(R.id.textView19)).setText("$5");
        charity.findViewById(R.id.postJob).performClick();
        // A typed $5 is stored as 5.00, and a donation with an amount still goes through the card
        // expiry check.
        assertEquals("5.00", Data.job.getTotal());
        assertEquals("Expiration date is not valid.", lastAlert());
        ((TextView) charity.findViewById(R.id.textView19)).setText("$");
        // Only the dollar sign is left, so the donation has no amount.
        charity.findViewById(R.id.postJob).performClick();
        // An empty donation is posted with budget 0.0 and no payment_method, skipping the card
        // step.
        assertEquals("0.0", Data.paramsJobs.get("budget"));
        assertFalse(Data.paramsJobs.containsKey("payment_method"));
        // The review screen is awaited rather than checked once. peekNextStartedActivity reads
        // without removing, so repeated polls see the same intent.
        waitFor("the posted donation", () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(JobReviewActivity.class.getName());
        });
    }

    @Test
    public void expiryMustBeThisMonthOrLaterWithinTwentyYearsAsMonthSlashYear() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Calendar now = Calendar.getInstance();
        // Calendar months count from 0, hence the +1 to get 1 for January.
        int month = now.get(Calendar.MONTH) + 1, year = now.get(Calendar.YEAR);
        Calendar last = Calendar.getInstance();
        // This is one month before now. Run in January 2031 it gives 12/2030, so a change of year
        // is covered.
        last.add(Calendar.MONTH, -1);
        // The accepted forms are this month with a two- or four-digit year, January of next year,
        // and December twenty years ahead. In March 2030 these are 3/30, 3/2030, 01/31 and
        // 12/2050, so an unpadded month is allowed.
        String[] valid = {month + "/" + year % 100, month + "/" + year, "01/" + (year + 1) % 100, "12/" + (year + 20)};
        // The refused forms are last month, last December with a two-digit year, January
        // twenty-one years ahead, no slash, a one-digit year, a missing year and an empty string.
        String[] invalid = {(last.get(Calendar.MONTH) + 1) + "/" + last.get(Calendar.YEAR), "12/" + (year - 1) % 100,
                "01/" + (year + 21), "1230", "12/3", "12/", ""};
        for (String date : valid)
            assertTrue(date, CreditCardM.getInstance().isDateValid(date, a));
        for (String date : invalid) {
            // The alert is cleared per date, so lastAlert must find the alert this date raised.
            ShadowAlertDialog.reset();
            assertFalse(date, CreditCardM.getInstance().isDateValid(date, a));
            assertEquals("Expiration date is not valid.", lastAlert());
        }
    }

    @Test
    public void putParamsSendsTheRepostScheduleAndCharityFieldsOfTheJob() {
        Job job = new Job();
        job.setJobID(7);
        // A fixed repost timestamp that only repost type 1 is expected to send.
        job.setTimeRepost(1900000000L);
        job.setRepetitions(9);
        Map<Integer, String[]> sent = new HashMap<>();
        // Repost types 0 to 5 are each recorded as repost_type_id, timestamp, repetitions and
        // job_id, and an absent key reads as null.
        for (int repost = 0; repost <= 5; repost++) {
            job.setRepost(repost);
            // The map is cleared each round so the row shows only what this call added.
            Data.paramsJobs.clear();
            // With true, job_id is expected to stay out of the parameters.
            job.putParams(true);
            sent.put(repost, new String[]{Data.paramsJobs.get("repost_type_id"), Data.paramsJobs.get("timestamp"),
                    Data.paramsJobs.get("repetitions"), Data.paramsJobs.get("job_id")});
        }
        // Type 1 sends the timestamp and type 5 the repetitions; Arrays.toString prints absent
        // keys as null.
        assertEquals("[1, 1900000000, null, null]", Arrays.toString(sent.get(1)));
        assertEquals("[5, null, 9, null]", Arrays.toString(sent.get(5)));
        for (int repost : new int[]{0, 2, 3, 4})
            assertEquals("[" + repost + ", null, null, null]", Arrays.toString(sent.get(repost)));
        // Data.paramsJobs still holds the round for repost 5, and a job whose charity flag was
        // never set sends no charity fields.
        assertFalse(Data.paramsJobs.containsKey("charity_text"));

        job.setCharity_flag(1);
        job.setCharityText("9 Ash St");
        job.setName("Bo");
        job.setPhone("6175550102");
        Data.paramsJobs.clear();
        // With false, job_id is sent, here 7, along with the charity fields once charity_flag is
        // 1.
        job.putParams(false);
        assertEquals("7", Data.paramsJobs.get("job_id"));
        assertEquals("1", Data.paramsJobs.get("charity_flag"));
        assertEquals("9 Ash St|Bo|6175550102", Data.paramsJobs.get("charity_text") + "|"
                + Data.paramsJobs.get("charity_name") + "|" + Data.paramsJobs.get("charity_phone"));
    }

    private static PaymentActivity payment(int charity) {
        // A fresh Data.job with the wanted charity flag is put in place before the activity is
        // built, so each screen starts from a new job.
        Data.job = new Job();
        Data.job.setCharity_flag(charity);
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        // The helper returns only once the screen holds its client token.
        waitFor("payment token", () -> pay.client_token1 != null);
        return pay;
    }

    private static String lastAlert() {
        // This runs the main looper's pending tasks, so a dialog posted by the click exists before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Unless ShadowAlertDialog was reset first, the latest dialog may be one left from an
        // earlier step.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
