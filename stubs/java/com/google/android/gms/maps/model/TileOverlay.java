// Stand-in for Google Play Services (maps): tiles drawn over the map, with the tiles fetched so far.
package com.google.android.gms.maps.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TileOverlay {
    private final TileOverlayOptions options;
    private final List<TileOverlay> owner;
    private final Map<String, Tile> tiles = new ConcurrentHashMap<String, Tile>();
    private volatile boolean visible = true;

    public TileOverlay(TileOverlayOptions options, List<TileOverlay> owner) {
        this.options = options;
        this.owner = owner;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void clearTileCache() {
        tiles.clear();
    }

    public void remove() {
        owner.remove(this);
    }

    /** Asks the provider for a tile (on a worker thread, as the renderer does) and keeps it. */
    public boolean fetchTile(int x, int y, int zoom) {
        Tile tile = options.provider.getTile(x, y, zoom);
        if (tile != null) {
            tiles.put(zoom + "/" + x + "/" + y, tile);
        }
        return tile != null;
    }

    /** A tile fetched before, or null. */
    public Tile getFetchedTile(int x, int y, int zoom) {
        return tiles.get(zoom + "/" + x + "/" + y);
    }
}
