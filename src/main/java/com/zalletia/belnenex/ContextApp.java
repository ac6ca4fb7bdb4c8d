/*
 * Application-wide holder for one socket to the device or server, together with the device name,
 * address and port that go with it; the Wi-Fi screen reaches it through getApplication. Every
 * socket change goes through replaceSocket, which closes the previous open socket, stores the new
 * one and saves its address and port in the settings preferences, so connectToServer can reconnect
 * later from those saved values.
 */
package com.zalletia.belnenex;

import android.content.SharedPreferences;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ContextApp extends com.zalletia.remotedebug.DebugApplication {

    /**
     * Only one socket is held at a time, and replaceSocket closes the old one when it is swapped.
     */
    private Socket socket;

    private String deviceName = "";
    private String serverIp;
    private int serverPort;

    /**
     * Stays 8888 until setLocalPort is called.
     */
    private int localPort = 8888;

    private int selectedId;

    private String sessionToken;
    private File file;

    public void setSelectedId(int id) {
        this.selectedId = id;

    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setSessionToken(String token) {
        this.sessionToken = token;
    }

    /**
     * Swaps in a new socket while keeping the current server address and port.
     */
    public void attachSocket(Socket socket) {
        this.replaceSocket(socket, this.serverIp, this.serverPort);
    }

    public void replaceSocket(Socket socket, String ip, int port) {
        // The input and output streams are closed before the socket; any exception is printed and
        // the new socket is stored anyway.
        if (this.socket != null && !this.socket.isClosed()) {
            try {
                this.socket.getInputStream().close();
                this.socket.getOutputStream().close();
                this.socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.socket = socket;
        this.serverIp = ip;
        this.serverPort = port;
        this.saveServerIp(ip);
        this.saveServerPort(port);

        // A null socket is allowed and still saves the address and port; otherwise Nagle's
        // algorithm is turned off and reads time out after 500 ms.
        if (socket != null) {
            try {
                this.socket.setTcpNoDelay(true);
                this.socket.setTrafficClass(0x14);
                this.socket.setSoTimeout(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The device name is set before the socket swap, so it already matches the new device once the
     * socket is stored.
     */
    public void attachSocketWithDevice(Socket socket, String deviceIp, String deviceName, int devicePort) {
        this.deviceName = deviceName;
        this.replaceSocket(socket, deviceIp, devicePort);
    }

    public File getFile() {
        return this.file;
    }

    public void setLocalPort(int port) {
        this.localPort = port;
    }

    public String getServerIp() {
        return this.serverIp;
    }

    /**
     * Reconnects to the last saved address with a 3-second connect timeout; with nothing saved the
     * IP is null and the port 0. On any failure the stack trace is printed and the current socket
     * is kept.
     */
    public void connectToServer() {
        String ip = this.loadServerIp();
        int port = this.loadServerPort();

        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), 3000);
            socket.setSoTimeout(500);

            this.replaceSocket(socket, ip, port);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void saveServerIp(String ip) {
        SharedPreferences settings = this.getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE);
        settings.edit().putString("server_ip", ip).commit();
    }

    private void saveServerPort(int port) {
        SharedPreferences settings = this.getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE);
        settings.edit().putInt("server_port", port).commit();
    }

    public String loadServerIp() {
        SharedPreferences settings = this.getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE);
        return settings.getString("server_ip", null);
    }

    private int loadServerPort() {
        SharedPreferences settings = this.getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE);
        return settings.getInt("server_port", 0);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getServerPort() {
        return serverPort;
    }

    public int getLocalPort() {
        return this.localPort;
    }

    public int getSelectedId() {
        return this.selectedId;
    }

    public Socket getSocket() {
        return this.socket;
    }
}
