/*
 * Walks the two charity flows through the real screens. In the first, the Make a difference form
 * feeds a $0 job into the ordinary posting path (map, work selection, payment, review). In the
 * second, a charity job already posted through the backend is found by its map marker, shared, and
 * followed by a referral. Helpers from PostJobTest carry the flow between screens: next picks up
 * the intent the app started, Robolectric builds the screen from it, and receiveResult hands
 * results back so the caller carries on. menu opens a map-screen menu entry by its text.
 */
package com.zalrelor.yardmagic.jobs;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.maps.model.Marker;
import com.zalrelor.yardmagic.AppTest;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.JobReviewActivity;
import com.zalrelor.yardmagic.activities.MainActivity;
import com.zalrelor.yardmagic.activities.MakeADifferenceActivity;
import com.zalrelor.yardmagic.activities.PaymentActivity;
import com.zalrelor.yardmagic.activities.WorkSelectionActivity;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.Data;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.zalrelor.yardmagic.jobs.PostJobTest.myJobs;
import static com.zalrelor.yardmagic.jobs.PostJobTest.next;
import static com.zalrelor.yardmagic.jobs.PostJobTest.onMap;
import static com.zalrelor.yardmagic.jobs.PostJobTest.pick;
import static com.zalrelor.yardmagic.jobs.PostJobTest.pickedAt;
import static com.zalrelor.yardmagic.jobs.PostJobTest.toPayment;
import static com.zalrelor.yardmagic.jobs.PostJobTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 and 24: a charity job posted for $0; sharing it and referring a friend. */
public class CharityTest extends AppTest {

    @Test
    public void makeADifferencePostsACharityJobForNothing() throws Exception {
        String email = uniqueEmail("giver");
        JSONObject login = account(1, email);
        MainActivity main = onMap(login, email);
        menu(main, "Make a difference");
        // The form is started from the map screen; its own result code is passed back to the map
        // screen once it finishes, as the map screen would get it on return.
        Intent formIntent = next(MakeADifferenceActivity.class);
        MakeADifferenceActivity form = Robolectric.buildActivity(MakeADifferenceActivity.class, formIntent).setup().get();
        type(form, R.id.name, "Ann Old");
        type(form, R.id.line1, "7 Birch Rd");
        type(form, R.id.phone, "617-555-0101");
        form.findViewById(R.id.next).performClick();
        assertTrue(form.isFinishing());
        shadowOf(main).receiveResult(formIntent, shadowOf(form).getResultCode(), null);
        // Moving the map sets the spot the job is posted at; the latitude 42.35 comes back in the
        // job's address at the end.
        moveMap(main, 42.35, -71.07);

        WorkSelectionActivity work = pickedAt(main, "7 Birch Rd", "Boston", "MA", "02116");
        assertEquals(3, ((Spinner) work.findViewById(R.id.skillLevel)).getCount());
        pick(work, R.id.entire_yard, 3);
        PaymentActivity pay = toPayment(work);
        assertEquals("Make a difference", ((TextView) pay.findViewById(R.id.workType)).getText().toString());
        pay.findViewById(R.id.postJob).performClick();
        JobReviewActivity review = Robolectric.buildActivity(JobReviewActivity.class, next(JobReviewActivity.class)).setup().get();
        assertEquals("Charity", ((TextView) review.findViewById(R.id.price)).getText().toString());
        review.findViewById(R.id.doSomethingJob).performClick();
        // Posting is asynchronous, so the test waits for the success toast before reading the
        // backend's job list.
        waitFor("posted", () -> "Your job was successfully posted!".equals(ShadowToast.getTextOfLatestToast()));

        // This account has posted only this one job, so it sits at index 0.
        JSONObject job = myJobs(login).getJSONObject(0);
        assertEquals(1, job.getInt("charity_flag"));
        assertEquals("0.0", job.getString("budget"));
        assertEquals(2, job.getInt("job_status_id"));
        // The form's name, phone and street reach the backend as charity_name, charity_phone and
        // charity_text; joining them with spaces checks all three in one assertion.
        assertEquals("Ann Old 617-555-0101 7 Birch Rd", job.getString("charity_name") + " "
                + job.getString("charity_phone") + " " + job.getString("charity_text"));
        assertEquals(42.35, job.getJSONObject("address").getDouble("lat"), 1e-6);
    }

    @Test
    public void sharesACharityJobAndRefersAFriend() throws Exception {
        String email = uniqueEmail("sharer");
        JSONObject login = account(1, email);
        // The job is posted through the backend as another device would, with the charity fields
        // set directly, so this test starts from an existing charity job.
        int jobId = JobSteps.post(login, "charity_flag", "1", "budget", "0.0", "charity_text", "9 Ash St",
                "charity_name", "Bo", "charity_phone", "6175550102");
        MainActivity main = onMap(login, email);
        moveMap(main, 42.36, -71.06);
        // Markers load after the map moves. Data.jobsFromMap maps a marker id to its job, so the
        // test waits until the job appears there, then takes the marker whose id maps to it.
        waitFor("the job's marker", () -> Data.jobsFromMap.values().stream().anyMatch(j -> j.getJobID() == jobId));
        Marker marker = main.mMap.getMarkers().stream().filter(m -> Data.jobsFromMap.containsKey(m.getId())
                && Data.jobsFromMap.get(m.getId()).getJobID() == jobId).findFirst().get();
        // Tapping the marker and then its details panel opens the review, whose intent carries
        // type active.
        main.mMap.performMarkerClick(marker);
        main.findViewById(R.id.markerDetailsView).performClick();
        Intent reviewIntent = next(JobReviewActivity.class);
        assertEquals("active", reviewIntent.getStringExtra("type"));
        JobReviewActivity review = Robolectric.buildActivity(JobReviewActivity.class, reviewIntent).setup().get();

        review.findViewById(R.id.shareFacebook).performClick();
        // The Facebook share goes out as a started activity; handing RESULT_OK back for that
        // intent makes the review show its shared toast.
        Intent share = shadowOf(review).getNextStartedActivity();
        assertEquals(ShareDialog.ACTION_SHARE, share.getAction());
        assertTrue(share.getStringExtra(ShareDialog.EXTRA_CONTENT_URL).endsWith("jobs/share?job_id=" + jobId));
        shadowOf(review).receiveResult(share, Activity.RESULT_OK, null);
        assertEquals("Shared on Facebook", ShadowToast.getTextOfLatestToast());

        review.findViewById(R.id.shareEmail).performClick();
        // The e-mail share is wrapped in another intent, a chooser, so the mail intent itself is
        // read from its EXTRA_INTENT.
        Intent mail = shadowOf(review).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("jobs/share?job_id=" + jobId));

        menu(main, "Refer a friend");
        // Refer a friend is started through the application, so the next started activity is read
        // from the application's shadow, and again the mail intent sits inside EXTRA_INTENT.
        Intent refer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", refer.getDataString());
        assertEquals("Try YardMagic", refer.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** Opens the map screen's menu and taps the entry. */
    static void menu(MainActivity main, String entry) {
        // The menu is opened, pending main-looper work is run by settle, and populateItems makes
        // the list build its rows so a position can be clicked.
        main.menuButton.performClick();
        settle();
        ListView list = main.findViewById(R.id.menu_list);
        shadowOf(list).populateItems();
        // The position is the entry's index in Constants.customerMenuStrings, so the text must
        // match one of those strings exactly; any other text gives position -1.
        assertTrue(shadowOf(list).performItemClick(Arrays.asList(Constants.customerMenuStrings).indexOf(entry)));
    }
}
