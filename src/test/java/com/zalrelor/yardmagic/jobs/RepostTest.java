/*
 * Reposts one paid job in three ways and checks each new job at the backend. A provider requests,
 * starts and finishes the posted job, and its owner releases it, so it shows as paid in the job
 * history. The first repost is chosen on the review screen, and the next two come from the Renew
 * selector of the same history row. confirmRepost answers the confirmation, waits for the posted
 * toast and returns the newest job, so the expected job count grows from 2 to 4.
 */
package com.zalrelor.yardmagic.jobs;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrelor.yardmagic.AppTest;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.JobHistoryActivity;
import com.zalrelor.yardmagic.activities.JobReviewActivity;
import com.zalrelor.yardmagic.activities.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

import static com.zalrelor.yardmagic.jobs.CharityTest.menu;
import static com.zalrelor.yardmagic.jobs.JobSteps.post;
import static com.zalrelor.yardmagic.jobs.JobSteps.step;
import static com.zalrelor.yardmagic.jobs.PostJobTest.myJobs;
import static com.zalrelor.yardmagic.jobs.PostJobTest.next;
import static com.zalrelor.yardmagic.jobs.PostJobTest.select;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: repost a paid job once on a date, every two weeks and every N days. */
public class RepostTest extends AppTest {

    @Test
    public void repostsAPaidJobFromItsReviewAndFromTheHistory() throws Exception {
        String email = uniqueEmail("reposter");
        JSONObject login = account(1, email);
        signedInOnDevice(login, email);
        int jobId = post(login, "work_type_and_location", "5");
        JSONObject provider = account(2, uniqueEmail("doer"), "skill_level_id", "3");
        // These three provider moves and the owner's release carry the job through to paid.
        for (String move : new String[]{"jobs/request", "jobs/start", "jobs/finish"})
            step(provider, jobId, move);
        step(login, jobId, "jobs/release");

        MainActivity main = startMain();
        menu(main, "Job history");
        JobHistoryActivity history = Robolectric.buildActivity(JobHistoryActivity.class, next(JobHistoryActivity.class)).setup().get();
        ListView list = history.findViewById(R.id.jobsList);
        // One row, for the single job this new account owns.
        waitFor("the paid job", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.requestLayout(); // lays the list out at the window's size before the rows are used
        // The idle lets the requested layout finish, so that getChildAt(0) later returns a row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // every two weeks, chosen on the job's review screen
        shadowOf(list).performItemClick(0);
        Intent reviewIntent = next(JobReviewActivity.class);
        assertEquals("paid", reviewIntent.getStringExtra("type"));
        JobReviewActivity review = Robolectric.buildActivity(JobReviewActivity.class, reviewIntent).setup().get();
        // Option position 3 comes back as repost_type_id 3, and the new job keeps the original's
        // work type 5 and starts at status 2.
        select(review, R.id.repostJob, 3);
        review.findViewById(R.id.doSomethingJob).performClick();
        JSONObject job = confirmRepost(login, 2);
        assertEquals(3, job.getInt("repost_type_id"));
        assertEquals(5, job.getInt("work_type_and_location"));
        assertEquals(2, job.getInt("job_status_id"));

        // every 10 days, from the history's Renew
        View row = list.getChildAt(0);
        // Renew option 5 asks for a day count, and 10 comes back as repetitions 10 with
        // repost_type_id 5.
        select(row, R.id.renew, 5);
        AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) days.findViewById(R.id.edittext)).setText("10");
        days.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        job = confirmRepost(login, 3);
        assertEquals(5, job.getInt("repost_type_id"));
        assertEquals(10, job.getInt("repetitions"));

        // once, on a date picked from the history's Renew
        select(row, R.id.renew, 1);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // Ten days ahead keeps the date in the future whatever day the test runs.
        day.add(Calendar.DAY_OF_MONTH, 10);
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        job = confirmRepost(login, 4);
        assertEquals(1, job.getInt("repost_type_id"));
        // The stored timestamp is midnight local time of the chosen day in seconds: a calendar
        // built from year, month and day has zero time fields, and its milliseconds are divided by
        // 1000.
        assertEquals(new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                day.get(Calendar.DAY_OF_MONTH)).getTimeInMillis() / 1000, job.getLong("timestamp"));
    }

    /** Answers Yes to "repost this job?" and returns the newest of the user's jobs once there are count. */
    private static JSONObject confirmRepost(JSONObject login, int count) throws Exception {
        // Runs posted work so the confirmation dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to repost this job?", shadowOf(sure).getMessage().toString());
        sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("reposted", () -> "Your job was successfully posted!".equals(ShadowToast.getTextOfLatestToast()));
        // Clears the toast so the next call's wait cannot end on this one.
        ShadowToast.reset();
        JSONArray jobs = myJobs(login);
        // Each repost adds one job, and a wrong count fails here before the newest job is read.
        assertEquals(count, jobs.length());
        return jobs.getJSONObject(0);
    }
}
