// Stand-in for Google Maps' CameraUpdateFactory: makes CameraUpdates that compute the new camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    /** Web Mercator tiles are 256 dp square at zoom 0. */
    private static final double TILE_DP = 256.0;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(map -> cameraPosition);
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit the map's size less the
     * padding on each side (Web Mercator, in dp); bearing and tilt become 0.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            float density = map.density();
            double widthDp = (map.widthPx() - 2.0 * padding) / density;
            double heightDp = (map.heightPx() - 2.0 * padding) / density;

            double west = bounds.southwest.longitude;
            double east = bounds.northeast.longitude;
            double lngSpan = east - west;
            if (lngSpan < 0) {
                lngSpan += 360.0;
            }
            double lngFraction = lngSpan / 360.0;
            double latFraction = (mercatorY(bounds.northeast.latitude)
                    - mercatorY(bounds.southwest.latitude)) / (2.0 * Math.PI);

            double zoom = Math.min(zoomToFit(widthDp, lngFraction), zoomToFit(heightDp, latFraction));
            return new CameraPosition(bounds.getCenter(), (float) zoom, 0f, 0f);
        });
    }

    /** Mercator y of a latitude (radians scale), limited to the square world (|y| <= pi). */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        double y = Math.log((1 + sin) / (1 - sin)) / 2.0;
        return Math.max(-Math.PI, Math.min(Math.PI, y));
    }

    /** log2 of how many world widths (256 dp at zoom 0) fit the span into the given dp. */
    private static double zoomToFit(double sizeDp, double fraction) {
        if (fraction <= 0) {
            return Double.POSITIVE_INFINITY;
        }
        if (sizeDp <= 0) {
            return Double.NEGATIVE_INFINITY;
        }
        return Math.log(sizeDp / TILE_DP / fraction) / Math.log(2.0);
    }
}
