/*
 * Stand-in for Google Play services' exception for an installation that the user can repair.
 */
package com.google.android.gms.common;

/**
 * Has no connection status code or intent, unlike Play services' class.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
