/*
 * Sends this client's remote-control commands over the socket held by ContextApp and reads the few
 * replies it needs. Each message is text: a command word, fields separated by CRLF, and a blank
 * line at the end. Each sender fetches the socket anew, sends nothing when it is null, and logs
 * I/O errors instead of throwing. Touch coordinates are multiplied by scaleX and scaleY, which map
 * this device's pixels onto the remote screen size and are set by setScale or setScaleFromSize.
 * Air-mouse, gyroscope, slide and mirror-mode touch moves share lastEventTime, so together they
 * pass at most one move per 55 ms window.
 */
package com.zalletia.belnenex.tvremote;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.zalletia.escreen.log.Logger;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.MimeTypes;
import com.zalletia.belnenex.PathEncoder;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

public class RemoteClient {
    private ContextApp app;
    private Context context;
    private long lastEventTime = 0;

    /**
     * Factors applied to local touch coordinates before sending; 1.0 until a setScale call.
     */
    float scaleX;
    float scaleY;
    /**
     * Remote screen size in pixels, starting at 1280 by 720; the GETFBINFO query replaces it only
     * when it is unknown.
     */
    int screenWidth;
    int screenHeight;

    /**
     * A shared budget of GETFBINFO attempts that is decremented and never reset, so at most three
     * queries happen over this object's life.
     */
    private int retryCount = 3;
    private int mode = 0;//0:touch 1:mirror

    /**
     * Used only as a monitor in setScale's query thread, so only one thread runs the query at a
     * time.
     */
    private final Lock lock = new ReentrantLock();

    public RemoteClient(ContextApp app) {
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        this.screenWidth = 1280;
        this.screenHeight = 720;

        this.app = app;
        context = app.getApplicationContext();
    }

    /**
     * Throws away pending input so a following reply read starts fresh. Each read waits up to 500
     * ms, and the loop ends only when a read throws. The socket keeps the 500 ms timeout
     * afterwards, which then bounds the reply read in setScale.
     */
    void drainInput() {
        if(app.getSocket() == null) {
            return;
        }

        byte[] discard = new byte[1024];
        while(true) {
            try {
                app.getSocket().setSoTimeout(500);
                app.getSocket().getInputStream().read(discard);
            }
            catch(IOException e) {
                return;
            }
        }
    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        // With the remote size known, the scale is computed at once from the display metrics:
        // given 1.0, a remote width of 1280 and a local width of 1080, scaleX becomes about 1.185.
        if((this.screenWidth > 0 && this.screenHeight > 0)) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager)this.context.getApplicationContext().getSystemService
                                            (Context.WINDOW_SERVICE);
            try {
                windowManager.getDefaultDisplay().getMetrics(metrics);
                int widthPixels = metrics.widthPixels;
                int heightPixels = metrics.heightPixels;
                this.scaleX = scaleX * this.screenWidth / widthPixels;
                this.scaleY = scaleY * this.screenHeight / heightPixels;
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            return;
        }

