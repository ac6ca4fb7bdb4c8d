package com.zalletia.net;

import android.content.Context;
import android.net.wifi.WifiManager;

public class NetUtils {

    /**
     * This device's IPv4 address on Wi-Fi, dotted, or null without one.
     */
    public static String getLocalIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // A missing connection info and an address of 0 both mean no address.
        int ip = wifiManager.getConnectionInfo() == null ? 0
                : wifiManager.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return null;
        }
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
                + ((ip >> 24) & 0xFF);
    }
}
