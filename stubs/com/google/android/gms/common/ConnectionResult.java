// Stand-in for Google Play services (com.google.android.gms.common): the status GoogleApiAvailability
// answers.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
