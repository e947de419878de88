// Stand-in for the Google Maps SDK (play-services-maps): a marker on the map (not drawn).
package com.google.android.gms.maps.model;

public final class Marker {
}
