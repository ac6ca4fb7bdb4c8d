/*
 * Background service that streams the screen to a server. A capture thread grabs a native frame
 * whenever a token arrives in frameQueue, spaces frames about 50 ms apart and hands each one to
 * PacketSender, whose chunks go out as UDP datagrams. startCapture and onReady (the stop path)
 * manage the thread, socket, SocketConnection, pen overlay and notifications, and main-thread work
 * goes through the handler by message code. The thread, socket and sender are static and so
 * outlive any one instance; stopped tells binder clients whether capture is running.
 */
package com.zalletia.escreen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.zalletia.escreen.socket.SocketConnection;
import com.zalletia.escreen.log.CommandListener;
import com.zalletia.escreen.log.NetworkStateReceiver;
import com.zalletia.escreen.log.PacketSender;
import com.zalletia.escreen.log.ReadyListener;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.wiselink.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

@SuppressLint("HandlerLeak")
public class ScreenCapService extends Service implements CommandListener,
        ReadyListener {
    class CaptureThread extends Thread {
        /**
         * The loop keeps going while this is false; cancel sets it true so the loop ends after the
         * current frame.
         */
        volatile boolean running;
        
        void cancel() {
            running = true;
        }
        
        @Override
        public void run() {
            long frameIndex = 0;
            while (!running) {
                try {
                    // Blocks until onCommand or message 6 supplies a token; the token's value is
                    // ignored. An interrupt here, as sent by onReady and onDestroy, cancels the
                    // notifications and breaks to the cleanup below.
                    frameQueue.take();
                } catch (InterruptedException e) {
                    handler.sendEmptyMessage(4);
                    break;
                }
                // Spaces frames about 50 ms apart: if the previous frame started 20 ms ago this
                // sleeps 30 ms, and at 60 ms the delay is negative and there is no sleep. An
                // interrupt during the sleep is swallowed, and the loop condition then decides.
                long delayTime = 50 - (System.currentTimeMillis() - lastFrameTime);
                lastFrameTime = System.currentTimeMillis();
                if (delayTime > 0) {
                    System.out.println("will sleep:" + delayTime);
                    try {
                        Thread.sleep(delayTime);
                    } catch (InterruptedException e) {
                    }
                }
                updateRotation();
                byte[] image = ScreenCap.ECloudCapScreen(0, 0, quality);
                // A save request from the pen toolbar writes this frame's bytes to belnenex_image
                // on external storage and shows the path in a toast on the main thread; any
                // failure is only printed.
                if (penMenu != null && penMenu.isSaveRequested()) {
                    penMenu.setSaveRequested(false);
                    try {
                        final String fileName = storagePath + "/belnenex_image/screencap-" + System.currentTimeMillis() + ".jpg";
                        FileOutputStream fOut = new FileOutputStream(fileName);
                        try {
                            fOut.write(image);
                        } finally {
                            fOut.close();
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), fileName, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                long timestamp = System.currentTimeMillis();
                // A null frame is not sent but frameIndex still advances, so the indices of sent
                // frames can skip a number.
                if (image != null) {
                    encoder.sendChunks(captureMode, timestamp, frameIndex,
                            rotation, packetBuffer, image);
                }
                frameIndex++;
            }
            
            // Cleanup once the loop ends: the receiver is unregistered (an error if it was not
            // registered is ignored), the finish text is due in 400 ms, the notifications are
            // cleared and the native capturer is released.
            stopped = true;
            try {
                unregisterReceiver(receiver);
            } catch (Exception e) {
            }
            handler.sendEmptyMessageDelayed(5, 400);
            handler.sendEmptyMessage(4);
            ScreenCap.ECloudEScreenDeinit();
        }
    }
    
    /**
     * startCapture sets it only on high-resolution screens; otherwise it keeps its earlier value,
     * which is 0 on first use.
     */
    public static int captureMode;
    
    /**
     * Frame tokens with a capacity of 10. offer drops a token when the queue is full, so at most
     * 10 frames can be pending.
     */
    private BlockingQueue<Integer> frameQueue;
    private long lastFrameTime;
    private byte[] packetBuffer = new byte[1450];
    private PacketSender encoder = new PacketSender();
    /**
     * Degrees set by RotateActivity and stored as base_rotate; updateRotation adds the display
     * orientation to it.
     */
    public static int baseRotate;
    private int rotation;
    /**
     * Starts true and is false only from the moment startCapture launches a thread until a stop.
     * Both the main thread and the capture thread write it.
     */
    private volatile boolean stopped = true;
    private ContextApp app;
    private NetworkStateReceiver receiver;
    private int quality = 75;
    private InetAddress remoteAddress;
    private static DatagramSocket socket;
    private static CaptureThread captureThread;
    private static SocketConnection sender;
    private final String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    private PenToolbar penMenu;
    
    private Handler handler = new Handler() {
        @SuppressWarnings("deprecation")
        @TargetApi(16)
        @Override
        public void handleMessage(Message msg) {
            // Codes: 0 stops the sender and removes the pen overlay; 3 posts the stop notification
            // and, unless the user opted out, the rotation notification; 4 cancels both; 5 sends
            // the finish text; 6 adds a frame token only if none is pending; 10 asks the native
            // side for a capture to a null file name.
            switch (msg.what) {
                case 0:
                    if (sender != null) {
                        sender.stop();
                    }
                    if (penMenu != null) {
                        penMenu.detach();
                    }
                    break;
                case 10:
                    ScreenCap.ECloudCapScreen2File(null);
                    break;
                case 3:
                    NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    Intent intent = new Intent("com.zalletia.escreen.STOP_SCREENCAPSERVICE");
                    // Tapping this notification broadcasts the action that
                    // StopServiceBroadcastReceiver handles by stopping the service.
                    PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification notification = new Notification.Builder(getApplicationContext())
                                                        .setAutoCancel(true)
                                                        .setContentTitle(ScreenCapService.this.getString(R.string.escreen))
                                                        .setContentText(getString(R.string.notification))
                                                        .setContentIntent(pi)
                                                        .setSmallIcon(R.drawable.escreen_icon)
                                                        .setWhen(System.currentTimeMillis())
                                                        .build();
                    // Assignment replaces the builder's flags, including the auto-cancel set
                    // above, with FLAG_ONGOING_EVENT alone.
                    notification.flags = Notification.FLAG_ONGOING_EVENT;
                    
                    // Both notifications use string resource ids as their notification ids; case 4
                    // and RotateActivity.finish cancel them by the same ids.
                    nm.notify(R.string.escreen, notification);
                    
                    if(!getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("no_show_rotate", false)) {
                        Intent rotateIntent = new Intent(ScreenCapService.this, RotateActivity.class);
                        rotateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        rotateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent rotatePending = PendingIntent.getActivity(getApplicationContext(), 100, rotateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        notification = new Notification.Builder(getApplicationContext())
                                                            .setAutoCancel(true)
                                                            .setContentTitle(ScreenCapService.this.getString(R.string.escreen))
                                                            .setContentText(getString(R.string.fix_rotate))
                                                            .setContentIntent(rotatePending)
                                                            .setSmallIcon(R.drawable.escreen_icon)
                                                            .setWhen(System.currentTimeMillis())
                                                            .build();
                        
                        nm.notify(R.string.fix_rotate, notification);
                    }
    
                    break;
                case 4:
                    NotificationManager mn = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    mn.cancel(R.string.escreen);
                    mn.cancel(R.string.fix_rotate);
                    break;
                case 5:
                    sendFinishMessage();
                    break;
                case 6:
                    if (frameQueue.isEmpty()) {
                        frameQueue.offer(0);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    
    private IScreenCapController.Stub binder = new IScreenCapController.Stub() {
        
        @Override
        public void setRotation(int quality) {
            ScreenCapService.this.quality = quality;
        }
        
        @Override
        public void stopCapture() {
            onReady();
        }
        
        @Override
        public void startCapture() {
            ScreenCapService.this.startCapture();
        }
        
        @Override
        public boolean isCapturing() {
            return !ScreenCapService.this.stopped;
        }
        
        @Override
        public int getStatus() {
            return ScreenCapService.this.quality;
        }
    };
    
    private void updateRotation() {
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Not wrapped to 0..359: baseRotate 270 with orientation 3 gives 540.
        rotation = baseRotate + display.getOrientation() * 90;
    }
   
    private void sendFinishMessage() {
        if (sender != null) {
            // The thread's cleanup, onReady and onDestroy all send this; with a null sender
            // nothing is sent.
            sender.send("ScreenCap\r\nfinish\r\n\r\n".getBytes());
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    @Override
    public void onCommand(int command) {
        // Each command queues one frame token; the thread never reads the command value itself.
        frameQueue.offer(command);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        app = (ContextApp)getApplication();
        
        handler.sendEmptyMessage(4);
        stopped = true;
        baseRotate = getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("base_rotate", 0);
        ScreenCap.init();
        // Created before startCapture runs, whose onCommand(0) needs the queue.
        frameQueue = new ArrayBlockingQueue<Integer>(10);
        receiver = new NetworkStateReceiver(this);
        encoder.setListener(new PacketSender.ChunkListener() {
            @Override
            public void onChunk(byte[] outBytes) {
                // Each chunk goes out as one 1450-byte datagram to port 48689 of the resolved
                // server. Send errors, including one from a closed or null socket, are ignored.
                DatagramPacket dp = new DatagramPacket(outBytes, 1450,
                        remoteAddress, 48689);
                try {
                    socket.send(dp);
                } catch (Exception e) {
                }
            }
        });
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = new File(storagePath + "/belnenex_image");
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        // With no server IP in memory the saved one is loaded. An empty result returns without
        // capturing, so the service stays idle until a binder client calls startCapture.
        if (app.getServerIp() == null) {
            String ip = app.loadServerIp();
            if (!TextUtils.isEmpty(ip)) {
                app.connectToServer();
            }
            else
            {
                return;
            }
        }
        startCapture();
    }
    
    @Override
    public void onDestroy() {
        // Unlike onReady, this does not join the thread; after the interrupt the thread ends by
        // itself and runs its own cleanup alongside this method.
        stopped = true;
        if (captureThread != null) {
            captureThread.cancel();
            captureThread.interrupt();
            captureThread = null;
        }
        if (socket != null) {
            socket.disconnect();
            socket.close();
            socket = null;
        }
        
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        sendFinishMessage();
        try {
            // Pauses 100 ms on the main thread after the finish text. Message 0, which stops the
            // sender and removes the overlay, is handled only after onDestroy returns.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
        super.onDestroy();
    }
    
    @Override
    public void onReady() {
        stopped = true;
        if (captureThread != null) {
            captureThread.cancel();
            captureThread.interrupt();
            // its frame and its end run before a new capture can start
            try {
                captureThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            captureThread = null;
        }
        // onDestroy may already have set socket to null; the catch absorbs that along with close
        // errors.
        try {
            socket.disconnect();
            socket.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        
        // The finish text repeats at 100, 500 and 1000 ms, on top of the thread's own at 400 ms.
        // Message 0 at 1000 ms is queued after the finish message of the same time, so the sender
        // is stopped last.
        handler.sendEmptyMessageDelayed(5, 100);
        handler.sendEmptyMessageDelayed(5, 500);
        handler.sendEmptyMessageDelayed(5, 1000);
        handler.sendEmptyMessageDelayed(0, 1000);
    }
    
    public int onStartCommand(Intent intent, int flags,
            int startId) {
        // START_STICKY has the system recreate the service after it is killed; onCreate then
        // resumes capture if it can find a server IP.
        return START_STICKY;
    }
    
    private void startCapture() {
        // What a stop (onReady) left pending is not for this capture: its sender is stopped below
        // and its toolbar here, and no finish goes out.
        handler.removeMessages(0);
        handler.removeMessages(5);
        // Native init runs here as well as in onCreate, so a capture after a stop re-initializes
        // after the thread's deinit.
        ScreenCap.init();
        // The old overlay is removed before the new toolbar attaches its own window, so restarts
        // do not pile up overlays.
        if (penMenu != null) {
            penMenu.detach();
        }
        penMenu = new PenToolbar(this);
        handler.sendEmptyMessage(3);
        IntentFilter statusFilter = new IntentFilter();
        statusFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        statusFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(receiver, statusFilter);
        if (ScreenCap.isHighResolution())
        {
            // capture mode used for high-resolution screens
            captureMode = 520516;
        }
        // Queues the first token so a new thread grabs a frame at once.
        onCommand(0);
        if (sender != null) {
            sender.stop();
        }
        sender = new SocketConnection(this, app);
        // If capture is already running, only the sender and overlay are replaced; the existing
        // thread and socket carry on.
        if (stopped) {
            if (socket != null) {
                socket.disconnect();
                socket.close();
                socket = null;
            }
            
            try {
                socket = new DatagramSocket();
            } catch (SocketException e1) {
                e1.printStackTrace();
            }
            try {
                // If resolving fails, remoteAddress keeps its previous value.
                remoteAddress = InetAddress.getByName(app.getServerIp());
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            }
            
            stopped = false;
            // Any thread still referenced is cancelled and interrupted without waiting, so only
            // the new thread is tracked.
            if (captureThread != null) {
                captureThread.cancel();
                captureThread.interrupt();
                captureThread = null;
            }
            captureThread = new CaptureThread();
            captureThread.start();
        }
    }
}
