/*
 * Drives the map screen of MainActivity under Robolectric against the backend. Each test seeds
 * jobs and accounts through the AppTest helpers, starts the screen, and moves the map or runs a
 * search. It then waits on the static maps in Data, or on the map's markers and lines. Markers are
 * matched to jobs and providers by looking up each marker's id in Data.jobsFromMap and
 * Data.providers. Taps go through performMarkerClick and performMapClick, and the single
 * markerDetailsView box is checked after each one. Because Data is shared static state, lookups
 * use the ids each test created, apart from one lower bound on the marker total.
 */
package com.zalrelor.yardmagic.jobs;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.zalrelor.yardmagic.AppTest;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.JobReviewActivity;
import com.zalrelor.yardmagic.activities.MainActivity;
import com.zalrelor.yardmagic.core.controllers.MainActivityController;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.fragment.SignUpFragment;
import com.zalrelor.yardmagic.login.ProviderSignUp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-3: the map screen's markers, the address search, and the boxes a marker tap opens. */
public class MapTest extends AppTest {

    @Test
    public void startShowsTheRegionsJobsAndProvidersAsMarkers() throws Exception {
        // The job and the provider sit close together near the point the map is moved to next, so
        // both fall inside the region the screen shows.
        int jobId = activeJob(42.36, -71.06);
        account(2, uniqueEmail("prov"), "line1", "2 Elm St", "city", "Boston", "state", "MA", "zip", "02108",
                "lat", "42.35", "lng", "-71.07", "is_business", "0", "skill_level_id", "2");
        MainActivity activity = startMain();
        moveMap(activity, 42.36, -71.06);
        // The wait needs this test's job, found by its id, and at least one provider in Data;
        // Data.providers may also hold providers made by other tests.
        waitFor("markers", () -> Data.jobsFromMap.values().stream().anyMatch(j -> j.getJobID() == jobId)
                && !Data.providers.isEmpty());
        // At least two rather than exactly two, since the map can carry other markers such as
        // further jobs in the region.
        assertTrue(activity.mMap.getMarkers().size() >= 2);
    }

    /** The backend's show_map 0 (issue 16): a signed-out consumer gets the sign-up panel in place of the map. */
    @Test
    public void withTheMapOffTheStartShowsTheSignUpPanel() {
        // The property switches the map off for the app; with no one signed in, the content frame
        // then holds SignUpFragment.
        System.setProperty("yardmagic.showMap", "0");
        MainActivity activity = startMain();
        waitFor("the sign-up panel", () -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SignUpFragment);
        // The map layout is hidden outright, not just covered by the panel.
        assertEquals(View.GONE, activity.mapLayout.getVisibility());
    }

