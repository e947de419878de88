// Stand-in for the Google Maps SDK (play-services-maps): the fragment holding the map. Its map
// takes the size of the fragment's view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (map != null) map.setSize(r - l, b - t);
        });
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        View view = getView();
        if (map == null) map = new GoogleMap(view == null ? 0 : view.getWidth(), view == null ? 0 : view.getHeight());
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
