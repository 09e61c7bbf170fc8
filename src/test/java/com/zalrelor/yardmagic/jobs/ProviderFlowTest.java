/*
 * Walks one provider through a job's life on the backend and checks job_status_id after each step:
 * 2 while open, 3 on accept, 4 on start, 5 on finish and 6 on a payment request. A provider at
 * skill level 1 is first refused a job that asks for level 3. The provider then accepts a job
 * through its map marker, starts it from the review that the accept opens, reaches it again
 * through the job list and finishes it with the photo the job requires. open builds each review
 * screen from an intent the app started. uploaded runs the photo upload service that the finish
 * started and polls the backend until the photos are listed.
 */
package com.zalrelor.yardmagic.jobs;

import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.google.android.gms.maps.model.Marker;
import com.zalrelor.yardmagic.AppTest;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.*;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.request.SendImagesService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static com.zalrelor.yardmagic.jobs.JobSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: a provider accepts (skill permitting), starts, finishes (with the asked-for photos) and asks to be paid. */
public class ProviderFlowTest extends AppTest {

    /**
     * setup() takes the review screen through create, start and resume; every review in the flow
     * is opened this way from the intent the app started.
     */
    static JobReviewActivity open(Intent started) {
        return Robolectric.buildActivity(JobReviewActivity.class, started).setup().get();
    }

    /** Runs the upload the app started and waits until the backend lists the job's photos of that kind. */
    static void uploaded(JSONObject login, int job, String kind, int count) throws Exception {
        // Takes the next service the app asked to start; the upload runs only because it is built
        // and started here by hand.
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SendImagesService.class.getName(), upload.getComponent().getClassName());
        // startCommand with flags 0 and start id 1 runs the upload once.
        Robolectric.buildService(SendImagesService.class, upload).create().startCommand(0, 1);
        String url = "jobs/images/get?access_token=" + login.getString("access_token") + "&job_id=" + job;
        waitFor("the upload", () -> {
            try {
                // Ends the wait once the backend lists exactly count photos under the kind key,
                // for example one under after.
                return backendGet(url).getJSONObject("images").getJSONArray(kind).length() == count;
            } catch (Exception e) {
                // The condition cannot throw checked exceptions, so a failed request or JSON read
                // is rethrown as an assertion error that fails the test.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void providerTakesStartsFinishesWithPhotosAndRequestsPayment() throws Exception {
        String email = uniqueEmail("prov");
        JSONObject provider = account(2, email, "skill_level_id", "1");
        int expert = activeJob(42.30, -71.10, "skill_level_id", "3");
        int job = activeJob(42.37, -71.05, "mandatory_picture_flag", "1");
        signedInOnDevice(provider, email);
        org.robolectric.android.controller.ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        // The map must exist before markers are read or the map is moved.
        waitFor("the map", () -> main.mMap != null);
        // The skill level comes with the sign-in answer of the start (the local database does not keep it).
        waitFor("the sign-in at start", () -> ActivityController.user.getSkillLevel() == 1);

        // A Beginner cannot accept a job for professionals.
        review(provider, expert, true).variableButton.performClick();
        // Level 1 against a job that asks for 3 is refused in a dialog, and the job stays at
        // status 2.
        waitFor("the skill check", () -> dialogMessage().equals("Your skill level is lower than the one this job asks for."));
        assertEquals(2, job(provider, expert).getInt("job_status_id"));

        // The job's marker, its box on the map, then the review: accept.
        moveMap(main, 42.37, -71.05);
        waitFor("the marker", () -> Data.jobsFromMap.values().stream().anyMatch(j -> j.getJobID() == job));
        // Data.jobsFromMap is keyed by marker id: this finds the key whose job has this id, then
        // the map marker with that same id.
        String id = Data.jobsFromMap.entrySet().stream().filter(e -> e.getValue().getJobID() == job).findFirst().get().getKey();
        Marker marker = main.mMap.getMarkers().stream().filter(m -> m.getId().equals(id)).findFirst().get();
        main.mMap.performMarkerClick(marker);
        View box = main.findViewById(R.id.markerDetailsView);
        assertEquals("active", text(box, R.id.label));
        box.performClick();
        // Tapping the box starts the review, which offers Accept job for an open job.
        JobReviewActivity active = open(started(JobReviewActivity.class));
        assertEquals("Accept job", active.variableButton.getText().toString());
        active.variableButton.performClick();
        // The review's type turns to accepted once the backend answers; the job is then at status
        // 3 and names this provider.
        waitFor("the accept", () -> "accepted".equals(active.type));
        assertEquals(3, job(provider, job).getInt("job_status_id"));
        assertEquals(provider.getJSONObject("user").getInt("id"), job(provider, job).getInt("provider_id"));

        // Start: back to the map, whose box now says pending.
        JobReviewActivity accepted = open(started(JobReviewActivity.class));
        assertEquals("Start job", accepted.variableButton.getText().toString());
        accepted.variableButton.performClick();
        waitFor("the start", () -> "pending".equals(accepted.type));
        assertEquals(4, job(provider, job).getInt("job_status_id"));
        // Pausing the existing map screen and resuming it with the intent the start sent makes the
        // same box show pending.
        screen.pause().newIntent(started(MainActivity.class)).resume();
        assertEquals("pending", text(box, R.id.label));

        // The job management list shows it; its row opens the review.
        ActivityController.setJobsIntent("Jobs", main, true);
        JobHistoryActivity jobs = list(started(JobHistoryActivity.class));
        ListView rows = jobs.findViewById(R.id.jobsList);
        // ids gives the job ids in row order, so the job's index serves both as the child to read
        // and as the position to click.
        View row = rows.getChildAt(ids(jobs).indexOf(job));
        assertEquals("pending", text(row, R.id.label));
        rows.performItemClick(row, ids(jobs).indexOf(job), 0);
        JobReviewActivity pending = open(started(JobReviewActivity.class));

        // Finish needs the after photos the customer asked for.
        assertEquals("Finish job", pending.variableButton.getText().toString());
        pending.variableButton.performClick();
        // The job asks for pictures, so finishing without one only shows this dialog.
        assertEquals("The customer asked for photos of the finished work. Please add at least one photo before finishing the job.", dialogMessage());
        pickPhoto(pending, pending.findViewById(R.id.addAfterPics), picture("after"));
        LinearLayout after = pending.findViewById(R.id.afterPicsLayout);
        // Waits for both the thumbnail in the after layout and the single file held in
        // Data.imageFiles.
        waitFor("the photo", () -> after.getChildCount() == 1 && Data.imageFiles.size() == 1);
        pending.variableButton.performClick();
        waitFor("the finish", () -> "finished".equals(pending.type));
        assertEquals("finished", text(pending, R.id.label));
        // Finishing opens the rating screen for this job.
        assertEquals(job, started(RateActivity.class).getIntExtra("job_id", 0));
        assertEquals(5, job(provider, job).getInt("job_status_id"));
        uploaded(provider, job, "after", 1);

        // After the finish the same button turns into Request Payment, and after the request it is
        // hidden.
        assertEquals("Request Payment", pending.variableButton.getText().toString());
        pending.variableButton.performClick();
        waitFor("the payment request", () -> "payment requested".equals(pending.type));
        assertEquals(View.GONE, pending.variableButton.getVisibility());
        assertEquals(6, job(provider, job).getInt("job_status_id"));
    }
}