        // Screen size unknown: query it from the remote side in the background.
        new Thread() {
            @Override
            public void run() {
                synchronized(RemoteClient.this.lock) {
                    // Another query may already have filled in a size; this thread then leaves the
                    // scale unchanged.
                    if((RemoteClient.this.screenWidth > 0 || RemoteClient.this.screenHeight > 0)) {
                        return;
                    }
                    else {
                        WindowManager windowManager = (WindowManager)RemoteClient.this.context
                                                    .getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                        DisplayMetrics metrics = new DisplayMetrics();
                        windowManager.getDefaultDisplay().getMetrics(metrics);
                        int widthPixels = metrics.widthPixels;
                        int heightPixels = metrics.heightPixels;
                        while(true) {
                            // Post-decrement: with retryCount at 3 the checks see 3, 2, 1 and then
                            // 0, giving three attempts in total across all calls.
                            if(RemoteClient.this.retryCount-- <= 0) {
                                break;
                            }
                            else {
                                try {
                                    RemoteClient.this.drainInput();
                                    Socket socket = RemoteClient.this.app.getSocket();
                                    if(socket != null) {
                                        // The reply is taken from a single read of at most 64
                                        // bytes, bounded by the 500 ms timeout that drainInput
                                        // left on the socket.
                                        socket.getOutputStream().write("GETFBINFO\r\n1\r\n\r\n".getBytes());
                                        socket.getOutputStream().flush();
                                        byte[] reply = new byte[64];
                                        if(socket.getInputStream().read(reply) > 0) {
                                            // Width and height come from the first two
                                            // CRLF-separated fields, so a reply of 1920, CRLF,
                                            // 1080, CRLF gives 1920 by 1080; unused zero bytes of
                                            // the buffer fall into later fields.
                                            String[] parts = new String(reply).split("\r\n");
                                            try {
                                                // isNumeric also accepts an empty field, and a
                                                // missing second field throws; both reach the catch
                                                // below and count as a failed attempt.
                                                if(RemoteClient.this.isNumeric(parts[0])) {
                                                    RemoteClient.this.screenWidth = Integer.parseInt(parts[0]);
                                                    RemoteClient.this.screenHeight = Integer.parseInt
                                                                    (parts[1]);
                                                    break;
                                                }
                                            }
                                            catch(Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                catch(IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // A size still zero after the attempts falls back to 1280 by 720 before
                        // scaling.
                        if(RemoteClient.this.screenWidth == 0 || RemoteClient.this.screenHeight == 0) {
                            RemoteClient.this.screenWidth = 1280;
                            RemoteClient.this.screenHeight = 720;
                        }

                        // Starts from the scaleX field, which holds the value the latest setScale
                        // call stored.
                        RemoteClient.this.scaleX = RemoteClient.this.scaleX * RemoteClient.this.screenWidth / widthPixels;
                        RemoteClient.this.scaleY = RemoteClient.this.scaleY * RemoteClient.this.screenHeight / heightPixels;
                        return;
                    }
                }
            }
        }
        .start();
    }

    public void sendAirMouse(float x, float y, int event) {
        Socket socket = this.app.getSocket();
        if(event == MotionEvent.ACTION_MOVE) {
            // A move is sent only when more than 55 ms have passed since the last accepted move
            // from any throttled sender. Example: a move accepted at 1000 ms drops one at 1040 ms
            // and lets one at 1056 ms through. Non-move events always pass and do not update
            // lastEventTime.
            if(System.currentTimeMillis() - this.lastEventTime > 55) {
                lastEventTime = System.currentTimeMillis();
            }
            else {
                return;
            }
        }

        if(socket != null) {
            try {
                // x and y are sent unscaled, unlike the touch senders.
                String message = "AIRMOUSEEVNET\r\n" + x + "\r\n" + y + "\r\n" + event + "\r\n\r\n";
                socket.getOutputStream().write(message.getBytes());
                socket.getOutputStream().flush();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setScaleFromSize(float scaleX, float scaleY, int width, int height) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        // Same formula as setScale, but with a local size given by the caller: 1.0 with remote
        // width 1280 and width 640 gives 2.0. Float arithmetic means a zero width yields infinity
        // or NaN, not an exception.
        this.scaleX = this.scaleX * this.screenWidth / width;
        this.scaleY = this.scaleY * this.screenHeight / height;
    }

    public void sendMouseEnable(int status) {
        try {
            Socket socket = this.app.getSocket();
            if(socket != null) {
                String message = "MOUSEENABLEEVENT\r\n" + status + "\r\n\r\n";
                socket.getOutputStream().write(message.getBytes());
                socket.getOutputStream().flush();
            }
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    public void sendAuth(int port, String key) {
        Socket socket = this.app.getSocket();
        if(socket != null) {
            try {
                // After the command, the external storage path, port and key share one line,
                // separated by spaces.
                String message = "auth\r\n" + Environment.getExternalStorageDirectory
                                ().getAbsolutePath() + " " + port + " " + key + "\r\n\r\n";
                socket.getOutputStream().write(message.getBytes());
                this.app.getSocket().getOutputStream().flush();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void sendTouch(MotionEvent event) {
        StringBuilder builder = new StringBuilder();
        int action = event.getAction();
        // Mode 1, as set by setMode, switches the command word, and only in that mode are moves
        // throttled.
        builder.append(this.mode == 1 ? "MIRRORTOUCHEVENT\r\n" : "TOUCHEVENT\r\n");
        // The raw action code is sent, so pointer down and up events still carry their pointer
        // index bits.
        builder.append(action);
        if(mode == 1 && action == MotionEvent.ACTION_MOVE) {

            if(System.currentTimeMillis() - this.lastEventTime > 55) {
                lastEventTime = System.currentTimeMillis();
            }
            else {
                return;
            }
        }

        builder.append("\r\n");
        builder.append("[");
        int pointer;
        // Each pointer adds ={x,y} with scaled coordinates; two pointers give
        // [={10.0,20.0}={30.0,40.0}].
        for(pointer = 0; pointer < event.getPointerCount(); ++pointer) {
            builder.append("={");
            builder.append(event.getX(pointer) * this.scaleX);
            builder.append(",");
            builder.append(event.getY(pointer) * this.scaleY);
            builder.append("}");
        }

        builder.append("]\r\n\r\n");
        try {
            Socket socket = this.app.getSocket();
            if(socket != null) {
                socket.getOutputStream().write(builder.toString().getBytes());
                socket.getOutputStream().flush();
            }
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like sendTouch with an extra id line before the action, but moves are throttled in
     * every mode.
     */
    public void sendSlide(MotionEvent event, int id) {
        StringBuilder builder = new StringBuilder();
        int action = event.getAction();
        builder.append("SLIDEEVENT\r\n");
        builder.append(id);
        builder.append("\r\n");
        builder.append(action);
        if(action == MotionEvent.ACTION_MOVE) {
            if(System.currentTimeMillis() - this.lastEventTime > 55) {
                lastEventTime = System.currentTimeMillis();
            }
            else {
                return;
            }
        }

        builder.append("\r\n");
        builder.append("[");
        int pointer;
        for(pointer = 0; pointer < event.getPointerCount(); ++pointer) {
            builder.append("={");
            builder.append(event.getX(pointer) * this.scaleX);
            builder.append(",");
            builder.append(event.getY(pointer) * this.scaleY);
            builder.append("}");
        }

        builder.append("]\r\n\r\n");
        try {
            Socket socket = this.app.getSocket();
            if(socket != null) {
                socket.getOutputStream().write(builder.toString().getBytes());
                socket.getOutputStream().flush();
            }
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    public void sendOpenFile(File file) {
        Socket socket = this.app.getSocket();
        if(socket != null) {
            try {
                String path = file.getAbsolutePath();
                String message = "Openfile\r\nOpen " + PathEncoder.encode(path) + " " + MimeTypes.getMimeType(path) +
                                                "\r\n\r\n";
                // The full message, including the encoded path, is written to the error log before
                // sending.
                Logger.error("send: " + message);
                socket.getOutputStream().write(message.getBytes());
                this.app.getSocket().getOutputStream().flush();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendContent(String file, int length) {
        try {
            Socket socket = this.app.getSocket();
            if(socket != null) {
                String message = "CONTENT\r\n" + length + "\r\n" + file + "\r\n\r\n";
                socket.getOutputStream().write(message.getBytes());
                socket.getOutputStream().flush();
            }
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isNumeric(String text) {
        // Compiles the pattern on each call; the star also matches an empty string, while signs
        // and spaces fail.
        return Pattern.compile("[0-9]*").matcher(text).matches();
    }

    public void sendHello() {
        Socket socket = this.app.getSocket();
        if(socket != null) {
            try {
                // Falls back to a fixed name when the device model is null.
                String message = "sayHello\r\n" + (Build.MODEL != null ? Build.MODEL : "BelneNexClient") + "\r\n\r\n";
                socket.getOutputStream().write(message.getBytes());
                this.app.getSocket().getOutputStream().flush();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void sendGyroscope(float x, float y, int event) {
        Socket socket = this.app.getSocket();
        if(event == MotionEvent.ACTION_MOVE) {
            if(System.currentTimeMillis() - this.lastEventTime > 55) {
                lastEventTime = System.currentTimeMillis();
            }
            else {
                return;
            }
        }

        if(socket != null) {
            try {
                // Throttled and laid out like sendAirMouse, under its own command word.
                String message = "GYROSCOPEEVENT\r\n" + x + "\r\n" + y + "\r\n" + event + "\r\n\r\n";
                socket.getOutputStream().write(message.getBytes());
                socket.getOutputStream().flush();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setMode(int mode) {
        // Stored before sending, so sendTouch uses the new mode even when there is no socket or
        // the write fails.
        this.mode = mode;
        try {
            Socket socket = this.app.getSocket();
            if(socket != null) {
                String message = "SWICHEVENT\r\n" + mode + "\r\n\r\n";
                socket.getOutputStream().write(message.getBytes());
                socket.getOutputStream().flush();
            }
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    public void sendTouchLongPress(MotionEvent event) {
        // Sends only the first pointer's position, scaled as in sendTouch, with no action code.
        String message = "TOUCHLOGNPRESS" + "\r\n" + "[" + "={" + event.getX() * this.scaleX + "," +
                        event.getY() * this.scaleY + "}" + "]\r\n\r\n";
        try {
            Socket socket = this.app.getSocket();
            if(socket != null) {
                socket.getOutputStream().write(message.getBytes());
                socket.getOutputStream().flush();
            }
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    public void sendSaveFile(File file) {
        Socket socket = this.app.getSocket();
        if(socket != null) {
            try {
                String path = file.getAbsolutePath();
                // Same shape as sendOpenFile with Savefile and Save, but the message is not
                // logged.
                String message = "Savefile\r\nSave " + PathEncoder.encode(path) + " " + MimeTypes.getMimeType(path) +
                                                "\r\n\r\n";
                socket.getOutputStream().write(message.getBytes());
                this.app.getSocket().getOutputStream().flush();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void sendStartApp(String packageName) {
        try {
            Socket socket = this.app.getSocket();
            if(socket != null) {
                String message = "STARTAPPEVNET\r\n" + packageName + "\r\n\r\n";
                socket.getOutputStream().write(message.getBytes());
                socket.getOutputStream().flush();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void sendKey(int keycode) {
        try {
            Socket socket = this.app.getSocket();
            if(socket != null) {
                String message = "KEYEVENT\r\n" + keycode + "\r\n\r\n";
                socket.getOutputStream().write(message.getBytes());
                socket.getOutputStream().flush();
            }
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    public void sendUninstall(String packageName) {
        Socket socket = this.app.getSocket();
        if(socket != null) {
            try {
                String message = "uninstallApp\r\n" + packageName + "\r\n\r\n";
                socket.getOutputStream().write(message.getBytes());
                socket.getOutputStream().flush();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes a single read of up to 256 bytes as the whole reply, waiting as long as the socket's
     * current timeout allows. Returns true only when that text contains password in any letter
     * case, and false when there is no socket or any exception occurs.
     */
    public boolean hasPasswordConfig() {
        Log.e("belnenex", "checkPasswordConfig:");
        Socket socket = this.app.getSocket();
        if(socket != null) {
            try {
                socket.getOutputStream().write("GETPASSWORDCONFIG\r\nbelnenex\r\n\r\n".getBytes());
                this.app.getSocket().getOutputStream().flush();
                byte[] reply = new byte[256];
                this.app.getSocket().getInputStream().read(reply);
                String response = new String(reply);
                Log.e("belnenex", "checkpassword:" + response);
                if(response.toLowerCase().contains("password")) {
                    return true;
                }
                else {
                    return false;
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                Log.e("belnenex", "checkpassword exception");
            }
        }

        return false;
    }

    public String checkPassword(String password) {
        Socket socket = this.app.getSocket();
        if(socket != null) {
            try {
                String message = "CHECKPASSWORD\r\n" + password + "\r\n\r\n";
                socket.getOutputStream().write(message.getBytes());
                this.app.getSocket().getOutputStream().flush();
                byte[] reply = new byte[256];
                int count = this.app.getSocket().getInputStream().read(reply);
                // Returns the bytes read as raw text; at end of stream count is -1, the String
                // constructor throws, and the catch returns an empty string.
                return new String(reply, 0, count);
            }
            catch(Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        return "";
    }

    public void sendVolume(int volume) {
        if(this.app.getSocket() != null) {
            try {
                String message = "MediaControl\r\nsetVolume " + volume + "\r\n\r\n";
                this.app.getSocket().getOutputStream().write(message.getBytes());
                this.app.getSocket().getOutputStream().flush();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
    }
}
