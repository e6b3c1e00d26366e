/*
 * Checks whether the device has a connected network and fetches a URL's body as a UTF-8 string.
 * isOnline asks the ConnectivityManager for the active network. get sends a plain request, or
 * first posts the JSON array when it holds any items. It then reads the whole answer into memory.
 */
package com.ixmerex.successquotes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Network {
    // ONLINE
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, and the null check
        // turns that into false rather than an exception.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    // GET CONTENT
    public static String get(Context context, String url, JSONArray data) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // data must not be null, since data.length() is called on it without a check; an empty
        // array sends no body.
        try {
            // Data, when there is any, is posted as JSON.
            if (data.length() > 0) {
                // setDoOutput(true) makes HttpURLConnection send a POST, and it has to be set
                // before getOutputStream is called.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(data.toString().getBytes("UTF-8"));
                outputStream.close();
            }

            // An error status makes getInputStream throw, and the exception passes to the caller
            // through the throws clause.
            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Only the count that each read returns is copied, so a last chunk shorter than 4096
            // bytes adds no stale buffer bytes.
            for (int read; (read = inputStream.read(buffer)) != -1; ) {
                content.write(buffer, 0, read);
            }
            inputStream.close();
            // The body is decoded in one piece, so a multi-byte UTF-8 character split across two
            // chunks still decodes correctly.
            return content.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
