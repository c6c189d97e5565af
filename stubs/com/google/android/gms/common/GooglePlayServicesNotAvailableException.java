/* Stand-in for Google Play services, a program on the device that these machines lack. */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
