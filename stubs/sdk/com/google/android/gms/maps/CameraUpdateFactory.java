// Stand-in for the Google Maps SDK's CameraUpdateFactory. The visible span of the stand-in map at
// zoom z is 360 / 2^z degrees each way (see Projection), so a bounds update picks the zoom whose
// span just holds the bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition current) {
                return new CameraPosition(latLng, current.zoom);
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition current) {
                return new CameraPosition(latLng, zoom);
            }
        });
    }

    /** The padding (pixels) has no size in degrees on the stand-in map and is not applied. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int padding) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition current) {
                double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
                double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
                // GoogleMap keeps the zoom within its limits (a point's infinite zoom included).
                float zoom = (float) (Math.log(360 / Math.max(latSpan, lngSpan)) / Math.log(2));
                LatLng center = new LatLng(bounds.southwest.latitude + latSpan / 2,
                        bounds.southwest.longitude + lngSpan / 2);
                return new CameraPosition(center, zoom);
            }
        });
    }
}
