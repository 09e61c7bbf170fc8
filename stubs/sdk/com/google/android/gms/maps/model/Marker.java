// Stand-in for the Google Maps SDK's Marker: made by GoogleMap.addMarker, with the map's id for it
// ("m0", "m1", ...) and its position.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final String id;
    private final LatLng position;
    private final List<Marker> markersOfMap;

    /** markersOfMap: the list of markers of the map the marker is on. */
    public Marker(String id, LatLng position, List<Marker> markersOfMap) {
        this.id = id;
        this.position = position;
        this.markersOfMap = markersOfMap;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        markersOfMap.remove(this);
    }
}
