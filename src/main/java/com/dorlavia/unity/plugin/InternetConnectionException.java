/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package com.dorlavia.unity.plugin;

/**
 * Thrown by the Open calls of DorlaViaPlugin when the device has no network connection.
 */
public class InternetConnectionException extends Exception {

	public InternetConnectionException(String message) {
		super(message);
	}
}
