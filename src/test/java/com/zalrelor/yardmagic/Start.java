package com.zalrelor.yardmagic;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.zalrelor.yardmagic.activities.MainActivity;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.stub.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the host. Starts the backend stand-in (which points the app's settings
 * at it), launches the manifest's launcher activity as a device would, lets the first screen settle
 * and prints what it shows. Not part of the normal test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        System.out.println("backend: " + BackendServer.start());
        // Other users of the backend: a consumer's job and a provider's business, both in Boston.
        AppTest.activeJob(42.36, -71.06);
        AppTest.account(2, AppTest.uniqueEmail("provider"), "line1", "2 Elm St", "city", "Boston", "state", "MA",
                "zip", "02108", "is_business", "0", "skill_level_id", "2");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTest.waitFor("the map", () -> activity.mMap != null);
        // The user drags the map to Boston; the app loads the region's markers when the camera settles.
        AppTest.moveMap(activity, 42.36, -71.06);

        // Settings and the markers arrive through AsyncTasks and posted callbacks: run the main
        // looper until there are markers and their count has stayed the same for a second
        // (at most 20 s).
        int last = -1;
        long stableSince = System.currentTimeMillis();
        long end = stableSince + 20000;
        while (System.currentTimeMillis() < end && (last <= 0 || System.currentTimeMillis() - stableSince < 1000)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            int count = activity.mMap.getMarkers().size();
            if (count != last) {
                last = count;
                stableSince = System.currentTimeMillis();
            }
        }

        System.out.println("=== " + activity.getTitle() + " ===");
        printTexts(activity.getWindow().getDecorView());
        List<Marker> markers = activity.mMap.getMarkers();
        System.out.println("map: " + markers.size() + " markers");
        for (Marker m : markers) {
            String kind = Data.jobsFromMap.containsKey(m.getId()) ? "job"
                    : Data.providers.containsKey(m.getId()) ? "provider" : "other";
            System.out.println("  " + kind + " marker at " + m.getPosition().latitude + ", " + m.getPosition().longitude);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            CharSequence text = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (text != null && text.length() > 0) {
                System.out.println(view.getClass().getSimpleName() + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