    @Test
    public void searchMovesTheCameraToTheAddressOrSaysThereIsNoResult() {
        MainActivity activity = startMain();
        EditText search = activity.findViewById(R.id.searchEditText);
        search.setText("Boston, MA");
        activity.findViewById(R.id.searchButton).performClick();
        // Geocoded Boston is checked to within 0.01 degrees, roughly a kilometre of latitude.
        waitFor("the camera on Boston", () -> Math.abs(activity.mMap.getCameraPosition().target.latitude - 42.3601) < 0.01);
        assertEquals(-71.0589, activity.mMap.getCameraPosition().target.longitude, 0.01);

        // This step must follow the Boston search: the last assertion shows that a search with no
        // result leaves the camera where the previous search put it.
        search.setText("Xyzzy Plugh");
        activity.findViewById(R.id.searchButton).performClick();
        waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("There are no results that match your search",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(42.3601, activity.mMap.getCameraPosition().target.latitude, 0.01);
    }

    /** Signed out: the job box leads to provider sign-up; the provider box; a map tap closes the box. */
    @Test
    public void tappingMarkersShowsTheJobAndProviderBoxes() throws Exception {
        int jobId = activeJob(42.36, -71.06);
        JSONObject provider = account(2, uniqueEmail("prov"), "first_name", "Lee", "last_name", "Moss",
                "line1", "2 Elm St", "city", "Boston", "state", "MA", "zip", "02108",
                "lat", "42.35", "lng", "-71.07", "is_business", "0", "skill_level_id", "2");
        // Provider entries in Data.providers carry this user id, which is how markerOfProvider
        // finds the provider's marker.
        int providerId = provider.getJSONObject("user").getInt("id");
        MainActivity activity = startMain();
        moveMap(activity, 42.36, -71.06);
        waitFor("markers", () -> markerOfJob(activity, jobId) != null && markerOfProvider(activity, providerId) != null);
        View box = activity.findViewById(R.id.markerDetailsView);

        activity.mMap.performMarkerClick(markerOfJob(activity, jobId));
        // Idling the main looper lets work posted by the click run before the box is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals("1 Main St", text(box, R.id.address));
        assertEquals("MA 02108", text(box, R.id.MI));
        // Formatted with Locale.US, so the expected text does not depend on the device locale.
        assertEquals(new SimpleDateFormat("MM/dd", Locale.US).format(new Date()), text(box, R.id.date));
        assertEquals("$40", text(box, R.id.price));
        assertEquals("active", text(box, R.id.label));
        // Signed out, tapping the job box starts ProviderSignUp for a result with request code
        // 195, instead of opening the job.
        box.performClick();
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ProviderSignUp.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(195, next.requestCode);

        activity.mMap.performMarkerClick(markerOfProvider(activity, providerId));
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals("Lee Moss", text(box, R.id.name));
        assertTrue(text(box, R.id.skillLevel).startsWith("Experienced"));
        // A provider tap must leave Data.jobId at 0, so no job is selected behind the provider
        // box.
        assertEquals(0, Data.jobId);

        // A tap on empty map, away from both markers, hides the box again.
        activity.mMap.performMapClick(new LatLng(42.2, -71.2));
        assertEquals(View.GONE, box.getVisibility());
    }

    /**
     * Signed in (a provider): the job box opens the job review. A marker that is neither a job nor
     * a provider (the provider's own place) opens nothing.
     */
    @Test
    public void signedInTheJobBoxOpensTheJobReviewAndOtherMarkersOpenNothing() throws Exception {
        int jobId = activeJob(42.36, -71.06);
        String email = uniqueEmail("prov");
        signedInOnDevice(account(2, email, "skill_level_id", "2"), email);
        MainActivity activity = startMain();
        moveMap(activity, 42.36, -71.06);
        waitFor("the job's marker", () -> markerOfJob(activity, jobId) != null);
        View box = activity.findViewById(R.id.markerDetailsView);

        // The app keeps the signed-in user's own marker in a static on MainActivityController; it
        // must be on the map before the tap means anything.
        Marker own = MainActivityController.userMarker;
        assertTrue(activity.mMap.getMarkers().contains(own));
        activity.mMap.performMarkerClick(own);
        assertEquals(View.GONE, box.getVisibility());
        // The map is moved once more and the job's marker awaited again, so markerOfJob searches
        // the markers present after that move.
        moveMap(activity, 42.36, -71.06);
        waitFor("the job's marker again", () -> markerOfJob(activity, jobId) != null);

        activity.mMap.performMarkerClick(markerOfJob(activity, jobId));
        assertEquals("active", text(box, R.id.label));
        box.performClick();
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        Intent review = next.intent;
        assertEquals(JobReviewActivity.class.getName(), review.getComponent().getClassName());
        // The review learns the job's status through the type extra, and Data.job already holds
        // the tapped job when the screen opens.
        assertEquals("active", review.getStringExtra("type"));
        assertEquals(jobId, Data.job.getJobID());
    }

    /** Signed in, a consumer's search drops the pin for a new job, and the map keeps only their own jobs. */
    @Test
    public void aSignedInConsumersSearchDropsThePinAndTheMapShowsOnlyTheirOwnJobs() throws Exception {
        // Another user's active job is placed at the same spot the consumer's own job uses, so its
        // absence below is a real filter.
        int othersJob = activeJob(42.36, -71.06);
        String email = uniqueEmail("cons");
        JSONObject me = account(1, email);
        signedInOnDevice(me, email);
        int mine = ownJob(me);
        MainActivity activity = startMain();
        ((EditText) activity.findViewById(R.id.searchEditText)).setText("Boston, MA");
        activity.findViewById(R.id.searchButton).performClick();
        // One wait covers both effects: the pin view shown by the search, and the consumer's own
        // job appearing on the map.
        waitFor("the pin and my job", () -> activity.marker.getVisibility() == View.VISIBLE
                && markerOfJob(activity, mine) != null);
        assertTrue(activity.addMarker);
        assertNull(markerOfJob(activity, othersJob));
    }

    /** A signed-in consumer's job taken by a provider on the map is joined to the provider's marker by a line (issue 20). */
    @Test
    public void aConsumersTakenJobIsJoinedToItsProvidersMarker() throws Exception {
        String email = uniqueEmail("cons");
        JSONObject me = account(1, email), provider = account(2, uniqueEmail("prov"), "line1", "2 Elm St", "city", "Boston",
                "state", "MA", "zip", "02108", "lat", "42.35", "lng", "-71.07", "is_business", "0", "skill_level_id", "2");
        int mine = ownJob(me);
        // The provider requests the job on the backend before the consumer signs in on the device,
        // so the screen starts with the job already taken.
        JobSteps.step(provider, mine, "jobs/request");
        signedInOnDevice(me, email);
        MainActivity activity = startMain();
        moveMap(activity, 42.36, -71.06);
        // Points are compared with == against the coordinates sent to the backend. The line must
        // therefore run from the provider's place first to the job second, with no rounding along
        // the way.
        waitFor("the line from the provider to the job", () -> activity.mMap.getLines().stream().map(PolylineOptions::getPoints)
                .anyMatch(p -> p.size() == 2 && p.get(0).latitude == 42.35 && p.get(0).longitude == -71.07
                        && p.get(1).latitude == 42.36 && p.get(1).longitude == -71.06));
    }

    /** An active job of the signed-in consumer in Boston; answers its id. */
    static int ownJob(JSONObject login) throws Exception {
        // Posts a published job with a budget of 40 at the Boston point these tests move the map
        // to; the reply carries the new id under job.
        JSONObject answer = backend("jobs/post", "access_token", login.getString("access_token"),
                "user_id", "" + login.getJSONObject("user").getInt("id"), "published", "1", "budget", "40",
                "line1", "1 Main St", "city", "Boston", "state", "MA", "zip", "02108", "lat", "42.36", "lng", "-71.06");
        return answer.getJSONObject("job").getInt("id");
    }

    static Marker markerOfJob(MainActivity activity, int jobId) {
        // Returns null when no marker currently on the map belongs to the job, which is the value
        // the waits poll until it changes.
        for (Marker m : activity.mMap.getMarkers())
            if (Data.jobsFromMap.containsKey(m.getId()) && Data.jobsFromMap.get(m.getId()).getJobID() == jobId)
                return m;
        return null;
    }

    private static Marker markerOfProvider(MainActivity activity, int userId) {
        // The same search as markerOfJob, keyed into Data.providers and matched on the provider's
        // user id.
        for (Marker m : activity.mMap.getMarkers())
            if (Data.providers.containsKey(m.getId()) && Data.providers.get(m.getId()).getUser_id() == userId)
                return m;
        return null;
    }

    static String text(View parent, int id) {
        // The view under the id must be a TextView, or the cast throws.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
