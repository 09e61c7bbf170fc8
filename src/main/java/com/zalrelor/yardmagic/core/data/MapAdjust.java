package com.zalrelor.yardmagic.core.data;

import android.location.Location;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.MainActivity;
import com.zalrelor.yardmagic.core.model.Job;
import com.zalrelor.yardmagic.core.request.SearchAddress;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Map helpers of the MainActivity.
 */
public class MapAdjust {

    // street level
    private static final float USER_LOCATION_ZOOM = 15;

    /**
     * Shows or hides the centre pin. While it shows, the plus button posts a job at the camera's
     * centre.
     */
    public static void setPinOnMap(MainActivity activity, int visibility, boolean addMarker) {
        activity.marker.setVisibility(visibility);
        activity.addMarker = addMarker;
    }

    /**
     * Moves the camera to the location, animated or at once. Nothing happens without a location
     * or a map.
     */
    public static void goToUserLocation(MainActivity activity, Location location, GoogleMap map, boolean animate) {
        if (location == null || map == null)
            return;
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                new LatLng(location.getLatitude(), location.getLongitude()), USER_LOCATION_ZOOM);
        if (animate) {
            map.animateCamera(update);
        } else {
            map.moveCamera(update);
        }
    }

    /**
     * A line from the point to the job's location.
     */
    public static void setConnectionsLines(LatLng from, Job job, MainActivity activity) {
        activity.mMap.addPolyline(new PolylineOptions()
                .add(from, new LatLng(job.getLat(), job.getLng()))
                .color(ActivityController.getColor(activity, R.color.orange)));
    }

    /**
     * Geocodes the typed address; SearchAddress appends it to the URL as it is, so it is encoded
     * here.
     */
    public static void searchAddress(EditText editText, MainActivity activity, GoogleMap map) {
        String address = editText.getText().toString().trim();
        ActivityController.hideKeyboard(activity, editText);
        try {
            address = URLEncoder.encode(address, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        new SearchAddress(activity, address, map).execute();
    }
}
