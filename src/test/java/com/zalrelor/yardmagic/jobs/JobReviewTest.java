/*
 * Opens the job review for a consumer's job in each status the tests set up (draft, active,
 * cancelled, payment requested). It checks the label, the buttons offered, and what each button
 * does at the backend. Jobs are made and moved through JobSteps calls before session signs the
 * device in, and review builds the screen from the backend's copy of the job. yes and waitToast
 * are shared with the cancel and rate tests: yes asserts the dialog's text before pressing its
 * positive button, and waitToast waits until the latest toast has the given text.
 */
package com.zalrelor.yardmagic.jobs;

import android.app.AlertDialog;
import android.content.Intent;

import com.zalrelor.yardmagic.AppTest;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.zalrelor.yardmagic.jobs.JobSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: the consumer's job review, by status. */
public class JobReviewTest extends AppTest {

    /** Answers Yes to the question shown. */
    static void yes(String question) {
        assertEquals(question, dialogMessage());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static void waitToast(String text) {
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void draftIsEditedPostedOrDeleted() throws Exception {
        JSONObject consumer = account(1, uniqueEmail("cons"));
        // published 0 leaves both jobs as drafts; the first is then posted and the second deleted.
        int draft = post(consumer, "published", "0"), other = post(consumer, "published", "0");
        session(consumer);

        JobReviewActivity review = review(consumer, draft, true);
        assertEquals("draft", text(review, R.id.label));
        review.findViewById(R.id.edit).performClick();
        assertTrue(started(AddressConfirmation.class).getBooleanExtra("edit", false));
        assertEquals("Post job", review.variableButton.getText().toString());
        // For a draft the variable button posts the job; afterwards the app opens the Jobs list
        // and the backend reports status 2.
        review.variableButton.performClick();
        waitToast("Your job was successfully posted!");
        Intent jobs = started(JobHistoryActivity.class);
        assertEquals("Jobs", jobs.getStringExtra("screen"));
        assertEquals(2, job(consumer, draft).getInt("job_status_id"));
        // The local copy holds the posted job as active (issue 20).
        assertEquals("active", text(JobListTest.row(offline(() -> list(jobs)), draft), R.id.label));

        // For a draft the cancel button reads Delete. After the deletion, jobs/get for that id
        // answers with status error instead of a job, so job() cannot be used to check it.
        JobReviewActivity second = review(consumer, other, true);
        assertEquals("Delete", text(second, R.id.cancel));
        second.findViewById(R.id.cancel).performClick();
        yes("Are you sure you want to delete this job?");
        waitToast("The job was deleted!");
        assertTrue(second.isFinishing());
        assertTrue(shadowOf(second).getResultIntent().getBooleanExtra("edit", false));
        assertEquals("error", backendGet("jobs/get?access_token=" + consumer.getString("access_token")
                + "&job_id=" + other).getString("status"));
    }

    @Test
    public void activeJobOpensCancelAndACancelledOneIsPostedAgain() throws Exception {
        JSONObject consumer = account(1, uniqueEmail("cons"));
        // The cancelled job gets its own street, 9 Oak St, so its repost can be told apart in the
        // list below.
        int active = post(consumer), cancelled = post(consumer, "line1", "9 Oak St");
        step(consumer, cancelled, "jobs/cancel", "reason_id", "2");
        session(consumer);

        JobReviewActivity review = review(consumer, active, true);
        assertEquals("Cancel job", text(review, R.id.cancel));
        review.findViewById(R.id.cancel).performClick();
        assertTrue(started(CancelActivity.class).getBooleanExtra("cancelled", false));

        JobReviewActivity again = review(consumer, cancelled, true);
        assertEquals("cancelled", text(again, R.id.label));
        again.variableButton.performClick();
        // Reposting a cancelled job makes a new job rather than reopening the old one. The
        // review's type turns to active, the list grows to three with the new job first carrying 9
        // Oak St, and the old job stays at status 8.
        waitFor("the new post", () -> "active".equals(again.type));
        assertEquals("Jobs", started(JobHistoryActivity.class).getStringExtra("screen"));
        JSONArray mine = backendGet("jobs/list?access_token=" + consumer.getString("access_token")).getJSONArray("client_jobs");
        assertEquals(3, mine.length());
        assertEquals(2, mine.getJSONObject(0).getInt("job_status_id"));
        assertEquals("9 Oak St", mine.getJSONObject(0).getJSONObject("address").getString("line1"));
        assertEquals(8, job(consumer, cancelled).getInt("job_status_id"));
    }

    @Test
    public void requestedPaymentIsReleasedAndTheRatingOpens() throws Exception {
        JSONObject consumer = account(1, uniqueEmail("cons")), provider = account(2, uniqueEmail("prov"));
        int job = post(consumer);
        // The provider runs request, start, finish and request-payment in that order, so the job
        // reaches payment requested.
        for (String path : new String[]{"jobs/request", "jobs/start", "jobs/finish", "jobs/request-payment"})
            step(provider, job, path);
        session(consumer);

        JobReviewActivity review = review(consumer, job, true);
        assertEquals("payment requested", text(review, R.id.label));
        assertEquals("Release payment", review.variableButton.getText().toString());
        review.variableButton.performClick();
        yes("Are you sure you want to release payment?");
        waitToast("The payment is released ");
        // Releasing payment opens the rating for this same job id, finishes the review and leaves
        // the job at status 7.
        assertEquals(job, started(RateActivity.class).getIntExtra("job_id", 0));
        assertTrue(review.isFinishing());
        assertEquals(7, job(consumer, job).getInt("job_status_id"));
    }
}
