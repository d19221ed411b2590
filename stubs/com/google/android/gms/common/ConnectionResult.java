// Stand-in for Play services' ConnectionResult (the Play services client libraries need the Play
// services app, which this host lacks): the status codes, with their real values.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
