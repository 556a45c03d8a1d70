/*
 * Stand-in for Google Play services' exception for a device without Google Play services.
 */
package com.google.android.gms.common;

/**
 * Has no errorCode, unlike Play services' class, which carries one.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
