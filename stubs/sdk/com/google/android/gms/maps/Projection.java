// Stand-in for the Google Maps SDK's Projection: the visible region follows from the camera alone,
// 360 / 2^zoom degrees of latitude and of longitude around the target.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        // The camera's zoom is at least GoogleMap.MIN_ZOOM, so half is at most 45 degrees.
        double half = 360 / Math.pow(2, camera.zoom) / 2;
        double south = Math.max(-90, camera.target.latitude - half);
        double north = Math.min(90, camera.target.latitude + half);
        // LatLng wraps the longitudes, so a region across the 180th meridian has west > east.
        LatLng southwest = new LatLng(south, camera.target.longitude - half);
        LatLng northeast = new LatLng(north, camera.target.longitude + half);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}
