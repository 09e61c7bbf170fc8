/*
 * Exercises job photos on JobReviewActivity: adding them through the JobSteps picker, viewing and
 * deleting them in ImageViewPagerActivity, uploading them when a draft is posted, and loading them
 * back with the job. add waits until both the on-screen strip and the shared Data.imageFiles list
 * hold the expected count. dots counts the page indicator's dots by drawing it into a canvas that
 * counts circles. The pager is driven by hand: its start intent is taken from the review's shadow,
 * built with Robolectric, and its result is handed back to the review.
 */
package com.zalrelor.yardmagic.jobs;

import android.graphics.*;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalrelor.yardmagic.AppTest;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.*;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.request.RequestHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

import static com.zalrelor.yardmagic.jobs.JobSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: photos added, viewed full screen and deleted (the provider's after photos), uploaded after posting, loaded with the job. */
public class PhotosTest extends AppTest {

    /** The dots the page indicator draws. */
    static int dots(View indicator) {
        // A one-element array holds the count so the anonymous Canvas subclass can change it.
        int[] n = {0};
        // Every drawCircle call adds one, so the result is the number of circles the indicator
        // drew into the 300 by 40 bitmap; nothing is actually painted.
        indicator.draw(new Canvas(Bitmap.createBitmap(300, 40, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                n[0]++;
            }
        });
        return n[0];
    }

    static LinearLayout add(JobReviewActivity review, int button, int stripId, int count) throws Exception {
        LinearLayout strip = review.findViewById(stripId);
        pickPhoto(review, review.findViewById(button), picture("photo" + count));
        // count is the running total, not a step: the second call passes 2 and waits for two
        // thumbnails and two files.
        waitFor("photo " + count, () -> strip.getChildCount() == count && Data.imageFiles.size() == count);
        return strip;
    }

    @Test
    public void afterPhotosAreAddedViewedFullScreenAndDeleted() throws Exception {
        JSONObject provider = account(2, uniqueEmail("prov"));
        int job = activeJob(42.36, -71.06);
        // The provider requests and then starts the job, after which the review screen offers
        // after photos.
        step(provider, job, "jobs/request");
        step(provider, job, "jobs/start");
        session(provider);
        JobReviewActivity review = review(provider, job, true);
        add(review, R.id.addAfterPics, R.id.afterPicsLayout, 1);
        LinearLayout strip = add(review, R.id.addAfterPics, R.id.afterPicsLayout, 2);

        // Tapping the second thumbnail opens the pager at position 1, matching its index in the
        // strip.
        strip.getChildAt(1).performClick();
        ShadowActivity.IntentForResult full = shadowOf(review).getNextStartedActivityForResult();
        assertEquals(1, full.intent.getIntExtra("pos", -1));
        ImageViewPagerActivity pager = Robolectric.buildActivity(ImageViewPagerActivity.class, full.intent).setup().get();
        View indicator = pager.findViewById(R.id.indicator);
        assertEquals(2, dots(indicator));
        View delete = ((ViewGroup) pager.findViewById(R.id.view_pager)).getChildAt(0).findViewById(R.id.delete_image);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // Deleting in the pager lowers both the dot count and Data.imageFiles straight away,
        // before the pager returns.
        delete.performClick();
        assertEquals(1, dots(indicator));
        assertEquals(1, Data.imageFiles.size());

        pager.finish();
        // The pager's result code and intent are passed back to the review by hand; only then does
        // the review redraw its strip and after images.
        shadowOf(review).receiveResult(full.intent, shadowOf(pager).getResultCode(), shadowOf(pager).getResultIntent());
        waitFor("the strip redrawn", () -> strip.getChildCount() == 1);
        assertEquals(1, Data.job.getAfterImages().size());
    }

    @Test
    public void photosAreUploadedAfterPostingAndLoadedWithTheJob() throws Exception {
        JSONObject consumer = account(1, uniqueEmail("cons"));
        // published 0 makes this a draft, so its photos have not been uploaded yet.
        int draft = post(consumer, "published", "0");
        session(consumer);
        JobReviewActivity review = review(consumer, draft, true);
        add(review, R.id.addBeforePics, R.id.beforePicsLayout, 1);
        add(review, R.id.addBeforePics, R.id.beforePicsLayout, 2);
        // Posting the draft turns the review's type to active, after which both before photos must
        // be on the backend.
        review.variableButton.performClick();
        waitFor("the post", () -> "active".equals(review.type));
        ProviderFlowTest.uploaded(consumer, draft, "before", 2);
        // An upload answers with the backend's reply (issue 20).
        HashMap<String, String> params = new HashMap<>(Map.of("job_id", "" + draft, "before_flag", "1",
                "user_id", "" + consumer.getJSONObject("user").getInt("id"), "access_token", consumer.getString("access_token")));
        // The direct upload sends before_flag 1 with the job and session, and its reply is parsed
        // as JSON whose status must be ok.
        assertEquals("ok", new JSONObject(RequestHandler.responsePostUrl(params, picture("photo3"), "jobs/images/upload", review)).getString("status"));

        // The job opened again loads both its photos from the backend, one after the other (issue 15).
        LinearLayout strip = review(consumer, draft, true).findViewById(R.id.beforePicsLayout);
        waitFor("the loaded photos", () -> strip.getChildCount() == 2 && Data.job.getImages().size() == 2);
    }
}
