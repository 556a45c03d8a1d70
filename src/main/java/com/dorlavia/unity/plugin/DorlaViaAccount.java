/*
 * Sends one game user's account calls to the backend, using a uuid, nickname and version code held
 * in fields, plus the game id and service key inherited from the provider base class. init builds
 * a GET URL, runs it through a ThreadController, joins it and returns its result string, so the
 * caller blocks until the request ends. adid does not block: an AsyncTask reads the device
 * advertising ID in the background, and its completion step POSTs that ID with the user's uuid and
 * nickname. The two methods share only the fields set at construction and can be called in either
 * order.
 */
package com.dorlavia.unity.plugin;

import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.dorlavia.unity.plugin.common.ThreadController;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.HashMap;

/**
 * Account
 */
public class DorlaViaAccount extends DorlaViaServiceProvider {

    final String TAG = "DorlaViaAccount";

    private String _gameUUID = null;
    private String _gameNickname = null;
    /**
     * Stays 0 when the two-argument constructor is used, so init then sends version=0.
     */
    private int _versionCode = 0;

    public DorlaViaAccount(String gameUUID, String gameNickname) {

        _gameUUID = gameUUID;
        _gameNickname = gameNickname;
    }

    public DorlaViaAccount(String gameUUID, String gameNickname, int versionCode) {

        _gameUUID = gameUUID;
        _gameNickname = gameNickname;
        _versionCode = versionCode;
    }

    public String init() {
        // Returned unchanged if building the URL or starting the request throws, because the empty
        // catch below swallows the exception.
        String result = "ERROR";

        try
        {
            // GET request with game id, service key, uuid, version and platform as query parameters
            String URL = DorlaViaConfigure.URL_DORLAVIA_API_ACCESS_INIT.concat(String.format("?id=%s&service_key=%s&uuid=%s&version=%s&platform=%s", this.gameID, this.serviceKey, _gameUUID, String.valueOf(_versionCode), "AOS"));

            // Values are formatted into the URL as they stand, so a null field shows up as the
            // text null, for example uuid=null.
            ThreadController reqThread = new ThreadController("GET", URL, null);

            reqThread.start();

            try
            {
                // If this wait is interrupted, the trace is printed and getResult below is still
                // read, whatever it holds at that point.
                reqThread.join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            result = reqThread.getResult();
        }
        catch (Exception e)
        {
        }

        return result;
    }

    public void adid() {

        AsyncTask<Void, Void, String> aid = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                // Stays null when any of the three caught exceptions occurs, and the null check
                // below then turns that into a null adid.
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity);

                } catch (GooglePlayServicesNotAvailableException e) {

                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {

                    e.printStackTrace();
                } catch (IOException e) {

                    e.printStackTrace();
                }

                String adid = null;

                try {
                    // A null adInfo makes this throw NullPointerException, which is caught so that
                    // doInBackground returns null instead of failing.
                    adid = adInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                return adid;
            }

            @Override
            protected void onPostExecute(String adid) {

                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("id", DorlaViaAccount.this.gameID);
                parameters.put("service_key", DorlaViaAccount.this.serviceKey);
                parameters.put("uuid", _gameUUID);
                parameters.put("nickname", _gameNickname);
                // adid may be null here, and HashMap accepts a null value, so the POST is still
                // sent.
                parameters.put("adid", adid);

                ThreadController reqThread = new ThreadController("POST", DorlaViaConfigure.URL_DORLAVIA_API_ACCESS_ADID, null, parameters);

                // Not joined: this runs on the main thread, and the POST's result is not read.
                reqThread.start();
            }
        };

        aid.execute();
    }
}
