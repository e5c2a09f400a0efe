/*
 * Stand-in for Google Play services (not served in a version with LocationClient): the services
 * are always reported present.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
