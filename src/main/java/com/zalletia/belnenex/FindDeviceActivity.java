/*
 * Finds receiver devices on the local Wi-Fi through UDP broadcast replies and Wi-Fi scan results,
 * and lists them. It then either returns the chosen device to the caller or connects to it and
 * pushes shared content. A background loop started in onCreate runs scanNetwork about once a
 * second while scanRequested is set. Each run fills discoveredDevices, drops entries that stopped
 * answering, and posts message 0, so the main thread copies them into visibleDevices for the
 * adapter. onResume turns scanning on, onPause turns it off, and finish and onDestroy set finished
 * to end every loop. For ACTION_VIEW or ACTION_SEND launches, onResume also binds the web server
 * service; its connection reconnects to the device saved in preferences and then sends the file or
 * link as text commands through CommandService.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.net.NetUtils;
import com.zalletia.escreen.log.Logger;
import com.zalletia.belnenex.tvremote.RemoteMainActivity;
import com.zalletia.wiselink.R;
import com.belnenex.util.CommandService;
import com.belnenex.util.ToastHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Silences the lint warning raised by the anonymous Handler subclass held in a field.
 */
@SuppressLint("HandlerLeak")
public class FindDeviceActivity extends ListActivity {
    private WifiManager wifiManager;

    /**
     * Closed through closeSocket in onDestroy, but only when it is non-null.
     */
    private DatagramSocket broadcastSocket;
    /**
     * Static, so it outlives any one instance; onCreate resets it to false. While it is true, the
     * handler never auto-selects a lone device.
     */
    public static boolean suppressAutoConnect = false;
    /**
     * IPs already present in discoveredDevices. scanNetwork adds each new responder's IP here, and
     * the pruning pass removes it, so a device that comes back is added again. Copy-on-write lists
     * give iterators a snapshot, which lets the pruning loop remove entries while it iterates.
     */
    private List<String> seenHosts = new CopyOnWriteArrayList<String>();
    /**
     * Filled by scanNetwork on the scan thread and cleared by onPause; the adapter never reads it
     * directly.
     */
    private List<DeviceInfo> discoveredDevices = new CopyOnWriteArrayList<DeviceInfo>();
    /**
     * Refreshed from discoveredDevices only in the handler's message 0. The list behind the
     * adapter therefore changes only on the main thread, just before notifyDataSetChanged.
     */
    private List<DeviceInfo> visibleDevices = new CopyOnWriteArrayList<DeviceInfo>();
    private DeviceListAdapter deviceAdapter;
    /**
     * Used only as a monitor through synchronized, never through lock(). It keeps scanNetwork and
     * discoverDevices from running at the same time, since both bind UDP port 48689.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * Gates the scan loop. It is set by onResume and by discoverDevices when that gives up, and
     * cleared by onPause and connectToDevice.
     */
    private volatile boolean scanRequested;
    /**
     * Set by finish and onDestroy; it ends the scan loop and both receive loops. Volatile so the
     * worker threads see the change.
     */
    private volatile boolean finished;
    private String updateUrl;
    /**
     * Colon-separated substrings read from the raw update resource. A Wi-Fi scan result is listed
     * when its SSID contains any one of them; the value is null if parsing failed.
     */
    private String updateKey;
    private ContextApp appContext;
    /**
     * Read from the "isReconnect" extra. It disables auto-select, and it makes a tap on a listed
     * device replace the app's socket and close the screen.
     */
    private boolean isReconnect;
    private boolean isResumeControl;
    private ProgressBar progressBar;
    private LinearLayout backLayout;
    private ImageButton refreshButton, backButton;
    private boolean isViewAction;
    private boolean isShareAction;
    /**
     * Set in onServiceConnected; connectInBackground asks it for the port to send in the auth
     * command.
     */
    private IHttpServer remoteService;
    /**
     * Assigned only when the launch intent has an action; openSharedContent reads its type, data
     * and extras.
     */
    private Intent launchIntent;
    private Thread connectThread;

