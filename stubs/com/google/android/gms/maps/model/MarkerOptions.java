// Stand-in for the Google Maps SDK (play-services-maps): the settings of a new marker.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    public MarkerOptions alpha(float alpha) {
        return this;
    }

    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
