// Stand-in for the Google Maps SDK's PolylineOptions: the points and colour of a new line. The
// stand-in map draws no lines.
package com.google.android.gms.maps.model;

public final class PolylineOptions {

    public PolylineOptions add(LatLng... points) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }
}
