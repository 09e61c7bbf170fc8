/*
 * Checks the job list screen in the two modes ActivityController.setJobsIntent chooses. In history
 * mode it shows the paid and cancelled jobs and not the open one; in Jobs mode it shows the open
 * one. Jobs are set up through backend steps as other devices would, the device is signed in, and
 * list builds the screen from the started intent, waiting until its adapter exists. ids and row
 * tie a job id to its place in list.jobs and to the row view at that place. The second test
 * rebuilds the same list offline to read the local copy.
 */
package com.zalrelor.yardmagic.jobs;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.zalrelor.yardmagic.AppTest;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;

import static com.zalrelor.yardmagic.jobs.JobSteps.*;
import static org.junit.Assert.*;

/** Job 13: the job history and job management lists, from the backend and from the local copy. */
public class JobListTest extends AppTest {

    /**
     * indexOf gives the job's position in list.jobs, and the ListView child at that same position
     * is taken; a job not in the list gives -1, and getChildAt then returns null.
     */
    static View row(JobHistoryActivity list, int jobId) {
        return ((ListView) list.findViewById(R.id.jobsList)).getChildAt(ids(list).indexOf(jobId));
    }

    @Test
    public void historyShowsPaidAndCancelledJobsWithRatingsAndRenewRepostsOne() throws Exception {
        String email = uniqueEmail("cons");
        JSONObject consumer = account(1, email), provider = account(2, uniqueEmail("prov"));
        int open = post(consumer), paid = post(consumer), cancelled = post(consumer);
        // The provider runs request, start and finish on the paid job, then the consumer releases
        // and rates it 5. The cancelled job uses reason 1, and open is left untouched, which keeps
        // it out of history.
        for (String path : new String[]{"jobs/request", "jobs/start", "jobs/finish"})
            step(provider, paid, path);
        step(consumer, paid, "jobs/release");
        step(consumer, paid, "jobs/rate", "rating", "5");
        step(consumer, cancelled, "jobs/cancel", "reason_id", "1");
        signedInOnDevice(consumer, email);
        MainActivity main = startMain();

        ActivityController.setJobsIntent("history", main, true);
        JobHistoryActivity history = list(started(JobHistoryActivity.class));
        assertEquals(Set.of(paid, cancelled), Set.copyOf(ids(history)));
        assertEquals("Job history", text(history, R.id.menu_text));
        View paidRow = row(history, paid);
        assertEquals("paid", text(paidRow, R.id.label));
        assertEquals("cancelled", text(row(history, cancelled), R.id.label));
        assertEquals("5", text(paidRow, R.id.rate));
        // A rated job's row reused for an unrated one shows no rating (issue 20).
        ListView rows = history.findViewById(R.id.jobsList);
        // The cancelled row is requested from the adapter with the paid row's view passed in as
        // the view to reuse, so a view that showed a rating is refilled for an unrated job.
        View reused = history.listAdapter.getView(ids(history).indexOf(cancelled), history.listAdapter.getView(ids(history).indexOf(paid), null, rows), rows);
        assertEquals(View.GONE, reused.findViewById(R.id.imageView).getVisibility());
        assertEquals("", text(reused, R.id.rate));

        // Renew "Every week", then Yes: posted again.
        ((Spinner) paidRow.findViewById(R.id.renew)).setSelection(2);
        // Choosing the third renew entry (index 2) makes the screen ask before reposting; the new
        // job's repost_type_id 2 follows from that choice.
        waitFor("the question", () -> dialogMessage().equals("Are you sure you want to repost this job?"));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the repost", () -> "Your job was successfully posted!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Jobs", started(JobHistoryActivity.class).getStringExtra("screen"));
        // After the repost the consumer has four jobs, and the first in client_jobs is a new one
        // whose id is none of the three earlier ids.
        JSONArray mine = backendGet("jobs/list?access_token=" + consumer.getString("access_token")).getJSONArray("client_jobs");
        JSONObject renewed = mine.getJSONObject(0);
        assertEquals(4, mine.length());
        assertFalse(Set.of(open, paid, cancelled).contains(renewed.getInt("id")));
        assertEquals(2, renewed.getInt("job_status_id"));
        assertEquals(2, renewed.getInt("repost_type_id"));
    }

    @Test
    public void managementListShowsOpenJobsAndTheLocalCopyWhenTheBackendIsUnreachable() throws Exception {
        String email = uniqueEmail("cons");
        JSONObject consumer = account(1, email), provider = account(2, uniqueEmail("prov"));
        int open = post(consumer), done = post(consumer);
        step(consumer, done, "jobs/cancel", "reason_id", "1");
        signedInOnDevice(consumer, email);
        MainActivity main = startMain();

        ActivityController.setJobsIntent("Jobs", main, true);
        Intent intent = started(JobHistoryActivity.class);
        JobHistoryActivity jobs = list(intent);
        assertEquals(List.of(open), ids(jobs));
        assertEquals("Jobs", text(jobs, R.id.menu_text));
        assertEquals("active", text(row(jobs, open), R.id.label));

        // The backend moves on, but the device cannot reach it: the list is the local copy.
        step(provider, open, "jobs/request");
        // The same intent is rebuilt inside offline, so backend calls fail and the list shown is
        // the local copy; the job still reads active even though the provider has requested it
        // meanwhile.
        JobHistoryActivity local = offline(() -> list(intent));
        assertEquals(List.of(open), ids(local));
        assertEquals("active", text(row(local, open), R.id.label));
    }
}
