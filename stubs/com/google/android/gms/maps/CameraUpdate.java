// Stand-in for Google Maps' CameraUpdate: a rule that turns the map's camera into a new CameraPosition.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Rule {
        CameraPosition apply(GoogleMap map);
    }

    private final Rule rule;

    CameraUpdate(Rule rule) {
        this.rule = rule;
    }

    CameraPosition apply(GoogleMap map) {
        return rule.apply(map);
    }
}
