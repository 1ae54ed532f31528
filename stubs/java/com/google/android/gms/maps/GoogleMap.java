// Stand-in for Google Play Services (maps): keeps what is added to the map, its camera and the
// visible region that follows the camera (Web Mercator over the map view), and calls its
// listeners. MapView draws it plainly and asks the tile overlays for the tiles in view; no base
// map is drawn.
package com.google.android.gms.maps;

import android.graphics.PointF;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public static final class UiSettings {
        boolean zoomControlsEnabled;

        public void setZoomControlsEnabled(boolean enabled) {
            // Stored only; this stub never draws zoom controls, which the real map shows when
            // enabled.
            zoomControlsEnabled = enabled;
        }
    }

    public static final class VisibleRegion {
        public final LatLngBounds latLngBounds;

        VisibleRegion(LatLngBounds latLngBounds) {
            this.latLngBounds = latLngBounds;
        }
    }

    public final class Projection {
        public VisibleRegion getVisibleRegion() {
            return new VisibleRegion(new LatLngBounds(toLatLng(0, view.getHeight()), toLatLng(view.getWidth(), 0)));
        }
    }

    final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
    final List<Polyline> polylines = new CopyOnWriteArrayList<Polyline>();
    final List<Polygon> polygons = new CopyOnWriteArrayList<Polygon>();
    final List<TileOverlay> tileOverlays = new CopyOnWriteArrayList<TileOverlay>();
    private final UiSettings uiSettings = new UiSettings();
    private final MapView view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private OnCameraChangeListener cameraChangeListener;
    OnMarkerClickListener markerClickListener;
    OnMapClickListener mapClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stored in this stub, which never draws the device's location; the real map shows a
        // my-location layer.
        myLocationEnabled = enabled;
    }

    public void setMapType(int type) {
        // The type is kept but changes nothing that is drawn, unlike the real map.
        mapType = type;
        view.invalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection();
    }

    public void moveCamera(CameraUpdate update) {
        // The zoom is taken as given; the real map clamps it to its minimum and maximum zoom
        // levels.
        camera = update.position;
        view.invalidate();
        view.requestTiles();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options, polylines);
        polylines.add(line);
        view.invalidate();
        return line;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons);
        polygons.add(polygon);
        view.invalidate();
        return polygon;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, tileOverlays);
        tileOverlays.add(overlay);
        view.invalidate();
        view.requestTiles();
        return overlay;
    }

    // Web Mercator: the world is 256 dp wide at zoom 0 and doubles with each zoom level.
    double worldSize() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return 256 * metrics.density * Math.pow(2, camera.zoom);
    }

    static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    PointF toScreen(LatLng point) {
        double world = worldSize();
        double dx = (mercatorX(point.longitude) - mercatorX(camera.target.longitude)) * world;
        if (dx > world / 2) {
            dx -= world;
        } else if (dx < -world / 2) {
            dx += world;
        }
        double dy = (mercatorY(point.latitude) - mercatorY(camera.target.latitude)) * world;
        return new PointF((float) (centerX() + dx), (float) (centerY() + dy));
    }

    LatLng toLatLng(float x, float y) {
        double world = worldSize();
        double mx = mercatorX(camera.target.longitude) + (x - centerX()) / world;
        double my = mercatorY(camera.target.latitude) + (y - centerY()) / world;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(latitude, mx * 360 - 180);
    }

    void moveBy(float dx, float dy) {
        moveCamera(CameraUpdateFactory.newLatLngZoom(toLatLng(centerX() + dx, centerY() + dy), camera.zoom));
    }

    private float centerX() {
        return paddingLeft + (view.getWidth() - paddingLeft - paddingRight) / 2f;
    }

    private float centerY() {
        return paddingTop + (view.getHeight() - paddingTop - paddingBottom) / 2f;
    }
}
