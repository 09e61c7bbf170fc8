/*
 * Drives the cancel and rate screens end to end against the stub backend. Each test first creates
 * accounts and a job through backend calls made as other devices, then sets the signed-in session
 * and opens the screen the way the app opens it. It then taps through the screen and checks two
 * things: what the screen shows (dialogs, toasts, whether it is finishing) and what the backend
 * reports or holds for the job. tapReason and proceed are the shared steps of the two cancel
 * tests.
 */
package com.zalrelor.yardmagic.jobs;

import android.app.Activity;
import android.content.Intent;
import android.widget.*;

import com.zalrelor.yardmagic.AppTest;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static com.zalrelor.yardmagic.jobs.JobReviewTest.waitToast;
import static com.zalrelor.yardmagic.jobs.JobReviewTest.yes;
import static com.zalrelor.yardmagic.jobs.JobSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16 and 17: cancel a job with a reason (or an Other reason typed), and rate a job. */
public class CancelRateTest extends AppTest {

    /**
     * Clicks the row as a tap would, using the child view laid out at that position, so the
     * position must be among the rows drawn; the list is returned so the caller can read the
     * adapter's item text.
     */
    static ListView tapReason(CancelActivity screen, int position) {
        ListView reasons = screen.findViewById(R.id.listView);
        reasons.performItemClick(reasons.getChildAt(position), position, 0);
        return reasons;
    }

    /**
     * Presses the screen's send button, then confirms through yes, which first asserts that the
     * dialog asks exactly about cancelling this job.
     */
    static void proceed(CancelActivity screen) {
        screen.findViewById(R.id.button2).performClick();
        yes("Are you sure you want to cancel this job?");
    }

    @Test
    public void consumerCancelsWithAnOtherReasonTyped() throws Exception {
        JSONObject consumer = account(1, uniqueEmail("cons"));
        int job = post(consumer);
        session(consumer);
        JobReviewActivity review = review(consumer, job, true);
        review.findViewById(R.id.cancel).performClick();
        Intent asked = started(CancelActivity.class);
        CancelActivity screen = Robolectric.buildActivity(CancelActivity.class, asked).setup().get();

        proceed(screen);
        assertEquals("Please select a reason for the cancellation.", dialogMessage());
        // Other is taken as the last row, so with N reasons it is position N-1; the reason id the
        // backend keeps is that position plus one, as checked further down.
        int other = ((ListView) screen.findViewById(R.id.listView)).getCount() - 1;
        ListView reasons = tapReason(screen, other);
        ((EditText) screen.findViewById(R.id.otherEditText)).setText("Moving away");
        // Sending the typed words rewrites the Other row in place: its label, a space, a newline,
        // then the text, as the next assertion reads.
        screen.findViewById(R.id.sendText).performClick();
        assertEquals("Other \nMoving away", reasons.getAdapter().getItem(other));
        proceed(screen);
        waitToast("Your request has been sent.");
        assertTrue(screen.isFinishing());
        // The status comes from the job answer, while the reason id and the typed comment are read
        // from the stub's per-job fields through held.
        assertEquals(8, job(consumer, job).getInt("job_status_id"));
        assertEquals("" + (other + 1), held(job, "cancel_reason_id"));
        assertEquals("Moving away", held(job, "cancel_comment"));
        // The review closes with it.
        shadowOf(review).receiveResult(asked, Activity.RESULT_OK, null);
        assertTrue(review.isFinishing());
    }

    @Test
    public void providerGivesBackATakenJobWithAReason() throws Exception {
        JSONObject provider = account(2, uniqueEmail("prov"));
        // The provider takes the job with jobs/request before the session starts, so its review
        // offers Cancel on the edit button.
        int job = activeJob(42.36, -71.06);
        step(provider, job, "jobs/request");
        session(provider);
        JobReviewActivity review = review(provider, job, true);
        assertEquals("Cancel", text(review, R.id.edit));
        review.findViewById(R.id.edit).performClick();
        CancelActivity screen = Robolectric.buildActivity(CancelActivity.class, started(CancelActivity.class)).setup().get();

        // Row 1 is the second reason, so the id the backend keeps for it is 2, checked at the end.
        assertEquals("The payment is too low for this job", tapReason(screen, 1).getAdapter().getItem(1));
        proceed(screen);
        waitToast("Your request has been sent.");
        JSONObject back = job(provider, job);
        // Giving a taken job back leaves it at status 2 with provider_id 0, where the consumer's
        // cancel above left status 8.
        assertEquals(2, back.getInt("job_status_id"));
        assertEquals(0, back.getInt("provider_id"));
        assertEquals("2", held(job, "cancel_reason_id"));
    }

    @Test
    public void consumerRatesTheFinishedJob() throws Exception {
        JSONObject consumer = account(1, uniqueEmail("cons")), provider = account(2, uniqueEmail("prov"));
        int job = post(consumer);
        step(provider, job, "jobs/request");
        step(provider, job, "jobs/start");
        session(consumer);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RateActivity.class).putExtra("job_id", job);
        RateActivity rate = Robolectric.buildActivity(RateActivity.class, intent).setup().get();
        assertEquals("Rate your provider", text(rate, R.id.rateTitle));
        ((RatingBar) rate.findViewById(R.id.ratingBar1)).setRating(5);
        assertEquals("Excellent", text(rate, R.id.rateText));
        ((LinearLayout) rate.findViewById(R.id.answersLayout)).getChildAt(3).performClick();

        // Before the work is finished the backend refuses, and the screen stays for another try.
        rate.findViewById(R.id.submit).performClick();
        // The submit answer arrives asynchronously, so the test waits until the refusal dialog's
        // message matches before checking the screen.
        waitFor("the refusal", () -> dialogMessage().equals("The job can be rated once the work is finished."));
        assertFalse(rate.isFinishing());

        // Once the provider finishes the job, a second submit from the same screen succeeds; the
        // fourth answer tapped earlier is kept as High.
        step(provider, job, "jobs/finish");
        rate.findViewById(R.id.submit).performClick();
        waitToast("Thank you for your rating!");
        assertTrue(rate.isFinishing());
        assertEquals(5, job(consumer, job).getInt("rating_owner"));
        assertEquals("High", held(job, "rate_answer_owner"));
        // The provider's rating comes from users/providers with jobs_id[] escaped as %5B%5D; after
        // this single 5-star rating it reads 5.0.
        assertEquals("5.0", backendGet("users/providers?jobs_id%5B%5D=" + job).getJSONArray("providers")
                .getJSONObject(0).getString("rating"));
    }
}
