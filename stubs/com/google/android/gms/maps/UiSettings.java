// Stand-in for the Google Maps SDK (play-services-maps): gesture and control switches (no gestures here).
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
