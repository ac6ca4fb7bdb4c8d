package com.belnenex.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Saves and joins Wi-Fi networks for the receiver's own access point.
 */
public class WifiHelper {

    public static class Security {
        public static final String OPEN = "OPEN";
        public static final String WEP = "WEP";
        public static final String PSK = "PSK";
        public static final String EAP = "EAP";

        public static String fromScanResult(ScanResult result) {
            // Checked in the order WEP, PSK, EAP, so a network that advertises both PSK and EAP
            // counts as PSK. No capabilities means open.
            String capabilities = result.capabilities == null ? "" : result.capabilities;
            if (capabilities.contains("WEP")) return WEP;
            if (capabilities.contains("PSK")) return PSK;
            if (capabilities.contains("EAP")) return EAP;
            return OPEN;
        }

        static String fromConfiguration(WifiConfiguration config) {
            // WEP shows only as a set first key. connectToNetwork saves WEP with key management
            // NONE, the same as an open network.
            if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) return PSK;
            if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                    || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) return EAP;
            return config.wepKeys != null && config.wepKeys[0] != null ? WEP : OPEN;
        }

        public static boolean isOpen(String security) {
            return OPEN.equals(security);
        }
    }

    /** The saved configuration of that network and security, or null. */
    public static WifiConfiguration getConfiguration(WifiManager wifiManager, ScanResult result, String security) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs == null) return null;
        // Saved configurations hold the SSID in double quotes.
        String ssid = "\"" + result.SSID + "\"";
        for (WifiConfiguration config : configs) {
            // A saved network with the same name but other security does not match.
            if (ssid.equals(config.SSID) && security.equals(Security.fromConfiguration(config))) {
                return config;
            }
        }
        return null;
    }

    /**
     * Adds the network and joins it; an open one first makes room so that at most
     * numOpenNetworksKept open networks stay saved.
     */
    public static boolean connectToNetwork(Context context, WifiManager wifiManager, ScanResult result,
                                           String password, int numOpenNetworksKept) {
        String security = Security.fromScanResult(result);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + result.SSID + "\"";
        if (Security.WEP.equals(security)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            // In quotes, the key is taken as text rather than hex.
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
        } else if (Security.PSK.equals(security)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.preSharedKey = "\"" + password + "\"";
        } else if (Security.EAP.equals(security)) {
            // No EAP credentials are set here.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            // One less than the limit leaves room for the network being added. With
            // numOpenNetworksKept 3, at most 2 stay before this one is added.
            trimOpenNetworks(wifiManager, numOpenNetworksKept - 1);
        }
        // addNetwork gives -1 when it fails.
        int networkId = wifiManager.addNetwork(config);
        if (networkId < 0) return false;
        wifiManager.saveConfiguration();
        // reconnect runs only if enableNetwork succeeded.
        return wifiManager.enableNetwork(networkId, true) && wifiManager.reconnect();
    }

    private static void trimOpenNetworks(WifiManager wifiManager, int keep) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs == null) return;
        List<WifiConfiguration> open = new ArrayList<WifiConfiguration>();
        for (WifiConfiguration config : configs) {
            if (Security.isOpen(Security.fromConfiguration(config))) open.add(config);
        }
        // the lowest priority goes first
        while (open.size() > Math.max(keep, 0)) {
            WifiConfiguration oldest = open.get(0);
            for (WifiConfiguration config : open) {
                // When priorities tie, the first one in the list goes.
                if (config.priority < oldest.priority) oldest = config;
            }
            wifiManager.removeNetwork(oldest.networkId);
            open.remove(oldest);
        }
    }
}
