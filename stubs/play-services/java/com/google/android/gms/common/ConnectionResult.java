/*
 * Stand-in for Google Play services (not served in a version with LocationClient): only the
 * members this app calls.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
