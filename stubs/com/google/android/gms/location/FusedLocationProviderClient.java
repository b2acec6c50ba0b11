// Stand-in for Google Play services' FusedLocationProviderClient: passes on the platform LocationManager's updates.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * requestLocationUpdates listens to every enabled provider of the LocationManager but the passive
 * one (which only repeats the others), at the request's interval, on the given Looper; each
 * Location reaches the callback as a LocationResult of that one location. Requesting again with
 * the same callback replaces its earlier request.
 */
public final class FusedLocationProviderClient {
    private final Map<LocationCallback, List<LocationListener>> listenersByCallback = new IdentityHashMap<>();

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        this.locationManager =
                (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        unregister(callback);
        List<LocationListener> listeners = new ArrayList<>();
        for (String provider : locationManager.getProviders(true)) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                continue;
            }
            LocationListener listener = (Location location) ->
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, looper);
            listeners.add(listener);
        }
        listenersByCallback.put(callback, listeners);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        unregister(callback);
        return Tasks.forResult(null);
    }

    private void unregister(LocationCallback callback) {
        List<LocationListener> listeners = listenersByCallback.remove(callback);
        if (listeners != null) {
            for (LocationListener listener : listeners) {
                locationManager.removeUpdates(listener);
            }
        }
    }
}
