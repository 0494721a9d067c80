/*
 * Reconnects the shared ServerConnection when a broadcast shows an active connected network and
 * the socket is not connected. On loss of connectivity it only logs.
 */
package com.velveza.callbreakmultiplayer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velveza.callbreakmultiplayer.constants.AppData;

import java.net.URISyntaxException;

import app.socket.ServerConnection;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null)
            return;

        ServerConnection gameConnection = ServerConnection.getInstance();

        if (isNetworkAvailable(context)) {
            System.out.println(">>>> user is online.....");

            // This check keeps repeated connectivity broadcasts from opening a second connection.
            if (!gameConnection.isConnected()) {
                try {
                    // A malformed serverUrl is only logged; nothing retries until the next
                    // broadcast arrives.
                    gameConnection.connect(AppData.getInstance().serverUrl);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        } else {
            System.out.println(">>>> user is offline....");
        }
    }

    /**
     * Returns false when no network is active, as well as when the active one is not connected.
     */
    public boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
