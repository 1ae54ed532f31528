// Stand-in for Google Play Services (maps): the fragment that holds the map and its view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mapView == null) {
            mapView = new MapView(inflater.getContext());
        }
        return mapView;
    }

    public GoogleMap getMap() {
        return mapView == null ? null : mapView.map;
    }
}
