package com.zalletia.escreen.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Tells the listener when Wi-Fi is turned off or its network is lost.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
	private final ReadyListener listener;

	public NetworkStateReceiver(ReadyListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean lost = false;
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			// A missing extra counts as unknown, which is not a loss.
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			// DISABLING counts as well, so the listener hears before Wi-Fi is fully off.
			lost = state == WifiManager.WIFI_STATE_DISABLED || state == WifiManager.WIFI_STATE_DISABLING;
		} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// Only DISCONNECTED counts. Missing info, or any other state, is not a loss.
			lost = info != null && info.getState() == NetworkInfo.State.DISCONNECTED;
		}
		if (lost) {
			// onReady is the loss signal here. One switch-off can fire it twice, for DISABLING and
			// then DISABLED.
			listener.onReady();
		}
	}
}
