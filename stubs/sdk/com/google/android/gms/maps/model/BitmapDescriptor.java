// Stand-in for the Google Maps SDK's BitmapDescriptor: the image of a marker. The stand-in map draws
// no images.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
