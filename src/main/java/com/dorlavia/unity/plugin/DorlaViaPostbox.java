/*
 * Handles a user's postbox. Item fetches with a GET, while ItemUse, ItemSend and FriendItemSend
 * POST an item uid, an item to send, or an item addressed to a friend's uuid. Every method takes
 * the same steps: capture the inherited timestamp, hash a concatenation of key fields with the
 * secret key, set the bearer token as the Authorization header, start a ThreadController and join
 * it, then return its result. Each returns REQUEST_ERROR when an exception is thrown inside its
 * try block. The fields are set only by the constructors and are shared by every call.
 */
package com.dorlavia.unity.plugin;

import com.dorlavia.unity.plugin.common.ThreadController;
import com.dorlavia.unity.plugin.common.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Postbox
 */
public class DorlaViaPostbox extends DorlaViaServiceProvider
{

    private String _token = null;
    private String _gameUUID = null;
    private String _gameNickname = null;
    /**
     * Stays 0 under the three-argument constructor and is then sent as version 0.
     */
    private int _versionCode = 0;

    public DorlaViaPostbox(String token, String gameUUID, String gameNickname) {

        _token = token;
        _gameUUID = gameUUID;
        _gameNickname = gameNickname;
    }

    public DorlaViaPostbox(String token, String gameUUID, String gameNickname, int versionCode) {

        _token = token;
        _gameUUID = gameUUID;
        _gameNickname = gameNickname;
        _versionCode = versionCode;
    }

    public String Item() {

        // Returned as is when encoding, hashing or starting the request throws, because both
        // catches below leave it unchanged.
        String result = "REQUEST_ERROR";

        try {

            // Captured once, so that the hash input and the ts value in the URL match.
            long ts = timestamp;
            // For service key k, game id g, uuid u and ts 1000, the hashed message is kgu1000. The
            // nickname is sent but not hashed.
            String message = String.format("%s%s%s%s", this.serviceKey, this.gameID, _gameUUID, Long.toString(ts));
            String hash = Util.makeHash(message, this.secretKey);
            // Encoded because the hash goes straight into the query string below.
            hash = URLEncoder.encode(hash,"UTF-8");

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", String.format("Bearer %s", _token));

            // the nickname is user input, so it is encoded before going into the query string
            String nickname = _gameNickname == null ? null : URLEncoder.encode(_gameNickname, "UTF-8");

            // All values other than nickname and hash are formatted in as they stand, so a null
            // field appears as the text null.
            String URL = DorlaViaConfigure.URL_DORLAVIA_POSTBOX_ITEM.concat(String.format("?id=%s&service_key=%s&uuid=%s&nickname=%s&version=%s&platform=%s&ts=%s&hash=%s", this.gameID, this.serviceKey, _gameUUID, nickname, String.valueOf(_versionCode), "AOS", Long.toString(ts), hash));

            ThreadController reqThread = new ThreadController("GET", URL, headers);

            reqThread.start();

            try {

                // An interrupted wait only prints the trace, and getResult is still read
                // afterwards.
                reqThread.join();
            } catch (InterruptedException e) {

                e.printStackTrace();
            }

            result = reqThread.getResult();
        } catch (UnsupportedEncodingException e) {
        } catch (Exception e) {
        }

        return result;
    }