    /**
     * Stores value big-endian in four bytes starting at offset, e.g. 13 becomes 0, 0, 0, 13.
     */
    private static void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) ((value >> 24) & 0xff);
        buffer[offset + 1] = (byte) ((value >> 16) & 0xff);
        buffer[offset + 2] = (byte) ((value >> 8) & 0xff);
        buffer[offset + 3] = (byte) (value & 0xff);
    }

    /**
     * Bound by bindWebServer. Once connected, it wraps the binder and starts reconnecting to the
     * saved device, so sharing begins only after the service can report its port.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            remoteService = IHttpServer.Stub.asInterface(service);
            reconnectSavedDevice();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Created on the main thread, so every case runs there. Message 0 refreshes the list, 3
     * returns a device found by discoverDevices, 4 reports an unusable file, and 5 binds the web
     * server.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // Replaces the adapter's list wholesale with a snapshot of discoveredDevices,
                    // then redraws it.
                    visibleDevices.clear();
                    visibleDevices.addAll(discoveredDevices);

                    deviceAdapter.notifyDataSetChanged();
                    // With the IP_VIEW action the list still refreshes, but a lone device is never
                    // auto-selected.
                    String actionString = getIntent().getAction();
                    if (actionString != null) {
                        if ("com.zalletia.IP_VIEW".equals(actionString)) {
                            return;
                        }
                    }
                    // When exactly one device is listed, this acts as a tap on position 0. The
                    // null views are harmless because onListItemClick reads only the position.
                    if (visibleDevices.size() == 1 && !suppressAutoConnect
                            && !isReconnect) {
                        onListItemClick(null, null, 0, 0);
                    }
                    break;
                }
                case 3: {
                    // Posted by discoverDevices after the phone joins an open network. It returns
                    // the first responder's address, port, name and speaker port to the caller and
                    // closes the screen.
                    DeviceInfo info = (DeviceInfo) msg.obj;
                    Intent intent = new Intent(FindDeviceActivity.this,
                            MainActivity.class);
                    intent.putExtra("deviceIp", info.ip);
                    intent.putExtra("devicePort", info.port);
                    intent.putExtra("deviceName", info.name);
                    intent.putExtra("speakerPort", info.speakerPort);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                }
                case 4:
                    // Routed through the handler because openSharedContent runs on the connect
                    // thread, and a Toast must be shown from the main thread.
                    Toast.makeText(
                            FindDeviceActivity.this,
                            getResources().getString(
                                    R.string.file_path_not_available),
                            Toast.LENGTH_LONG).show();
                    break;
                case 5:
                    // Posted 300 ms after onResume when Wi-Fi is on; bindWebServer does nothing
                    // unless the launch was a view or share.
                    bindWebServer();
                    break;
            }
        }

    };

    /**
     * Either a Wi-Fi scan entry (fromScan, where only scanResult is meaningful) or a UDP responder
     * with name, IP, ports and serial. timeout counts scan rounds left before the entry is pruned.
     */
    private class DeviceInfo {

        int port;
        String name;
        String ip;
        ScanResult scanResult;
        boolean fromScan;
        int timeout;
        String serialNumber;
        int speakerPort;

        DeviceInfo(ScanResult result) {
            scanResult = result;
            fromScan = true;
            timeout = 10;
        }

        /**
         * Ports arrive as text from the reply. An unparsable value is printed and leaves the field
         * at 0, e.g. "abc" gives port 0.
         */
        DeviceInfo(String name, String ip, String port, String speakPort,
                   String sn) {
            this.name = name;
            this.ip = ip;
            fromScan = false;
            timeout = 10;
            serialNumber = sn;
            try {
                this.port = Integer.valueOf(port);
            } catch (NumberFormatException ne) {
                ne.printStackTrace();
            }
            try {
                this.speakerPort = Integer.valueOf(speakPort);
            } catch (NumberFormatException ne) {
                ne.printStackTrace();
            }
        }

        public void resetTimeout() {
            timeout = 10;
        }

        /**
         * Each scan round calls this once. An entry answering every round is reset to 10 and
         * decremented to 9 in the same pass. A silent one goes 8, 7, 6, 5 and is pruned at 5, four
         * rounds after its last reply. The clamp at 0 applies only to entries that are never
         * pruned.
         */
        public void decrementTimeout() {
            if (timeout-- < 0) {
                timeout = 0;
            }
        }

        public int getTimeout() {
            return timeout;
        }

    }

    /**
     * The token is the external storage path, the port and the action, separated by spaces, e.g.
     * "<storage path> 8080 onelong". Like every command here, it goes out as a name line, an
     * argument line and a blank line.
     */
    private void sendAuth(int port, String action) {
        final String token = Environment.getExternalStorageDirectory()
                .getAbsolutePath()
                + " "
                + port
                + " "
                + action;
        String command = "auth" + "\r\n" + token + "\r\n" + "\r\n";
        sendCommand(command);
    }

    /**
     * Holds the list it is given, visibleDevices, by reference, so notifyDataSetChanged alone
     * picks up the handler's changes.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private List<DeviceInfo> devices;
        private LayoutInflater inflater;

        DeviceListAdapter(List<DeviceInfo> devices) {
            this.devices = devices;
            inflater = LayoutInflater.from(FindDeviceActivity.this);
        }

        public int getCount() {
            return devices.size();
        }

        public Object getItem(int index) {
            return devices.get(index);
        }

        public long getItemId(int index) {
            return index;
        }

        /**
         * Reuses a recycled row and its ViewHolder when one is given. Scan entries show SSID and
         * BSSID; responders show name and IP.
         */
        public View getView(final int index, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder holder = null;
            if (convertView == null) {
                view = inflater.inflate(R.layout.box_item, null);
                holder = new ViewHolder();
                holder.title = (TextView) view.findViewById(R.id.text1);
                holder.subtitle = (TextView) view.findViewById(R.id.text2);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }
            DeviceInfo info = devices.get(index);
            if (info.fromScan) {
                holder.title.setText(info.scanResult.SSID);
                holder.subtitle.setText(info.scanResult.BSSID);
            } else {
                holder.title.setText(info.name);
                holder.subtitle.setText(info.ip);
            }
            return view;
        }

        class ViewHolder {
            TextView title;
            TextView subtitle;
        }
    }

    /**
     * Scan entries lead to joining an open network and then running discovery. Responders are
     * either returned to the caller, reconnected in place, or used to push shared content.
     */
    private void connectToDevice(DeviceInfo item) {
        // Set before branching, so scan entries store their null serial as the token.
        appContext.setSessionToken(item.serialNumber);

        boolean openNetwork = false;
        // Pauses periodic scanning during the connect; discoverDevices sets it again if it finds
        // nothing.
        scanRequested = false;
        if (item.fromScan) {
            ArrayList<String> bssids = new ArrayList<String>();
            bssids.add(item.scanResult.BSSID);
            String ssid = item.scanResult.SSID;
            boolean usewep = true;
            // E.g. "[WEP]" keeps usewep true, "[WPA2-PSK-CCMP][ESS]" clears usewep but is not
            // open, and "[ESS]" is open.
            if (!item.scanResult.capabilities.contains("WEP")) {
                if (!item.scanResult.capabilities.contains("WPA")) {
                    openNetwork = true;
                }
                usewep = false;
            }

            // Saved configurations hold the SSID in quotes, hence the quoted compare. Each match
            // is removed through the id returned by updateNetwork.
            List<WifiConfiguration> configs = wifiManager
                    .getConfiguredNetworks();
            for (WifiConfiguration config : configs) {
                if (config.SSID.equalsIgnoreCase("\"" + ssid + "\"")) {
                    int networkId = wifiManager.updateNetwork(config);
                    wifiManager.removeNetwork(networkId);
                }
            }
            // only open networks are joined automatically
            if (openNetwork) {
                // The connector receives the BSSID, then this marker string, then the SSID, in
                // that order, plus the open and WEP flags.
                String psk = "open-network";
                bssids.add(psk);
                bssids.add(item.scanResult.SSID);
                WifiConnector connector = new WifiConnector(this,
                        getProgressDialog(getString(R.string.pleasewaitwifi)));
                connector.setListener(new WifiConnector.ConnectListener() {
                    @Override
                    public boolean onConnected() {
                        // Runs discovery under the shared monitor so it never overlaps scanNetwork
                        // on the scan loop.
                        synchronized (lock) {
                            discoverDevices();
                        }
                        return false;
                    }
                });
                connector.connect(bssids, openNetwork, usewep);
            }
        } else {
            if (isReconnect) {
                // The socket opens off the UI thread, where the platform allows no network. The
                // screen closes whether or not the device answers.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Socket socket = new Socket(
                                    InetAddress.getByName(item.ip),
                                    item.port);
                            appContext.replaceSocket(socket, item.ip, item.port);
                            // A local port of 0 means none is set, so no auth command is sent.
                            if (appContext.getLocalPort() != 0) {
                                sendAuth(appContext.getLocalPort(), "onelong");
                            }
                            // Saved only after the socket opens; on failure the exception is
                            // printed and the device is not stored.
                            saveDeviceConfig(item);
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                        finish();
                    }
                }).start();
                return;
            }

            // The connect thread saves the device and opens the shared content; meanwhile the
            // finish below runs at once.
            if (isViewAction || isShareAction) {
                connectInBackground(item);

            } else {
                Intent intent = null;
                String actionString = getIntent().getAction();
                boolean isFromBelnenexRemote = false;
                // A CONTROLPANE launch is answered with a RemoteMainActivity intent, any other
                // with a MainActivity intent. Both carry the same four extras as message 3.
                if (actionString != null
                        && (actionString
                        .equals("com.zalletia.esharetvx.CONTROLPANE")))
                    isFromBelnenexRemote = true;
                if (isFromBelnenexRemote) {
                    intent = new Intent(this, RemoteMainActivity.class);

                } else
                    intent = new Intent(this, MainActivity.class);

                intent.putExtra("deviceIp", item.ip);
                intent.putExtra("devicePort", item.port);
                intent.putExtra("deviceName", item.name);
                intent.putExtra("speakerPort", item.speakerPort);
                setResult(RESULT_OK, intent);

            }
            finish();

        }
    }

    /**
     * The argument line is "Open", the encoded absolute path and the MIME type of that path,
     * separated by spaces.
     */
    private void sendOpenFile(File file) {
        String path = file.getAbsolutePath();
        String cmd = "Openfile" + "\r\n" + "Open " + PathEncoder.encode(path)
                + " " + MimeTypes.getMimeType(path) + "\r\n" + "\r\n";
        sendCommand(cmd);
    }

    /**
     * The packet is 50 bytes: five big-endian ints at offsets 0 to 16, all zero except the
     * identifier length at 12 (13 here). The 13 identifier bytes follow at 20, and the last 17
     * bytes stay zero.
     */
    private void sendDiscoveryPacket(DatagramSocket socket,
                                     InetAddress address) throws IOException {
        byte identifierBytes[] = "FindECloudBox".getBytes();
        int packetLength = 50;
        byte packet[] = new byte[packetLength];
        writeInt(packet, 0, 0);
        writeInt(packet, 4, 0);
        writeInt(packet, 8, 0);
        writeInt(packet, 12, identifierBytes.length);
        writeInt(packet, 16, 0);
        System.arraycopy(identifierBytes, 0, packet, 20, identifierBytes.length);
        // Sent to port 48689, the same port discoverDevices binds locally and scanNetwork tries
        // first.
        DatagramPacket udppacket = new DatagramPacket(packet, packet.length,
                address, 48689);
        socket.send(udppacket);
    }

    /**
     * The outer try only covers creating and starting the thread; every network failure is handled
     * inside run.
     */
    private void connectInBackground(DeviceInfo item) {
        try {
            connectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Socket sock = new Socket(
                                InetAddress.getByName(item.ip),
                                item.port);
                        appContext.replaceSocket(sock, item.ip, item.port);
                        try {
                            // A failure getting the port or sending auth is logged and skipped, so
                            // the finally block still runs.
                            int port = remoteService.getPort();
                            sendAuth(port, "onelong");
                        } catch (Exception e) {
                            Logger.error("updateDevicePortAndShareFile catch err>>>");
                            e.printStackTrace();
                        }
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Runs whether or not the socket opened, so the device is saved and the
                        // content is pushed even after an UnknownHostException or IOException.
                        saveDeviceConfig(item);
                        openSharedContent();
                    }
                }
            });
            connectThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isValidUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        } else {
            if (url.contains("http://")
                    || url.contains("https://")) {
                url = url.substring(url.indexOf("http"));
            }
            try {
                // The URL constructor only parses and needs a known protocol, so text with no
                // protocol is rejected; no connection is made.
                new URL(url);
                return true;
            } catch (MalformedURLException e) {
                Logger.debug("is not valid url--------");
                return false;
            }
        }

    }

    @SuppressLint("NewApi")
    private void saveDeviceConfig(DeviceInfo item) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = p.edit();
        editor.putBoolean("device_config", true).apply();
        editor.putString("device_name", item.name).apply();
        editor.putString("device_ip", item.ip).apply();
        editor.putInt("device_port", item.port).apply();
        editor.putInt("device_speaker_port", item.speakerPort).apply();
        editor.putString("device_sn", item.serialNumber).apply();
    }

    private void sendOpenLink(String link) {
        // text holding "http" is cut to it; a link of another scheme goes whole
        String strurl = link.indexOf("http") >= 0 ? link.substring(link.indexOf("http")) : link;
        String command = "OpenLink" + "\r\n" + strurl + "\r\n" + "\r\n";
        sendCommand(command);
    }

    /**
     * Used after joining an open network. It binds exactly port 48689 and broadcasts, then returns
     * the first responder through message 3; if nothing answers, it hands control back to the scan
     * loop.
     */
    private void discoverDevices() {
        int waitMillis = 200;
        int maxRetries = 5;
        seenHosts.clear();
        discoveredDevices.clear();
        DatagramSocket socket = null;
        InetAddress address = null;
        boolean created = false;

        int tries = 0;
        // Bind retry: each failure sleeps 500 ms and counts; an interrupted sleep retries without
        // counting. The check is tries++ > 5, so the seventh failed bind sets scanRequested and
        // returns.
        while (!created) {
            try {
                socket = new DatagramSocket(48689);
                socket.setReuseAddress(true);
                created = true;
            } catch (SocketException e) {
                try {
                    Thread.sleep(500);
                } catch (Exception e1) {
                    continue;
                }
                if (tries++ > maxRetries) {
                    scanRequested = true;
                    return;
                }
            }
        }
        try {
            // Uses the all-ones broadcast address rather than the subnet address that scanNetwork
            // computes.
            address = InetAddress.getByName("255.255.255.255");
            sendDiscoveryPacket(socket, address);
            socket.setBroadcast(true);
            socket.setSoTimeout(waitMillis);
        } catch (Exception e) {
            Log.i("finddevices", "startConnectWifi send failed!");
            return;
        }

        // The counter is reused for receive timeouts.
        tries = 0;
        while (!this.finished) {
            DatagramPacket result;
            byte data[] = new byte[1024];
            DatagramPacket inputPacket = new DatagramPacket(data, data.length);
            try {
                // Blocks for at most 200 ms.
                socket.receive(inputPacket);
                result = inputPacket;
                String response = new String(result.getData(), 0,
                        result.getLength());
                // A reply is "ECloudBox" followed by colon-separated fields; anything else is
                // ignored.
                if (!response.startsWith("ECloudBox")) {
                    continue;
                }
                String ip = result.getAddress().getHostAddress();
                // seenHosts was cleared on entry, so this skips only repeats within this run.
                if (this.seenHosts.contains(ip)) {
                    continue;
                }
                // E.g. "ECloudBox:Box:8000:9000" gives name Box, port 8000, speaker port 9000 and
                // the default serial. Only a sixth field, index 5, supplies the serial.
                String parts[] = response.split(":");
                if (parts.length < 4) {
                    continue;
                }
                Message msg = new Message();
                msg.what = 3;
                DeviceInfo newInfo = new DeviceInfo(parts[1], ip, parts[2],
                        parts[3], (parts.length > 5) ? parts[5] : "sn=0x0000");
                msg.obj = newInfo;
                // The first valid reply wins: it is sent to the main thread, the socket is closed
                // and the loop ends.
                handler.sendMessage(msg);
                socket.disconnect();
                socket.close();
                break;
            } catch (SocketTimeoutException ste) {
                // Each timeout re-sends the packet and counts. The seventh timeout, with tries at
                // 6, closes the socket and re-enables periodic scanning, about 1.4 s after the
                // first send.
                if (tries > maxRetries) {
                    socket.disconnect();
                    socket.close();
                    scanRequested = true;
                    break;
                }

                try {
                    sendDiscoveryPacket(socket, address);
                } catch (Exception e1) {
                }
                tries++;
            } catch (IOException ie) {
            }
        }

    }

    /**
     * Every command goes out as a separate start request to CommandService, carried in the
     * "command" extra.
     */
    private void sendCommand(String command) {
        Intent intent = new Intent(this, CommandService.class);
        intent.putExtra("command", command);
        startService(intent);
    }

    /**
     * Starts the service before binding, so it stays running after onDestroy unbinds. The
     * connection callback then reconnects to the saved device.
     */
    private void bindWebServer() {
        if (isViewAction || isShareAction) {
            Intent serviceIntent = new Intent("com.zalletia.belnenex.intent.WEBSERVER");
            serviceIntent.setAction("com.zalletia.belnenex.intent.WEBSERVER");
            serviceIntent.setPackage(getPackageName());
            startService(serviceIntent);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }

    }

    /**
     * Rebuilds a DeviceInfo from the keys saveDeviceConfig wrote, then connects and pushes content
     * in the background. Nothing happens if no device was ever saved.
     */
    private void reconnectSavedDevice() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        if (prefs.getBoolean("device_config", false)) {
            DeviceInfo info = null;
            // Ports are stored as ints, and missing ones read as 0; they are turned back into text
            // for the DeviceInfo constructor.
            String str_port = String.valueOf(prefs.getInt("device_port", 0));
            String ip = prefs.getString("device_ip", "");
            String speakerport = String.valueOf(prefs.getInt(
                    "device_speaker_port", 0));
            String deviceName = prefs.getString("device_name", "");
            String sn = prefs.getString("device_sn", "1");

            Logger.debug("deviceName===" + deviceName + "  ,speakPort--" + speakerport + " port--" + str_port + " ,ip==" + ip);
            // The port strings come from String.valueOf and are never empty, so in effect a stored
            // IP and name are what is required.
            if (!TextUtils.isEmpty(ip) && !TextUtils.isEmpty(deviceName)
                    && !TextUtils.isEmpty(str_port)
                    && !TextUtils.isEmpty(speakerport)) {
                info = new DeviceInfo(deviceName, ip, str_port, speakerport,
                        sn);
                Logger.debug("info.ip=" + info.ip + "  ,port--" + info.port);
                connectInBackground(info);
            }

        }

    }

    private void showNetworkUnavailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must either open Wi-Fi settings or cancel, which returns
        // RESULT_CANCELED and closes the screen.
        builder.setIcon(R.drawable.dialog_warning).setTitle(R.string.tips)
                .setMessage(R.string.network_unavailable).setCancelable(false)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                startActivity(new Intent(
                                        android.provider.Settings.ACTION_WIFI_SETTINGS));
                            }
                        });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        FindDeviceActivity.this.setResult(RESULT_CANCELED);
                        FindDeviceActivity.this.finish();
                    }
                });
        builder.create().show();
        // Hides the spinner, since no scan results will arrive while Wi-Fi is off.
        progressBar.setVisibility(View.GONE);
    }

    private boolean isWifiOn() {
        boolean wifiEnabled = wifiManager.isWifiEnabled();
        return wifiEnabled;

    }

    /**
     * Both back controls simply close the screen without setting a result.
     */
    private void initViews() {
        refreshButton = (ImageButton) findViewById(R.id.refresh);
        backLayout = (LinearLayout) findViewById(R.id.ll_deviceback);
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        backButton = (ImageButton) findViewById(R.id.device_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        // The adapter reads visibleDevices, never discoveredDevices.
        deviceAdapter = new DeviceListAdapter(visibleDevices);
        setListAdapter(deviceAdapter);

    }

    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
        super.onResume();
        scanRequested = true;
        wifiManager = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        parseIntentAction();
        WifiInfo wifiinfo = wifiManager.getConnectionInfo();

        Toast t = null;
        // The Wi-Fi status toast is skipped for view and share launches. A non-null BSSID counts
        // as connected, and the SSID is then appended.
        if (!(isViewAction || isShareAction)) {
            t = (wifiinfo != null && wifiinfo.getBSSID() != null) ? ToastHelper
                    .makeText(getApplicationContext(), getString(R.string.wificonnected)
                            + wifiinfo.getSSID(), Toast.LENGTH_SHORT) : ToastHelper
                    .makeText(getApplicationContext(), getString(R.string.status),
                            Toast.LENGTH_SHORT);
            t.show();
        }
        if (!isWifiOn()) {
            showNetworkUnavailableDialog();
        } else {
            // The 300 ms delay lets the screen finish resuming before message 5 tries to bind.
            handler.sendEmptyMessageDelayed(5, 300);
        }

    }

    /**
     * Both flags are reset on every resume. launchIntent is kept from an earlier call when the
     * current action is null.
     */
    private void parseIntentAction() {
        isViewAction = false;
        isShareAction = false;
        if (getIntent().getAction() != null) {
            launchIntent = getIntent();
            isViewAction = launchIntent.getAction().equals(
                    Intent.ACTION_VIEW);
            isShareAction = launchIntent.getAction().equals(
                    Intent.ACTION_SEND);
            Logger.debug("isFromShare==" + isShareAction + " ,isActionView=="
                    + isViewAction);
        }
    }

    /**
     * Runs on the connect thread. A shared text link becomes an OpenLink command; a shared or
     * viewed file gets a cache request, an Openfile command unless it is an image, and a player or
     * image controller. The screen closes on every path.
     */
    private void openSharedContent() {
        String type = launchIntent.getType();
        File file = null;
        String filePath;
        if (isShareAction) {
            Logger.debug("before get parcelable extra"
                    + "-------------------" + launchIntent.toString()
                    + " , text--"
                    + launchIntent.getStringExtra(Intent.EXTRA_TEXT));
            // Only a text/plain share whose text passes isValidUrl goes out as a link; other text
            // falls through to the stream lookup.
            if (type.equals("text/plain")
                    && isValidUrl(launchIntent
                    .getStringExtra(Intent.EXTRA_TEXT))) {
                sendOpenLink(launchIntent.getStringExtra(Intent.EXTRA_TEXT));
                finish();
                return;
            }
            Uri mFileUri = (Uri) launchIntent
                    .getParcelableExtra(Intent.EXTRA_STREAM);
            if (mFileUri == null) {
                finish();
                return;
            }
            Logger.debug("mFileUri---" + mFileUri.toString()
                    + " , file type==" + type);
            // Paths under /storage or /mnt are used as they are; other URIs are resolved through
            // MediaStore by type.
            if (mFileUri.getPath().startsWith("/storage")
                    || mFileUri.getPath().startsWith("/mnt")) {
                filePath = mFileUri.getPath();
            } else {
                filePath = getPathFromUri(mFileUri, type);
            }
            if (!TextUtils.isEmpty(filePath)) {
                file = new File(filePath);
                Logger.debug("mFileUri---" + mFileUri.toString()
                        + " ,filepath==" + filePath);
            }

        } else {
            // view action
            if (launchIntent.getData().getPath().startsWith("/storage")) {
                filePath = launchIntent.getData().getPath();
            } else {
                filePath = getPathFromUri(launchIntent.getData(), type);
            }
            Logger.debug(" ,file path==" + filePath);
            if (!TextUtils.isEmpty(filePath)) {
                file = new File(filePath);
            }
        }
        // A missing file, a file that does not exist, or one with no parent folder ends here with
        // a toast and no command.
        if (file == null || !file.exists() || file.getParent() == null) {
            handler.sendEmptyMessage(4);
            finish();
            return;
        }

        // The cache service receives the parent folder, not the file.
        Intent cacheIntent = new Intent("com.zalletia.belnenex.intent.CACHE_480X320");
        cacheIntent.setPackage(getPackageName());
        cacheIntent.putExtra("dir", file.getParent());
        startService(cacheIntent);

        if (!type.contains("image")) {
            sendOpenFile(file);
        }

        appContext.setFile(file);
        Intent info;
        // Types that are neither video, audio nor image get only the Openfile command, with no
        // follow-up screen.
        if (type.contains("video") || type.contains("audio")) {
            info = new Intent(this, RemotePlayer.class);
            info.putExtra("needCloseSocket", true);
            startActivity(info);
        } else if (type.contains("image")) {
            Logger.debug("going to open ImageControl.class");
            info = new Intent(this, ImageControl.class);
            info.putExtra("needCloseSocket", true);
            startActivity(info);
        }
        finish();
    }

    @SuppressLint("InlinedApi")
    private String getPathFromUri(Uri uri, String type) {
        Cursor cursor = null;
        String str_return = "";
        try {
            if (type.startsWith("image")) {
                String[] proj = {MediaStore.Images.Media.DATA};
                cursor = getContentResolver().query(uri, proj, null, null, null);
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                str_return = cursor.getString(column_index);
            } else if (type.startsWith("audio")) {
                String[] proj = {MediaStore.Audio.Media.DATA};
                cursor = getContentResolver().query(uri, proj, null, null, null);
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                cursor.moveToFirst();
                str_return = cursor.getString(column_index);
            } else if (type.startsWith("text")
                    || type.startsWith("application")) {
                str_return = uri.getPath();
            } else if (type.startsWith("video")) {
                String[] proj = {MediaStore.Video.Media.DATA};
                cursor = getContentResolver().query(uri, proj, null, null, null);
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                cursor.moveToFirst();
                str_return = cursor.getString(column_index);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            str_return = "";
        }
        return str_return;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.find_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The system alert window type lets the dialog stay above other windows while Wi-Fi connects;
     * the user can cancel it.
     */
    public ProgressDialog getProgressDialog(final String message) {

        ProgressDialog progressdialog = new ProgressDialog(this);
        progressdialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        progressdialog.setMessage(message);
        progressdialog.setIndeterminate(false);
        progressdialog.setCancelable(true);
        return progressdialog;
    }

    /**
     * Polls once a second until finished. It runs scanNetwork under the shared monitor only while
     * scanRequested is set, so the thread idles between onCreate and onResume.
     */
    void startScanLoop() {
        new Thread(new Runnable() {
            public void run() {
                while (!finished) {
                    if (scanRequested) {
                        synchronized (lock) {
                            scanNetwork();

                        }
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public static InetAddress getBroadcastAddress(Context context)
            throws UnknownHostException {
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        String broadcast;
        if (wifiInfo == null || wifiInfo.getIpAddress() == 0) {
            broadcast = "255.255.255.255";
        } else {
            int ip = wifiInfo.getIpAddress();
            String b1 = (ip & 0xFF) + "";
            String b2 = ((ip >> 8) & 0xFF) + "";
            String b3 = ((ip >> 16) & 0xFF) + "";
            broadcast = b1 + "." + b2 + "." + b3 + ".255";
        }
        return InetAddress.getByName(broadcast);
    }

    /**
     * Runs one scan round: a UDP broadcast and a collection of replies, then the Wi-Fi networks
     * whose SSIDs match updateKey, then ageing, then message 0.
     */
    public void scanNetwork() {
        int port = 48689;
        DatagramSocket socket = null;
        boolean flag = true;
        boolean sent = false;
        // Starts at 48689 and moves up one port per bind failure, e.g. to 48690 if 48689 is busy.
        while (flag) {
            try {
                socket = new DatagramSocket(port);
                socket.setReuseAddress(true);
                flag = false;
                sent = true;
            } catch (SocketException se) {
                port++;

            }
        }
        if (sent) {
            try {
                InetAddress address = getBroadcastAddress(this);
                sendDiscoveryPacket(socket, address);
                socket.setBroadcast(true);
                socket.setSoTimeout(500);
            } catch (Exception e) {
                Log.i("robin", "finddevices send data failed");
                sent = false;
            }
        }
        if (sent) {
            // Each reply resets the 500 ms timeout. The loop ends on the first exception, normally
            // that timeout, or when finished is set.
            while (true) {
                if (finished) {

                    break;
                }
                try {
                    byte buffer[] = new byte[1024];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    String response = new String(packet.getData(), 0, packet.getLength());
                    if (response.startsWith("ECloudBox")) {
                        String ip = packet.getAddress().getHostAddress();
                        String parts[] = response.split(":");
                        if (parts.length < 4)
                            continue;
                        DeviceInfo received = new DeviceInfo(parts[1], ip, parts[2], parts[3], (parts.length > 5) ? parts[5] : "sn=0x0000");
                        // Skips this phone's own reply to its broadcast.
                        if (ip.equals(NetUtils.getLocalIpAddress(this)))
                            continue;
                        if (seenHosts.contains(ip) == false) {
                            discoveredDevices.add(received);
                            seenHosts.add(ip);
                        }
                        // Also reaches the entry just added. Every entry with this IP gets a fresh
                        // timeout and takes the latest name and serial.
                        for (DeviceInfo existing : discoveredDevices) {
                            if (received.ip.equalsIgnoreCase(existing.ip)) {
                                existing.resetTimeout();
                                if (!existing.name.equals(received.name)) {
                                    existing.name = received.name;
                                }
                                if (!existing.serialNumber.equals(received.serialNumber))
                                    existing.serialNumber = received.serialNumber;
                            }
                        }
                    }

                } catch (Exception e) {
                    break;
                }
            }
        }
        try {
            socket.disconnect();
            socket.close();
        } catch (Exception e) {
        }
        // Scan entries are rebuilt every round, so they are all dropped first. Walking backwards
        // keeps the indexes valid while removing.
        for (int i = discoveredDevices.size() - 1; i >= 0; i--) {
            if (discoveredDevices.get(i).fromScan) {
                discoveredDevices.remove(i);
            }
        }

        // startScan only requests a scan; getScanResults returns the latest results available,
        // which may come from an earlier scan.
        wifiManager.startScan();
        List<ScanResult> list = wifiManager.getScanResults();
        WifiInfo info = wifiManager.getConnectionInfo();
        if (list != null) {
            for (ScanResult resut : list) {
                // The access point the phone is already connected to is never listed.
                if ((info != null && info.getBSSID() != null)) {
                    if (info.getBSSID().equals(resut.BSSID))
                        continue;
                }
                // A result is added once for each key its SSID contains.
                for (String devicekey : updateKey.split(":")) {
                    if (resut.SSID.contains(devicekey)) {
                        DeviceInfo scanInfo = new DeviceInfo(resut);
                        discoveredDevices.add(scanInfo);
                    }
                }
            }
        }

        // Ages every entry by one round. Those at 5 or below leave both lists; the snapshot
        // iterator tolerates the removals.
        Iterator<DeviceInfo> iterator = discoveredDevices.iterator();
        do {
            if (iterator.hasNext()) {
                DeviceInfo deviceinfo = (DeviceInfo) iterator
                        .next();
                deviceinfo.decrementTimeout();
                if (deviceinfo.getTimeout() <= 5) {
                    seenHosts.remove(deviceinfo.ip);
                    discoveredDevices.remove(deviceinfo);
                }
            } else {
                handler.sendEmptyMessage(0);
                return;
            }
        } while (true);
    }

    /**
     * Also stops periodic scanning.
     */
    public void closeSocket() {
        broadcastSocket.disconnect();
        broadcastSocket.close();
        scanRequested = false;
    }

    @Override
    protected void onDestroy() {
        Logger.debug("ondestory>>>>>>>>>>");
        // ends the scan loop when destroyed without finish, e.g. for a configuration change
        finished = true;
        if (isViewAction || isShareAction) {
            try {
                if (serviceConnection != null) {
                    Logger.debug("FindDeviceActivity going to unbind service>>>>>>");
                    unbindService(serviceConnection);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (broadcastSocket != null) {

            Logger.debug("FindDeviceActivity close datagramsocket>>>>");
            closeSocket();
        }

        super.onDestroy();
    }

    @Override
    public void finish() {
        finished = true;
        Logger.debug("FindDeviceActivity is finishing>>>>>>>");
        super.finish();
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        suppressAutoConnect = false;
        setContentView(R.layout.boxlist);
        setTitle(R.string.find_device);
        try {
            InputStream inputStream = getResources().openRawResource(R.raw.update);
            UpdateConfig items = UpdateConfig.parse(inputStream);
            updateUrl = items.getUrl();
            updateKey = items.getKey();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressBar = (ProgressBar) findViewById(R.id.finaprogressBar);
        appContext = (ContextApp) this.getApplication();
        // Both flags come from boolean extras and default to false.
        isReconnect = getIntent().getBooleanExtra("isReconnect", false);
        isResumeControl = getIntent().getBooleanExtra("isResancontrol", false);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        initViews();
        startScanLoop();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        DeviceInfo item = visibleDevices.get(position);
        connectToDevice(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.upload) {
            Intent intent = new Intent(this, UploadActivity.class);
            // The upload screen receives the app's local port as text.
            intent.putExtra("port", String.valueOf(appContext.getLocalPort()));
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back always returns RESULT_CANCELED before closing.
            case KeyEvent.KEYCODE_BACK:
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        seenHosts.clear();
        discoveredDevices.clear();
        handler.sendEmptyMessage(0);
        scanRequested = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

}
