// Stands in for Play services' ConnectionResult: the outcome of a failed GoogleApiClient
// connection. The stand-in client never fails, so it is only the parameter type of
// OnConnectionFailedListener.onConnectionFailed.
package com.google.android.gms.common;

public class ConnectionResult {
}
