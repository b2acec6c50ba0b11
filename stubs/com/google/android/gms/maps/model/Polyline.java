// Stand-in for Google Maps' Polyline: a line kept in its GoogleMap's list until remove(); nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final boolean geodesic;
    private final List<Polyline> onMap;

    /** Made by GoogleMap.addPolyline, which passes the list of polylines on the map. */
    public Polyline(PolylineOptions options, List<Polyline> onMap) {
        this.points = new ArrayList<>(options.getPoints());
        this.width = options.getWidth();
        this.color = options.getColor();
        this.geodesic = options.isGeodesic();
        this.onMap = onMap;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    /** Takes the line off its map; removing it again does nothing. */
    public void remove() {
        onMap.remove(this);
    }
}
