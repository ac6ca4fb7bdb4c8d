package com.belnenex.mirror;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.escreen.PenToolbar;
import com.zalletia.escreen.log.CommandListener;
import com.zalletia.escreen.log.PacketSender;
import com.zalletia.escreen.socket.SocketConnection;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Mirrors the phone's screen to the receiver from API 21: the MediaProjection that MainActivity
 * got fills an ImageReader, and each frame goes as JPEG chunks over UDP to the receiver's port
 * 48689, paced by the receiver's "next" and the read timeouts as ScreenCapService is.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AndroidMirrorScreenCaptureService extends Service implements CommandListener {
    private static final int RECEIVER_PORT = 48689;

    private final MirrorManager mirrorManager = MirrorManager.getInstance();
    /**
     * Each entry lets the capture loop send one frame, and only the count matters. offer drops a
     * token when ten are already waiting.
     */
    private final BlockingQueue<Integer> frameQueue = new ArrayBlockingQueue<Integer>(10);
    private final PacketSender encoder = new PacketSender();
    /**
     * Reused for every chunk of every frame; only the capture thread passes it to the encoder.
     */
    private final byte[] packetBuffer = new byte[1450];
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private SocketConnection sender;
    private DatagramSocket socket;
    private InetAddress receiverAddress;
    private PenToolbar penMenu;
    private Thread captureThread;
    private volatile boolean paused;
    private int width, height;

    private final BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than stopmirror resumes. Resuming queues a token so that a frame
            // goes out without waiting for the receiver's next request.
            paused = "com.belnenex.mirror.stopmirror".equals(intent.getAction());
            if (!paused) {
                frameQueue.offer(0);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        ContextApp app = (ContextApp) getApplication();
        projection = mirrorManager.getMediaProjection();
        // If a server address was saved but not yet connected, connect now so that the socket
        // check below can pass.
        if (app.getServerIp() == null && !TextUtils.isEmpty(app.loadServerIp())) {
            app.connectToServer();
        }
        // Without a projection or a socket the service ends here. onDestroy then skips its
        // cleanup, because captureThread stays null.
        if (projection == null || app.getSocket() == null) {
            stopSelf();
            return;
        }
        final String ip = app.getServerIp();
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        // If the projection is stopped from outside, the service ends too; the callback runs on
        // the main thread.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stopSelf();
            }
        }, new Handler(Looper.getMainLooper()));
        virtualDisplay = projection.createVirtualDisplay("mirror", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);

        IntentFilter filter = new IntentFilter("com.belnenex.mirror.stopmirror");
        filter.addAction("com.belnenex.mirror.startmirror");
        registerReceiver(pauseReceiver, filter);
        penMenu = new PenToolbar(this);
        sender = new SocketConnection(this, app);
        // socket and receiverAddress are set by capture before it takes its first token.
        encoder.setListener(new PacketSender.ChunkListener() {
            @Override
            public void onChunk(byte[] chunk) {
                try {
                    socket.send(new DatagramPacket(chunk, chunk.length, receiverAddress, RECEIVER_PORT));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Set before the thread starts so that the loop's first check passes.
        mirrorManager.setRunning(true);
        captureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                capture(ip);
            }
        }, "mirror");
        captureThread.start();
        // The first frame goes out without waiting for a "next" from the receiver.
        frameQueue.offer(0);
    }

    private void capture(String ip) {
        long frameIndex = 0;
        long lastFrameTime = 0;
        try {
            socket = new DatagramSocket();
            receiverAddress = InetAddress.getByName(ip);
            while (mirrorManager.isRunning()) {
                // Blocks until a token arrives. The interrupt from onDestroy ends the wait with an
                // exception, which ends the loop.
                frameQueue.take();
                // At most one frame every 50 ms. For example, a token 20 ms after the last frame
                // waits another 30 ms.
                long delay = 50 - (System.currentTimeMillis() - lastFrameTime);
                if (delay > 0) {
                    Thread.sleep(delay);
                }
                lastFrameTime = System.currentTimeMillis();
                // While paused, the token is used up and no frame is sent.
                byte[] jpeg = paused ? null : takeFrame();
                if (jpeg != null) {
                    encoder.sendChunks(0, lastFrameTime, frameIndex++, 0, packetBuffer, jpeg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /** The newest screen image as a JPEG, or null while there is none. */
    private byte[] takeFrame() {
        // acquireNextImage gives null when no new image has arrived since the last one. Closing
        // every image in finally keeps the reader under its limit of two.
        Image image = imageReader.acquireNextImage();
        if (image == null) {
            return null;
        }
        try {
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            // A row can be longer than the screen is wide. For example, a row stride of 4352 with
            // 4 bytes per pixel gives a 1088-pixel bitmap for a 1080-pixel screen, which is
            // cropped to width below.
            int rowWidth = plane.getRowStride() / plane.getPixelStride();
            Bitmap bitmap = Bitmap.createBitmap(rowWidth, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(bitmap, 0, 0, width, height).compress(Bitmap.CompressFormat.JPEG, 60, out);
            return out.toByteArray();
        } finally {
            image.close();
        }
    }

    @Override
    public void onCommand(int command) {
        // The command's value is not read; it only counts as one more frame token.
        frameQueue.offer(command);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared before the interrupt so that the loop cannot go round again.
        mirrorManager.setRunning(false);
        // captureThread is null only when onCreate stopped early, before anything below was set
        // up.
        if (captureThread != null) {
            captureThread.interrupt();
            unregisterReceiver(pauseReceiver);
            sender.stop();
            penMenu.detach();
            virtualDisplay.release();
            projection.stop();
            // A later start then finds no projection and stops until a new one is set.
            mirrorManager.setMediaProjection(null);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
