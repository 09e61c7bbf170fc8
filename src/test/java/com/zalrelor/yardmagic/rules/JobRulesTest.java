package com.zalrelor.yardmagic.rules;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.zalrelor.yardmagic.AppTest;
import com.zalrelor.yardmagic.activities.*;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.model.Job;
import com.zalrelor.yardmagic.core.request.DBHandler;
import com.zalrelor.yardmagic.core.request.GetJob;
import com.zalrelor.yardmagic.core.request.PostRequestJob;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

import static com.zalrelor.yardmagic.jobs.JobSteps.*;
import static org.junit.Assert.*;

/** The rules of the job lists (GetUserJobsAsync) and of the status moves after a job request (PostRequestJob). */
public class JobRulesTest extends AppTest {

    /** A consumer's job list screen, as ActivityController.setJobsIntent opens it. */
    static Intent screen(String screen) {
        return new Intent(RuntimeEnvironment.getApplication(), JobHistoryActivity.class)
                .putExtra("isClient", true).putExtra("screen", screen);
    }

    @Test
    public void historyKeepsPaidCancelledClosedAndJobsTheRestAlsoFromTheLocalCopy() throws Exception {
        session(account(1, uniqueEmail("cons")));
        SQLiteDatabase db = DBHandler.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (int status = 1; status <= 9; status++) {
            ContentValues row = new ContentValues();
            row.put("_id", 100 + status);
            row.put("job_status", status);
            row.put("budget", "40");
            row.put("last_change", "");
            row.put("other_work", "");
            db.insert("jobs", null, row);
        }
        assertEquals(List.of(107, 108, 109), offline(() -> ids(list(screen("history")))));
        assertEquals(List.of(101, 102, 103, 104, 105, 106, 109), offline(() -> ids(list(screen("Jobs")))));
    }

    @Test
    public void anErrorAnswerIsShownInsteadOfTheLocalCopy() throws Exception {
        JSONObject consumer = account(1, uniqueEmail("cons"));
        post(consumer);
        session(consumer);
        list(screen("Jobs"));
        ActivityController.user.setAccessToken("no-longer-valid");
        JobHistoryActivity refused = Robolectric.buildActivity(JobHistoryActivity.class, screen("Jobs")).setup().get();
        waitFor("the error", () -> dialogMessage().equals("Your session has expired. Please sign in again."));
        settle();
        assertNull(refused.listAdapter);
    }

    /** A job fetched for a push that the backend refuses shows the backend's reason. */
    @Test
    public void aRefusedPushJobShowsTheBackendsMessage() throws Exception {
        JSONObject consumer = account(1, uniqueEmail("cons"));
        session(consumer);
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", consumer.getString("access_token"));
        params.put("job_id", "999999");
        new GetJob(params, startMain(), "pushNotification").execute();
        waitFor("the error", () -> dialogMessage().equals("This job could not be found."));
    }

    /** The job under review in the last move (draft and cancelled moves replace Data.job). */
    private static Job moved;

    /** PostRequestJob of a review of that status, for that request; answers the review. */
    static JobReviewActivity move(JSONObject login, int job, String type, String path) throws Exception {
        JobReviewActivity review = review(login, job, true);
        moved = Data.job;
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", login.getString("access_token"));
        params.put("job_id", "" + job);
        review.type = type;
        new PostRequestJob(review, path, params, type).execute();
        waitFor(type + " answered", () -> !type.equals(review.type) || !dialogMessage().isEmpty());
        return review;
    }

    /** "jobs/get" answers "ok" without changing the job. The screen each move opens is checked by the job tests. */
    @Test
    public void eachStatusMovesToTheNext() throws Exception {
        JSONObject consumer = account(1, uniqueEmail("cons"));
        int job = post(consumer);
        session(consumer);
        String[][] moves = {{"active", "accepted"}, {"accepted", "pending"}, {"pending", "finished"},
                {"finished", "payment requested"}, {"paid", "draft"}, {"draft", "active"}, {"cancelled", "active"}};
        for (String[] m : moves) {
            JobReviewActivity review = move(consumer, job, m[0], "jobs/get");
            assertEquals(m[1], review.type);
            assertEquals(m[1], Constants.jobStatus.get(moved.getJobStatusId()));
        }
        // An error answer moves nothing and tells the user why.
        assertEquals("accepted", move(consumer, job, "accepted", "jobs/start").type);
        assertEquals("Only the job's provider can do this.", dialogMessage());
    }
}
