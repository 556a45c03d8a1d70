/*
 * Copies the plugin's static settings at construction, so each request object keeps the values
 * current when it was made. Setter calls made afterwards do not change an existing object.
 */
package com.dorlavia.unity.plugin;

/**
 * Base of the platform requests: the settings that C# gave DorlaViaPlugin, and the time of
 * construction in seconds since 1970.
 */
public class DorlaViaServiceProvider {

    protected String gameID;
    protected String serviceKey;
    protected String secretKey;
    protected long timestamp;

    public DorlaViaServiceProvider() {

        this.gameID = DorlaViaPlugin._gameID;
        this.serviceKey = DorlaViaPlugin._ServiceKey;
        this.secretKey = DorlaViaPlugin._SecretKey;
        // Integer division drops the milliseconds, for example 12999 ms gives 12.
        this.timestamp = System.currentTimeMillis() / 1000;
    }
}
