package com.zalrelor.yardmagic.core.data;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.MainActivity;
import com.zalrelor.yardmagic.core.controllers.MainActivityController;
import com.zalrelor.yardmagic.core.request.DBHandler;

/**
 * The device's location, through the platform's LocationManager.
 */
public class CoreLocation {

    public static LocationListener locationListener;

    // at least 10 s and 10 m between updates
    private static final long MIN_TIME = 10000;
    private static final float MIN_DISTANCE = 10;

    /**
     * Without the location permission it asks for it (REQUEST_PERMISSION, handled by MainActivity).
     * Otherwise each location update becomes the user's location (stored too for a provider) and,
     * with moveToLocation, the first one moves the map there.
     */
    public static void startLocationUpdates(final MainActivity activity, final boolean moveToLocation) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ActivityController.REQUEST_PERMISSION);
            return;
        }
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        locationListener = new LocationListener() {
            private boolean moveMap = moveToLocation;

            @Override
            public void onLocationChanged(Location location) {
                ActivityController.user.setLocation(location);
                if (ActivityController.login && ActivityController.isProvider) {
                    DBHandler.getInstance(activity).updateProviderLocation(location);
                }
                if (moveMap && activity.mMap != null) {
                    MapAdjust.goToUserLocation(activity, location, activity.mMap, true);
                    moveMap = false;
                }
                setProviderOnMap(activity, location, false);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // The last known fix counts as the first update, then every enabled provider reports.
        Location lastKnown = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                lastKnown = location;
            }
            locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, locationListener);
        }
        if (lastKnown != null) {
            locationListener.onLocationChanged(lastKnown);
        }
    }

    /**
     * Stops the location updates; the listener is kept, so they start again when the screen
     * comes back.
     */
    public static void disableLocation(Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(locationListener);
    }

    /**
     * The signed-in provider's own marker at the location, in place of the previous one.
     */
    public static void setProviderOnMap(MainActivity activity, Location location, boolean moveToLocation) {
        if (location == null || activity.mMap == null || !ActivityController.isProvider)
            return;
        if (MainActivityController.userMarker != null) {
            MainActivityController.userMarker.remove();
        }
        MainActivityController.userMarker = activity.mMap.addMarker(new MarkerOptions()
                .position(new LatLng(location.getLatitude(), location.getLongitude())));
    }
}
