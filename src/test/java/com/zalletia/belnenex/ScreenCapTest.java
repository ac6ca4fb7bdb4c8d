package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.zalletia.escreen.IScreenCapController;
import com.zalletia.escreen.RotateActivity;
import com.zalletia.escreen.ScreenCapService;
import com.zalletia.escreen.StopServiceBroadcastReceiver;
import com.zalletia.escreen.socket.SocketReader;
import com.zalletia.wiselink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import receiver.Receiver;

/** The screen capture service for other apps. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCapTest {

    @Test
    public void capturesToTheReceiverAnswersItsControllerAndStopsFromTheNotification() throws Exception {
        // Phone.setUp, receiver and connect come first, so the service below finds a receiver
        // already connected.
        Phone.setUp();
        Receiver receiver = Phone.receiver(null);
        Phone.connect(receiver);
        Context app = Phone.app();
        ServiceController<ScreenCapService> service = Robolectric.buildService(ScreenCapService.class).create();
        IScreenCapController controller = (IScreenCapController) service.get().onBind(new Intent());
        // Two frames mean the capture loop has gone round more than once before the controller is
        // asked anything.
        Phone.waitFor("frames at the receiver", () -> receiver.framesReceived >= 2);
        assertTrue(controller.isCapturing());
        controller.setRotation(60);
        // getStatus reports the rotation that setRotation gave.
        assertEquals(60, controller.getStatus());
        Phone.waitFor("the notifications", () -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() == 2);

        // stopped and started again while a frame is under way: the old frame's end leaves the new capture be
        for (int i = 0; i < 10; i++) {
            service.get().onCommand(1);
        }
        Thread.sleep(120);
        controller.stopCapture();
        controller.startCapture();
        // Counted after the restart, so only frames sent by the new capture can satisfy the wait
        // below.
        int frames = receiver.framesReceived;
        Phone.waitFor("frames after the restart", () -> receiver.framesReceived >= frames + 2);
        assertTrue(controller.isCapturing());
        // Still two after the stop and restart: starting again adds no notification.
        assertEquals(2, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // the pen toolbar over the screen
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The overlay is found by its pen button; get() fails the test if no added window holds
        // one.
        View pen = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().stream().filter(v -> v.findViewById(R.id.pen) != null).findFirst().get();
        // The paint view stays hidden until the pen is tapped.
        assertEquals(View.GONE, pen.findViewById(R.id.paint_view).getVisibility());
        pen.findViewById(R.id.pen).performClick();
        assertEquals(View.VISIBLE, pen.findViewById(R.id.paint_view).getVisibility());

        // RotateActivity turns the base rotation and keeps it
        RotateActivity rotate = Robolectric.buildActivity(RotateActivity.class).setup().get();
        rotate.findViewById(R.id.right).performClick();
        assertEquals(90, ScreenCapService.baseRotate);
        // The new base rotation must be both in the static field and in the "settings"
        // preferences.
        assertEquals(90, app.getSharedPreferences("settings", 0).getInt("base_rotate", 0));

        // the notification's stop broadcast
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ScreenCapService.class);
        // Without this entry the shadow ActivityManager lists no running services.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        new StopServiceBroadcastReceiver().onReceive(app, new Intent("com.zalletia.escreen.STOP_SCREENCAPSERVICE"));
        assertEquals(ScreenCapService.class.getName(), shadowOf(Phone.app()).getNextStoppedService().getComponent().getClassName());
        // Besides stopping the service, the stop broadcast starts GActivity.
        assertEquals(GActivity.class.getName(), shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
        service.destroy();
        // The controller is still held after destroy and must then report no capture.
        assertFalse(controller.isCapturing());
        receiver.stop();
    }

    @Test
    public void theCommandReaderEndsWhenTheConnectionEndsOrBreaks() throws Exception {
        Phone.setUp();
        // Runs once for each way the far end can end the connection.
        for (boolean reset : new boolean[] {false, true}) {
            try (ServerSocket server = new ServerSocket(0)) {
                // The app's socket goes to a local server, so the test holds the far end.
                Phone.app().replaceSocket(new Socket("127.0.0.1", server.getLocalPort()), "127.0.0.1", server.getLocalPort());
                Socket peer = server.accept();
                // Commands are ignored; only whether the reading thread ends is checked.
                Thread reading = new Thread(new SocketReader(command -> { }, Phone.app()));
                reading.start();
                peer.setSoLinger(reset, 0); // a reset connection, or an orderly end of stream
                peer.close();
                // Three seconds at most; a reader still alive after that fails the test.
                reading.join(3000);
                assertFalse("reset " + reset, reading.isAlive());
            }
        }
    }
}
