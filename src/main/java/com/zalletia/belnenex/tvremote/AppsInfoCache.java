/*
 * Fetches the installed-app list from the socket's peer, parses it into AppInfo records in the
 * public apps list, and stores the raw reply and the peer's address under /sdcard/.esharecache/.
 * When useCache is set and the stored address matches the current peer, loadAppsInfo parses the
 * cached reply and calls the listener at once. Otherwise it starts a ReceiveThread that drains old
 * input, sends the request and reads one length-prefixed reply; on success the thread writes both
 * cache files and calls the listener from that background thread. A failed receive starts another
 * ReceiveThread, and this repeats until stop sets stopped.
 */
package com.zalletia.belnenex.tvremote;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.zalletia.belnenex.ContextApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

public class AppsInfoCache
{
    public static interface LoadListener
    {
        public abstract void onComplete();
    }

    /**
     * One fetch attempt on a socket the thread does not own; the socket is never closed here, and
     * its read timeout is set back to 500 ms at the end.
     */
    class ReceiveThread extends Thread
    {
        Socket socket;

        ReceiveThread(Socket socket)
        {
            super();
            this.socket = socket;
        }

        @Override
        public void run()
        {
            AppsInfoCache.this.drainSocket(this.socket);
            if(this.socket == null) {
                return;
            }

            try {
                // Three seconds is the longest each read in receiveAppsInfo waits; a longer
                // silence throws, fails the receive and leads to a retry.
                this.socket.setSoTimeout(3000);
                this.socket.getOutputStream().write("GETAPPINFOSEVNET\r\n1\r\n\r\n".getBytes());
                this.socket.getOutputStream().flush();
            }
            catch(IOException e) {
                e.printStackTrace();
            }

            if(AppsInfoCache.this.receiveAppsInfo(this.socket)) {
                // Checked after the blocking receive, so a stop during the receive keeps the
                // listener from being called, though apps stays filled.
                if(AppsInfoCache.this.stopped) {
                    return;
                }

                if(AppsInfoCache.this.listener != null) {
                    AppsInfoCache.this.listener.onComplete();
                }
            }
            else {
                Log.e("belnenex", "loading the apps info error,try again");
                if(AppsInfoCache.this.stopped) {
                    return;
                }

                // Retries on a new thread; the chain ends only because this branch returns early
                // once stopped is set.
                AppsInfoCache.this.startReceiver(this.socket);
            }

            try {
                this.socket.setSoTimeout(500);
                return;
            }
            catch(SocketException e) {
                return;
            }
        }
    }

    /**
     * parseApps fills every field before it adds a record, so records in apps never keep the null
     * icon default.
     */
    public class AppInfo
    {
        public byte[] icon;
        public String packageName;
        public String label;
        public int versionCode;
        public String versionName;

        public AppInfo()  {
            
            this.label = "";
            this.packageName = "";
            this.versionName = "";
            this.versionCode = 1;
            this.icon = null;
        }
    }

    private ByteArrayOutputStream buffer;
    public ArrayList<AppInfo> apps;
    private AppsInfoCache.LoadListener listener;
    private ReceiveThread receiverThread;
    private boolean stopped;

