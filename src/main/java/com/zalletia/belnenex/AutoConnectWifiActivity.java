/*
 * Lists nearby Wi-Fi access points, joins the one the user picks (or an access point the device
 * raises on request), and then looks for the device on the local network so the caller gets its
 * address back as an activity result. A tap in the list leads to connectTo, which runs
 * WifiConnectTask off the main thread. The task sends the chosen network details to the device
 * over the shared socket from ContextApp, reconfigures the phone's Wi-Fi, waits for the link and
 * finally calls findDevice. findDevice broadcasts UDP discovery packets and, on a matching reply,
 * finishes with RESULT_OK and the device's address and ports; otherwise finishConnect finishes
 * with RESULT_FIRST_USER. Passwords that led to a link are kept in default shared preferences
 * keyed by BSSID, and the destroyed flag set in onDestroy ends the scan, link and receive loops.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.wiselink.R;
import com.belnenex.util.WifiHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AutoConnectWifiActivity extends Activity {

	/**
	 * Set in onDestroy and read on the AsyncTask thread; volatile so the polling loops in
	 * scanAndConnect and findDevice see the change and stop.
	 */
	private volatile boolean destroyed;
	private ScanResult selectedResult;
	private WifiManager wifiManager;
	private List<ScanResult> scanResults;
	private SimpleAdapter adapter;

	/**
	 * Scratch map; refreshAccessPoints replaces it with a fresh map for every row so each list
	 * entry keeps its own data.
	 */
	private HashMap<String, Object> itemData = new HashMap<String, Object>();
	/**
	 * Backing list of the SimpleAdapter; each map holds the keys Id, Name, BSSID, Signal, level,
	 * capabilites, Type and Button, which getView and the row click handler read back by position.
	 */
	private ArrayList<HashMap<String, ?>> accessPointItems = new ArrayList<HashMap<String, ?>>();
	public boolean openAp = false;
	private String password = "";
	private Handler handler = new Handler();
	private ImageButton wifiBackButton;
	private LinearLayout wifiBackLayout;
	private TextView openApView;
	private ListView accessPointsList;
	private boolean connectFlag;
	ContextApp app;
	private String statusConnectedText;
	private String wifiConnectedText;
	private String wifiDisconnectedText;
	private String pleaseWaitWifiText;
	private String pleaseWaitText;
	private String pleaseEnableWifiText;
	private String connectToText;
	private String connectText;
	private String enterPasswordText;
	private String cancelText;
	private String signalStrengthText;
	private String connectingText;
	private String alreadyConfiguredText;
	private String deleteText;
	private String statusLabel;
	private String wifiDisconnected2Text;
	private String statusConnectedSuffix;
	private String wifiDisconnected3Text;
	private String excludedSsids;
	/**
	 * Drawable states for the lock icon in getView: the encrypted state for WEP or WPA
	 * capabilities, the empty set for open networks.
	 */
	private static final int[] ENCRYPTED_STATE_SET = { R.attr.state_encrypted };
	private static final int[] EMPTY_STATE_SET = {};

	private String getPreference(String key) {
		return PreferenceManager.getDefaultSharedPreferences(this).getString(key, null);
	}

	/**
	 * Removes the saved configuration that WifiHelper finds for this scan result and its security
	 * type before a new connection is made; when none is found nothing changes.
	 */
	private void forgetNetwork(final ScanResult selectedResult) {
		WifiConfiguration configuration = WifiHelper.getConfiguration(wifiManager, selectedResult, WifiHelper.Security.fromScanResult(selectedResult));
		if (configuration != null) {
			wifiManager.removeNetwork(configuration.networkId);
			wifiManager.saveConfiguration();
		}
	}

	/**
	 * Commits synchronously; passing null as the value removes the key, which is how the delete
	 * button drops a stored password.
	 */
	private void savePreference(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString(key, value).commit();
	}

	/**
	 * Writes value big-endian into four bytes starting at offset, so 13 becomes 00 00 00 0D; the
	 * caller must leave room for offset plus 4.
	 */
	private static void writeInt(byte[] data, int offset, int value) {
		data[offset] = (byte) ((value >> 24) & 0xFF);
		data[++offset] = (byte) ((value >> 16) & 0xFF);
		data[++offset] = (byte) ((value >> 8) & 0xFF);
		data[++offset] = (byte) ((value >> 0) & 0xFF);
	}

	// Header of five big-endian ints (the fourth is the payload length), followed by the payload.
	private void sendDiscovery(DatagramSocket s, InetAddress broadcast) throws IOException {
		// The buffer is a fixed 50 bytes: 20 header bytes, then the payload, with the rest left
		// zero, so the payload may be at most 30 bytes. Every header field except the length is
		// zero here, and the packet goes to port 48689, the same port findDevice binds.
		int ver = 0;
		byte[] data = "FindECloudBox".getBytes();
		byte[] buf = new byte[50];
		writeInt(buf, 0, ver);
		writeInt(buf, 4, 0);
		writeInt(buf, 8, 0);
		writeInt(buf, 12, data.length);
		writeInt(buf, 16, 0);
		System.arraycopy(data, 0, buf, 20, data.length);
		s.send(new DatagramPacket(buf, buf.length, broadcast, 48689));
	}

	/**
	 * Returns true only after a reply names the device that ContextApp has recorded; by then it
	 * has already set RESULT_OK with the device's IP, ports and name and finished the activity. It
	 * runs on the task's background thread and can block for roughly half a minute.
	 */
	private boolean findDevice() {
		DatagramSocket s = null;
		int retry = 0;
		while (true) {
			try {
				s = new DatagramSocket(48689);
				s.setReuseAddress(true);
				break;
			} catch (SocketException e) {
				try {
					Thread.sleep(500);
					// retry is compared before it is incremented, so failed binds with retry 0 to
					// 5 loop again after a 500 ms sleep and the seventh failure returns false.
					if (retry ++ > 5) {
						return false;
					}
				} catch (Exception e2) {
				}
				continue;
			}
		}

		InetAddress broadcast;
		int timeout;
		// A failure sending the first packet or setting socket options ends the search with false.
		// The 500 ms receive timeout is what lets the loop below resend and count attempts.
		try {
			broadcast = InetAddress.getByName("255.255.255.255");
			sendDiscovery(s, broadcast);
			s.setBroadcast(true);
			s.setSoTimeout(500);
			timeout = 0;
		} catch (Exception ex) {
			return false;
		}
		while (!destroyed) {
			byte[] buf = new byte[1024];
			DatagramPacket dgram = new DatagramPacket(buf, buf.length);
			try {
				s.receive(dgram);
				final String reply = new String(dgram.getData(), 0, dgram.getLength());
				if (reply.startsWith("ECloudBox")) {
					String ip = dgram.getAddress().getHostAddress();
					// A matching reply is colon-separated text: a fixed prefix, the device name,
					// the device port and the speaker port, read as items[1] to items[3]. Replies
					// with another prefix or name are ignored and listening goes on.
					String[] items = reply.split(":");
					String deviceName = app.getDeviceName();
					if (deviceName.equalsIgnoreCase(items[1])) {
						s.disconnect();
						s.close();
						Intent result = new Intent(this, MainActivity.class);
						result.putExtra("deviceIp", ip);
						result.putExtra("devicePort", Integer.valueOf(items[2]));
						result.putExtra("deviceName", items[1]);
						result.putExtra("speakerPort", Integer.parseInt(items[3]));
						setResult(RESULT_OK, result);
						finish();
						return true;
					}
				}
			} catch (SocketTimeoutException e) {
				// Each 500 ms timeout resends the broadcast; timeout is checked before it is
				// incremented, so the search stops on the 52nd timeout, about 26 seconds without a
				// match. Other I/O errors are ignored and not counted.
				if (timeout > 50) {
					s.disconnect();
					s.close();
					break;
				}

				try {
					sendDiscovery(s, broadcast);
				} catch (Exception ex) {
				}
				timeout++;
			} catch (IOException e) {
			}
		}

		return false;
	}

	/**
	 * Maps an RSSI in dBm to a level from 0 to 3 through calculateSignalLevel with four levels;
	 * Integer.MAX_VALUE yields -1. getView uses the result as the signal icon's image level.
	 */
	int toSignalLevel(int rssi) {
		if (rssi == Integer.MAX_VALUE)
			return -1;
		else return WifiManager.calculateSignalLevel(rssi, 4);
	}

	void refreshIfEnabled() {
		if (wifiManager.isWifiEnabled()) {
			refreshAccessPoints();
		}
	}

	// Called in the main thread.
	public void connectTo(final ScanResult scanResult, String password) {
		selectedResult = scanResult;
		this.password = password;
		new WifiConnectTask().execute();
	}

	/**
	 * Sends the network choice to the device over the shared socket from ContextApp; with no
	 * socket nothing is sent, and write errors are swallowed, so callers get no sign of failure.
	 */
	void sendControlWifi(String id, String key, String name, int wpa2, int apmode) {
		Socket socket = app.getSocket();
		if (socket != null) {
			try {
				// Fields are separated by CRLF and an empty line ends the request: the command,
				// id, key, name, wpa2 and apmode, each followed by CRLF, then one more CRLF.
				String sendStr = "ControlWifi" + "\r\n" + id + "\r\n" + key + "\r\n" + name + "\r\n" + wpa2 + "\r\n" + apmode + "\r\n" + "\r\n";
				socket.getOutputStream().write(sendStr.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
			}
		}
	}

	// Rebuilds the access point list from the latest scan results.
	public void refreshAccessPoints() {
		// Runs on the main thread because it changes the adapter's backing list and then calls
		// notifyDataSetChanged. scanResults is kept as a field since row clicks look up the
		// ScanResult by BSSID there.
		accessPointItems.clear();
		itemData.clear();
		scanResults = wifiManager.getScanResults();
		WifiInfo currentInfo = wifiManager.getConnectionInfo();

		if (scanResults != null) {
			for (ScanResult ap : scanResults) {
				// Leaves out the device's own access point (SSID equal to the stored device name,
				// ignoring case), the network the phone is on now (same BSSID), and entries with
				// an empty SSID.
				if (ap.SSID.equalsIgnoreCase(app.getDeviceName()))
				{
					continue;
				}

				if (currentInfo != null && currentInfo.getBSSID() != null && currentInfo.getBSSID().equals(ap.BSSID))
					continue;

				if (null == ap.SSID || ap.SSID.length() <= 0)
					continue;

				itemData = new HashMap<String, Object>();
				itemData.put("Id", ap.BSSID);
				itemData.put("Name", ap.SSID);
				itemData.put("BSSID", ap.BSSID);
				itemData.put("Signal", signalStrengthText + ap.level + "dBm");
				itemData.put("level", ap.level);
				itemData.put("capabilites", ap.capabilities);
				// WEP is tested first, so a capabilities string with both markers shows as WEP;
				// one with neither counts as open, and the row click handler uses this Type to
				// decide whether to ask for a password.
				if (ap.capabilities.contains("WEP")) {
					itemData.put("Type", R.drawable.wifi_wep);
				} else if (ap.capabilities.contains("WPA")) {
					itemData.put("Type", R.drawable.wifi_wpa);

				} else {
					itemData.put("Type", R.drawable.wifi_open);
				}

				itemData.put("Button", R.drawable.connect);
				accessPointItems.add(itemData);
			}
		}

		// Sorts strongest first: for levels -40 and -70, compare(-40 row, -70 row) returns -70 -
		// (-40) = -30, so the -40 row comes first.
		Collections.sort(accessPointItems, new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				Integer level_lhs = (Integer) ((HashMap<String, Object>) lhs).get("level");
				Integer level_rhs = (Integer) ((HashMap<String, Object>) rhs).get("level");

				return level_rhs - level_lhs;
			}
		});

		adapter.notifyDataSetChanged();
	}

	/**
	 * Asks the device to raise its own access point; as in sendControlWifi, nothing is sent
	 * without a socket and write errors are ignored. The request is the command, a 1, then an
	 * empty line, each ended by CRLF.
	 */
	void sendOpenWifiAp() {
		Socket socket = app.getSocket();
		if (socket != null) {
			if (socket != null) {
				try {
					String sendStr = "OpenWifiAP" + "\r\n" + "1" + "\r\n" + "\r\n";
					socket.getOutputStream().write(sendStr.getBytes());
					socket.getOutputStream().flush();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Reports RESULT_CANCELED so the caller can tell a back press from the no-device result set in
	 * finishConnect.
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_connect_wifi);
		app = (ContextApp) getApplication();
		try {
			// Reads the colon-separated list of SSIDs from the bundled update resource; if reading
			// fails the exception is swallowed and excludedSsids stays unset.
			InputStream is = getResources().openRawResource(R.raw.update);
			UpdateConfig updateConfig = UpdateConfig.parse(is);
			excludedSsids = updateConfig.getExcludedSsids();
			is.close();
		} catch (Exception e) {
		}

		final Resources resources = getResources();
		statusConnectedText = resources.getString(R.string.statusconnected2);
		statusConnectedSuffix = resources.getString(R.string.statusconnected3);
		statusLabel = resources.getString(R.string.status);
		wifiConnectedText = resources.getString(R.string.wificonnected);
		wifiDisconnectedText = resources.getString(R.string.wifidisconnected);
		wifiDisconnected2Text = resources.getString(R.string.wifidisconnected2);
		wifiDisconnected3Text = resources.getString(R.string.wifidisconnected3);
		pleaseWaitWifiText = resources.getString(R.string.pleasewaitwifi);
		pleaseWaitText = resources.getString(R.string.pleasewait);
		pleaseEnableWifiText = resources.getString(R.string.pleaseenablewifi);
		connectToText = resources.getString(R.string.connectto);
		connectText = resources.getString(R.string.connect);
		enterPasswordText = resources.getString(R.string.enterpassword);
		cancelText = resources.getString(R.string.cancel);
		signalStrengthText = resources.getString(R.string.signalstrength);
		connectingText = resources.getString(R.string.connecting);
		alreadyConfiguredText = resources.getString(R.string.alreadyconfigured);
		deleteText = resources.getString(R.string.delete);
		wifiBackButton = (ImageButton) findViewById(R.id.wifi_back);
		wifiBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		wifiBackLayout = (LinearLayout) findViewById(R.id.ll_wifiback);
		wifiBackLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		openApView = (TextView) findViewById(R.id.open_ap);
		openApView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new WifiConnectTask(true).execute();

			}
		});
		app = (ContextApp) getApplication();
		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo currentInfo = wifiManager.getConnectionInfo();

		// A non-null BSSID means the phone is on a network: the status line shows its SSID and
		// link speed, and the open-AP option is hidden when that SSID contains any entry of
		// excludedSsids.
		if (currentInfo.getBSSID() != null) {
			TextView wifiStatus = (TextView) findViewById(R.id.status);

			wifiStatus.setText(wifiConnectedText + " " + currentInfo.getSSID() + statusConnectedSuffix + " " + currentInfo.getLinkSpeed() + "MBps");
			for (String excludedSsid : excludedSsids.split(":")) {
				if (currentInfo.getSSID().contains(excludedSsid)) {
					openApView.setVisibility(View.GONE);
				}
			}
		}
		accessPointsList = (ListView) findViewById(R.id.accesspointslist);
		accessPointsList.setTextFilterEnabled(true);

		adapter = new SimpleAdapter(this, accessPointItems, R.layout.listitem, new String[] { "Id", "Name", "BSSID", "Signal", "Type", "Button" }, new int[] {
				R.id.apID, R.id.name, R.id.bssid, R.id.signal, R.id.wifitype }) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.listitem, null);
				}

				ImageView connectView = (ImageView) convertView.findViewById(R.id.connect);
				ImageView lockView = (ImageView) convertView.findViewById(R.id.lock);

				// Values come from the row map at this position, so a view recycled through
				// convertView is refilled with the current access point's data.
				int level = Integer.parseInt(((HashMap<String, Object>) accessPointItems.get(position)).get("level").toString());
				String capabilities = ((HashMap<String, Object>) accessPointItems.get(position)).get("capabilites").toString();

				connectView.setImageLevel(toSignalLevel(level));
				connectView.setImageResource(R.drawable.wifi_signal_open);
				lockView.setImageResource(R.drawable.wifi_signal);
				lockView.setImageState((capabilities.contains("WEP") || capabilities.contains("WPA") ? ENCRYPTED_STATE_SET : EMPTY_STATE_SET), true);

				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The row is resolved by BSSID against the scanResults kept by the last
						// refresh; if that access point no longer appears there the tap does
						// nothing.
						String id = ((HashMap<String, Object>) accessPointItems.get(position)).get("BSSID").toString();
						String key = getPreference(id);  // saved password for this access point, if any
						ScanResult scanResult = null;
						
						for (final ScanResult so : scanResults) {
							if (so.BSSID.equals(id)) {
								scanResult = so;
							}
						}
						if (scanResult == null) {
							return;
						}

						// Three cases: an open network connects at once with no password, a
						// secured one with no stored password prompts for it, and one with a
						// stored password offers to reuse or delete it.
						if (((HashMap<String, Object>) accessPointItems.get(position)).get("Type").equals(R.drawable.wifi_open)) {
							connectTo(scanResult, null);
						} else if (key == null) {

							AlertDialog.Builder builder = new AlertDialog.Builder(AutoConnectWifiActivity.this);
							builder.setTitle(((HashMap<String, Object>) accessPointItems.get(position)).get("Name").toString());
							builder.setMessage(enterPasswordText);

							final EditText passwordInput = new EditText(AutoConnectWifiActivity.this);
							passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

							builder.setView(passwordInput);
							final ScanResult scanResultFinal = scanResult;
							builder.setPositiveButton(connectText, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int whichButton) {

									final Editable value = passwordInput.getText();
									connectTo(scanResultFinal, value.toString());
									dialog.dismiss();
								}
							});

							builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.cancel();
								}
							});

							builder.show();
						} else
							showAlreadyConfiguredDialog(scanResult, key);
					}
				});

				// The base SimpleAdapter then fills the text and Type fields bound through the
				// from and to arrays into this same view.
				return super.getView(position, convertView, parent);
			}
		};

		accessPointsList.setAdapter(adapter);

		refreshIfEnabled();
	}

	/**
	 * onPreExecute shows a progress dialog on the main thread, doInBackground does the blocking
	 * scan, connect and discovery, and onPostExecute closes the dialog and reports failure. The
	 * constructor given true first asks the device to open its access point and targets that
	 * instead of the user's pick.
	 */
	public class WifiConnectTask extends AsyncTask<String, String, String> {
		private boolean openApMode = false;
		private ProgressDialog progressDialog;
		private boolean connected;

		public WifiConnectTask() {
			openApMode = false;
		}

		public WifiConnectTask(boolean useApMode) {
			openApMode = useApMode;
		}

		/**
		 * Returns an empty string in every case; the outcome is carried in the connected field,
		 * which only findDevice sets.
		 */
		protected String scanAndConnect(String... params) {
			if (openApMode) {
				sendOpenWifiAp();

				// wait for the device's access point to show up
				long startTime = java.lang.System.currentTimeMillis();

				// Polls scan results for up to 20 seconds or until the activity is destroyed,
				// taking the first access point whose SSID equals the device name as
				// selectedResult; if none appears, selectedResult keeps any earlier choice.
				while (true) {
					if (java.lang.System.currentTimeMillis() - startTime >= 20000)
						break;
					if (destroyed)
						break;
					
					boolean deviceFoundFlag=false;

					wifiManager.startScan();
					List<ScanResult> scanResults = wifiManager.getScanResults();

					if (scanResults != null) {
						for (ScanResult ap : scanResults) {
							if (ap.SSID.equalsIgnoreCase(app.getDeviceName())) {
								selectedResult = ap;
								deviceFoundFlag = true;
								break;
							}
						}
					}

					if (deviceFoundFlag)
						break;
				}
			}

			// now connect
			if (selectedResult != null) {
				ContentResolver cr = getContentResolver();
				// Reads the system limit on open networks kept, defaulting to 10, and hands it to
				// WifiHelper.connectToNetwork.
				int numWifis = Settings.Secure.getInt(cr, android.provider.Settings.Secure.WIFI_NUM_OPEN_NETWORKS_KEPT, 10);
				String key = WifiHelper.Security.fromScanResult(selectedResult);
				// The flag from WifiHelper.Security.isOpen is sent as the wpa2 field, and when it
				// is set no password is passed to connectToNetwork. The device is told first, then
				// the thread sleeps 500 ms before the phone's Wi-Fi configuration changes.
				boolean hasPass = WifiHelper.Security.isOpen(key);
				sendControlWifi(selectedResult.BSSID, password, selectedResult.SSID, hasPass ? 1: 0, openApMode ? 1: 0);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				forgetNetwork(selectedResult);
				WifiHelper.connectToNetwork(AutoConnectWifiActivity.this,
						wifiManager, selectedResult, hasPass ? null: password, numWifis);
			}

			long startTime = java.lang.System.currentTimeMillis();
			boolean connected=false;
			// Polls for up to 60 seconds; the link counts as up when the supplicant state maps to
			// CONNECTED, or to OBTAINING_IPADDR once a nonzero IP address is set. This local
			// connected is not the task's field.
			while (true) {
				if (java.lang.System.currentTimeMillis() - startTime >= 60000)
					break;
				if (destroyed)
					break;
				
				WifiInfo currentInfo = wifiManager.getConnectionInfo();
				NetworkInfo.DetailedState netState = null; 
				if (currentInfo != null) {
					netState = WifiInfo.getDetailedStateOf(currentInfo.getSupplicantState());
					
					if (NetworkInfo.DetailedState.CONNECTED == netState || 
							(NetworkInfo.DetailedState.OBTAINING_IPADDR == netState && currentInfo.getIpAddress()!= 0)) {
						connected=true;
						// savePassword, for the device's access point if one was found
						if (selectedResult != null)
							savePreference(selectedResult.BSSID, password);									
					}
				}
				if (connected) {
					// Discovery runs only after the link is up, and its result becomes the task's
					// connected flag; if the 60 seconds pass first, that flag stays false from
					// onPreExecute.
					this.connected = findDevice();
					break;
				}
			}
			return "";
		}

		/**
		 * On success findDevice has already finished the activity with RESULT_OK, so only the
		 * failure branch acts here, with a toast and RESULT_FIRST_USER; any exception is
		 * swallowed.
		 */
		public void finishConnect(String result) {
			try {
				progressDialog.dismiss();
				if (!connected) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.nodevices), Toast.LENGTH_LONG).show();
					setResult(RESULT_FIRST_USER);		
					finish();
				}
			} catch (Exception e) {
			}			
		}

		@Override
		protected String doInBackground(String... params) {
			return scanAndConnect(params);
		}

		@Override
		public void onPostExecute(final String result) {
			finishConnect(result);
		}

		@Override
		protected void onPreExecute() {
			// The dialog is cancelable, but no cancel listener is set, so cancelling it leaves the
			// background work running until its own time limits or onDestroy.
			progressDialog = new ProgressDialog(AutoConnectWifiActivity.this);

			progressDialog.setTitle(connectingText);
			progressDialog.setMessage(pleaseWaitText);
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);

			connected=false;
			connectFlag=false;

			try {
				progressDialog.show();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Shown when a password is already stored for this BSSID: Connect reuses it, while the delete
	 * button clears the stored entry so the next tap asks for a password again.
	 */
	public void showAlreadyConfiguredDialog(final ScanResult scanResult, final String password) {
		AlertDialog.Builder builder = new AlertDialog.Builder(AutoConnectWifiActivity.this);
		builder.setMessage(alreadyConfiguredText).setTitle(R.string.tips).setCancelable(true)
				.setPositiveButton(connectText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int id) {
						connectTo(scanResult, password);
					}
				});

		builder.setNegativeButton(deleteText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				savePreference(scanResult.BSSID, null);
			}
		});
		builder.create().show();
	}

	@Override
	protected void onDestroy() {
		// Flips the flag polled by the background loops, so a running WifiConnectTask leaves them
		// at its next check.
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Stops HeartBeatServer each time this screen comes to the front.
		stopService(new Intent(getApplicationContext(), HeartBeatServer.class));
		super.onResume();
	}

}