    public String ItemUse(String itemUID) {

        String result = "REQUEST_ERROR";

        try {

            long ts = timestamp;
            // The item uid sits between uuid and ts, so uid ITEM1 with the example values gives
            // kguITEM11000.
            String message = String.format("%s%s%s%s%s", this.serviceKey, this.gameID, _gameUUID, itemUID, Long.toString(ts));
            // The hash goes into the parameter map exactly as makeHash returns it, with no URL
            // encoding step.
            String hash = Util.makeHash(message, this.secretKey);

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", String.format("Bearer %s", _token));

            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("id", this.gameID);
            parameters.put("service_key", this.serviceKey);
            parameters.put("uuid", _gameUUID);
            parameters.put("nickname", _gameNickname);
            parameters.put("uid", itemUID);
            parameters.put("version", String.valueOf(_versionCode));
            parameters.put("platform", "AOS");
            parameters.put("ts", Long.toString(ts));
            parameters.put("hash", hash);

            ThreadController reqThread = new ThreadController("POST", DorlaViaConfigure.URL_DORLAVIA_POSTBOX_ITEM_USE, headers, parameters);

            reqThread.start();

            try {

                reqThread.join();
            } catch (InterruptedException e) {

                e.printStackTrace();
            }

            result = reqThread.getResult();
        } catch (Exception e) {
        }

        return result;
    }

    public String ItemSend(String itemCode, int itemCount, short expire, String Message) {

        String result = "REQUEST_ERROR";

        try {

            long ts = timestamp;
            // itemCount and expire are formatted as decimal text. For item gold, count 5, expire 7
            // and ts 1000, the message is kgugold571000. The Message text is sent as item_message
            // but is not hashed.
            String message = String.format("%s%s%s%s%s%s%s", this.serviceKey, this.gameID, _gameUUID, itemCode, itemCount, expire, Long.toString(ts));
            String hash = Util.makeHash(message, this.secretKey);

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", String.format("Bearer %s", _token));

            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("id", this.gameID);
            parameters.put("service_key", this.serviceKey);
            parameters.put("uuid", _gameUUID);
            parameters.put("nickname", _gameNickname);
            parameters.put("item_code", itemCode);
            parameters.put("item_count", Integer.toString(itemCount));
            parameters.put("item_message", Message);
            // The same short that went into the hash is sent as item_expire_day.
            parameters.put("item_expire_day", Short.toString(expire));
            parameters.put("version", String.valueOf(_versionCode));
            parameters.put("platform", "AOS");
            parameters.put("ts", Long.toString(ts));
            parameters.put("hash", hash);

            ThreadController reqThread = new ThreadController("POST", DorlaViaConfigure.URL_DORLAVIA_POSTBOX_ITEM_SEND, headers, parameters);

            reqThread.start();

            try {

                reqThread.join();
            } catch (InterruptedException e) {

                e.printStackTrace();
            }

            result = reqThread.getResult();
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * friendUUID is sent as friend_uuid. The field _gameUUID is this user's uuid. Message is not
     * part of the hash input.
     */
    public String FriendItemSend(String friendUUID, String itemCode, int itemCount, short expire, String Message) {

        // Stays REQUEST_ERROR when hashing, building the parameters or starting the request
        // throws.
        String result = "REQUEST_ERROR";

        try {

            long ts = timestamp;
            // friendUUID follows this user's uuid in the hash input. For friend f with item gold,
            // count 5, expire 7 and ts 1000, this gives kgufgold571000.
            String message = String.format("%s%s%s%s%s%s%s%s", this.serviceKey, this.gameID, _gameUUID, friendUUID, itemCode, itemCount, expire, Long.toString(ts));
            String hash = Util.makeHash(message, this.secretKey);

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", String.format("Bearer %s", _token));

            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("id", this.gameID);
            parameters.put("service_key", this.serviceKey);
            parameters.put("uuid", _gameUUID);
            parameters.put("nickname", _gameNickname);
            parameters.put("friend_uuid", friendUUID);
            parameters.put("item_code", itemCode);
            parameters.put("item_count", Integer.toString(itemCount));
            parameters.put("item_message", Message);
            parameters.put("item_expire_day", Short.toString(expire));
            parameters.put("version", String.valueOf(_versionCode));
            parameters.put("platform", "AOS");
            parameters.put("ts", Long.toString(ts));
            parameters.put("hash", hash);

            ThreadController reqThread = new ThreadController("POST", DorlaViaConfigure.URL_DORLAVIA_POSTBOX_FRIEND_ITEM_SEND, headers, parameters);

            reqThread.start();

            try {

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
