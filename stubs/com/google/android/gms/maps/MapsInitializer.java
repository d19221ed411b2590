// Stand-in for Google Maps' MapsInitializer (the maps library needs the Play services app, which
// this host lacks): keeps the context and answers with Play services' availability.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

public class MapsInitializer {
    private static Context context;

    public static synchronized int initialize(Context c) {
        context = c.getApplicationContext();
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}
