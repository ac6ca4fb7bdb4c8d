/*
 * Joins a Wi-Fi network given a list of BSSID, password and SSID, for open, WEP or pre-shared-key
 * networks. connect builds a WifiConfiguration, adds and enables it, registers wifiReceiver and
 * sets connecting. The receiver ends the attempt on a supplicant error by removing the network. It
 * also ends the attempt once Wi-Fi is connected to the configured BSSID, and then calls the
 * listener. In both cases it unregisters itself, clears connecting and hides the progress dialog.
 */
package com.zalletia.belnenex;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import com.zalletia.wiselink.R;

import java.util.ArrayList;

public class WifiConnector {

    private WifiManager wifiManager;
    private ProgressDialog progressDialog;
    private IntentFilter intentFilter;
    /**
     * The configuration built by the last connect. The receiver compares its BSSID and re-adds it
     * through connectNetwork.
     */
    WifiConfiguration wifiConfig;
    private Context context;
    /**
     * True from registering the receiver until an error or a successful connection; broadcasts
     * outside that window are ignored.
     */
    private boolean connecting;

    private int networkId;
    private String password = "";
    private String errorText;
    private String connectedText;
    private ConnectListener listener;

    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            // A supplicant state change acts only when it carries an error extra during an
            // attempt. It then removes the added network and unregisters the receiver.
            if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                if (!intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR) || !connecting)
                    return;

                Toast.makeText(context, errorText, Toast.LENGTH_SHORT).show();
                wifiManager.removeNetwork(networkId);
                context.unregisterReceiver(wifiReceiver);
                connecting = false;
            } else {
                String reasonStr = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
                ConnectivityManager mConnectivityManager = (ConnectivityManager) ctx
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo.State mWifiConnectivityState = mConnectivityManager.getNetworkInfo(
                        ConnectivityManager.TYPE_WIFI).getState();

                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                // While Wi-Fi is not connected, each supplicant connection change adds wifiConfig
                // again through connectNetwork and records the new id.
                if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
                    if (NetworkInfo.State.CONNECTED != mWifiConnectivityState) {
                        connectNetwork(wifiConfig);
                    }
                }

                // Success needs the CONNECTED state, an attempt in progress, and a current BSSID
                // equal to the configured one; an access point with the same SSID but a different
                // BSSID is ignored.
                if (NetworkInfo.State.CONNECTED != mWifiConnectivityState || !connecting)
                    return;

                if (wifiInfo.getBSSID() == null || !wifiInfo.getBSSID().equals(wifiConfig.BSSID))
                    return;

                if (wifiInfo.getSSID() != null) {
                    Toast.makeText(context, connectedText + wifiInfo.getSSID(),
                            Toast.LENGTH_SHORT).show();
                }
                // Unregistering and clearing the flag stop later broadcasts from calling the
                // listener again; the listener's return value is ignored.
                context.unregisterReceiver(wifiReceiver);
                connecting = false;
                if (listener != null) {
                    listener.onConnected();
                }
            }
            // Reached only after the error or success paths; the early returns leave the progress
            // dialog showing.
            hideProgress();
        }
    };

    public interface ConnectListener {
        public boolean onConnected();
    }

    /**
     * The dialog may be null, since showProgress and hideProgress both check it. The filter is
     * built here but only registered by connect.
     */
    public WifiConnector(Context context, ProgressDialog dialog) {
        this.context = context;
        progressDialog = dialog;

        connectedText = context.getResources().getString(R.string.wificonnected);
        errorText = context.getResources().getString(R.string.wifierror);
        connecting = false;

        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    /*
     * check whether the string is a valid WEP key
     */
    private static boolean isValidWepKey(String key) {
        // A key of 10, 26 or 58 hex digits, such as "0123456789", is used as raw hex; anything
        // else, such as "abcde", is quoted as an ASCII key.
        final int len = key.length();
        // WEP-40, WEP-104, and WEP-256
        if (len != 10 && len != 26 && len != 58) {
            return false;
        }
        return isHexString(key);
    }

    /*
     * check whether the string are all hex
     */
    private static boolean isHexString(String s) {
        // Returns true for an empty string; here it only runs after the length check.
        for (int i = s.length() - 1; i >= 0; i--) {
            char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))) {
                return false;
            }
        }
        return true;
    }

    void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Records the id from addNetwork in the configuration and in the field networkId, which the
     * error path removes.
     */
    public void connectNetwork(WifiConfiguration config) {
        if (config != null) {
            networkId = config.networkId = wifiManager.addNetwork(config);
            // The second argument disables other configured networks so the device moves to this
            // one.
            wifiManager.enableNetwork(config.networkId, true);
        }
    }

    public void setListener(ConnectListener listener){
        this.listener = listener;
    }

    /**
     * The list must hold at least three entries: index 0 is the BSSID, 1 the password and 2 the
     * SSID. The SSID is wrapped in quotes as WifiConfiguration expects for plain names.
     */
    public void connect(ArrayList<String> list, boolean openNetwork, boolean wep) {
        String mac = list.get(0);
        password = list.get(1);
        String ssid = list.get(2);
        
        if (openNetwork)// AP为开放式时
        {
            wifiConfig = new WifiConfiguration();

            wifiConfig.SSID = "\"" + ssid + "\"";
            wifiConfig.BSSID = mac;
            wifiConfig.status = WifiConfiguration.Status.ENABLED;
            wifiConfig.priority = 1;
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            // This path calls addNetwork directly rather than connectNetwork, so
            // wifiConfig.networkId is not set here; only the field networkId is.
            showProgress();

            networkId = wifiManager.addNetwork(wifiConfig);
            wifiManager.enableNetwork(networkId, true);
            context.registerReceiver(wifiReceiver, intentFilter);
            connecting = true;
        } else // AP不为开放式时
        {
            wifiConfig = new WifiConfiguration();

            wifiConfig.SSID = "\"" + ssid + "\"";
            wifiConfig.BSSID = mac;

            // WEP uses key slot 0 for sending and allows both open and shared authentication.
            if (wep) {
                if (isValidWepKey(password)) {
                    Log.d("xxx", "HEX = True!");
                    wifiConfig.wepKeys[0] = password;
                } else {
                    Log.d("xxx", "HEX = False!");
                    wifiConfig.wepKeys[0] = "\"" + password + "\"";
                }
                wifiConfig.wepTxKeyIndex = 0;

                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wifiConfig.priority = 1;
            } else {
                // A null key or one shorter than 8 characters, such as "1234567", is refused with
                // a toast before any network is added or the receiver is registered.
                if ((password != null && password.length() < 8) || password == null) {
                    Toast.makeText(context,
                            context.getResources().getString(R.string.wifidisconnected3),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // The passphrase is quoted so it is taken as text rather than a hex key.
                wifiConfig.preSharedKey = "\"" + password + "\"";
            }

            // The receiver is registered and connecting is set only after the network is added and
            // enabled.
            connectNetwork(wifiConfig);
            context.registerReceiver(wifiReceiver, intentFilter);
            connecting = true;
            showProgress();
        }
    }

    /**
     * Dismisses whenever a dialog was given, whether or not it is showing.
     */
    void hideProgress() {
        if (progressDialog != null){
            progressDialog.dismiss();
            Log.e("WifiConnector", "dissmiss the progress");
        }
    }
}
