/*
 * Watches wifi and reports each change to a single OnNetworkChange listener, which DownloadHelper
 * sets so that it can resume downloads. onInit files a ConnectivityManager request for a wifi
 * network, and that request's callbacks report connects and losses. The class also works as a
 * BroadcastReceiver that checks the active network whenever a broadcast arrives.
 */
package com.welmelin.noah.download;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.util.Log;

public class NetworkDetector extends BroadcastReceiver {

    public static NetworkDetector instance = new NetworkDetector();
    /**
     * Set by onInit; isWifiEnable treats it as the sign that onInit ran.
     */
    Activity mActivity;

    public void onInit(Activity activity) {
        mActivity = activity;

        ConnectivityManager cm = (ConnectivityManager)
                activity.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();

        // The callback stays registered after onInit returns, so each later wifi connect or loss
        // is forwarded to the listener.
        cm.requestNetwork(networkRequest, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                notifyWifiConnected();
                Log.i("probe", "NetworkRequest.onAvailable:" + network.toString());
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                notifyWifiLose();
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                notifyWifiLose();
            }
        });
    }


    public boolean isWifiEnable() {
        if (null == mActivity) {
            Log.e("Unity","NetworkDetector.onInit was not called");
            return false;
        }
        WifiManager wifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Reports whether the wifi radio is switched on, not whether a network is connected.
        return wifiManager.isWifiEnabled();
    }

    public interface OnNetworkChange {

        void onWifiConnected();
        void onWifiLose();
    }

    OnNetworkChange onNetworkChange;

    /**
     * Only one listener is kept, and a second call replaces the first.
     */
    public void setOnNetworkChange(OnNetworkChange onNetworkChange) {
        this.onNetworkChange = onNetworkChange;
    }

    private void notifyWifiConnected() {
        // With no listener set, changes are dropped.
        if (onNetworkChange != null)
            onNetworkChange.onWifiConnected();
    }

    private void notifyWifiLose() {
        if (onNetworkChange != null)
            onNetworkChange.onWifiLose();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectMgr.getActiveNetworkInfo();

        // Any broadcast leads to a check of the active network: wifi counts as connected, while
        // mobile or no network at all counts as lost, so a loss can be reported again and again.
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            // wifi is connected
            notifyWifiConnected();
        } else {
            notifyWifiLose();
        }
    }
}
