/*
 * Two static helpers: one makes a request signature and one checks connectivity.
 */
package com.dorlavia.unity.plugin.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Util {

    /**
     * The HMAC-SHA256 of message keyed with key, as Base64 text. A null or empty key throws.
     */
    public static String makeHash(String message, String key) throws Exception {

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));

        // NO_WRAP gives a single line with no trailing newline, so 32 MAC bytes become exactly 44
        // Base64 characters.
        return Base64.encodeToString(mac.doFinal(message.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isInternetState(Context context) {

        // getActiveNetworkInfo returns null when there is no default network, which gives false
        // below.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();

        return network != null && network.isConnected();
    }
}