    public AppsInfoCache() {
        super();
        this.buffer = new ByteArrayOutputStream();
        this.apps = new ArrayList();
        // The cache directory is created only when external storage reports mounted; otherwise
        // cache reads find no file, and writes fail and are only logged.
        if(Environment.getExternalStorageState().equals("mounted")) {
            File cacheDir = new File("/sdcard/.esharecache/");
            if(!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        }
    }

    // Reads a little-endian 32-bit integer at the given offset.
    public static int readInt(byte[] data, int offset) {
        // Example: bytes 0x2C 0x01 0x00 0x00 give 300. The array must reach offset + 3, or an
        // ArrayIndexOutOfBoundsException is thrown.
        return (data[offset + 3] & 255) << 24 | (data[offset + 2] & 255) << 16 | (data[offset + 1] & 255) << 8 | (data[offset + 0] & 255) << 0;
    }

    private void startReceiver(Socket socket) {
        try {
            this.receiverThread = new ReceiveThread(socket);
            this.receiverThread.start();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    void deleteIpCache() {
        File file = new File("/sdcard/.esharecache/", "AppsInfoIp");
        if(file.exists()) {
            file.delete();
        }
    }

    public void loadAppsInfo(Context context, boolean useCache) {
        // Requires the application object to be a ContextApp; with no socket nothing happens and
        // the listener is never called.
        Socket socket = ((ContextApp)context.getApplicationContext()).getSocket();
        if(socket == null) {
            return;
        }

        this.stopped = false;
        this.clear();
        // loadFromCache runs before useCache is tested, so a valid cache is parsed into apps even
        // when useCache is false; receiveAppsInfo then clears apps before filling it from the
        // network.
        if(this.loadFromCache(socket) && useCache) {
            if(this.listener != null) {
                this.listener.onComplete();
            }
        }
        else {
            this.startReceiver(socket);
        }
    }

    public void setListener(LoadListener listener) {
        this.listener = listener;
    }

    // Discards pending input until a read times out or fails, or the stream ends.
    void drainSocket(Socket socket) {
        if(socket == null) {
            return;
        }

        byte[] discard = new byte[1024];
        try {
            while(true) {
                // Each read waits at most 500 ms; the timeout exception is the usual way out of
                // the loop, and the timeout stays at 500 ms afterwards.
                socket.setSoTimeout(500);
                if(socket.getInputStream().read(discard) == -1) {
                    return;
                }
            }
        }
        catch(IOException e) {
        }
    }

    public boolean isComplete(byte[] data) {
        boolean complete = false;
        // The first four bytes, read little-endian, must equal the whole array length including
        // themselves: a 10-byte array whose header reads 10 passes, but a header of 12 or trailing
        // extra bytes fail.
        if(data.length >= 4 && AppsInfoCache.readInt(data, 0) == data.length) {
            complete = true;
        }

        return complete;
    }

    private static boolean fits(int offset, int length, int limit) {
        // True when offset..offset+length lies within 0..limit; comparing length with limit -
        // offset avoids int overflow on huge lengths. Example: fits(8, 4, 10) is false, fits(6, 4,
        // 10) is true.
        return offset >= 0 && length >= 0 && offset <= limit && length <= limit - offset;
    }

    void parseApps(byte[] data) {
        if(data.length < 4) {
            return;
        }

        int offset = 4;
        // Capping the declared total at the array length stops parsing at the data's end; a header
        // below 4 parses nothing.
        int total = Math.min(AppsInfoCache.readInt(data, 0), data.length);
        // Each record holds five fields in order: label, package name, version name, version code
        // and icon. Each field is a little-endian length followed by that many bytes. A field that
        // would run past total ends parsing, drops the partial record and keeps those already
        // added.
        while(offset < total) {
            AppsInfoCache.AppInfo info = new AppsInfoCache.AppInfo();
            if(!fits(offset, 4, total)) {
                return;
            }
            int length = AppsInfoCache.readInt(data, offset);
            offset += 4;
            if(!fits(offset, length, total)) {
                return;
            }
            byte[] bytes = new byte[length];
            System.arraycopy(data, offset, bytes, 0, length);
            offset += length;
            info.label = new String(bytes);
            if(!fits(offset, 4, total)) {
                return;
            }
            length = AppsInfoCache.readInt(data, offset);
            offset += 4;
            if(!fits(offset, length, total)) {
                return;
            }
            bytes = new byte[length];
            System.arraycopy(data, offset, bytes, 0, length);
            offset += length;
            info.packageName = new String(bytes);
            if(!fits(offset, 4, total)) {
                return;
            }
            length = AppsInfoCache.readInt(data, offset);
            offset += 4;
            if(!fits(offset, length, total)) {
                return;
            }
            bytes = new byte[length];
            System.arraycopy(data, offset, bytes, 0, length);
            offset += length;
            info.versionName = new String(bytes);
            if(!fits(offset, 4, total)) {
                return;
            }
            length = AppsInfoCache.readInt(data, offset);
            offset += 4;
            // Four bytes are read as the version code from the start of this field's data,
            // whatever its declared length, and offset then skips the declared length. Example:
            // length 4 with data 0x05 0x00 0x00 0x00 gives versionCode 5.
            if(!fits(offset, 4, total) || !fits(offset, length, total)) {
                return;
            }
            int value = AppsInfoCache.readInt(data, offset);
            offset += length;
            info.versionCode = value;
            if(!fits(offset, 4, total)) {
                return;
            }
            length = AppsInfoCache.readInt(data, offset);
            offset += 4;
            if(!fits(offset, length, total)) {
                return;
            }
            bytes = new byte[length];
            System.arraycopy(data, offset, bytes, 0, length);
            offset += length;
            info.icon = bytes;
            this.apps.add(info);
        }
    }

    boolean loadFromCache(Socket socket) {
        boolean loaded = false;
        byte[] data = this.readIpCache();
        if(data != null) {
            String cachedIp = new String(data);
            // The address file holds the host address text written by receiveAppsInfo; a different
            // peer leaves loaded false, so the caller fetches again.
            if(!socket.getInetAddress().getHostAddress().equalsIgnoreCase(cachedIp)) {
            }
            else {
                data = this.readDataCache();
                if(data != null) {
                    if(this.isComplete(data)) {
                        this.parseApps(data);
                        loaded = true;
                    }
                }
            }
        }

        return loaded;
    }

    byte[] readIpCache() {
        byte[] data = null;
        File file = new File("/sdcard/.esharecache/", "AppsInfoIp");
        if(file.exists()) {
            try {
                byte[] content = new byte[(int) file.length()];
                FileInputStream input = new FileInputStream(file);
                input.read(content, 0, content.length);
                input.close();
                data = content;
            }
            catch(Exception e) {
                Log.e("devtrace", "Create File Failed!\n");
            }
        }

        return data;
    }

    void writeIpCache(byte[] data) {
        File file = new File("/sdcard/.esharecache/", "AppsInfoIp");
        try {
            if(!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream output = new FileOutputStream(file);
            try {
                output.write(data);
            } finally {
                output.close();
            }
        }
        catch(Exception e) {
            Log.e("devtrace", "Create File:/sdcard/.esharecache/AppsInfoIp Failed!\n");
        }
    }

    boolean receiveAppsInfo(Socket socket) {
        boolean received = false;
        byte[] chunk = new byte[4096];
        // Clearing apps first means a failed receive leaves apps empty.
        this.buffer.reset();
        this.apps.clear();
        int total = 0;
        try {
            do {
                int count = socket.getInputStream().read(chunk);
                if(count == -1) {
                    break;
                }

                this.buffer.write(chunk, 0, count);
                total += count;
            }
            while(total < 4 || total < AppsInfoCache.readInt(this.buffer.toByteArray(), 0));
        }
        catch(Exception e) {
            Log.e("devtrace", "exception happened");
            e.printStackTrace();
            return false;
        }

        // A stream that ended early, or more bytes than the header declares, fails this check and
        // returns false, which the thread treats as a retry.
        if(this.isComplete(this.buffer.toByteArray())) {
            this.parseApps(this.buffer.toByteArray());
            this.writeDataCache(this.buffer.toByteArray());
            this.writeIpCache(socket.getInetAddress().getHostAddress().getBytes());
            received = true;
        }

        return received;
    }

    byte[] readDataCache() {
        byte[] data = null;
        File file = new File("/sdcard/.esharecache/", "AppsInfoData");
        if(file.exists()) {
            try {
                byte[] content = new byte[(int) file.length()];
                FileInputStream input = new FileInputStream(file);
                input.read(content, 0, content.length);
                input.close();
                data = content;
            }
            catch(Exception e) {
                Log.e("devtrace", "Create File Failed!\n");
            }
        }

        return data;
    }

    public void clear() {
        this.buffer.reset();
        this.apps.clear();
    }

    void writeDataCache(byte[] data) {
        File file = new File("/sdcard/.esharecache/", "AppsInfoData");
        try {
            if(!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream output = new FileOutputStream(file);
            try {
                output.write(data);
            } finally {
                output.close();
            }
        }
        catch(Exception e) {
            Log.e("devtrace", "Create File Failed!\n");
        }
    }

    public void stop() {
        // The flag is what stops a running thread from calling the listener or retrying once its
        // receive returns.
        this.stopped = true;
        if(this.receiverThread != null) {
            this.receiverThread.interrupt();
            this.receiverThread = null;
        }
    }
}
