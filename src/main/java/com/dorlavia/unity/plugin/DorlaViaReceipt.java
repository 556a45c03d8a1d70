/*
 * Sends an Android purchase record to the receipt endpoint. verificationAOS hashes the service
 * key, game id, uuid, product id and a timestamp with the secret key. It then POSTs the purchase
 * data, signature and sku together with the user fields and a bearer token. The call blocks until
 * the request thread finishes and returns that thread's result string.
 */
package com.dorlavia.unity.plugin;

import com.dorlavia.unity.plugin.common.ThreadController;
import com.dorlavia.unity.plugin.common.Util;

import java.util.HashMap;

public class DorlaViaReceipt extends DorlaViaServiceProvider {

    private String _token = null;
    private String _gameUUID = null;
    private String _gameNickname = null;
    private int _versionCode = 0;

    public DorlaViaReceipt(String token, String gameUUID, String gameNickname) {

        super();

        this._token = token;
        this._gameUUID = gameUUID;
        this._gameNickname = gameNickname;
    }

    public DorlaViaReceipt(String token, String gameUUID, String gameNickname, int versionCode) {

        super();

        this._token = token;
        this._gameUUID = gameUUID;
        this._gameNickname = gameNickname;
        this._versionCode = versionCode;
    }

    public String verificationAOS(String productID, String purchase, String signature, String sku) {

        // Stays REQUEST_ERROR if any step throws, since the empty catch leaves it untouched.
        String result = "REQUEST_ERROR";

        try {

            // Read once, so that the hash and the ts parameter agree.
            long ts = timestamp;
            // productID is the only purchase field that is hashed, while purchase, signature and
            // sku are sent without being covered. For service key k, game id g, uuid u, product P1
            // and ts 1000, the message is kguP11000.
            String message = String.format("%s%s%s%s%s", this.serviceKey, this.gameID, _gameUUID, productID, Long.toString(ts));
            String hash = Util.makeHash(message, this.secretKey);

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", String.format("Bearer %s", this._token));

            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("id", this.gameID);
            parameters.put("service_key", this.serviceKey);
            parameters.put("uuid", _gameUUID);
            parameters.put("nickname", _gameNickname);
            parameters.put("product_id", productID);
            parameters.put("purchase", purchase);
            parameters.put("signature", signature);
            parameters.put("sku", sku);
            parameters.put("version", String.valueOf(_versionCode));
            parameters.put("platform", "AOS");
            parameters.put("ts", Long.toString(ts));
            parameters.put("hash", hash);

            ThreadController reqThread = new ThreadController("POST", DorlaViaConfigure.URL_DORLAVIA_RECEIPT_AOS, headers, parameters);

            reqThread.start();

            try {

                // An interrupted join prints the trace, and the result is read anyway.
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
