/*
 * Checks connectivity through ConnectivityManager's active network. isNetworkAvailable also shows
 * the user a toast when there is no network, while isWifiConnected stays silent.
 */
package com.renterel.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renterel.app.R;

public class NetworkChecker {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                // 当前有可用的网络
                final boolean connected = networkInfo.isConnected();
                final NetworkInfo.State state = networkInfo.getState();
                // Both the connected flag and the CONNECTED state must hold, so a network that is
                // still connecting counts as unavailable.
                if (connected && state == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        // Reached on every false result, whether the manager, the active network or its connection
        // is missing.
        ToastUtils.showToast(context, context.getString(R.string.alert_network_unavailable));
        return false;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when the active network is Wi-Fi; its connection state is not checked.
        return connectionManager != null &&
                connectionManager.getActiveNetworkInfo() != null &&
                connectionManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
    }
}
