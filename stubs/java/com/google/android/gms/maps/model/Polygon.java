// Stand-in for Google Play Services (maps): an area on the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon {
    private final PolygonOptions options;
    private final List<Polygon> owner;

    public Polygon(PolygonOptions options, List<Polygon> owner) {
        this.options = options;
        this.owner = owner;
    }

    public List<LatLng> getPoints() {
        return options.points;
    }

    public int getFillColor() {
        return options.fillColor;
    }

    public void remove() {
        owner.remove(this);
    }
}
