// Stand-in for Google Maps' MapsInitializer: there is nothing to initialize, so it reports success.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Returns ConnectionResult.SUCCESS (0), as the real one does once Maps is ready. */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
