package com.zalrelor.yardmagic.jobs;

import com.zalrelor.yardmagic.AppTest;
import com.zalrelor.yardmagic.activities.MainActivity;
import com.zalrelor.yardmagic.core.data.Data;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1: the map screen loads settings, shows the map and the region's jobs and providers. */
public class MapTest extends AppTest {

    @Test
    public void startShowsTheRegionsJobsAndProvidersAsMarkers() throws Exception {
        int jobId = activeJob(42.36, -71.06);
        account(2, uniqueEmail("prov"), "line1", "2 Elm St", "city", "Boston", "state", "MA", "zip", "02108",
                "lat", "42.35", "lng", "-71.07", "is_business", "0", "skill_level_id", "2");
        MainActivity activity = startMain();
        moveMap(activity, 42.36, -71.06);
        waitFor("markers", () -> Data.jobsFromMap.values().stream().anyMatch(j -> j.getJobID() == jobId)
                && !Data.providers.isEmpty());
        assertTrue(activity.mMap.getMarkers().size() >= 2);
    }
}
