/*
 * Redeems a coupon code for one game user. Check signs the request: it joins the service key, game
 * id, uuid, coupon code and a timestamp into one message and hashes it with the secret key through
 * Util.makeHash. It then POSTs the fields with a bearer token and blocks on the request thread
 * until it can return the result.
 */
package com.dorlavia.unity.plugin;

import com.dorlavia.unity.plugin.common.ThreadController;
import com.dorlavia.unity.plugin.common.Util;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Coupon
 */
public class DorlaViaCoupon extends DorlaViaServiceProvider {

    private String _token = null;
    private String _gameUUID = null;
    private String _gameNickname = null;
    private int _versionCode = 0;

    public DorlaViaCoupon(String token, String gameUUID, String gameNickname) {

        super();

        this._token = token;
        this._gameUUID = gameUUID;
        this._gameNickname = gameNickname;
    }

    public DorlaViaCoupon(String token, String gameUUID, String gameNickname, int versionCode) {

        super();

        this._token = token;
        this._gameUUID = gameUUID;
        this._gameNickname = gameNickname;
        this._versionCode = versionCode;
    }

    public String Check(String couponCode) {

        // Stays ERROR if any step in the try block throws, since the catch leaves it untouched.
        String result = "ERROR";

        try {

            // Read once, so that the hashed message and the ts parameter carry the same value.
            long ts = timestamp;
            // Fields are joined with no separator. For service key k, game id g, uuid u, code ABC
            // and ts 1000, the message is kguABC1000.
            String message = String.format("%s%s%s%s%s", this.serviceKey, this.gameID, _gameUUID, couponCode, Long.toString(ts));
            String hash = Util.makeHash(message, this.secretKey);
            // The hash is URL-encoded before it goes into the parameter map.
            hash = URLEncoder.encode(hash,"UTF-8");

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", String.format("Bearer %s", this._token));

            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("id", this.gameID);
            parameters.put("service_key", this.serviceKey);
            parameters.put("uuid", _gameUUID);
            parameters.put("nickname", _gameNickname);
            parameters.put("code", couponCode);
            parameters.put("version", String.valueOf(_versionCode));
            parameters.put("platform", "AOS");
            parameters.put("ts", Long.toString(ts));
            parameters.put("hash", hash);

            ThreadController reqThread = new ThreadController("POST", DorlaViaConfigure.URL_DORLAVIA_COUPON_USE, headers, parameters);

            reqThread.start();

            try {

                // An interrupted wait only prints the trace, and getResult is still read
                // afterwards.
                reqThread.join();
            } catch (InterruptedException e) {

                e.printStackTrace();
            }

            result = reqThread.getResult();
        } catch (Exception e) {
        }

        return result;
    }
}
