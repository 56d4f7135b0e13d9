// Stand-in for Google Play services (absent here): checked exception for "Play services missing".
// The stand-in ProviderInstaller never throws it.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
