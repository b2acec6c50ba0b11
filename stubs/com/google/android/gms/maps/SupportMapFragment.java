// Stand-in for Google Maps' SupportMapFragment: an empty FrameLayout that hands its GoogleMap to getMapAsync's callbacks.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.List;

/**
 * The map is ready once the fragment's view exists: callbacks are called later on the main
 * looper, at once if the view exists when getMapAsync is called, else after onViewCreated. The
 * fragment keeps one GoogleMap for its whole life.
 */
public class SupportMapFragment extends Fragment {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private final Runnable deliver = this::deliverPending;
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!pending.isEmpty()) {
            postDelivery();
        }
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (getView() != null) {
            postDelivery();
        }
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacks(deliver);
        super.onDestroy();
    }

    private void postDelivery() {
        mainHandler.removeCallbacks(deliver);
        mainHandler.post(deliver);
    }

    private void deliverPending() {
        if (getView() == null) {
            return; // the view went away; onViewCreated posts again
        }
        if (map == null) {
            map = new GoogleMap(this);
        }
        List<OnMapReadyCallback> ready = new ArrayList<>(pending);
        pending.clear();
        for (OnMapReadyCallback callback : ready) {
            callback.onMapReady(map);
        }
    }
}
