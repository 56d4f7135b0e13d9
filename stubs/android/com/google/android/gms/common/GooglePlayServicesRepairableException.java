// Stand-in for Google Play services (absent here): checked exception for "Play services out of date
// or disabled". The stand-in ProviderInstaller never throws it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
