// Stand-in for Google Play Services (maps): the map's view. It draws the tiles of the tile
// overlays (fetched on a worker thread for the area in view), the areas, lines and markers on a
// plain background, and turns taps into marker and map clicks and drags into camera moves.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class MapView extends View {
    final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ExecutorService tileFetcher = Executors.newSingleThreadExecutor();
    private final Set<String> tilesAsked = ConcurrentHashMap.newKeySet();
    private final GestureDetector gestures;

    MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xDD, 0xE6, 0xD5));
        // Only taps and one-finger drags are handled here; the real map also zooms by pinch and
        // double tap.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                map.moveBy(distanceX, distanceY);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    private void tap(float x, float y) {
        List<Marker> markers = map.markers;
        for (int i = markers.size() - 1; i >= 0; i--) {
            PointF at = map.toScreen(markers.get(i).getPosition());
            if (markers.get(i).getIconBounds(at.x, at.y).contains(x, y)) {
                if (map.markerClickListener != null && map.markerClickListener.onMarkerClick(markers.get(i))) {
                    return;
                }
                // Centres on the marker, as the real map does by default, but opens no info
                // window, which the real map also shows.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(i).getPosition(), map.getCameraPosition().zoom));
                return;
            }
        }
        if (map.mapClickListener != null) {
            map.mapClickListener.onMapClick(map.toLatLng(x, y));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (TileOverlay overlay : map.tileOverlays) {
            if (overlay.isVisible()) {
                tiles(canvas, overlay);
            }
        }
        for (Polygon polygon : map.polygons) {
            Path path = path(polygon.getPoints());
            path.close();
            // Polygons are filled with no outline; the real map also draws their stroke.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(polygon.getFillColor());
            canvas.drawPath(path, paint);
        }
        // Every polyline is drawn black, 3 pixels wide, whatever its options say; the real map
        // uses each polyline's own color and width.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.BLACK);
        for (Polyline line : map.polylines) {
            canvas.drawPath(path(line.getPoints()), paint);
        }
        for (Marker marker : map.markers) {
            PointF at = map.toScreen(marker.getPosition());
            Bitmap image = marker.getIconBitmap();
            if (image == null) {
                // A marker without a bitmap is drawn as a black outlined rectangle, because the
                // stroke paint is left over from the polylines; the real map draws its default
                // pin.
                canvas.drawRect(marker.getIconBounds(at.x, at.y), paint);
            } else {
                android.graphics.RectF bounds = marker.getIconBounds(at.x, at.y);
                canvas.drawBitmap(image, bounds.left, bounds.top, null);
            }
        }
    }

    private Path path(List<LatLng> points) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            PointF at = map.toScreen(points.get(i));
            if (i == 0) {
                path.moveTo(at.x, at.y);
            } else {
                path.lineTo(at.x, at.y);
            }
        }
        return path;
    }

    // The tiles at the camera's zoom level that cover the view, each asked once, on a worker.
    void requestTiles() {
        for (TileOverlay overlay : map.tileOverlays) {
            if (overlay.isVisible()) {
                tiles(null, overlay);
            }
        }
    }

    // Asks for the tiles in view that were not asked for yet; with a canvas, draws those fetched.
    private void tiles(Canvas canvas, final TileOverlay overlay) {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        final int zoom = (int) Math.floor(map.getCameraPosition().zoom);
        int count = 1 << zoom;
        LatLng topLeft = map.toLatLng(0, 0);
        LatLng bottomRight = map.toLatLng(getWidth(), getHeight());
        int x0 = (int) Math.floor(GoogleMap.mercatorX(topLeft.longitude) * count);
        int x1 = (int) Math.floor(GoogleMap.mercatorX(bottomRight.longitude) * count);
        int y0 = Math.max(0, (int) Math.floor(GoogleMap.mercatorY(topLeft.latitude) * count));
        int y1 = Math.min(count - 1, (int) Math.floor(GoogleMap.mercatorY(bottomRight.latitude) * count));
        double tileSize = map.worldSize() / count;
        PointF origin = map.toScreen(new LatLng(85.05112878, -180));
        for (int x = x0; x <= x1 && x - x0 < count; x++) {
            for (int y = y0; y <= y1; y++) {
                final int tileX = ((x % count) + count) % count;
                final int tileY = y;
                if (tilesAsked.add(System.identityHashCode(overlay) + "/" + zoom + "/" + tileX + "/" + tileY)) {
                    tileFetcher.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (overlay.fetchTile(tileX, tileY, zoom)) {
                                postInvalidate();
                            }
                        }
                    });
                }
                Tile tile = canvas == null ? null : overlay.getFetchedTile(tileX, tileY, zoom);
                Bitmap image = tile == null ? null : BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
                if (image != null) {
                    float left = (float) (origin.x + x * tileSize);
                    float top = (float) (origin.y + y * tileSize);
                    canvas.drawBitmap(image, null, new android.graphics.RectF(left, top, left + (float) tileSize, top + (float) tileSize), null);
                }
            }
        }
    }
}
