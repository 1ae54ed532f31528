// Stand-in for Google Play Services (maps): a marker on the map.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> owner;

    public Marker(MarkerOptions options, List<Marker> owner) {
        this.options = options;
        this.owner = owner;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void remove() {
        owner.remove(this);
    }

    /** The image, or null for the default pin. */
    public Bitmap getIconBitmap() {
        return options.icon == null ? null : options.icon.bitmap;
    }

    /** Where the image lies when the marker's position is drawn at (x, y). */
    public RectF getIconBounds(float x, float y) {
        Bitmap image = getIconBitmap();
        float w = image == null ? 20 : image.getWidth();
        float h = image == null ? 20 : image.getHeight();
        return new RectF(x - options.anchorU * w, y - options.anchorV * h, x + (1 - options.anchorU) * w, y + (1 - options.anchorV) * h);
    }
}
