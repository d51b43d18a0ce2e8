/*
 * Tracks the battery level, network type and signal strength in public fields of one shared
 * instance, which callers read at any time. onInit must run before onDestroy: it stores the
 * activity and application that the registrations and unregistrations use. Battery values come
 * from battery-changed broadcasts. On API 28 and later network changes come from a default-network
 * callback, and on older versions from connectivity broadcasts. Both paths feed
 * parseNetworkCapabilities. A telephony listener refines the strength only while the type is
 * "Cellular".
 */
package com.welmelin.noah.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class PhoneManager
{
    Activity mActivity;
    Application app;

    /**
     * Fraction from 0 to 1, not a percentage: level 45 with scale 100 gives 0.45.
     */
    public float PowerPercent = 0.0f;
    /**
     * Holds "None", "Wifi" or "Cellular"; onLost and unvalidated networks reset it to "None".
     */
    public String NetworkType = "None";
    /**
     * 0 to 4 from the Wi-Fi or cellular signal level, 5 right after a cellular or ethernet network
     * is seen, 0 when there is no network.
     */
    public int NetworkStrength = 0;

    /**
     * Created eagerly; the fields stay at their defaults until onInit registers the listeners.
     */
    public static PhoneManager instance = new PhoneManager();

    BatteryManager batteryMng;
    private BroadcastReceiver batteryLevelRcvr;
    private BroadcastReceiver connectionRcvr;
    private PhoneStateListener signalListener;
    private ConnectivityManager.NetworkCallback networkCallback;

    public void onInit(Activity activity) {
        mActivity = activity;
        app = mActivity.getApplication();

        registerPower();
        registerNetwork();
    }

    public void onDestroy(Activity activity) {
        ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).listen(signalListener, PhoneStateListener.LISTEN_NONE);
        // Only one of the callback and the connectivity receiver was registered, depending on SDK
        // level, so both are null-checked.
        if (networkCallback != null)
            ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        // The battery receiver is always registered by onInit, so it is unregistered without a
        // check.
        app.unregisterReceiver(batteryLevelRcvr);
        if (connectionRcvr != null)
            app.unregisterReceiver(connectionRcvr);
    }

    /**
     * Registers a receiver that runs updatePower on each battery broadcast.
     */
    private void registerPower()
    {
        batteryLevelRcvr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                updatePower(intent);
            }
        };
        // The battery-changed broadcast is sticky, so registering delivers the latest value right
        // away.
        app.registerReceiver(batteryLevelRcvr, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private void updatePower(Intent intent)
    {
        PowerPercent = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    }

    private void registerNetwork()
    {
        TelephonyManager telephonyManager = ((TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE));
        signalListener = new PhoneStateListener(){
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
                // Signal updates are ignored unless the current network is cellular, so they never
                // override a Wi-Fi level.
                if("Cellular".equals(NetworkType)){
                    NetworkStrength = signalStrength.getLevel();
                }
            }
        };
        telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);

        // VERSION_CODES.P is API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            registerNetwork28();
        }
        else
        {
            registerNetworkLower();
        }
    }

    private void registerNetwork28()
    {
        ConnectivityManager connMgr = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback(){
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // The capabilities can already be gone when the network is reported, so null is
                // skipped and the previous values stay.
                NetworkCapabilities networkCapabilities = connMgr.getNetworkCapabilities(network);
                if (networkCapabilities != null)
                {
                    parseNetworkCapabilities(networkCapabilities);
                }
            }
            @Override
            public void onLost(Network network) {
                super.onLost(network);
                // Losing the default network resets both fields, as when no network is active.
                NetworkType = "None";
                NetworkStrength = 0;
            }
            @Override
            public void onUnavailable() {
                super.onUnavailable();
            }
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
                parseNetworkCapabilities(networkCapabilities);
            }
        };
        // Follows only the system default network, so the fields describe the network apps use,
        // not every connected one.
        connMgr.registerDefaultNetworkCallback(networkCallback);
    }

    /**
     * Registers a receiver that runs updateConnection on each connectivity broadcast.
     */
    private void registerNetworkLower()
    {
        connectionRcvr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                updateConnection(intent);
            }
        };
        app.registerReceiver(connectionRcvr, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @SuppressLint("MissingPermission")
    private void updateConnection(Intent intent)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            NetworkType = "None";
            NetworkStrength = 0;
            return ;
        }

        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        parseNetworkCapabilities(capabilities);
    }

    private void parseNetworkCapabilities(NetworkCapabilities capabilities)
    {
        // A network without validated internet access counts as no network.
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        {
            NetworkType = "None";
            NetworkStrength = 0;
        }
        else
        {
            // Wi-Fi Aware is reported as "Wifi", and its level is read from the current Wi-Fi
            // connection.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE))
            {
                NetworkType = "Wifi";
                UpdateWifiStrength();
            }
            else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            {
                NetworkType = "Cellular";
                NetworkStrength = 5;
            }
        }
    }

    private void UpdateWifiStrength()
    {
        // check Wifi signal strength
        WifiManager wifiManager = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int rssi = wifiInfo.getRssi();
        // The RSSI is mapped onto 5 buckets, so the result is 0 to 4.
        NetworkStrength = WifiManager.calculateSignalLevel(rssi, 5);
    }
}
