/*
 * Runs one blocking HttpURLConnection exchange inside run, and _result is written only there. The
 * caller starts the thread and must join it before reading getResult, because join is what makes
 * the write visible. Headers are copied onto the connection, parameters become a form body, and
 * the whole response or error body is read as UTF-8 text.
 */
package com.dorlavia.unity.plugin.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends one HTTP request on its own thread. After join, getResult holds the response body (for an
 * error status, the error body), or null when the request could not be sent.
 */
public class ThreadController extends Thread {

    private final String _method;
    private final String _url;
    private final HashMap<String, String> _headers;
    private final HashMap<String, String> _parameters;
    /**
     * Stays null when run fails with an IOException before the body is read, or when the thread
     * was never started.
     */
    private String _result = null;

    public ThreadController(String method, String url, HashMap<String, String> headers) {

        // With no parameters, no body is written.
        this(method, url, headers, null);
    }

    /**
     * parameters are sent as a form body, each value URL-encoded.
     */
    public ThreadController(String method, String url, HashMap<String, String> headers, HashMap<String, String> parameters) {

        _method = method;
        _url = url;
        _headers = headers;
        _parameters = parameters;
    }

    @Override
    public void run() {

        try {

            HttpURLConnection connection = (HttpURLConnection) new URL(_url).openConnection();
            // An unknown method makes this throw ProtocolException, an IOException, which leaves
            // the result null.
            connection.setRequestMethod(_method);

            if (_headers != null) {
                for (Map.Entry<String, String> header : _headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            if (_parameters != null) {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String> parameter : _parameters.entrySet()) {
                    // The separator goes only between pairs, so {a=1, b=x y} gives a=1&b=x+y. Keys
                    // are not encoded, and HashMap iteration sets the order of the pairs.
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    // String.valueOf sends a null value as the text null.
                    body.append(parameter.getKey()).append('=').append(URLEncoder.encode(String.valueOf(parameter.getValue()), "UTF-8"));
                }

                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }

            // Status 400 and above reads the error stream, so a 404 or 500 still returns its body.
            // getErrorStream can be null, which the loop below allows.
            InputStream in = connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1. A null stream gives an empty string, not null.
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                response.write(buffer, 0, n);
            }

            _result = response.toString("UTF-8");
            connection.disconnect();
        } catch (IOException e) {

            // Only IOException is caught, which includes MalformedURLException from a bad url;
            // other exceptions end the thread uncaught.
            e.printStackTrace();
        }
    }

    public String getResult() {

        return _result;
    }
}
