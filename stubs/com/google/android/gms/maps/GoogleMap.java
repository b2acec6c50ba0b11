// Stand-in for Google Maps' GoogleMap: keeps the map's state (markers, lines, camera, type, settings); renders nothing.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.view.View;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Camera moves take effect at once (an animation with a callback reports onFinish right after
 * the camera is set, so stopAnimation has nothing to stop). Zoom is kept within 2..21. The map's
 * size is its SupportMapFragment's view, or 1080x1920 px before it is laid out.
 *
 * Stand-in only: {@link #performMarkerClick(Marker)} simulates a tap on a marker, and
 * {@link #getMarkers()} / {@link #getPolylines()} list what is on the map.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final int FALLBACK_WIDTH_PX = 1080;
    private static final int FALLBACK_HEIGHT_PX = 1920;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final SupportMapFragment fragment;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnMarkerClickListener onMarkerClickListener;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    /** Stand-in only: the markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** Stand-in only: the polylines on the map, oldest first. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(this);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        cameraPosition = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    /** No animation is ever running (moves are immediate), so there is nothing to cancel. */
    public void stopAnimation() {
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    /**
     * Stand-in only: a tap on a marker of this map. The listener is asked first; if it does not
     * consume the tap, the camera centres on the marker (the real default). Returns whether the
     * listener consumed it; a marker not on the map gets no tap (false).
     */
    public boolean performMarkerClick(Marker marker) {
        if (!markers.contains(marker)) {
            return false;
        }
        OnMarkerClickListener listener = onMarkerClickListener;
        if (listener != null && listener.onMarkerClick(marker)) {
            return true;
        }
        CameraPosition c = cameraPosition;
        cameraPosition = new CameraPosition(marker.getPosition(), c.zoom, c.tilt, c.bearing);
        return false;
    }

    int widthPx() {
        View view = laidOutView();
        return view != null ? view.getWidth() : FALLBACK_WIDTH_PX;
    }

    int heightPx() {
        View view = laidOutView();
        return view != null ? view.getHeight() : FALLBACK_HEIGHT_PX;
    }

    /** The fragment's view once it has a size, else null. */
    private View laidOutView() {
        View view = fragment.getView();
        return view != null && view.getWidth() > 0 && view.getHeight() > 0 ? view : null;
    }

    float density() {
        Resources resources = fragment.getContext() != null
                ? fragment.getResources() : Resources.getSystem();
        return resources.getDisplayMetrics().density;
    }
}
