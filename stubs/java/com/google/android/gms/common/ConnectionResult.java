// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common); the app
// is built without Play services. Only the status codes the app compares against.
package com.google.android.gms.common;

/**
 * Status codes of the Play services check.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
