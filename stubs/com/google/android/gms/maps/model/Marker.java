// Stand-in for Google Maps' Marker: a marker kept in its GoogleMap's list until remove(); nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private final List<Marker> onMap;

    /** Made by GoogleMap.addMarker, which passes the list of markers on the map. */
    public Marker(MarkerOptions options, List<Marker> onMap) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("Position must be specified on MarkerOptions");
        }
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.onMap = onMap;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Takes the marker off its map; removing it again does nothing. */
    public void remove() {
        onMap.remove(this);
    }
}
