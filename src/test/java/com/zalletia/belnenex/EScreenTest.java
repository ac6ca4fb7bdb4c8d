package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Canvas;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Surface;

import com.belnenex.mirror.AndroidMirrorScreenCaptureService;
import com.belnenex.mirror.MirrorManager;
import com.zalletia.wiselink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import receiver.Receiver;

/** The phone's screen on the TV. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EScreenTest {

    /** The system's grant of a screen capture, as the capture dialog hands it back. */
    static class Grant extends Binder implements IMediaProjection {
        Grant() {
            // With the interface attached, a local query of this binder returns this same
            // IMediaProjection.
            attachInterface(this, "android.media.projection.IMediaProjection");
        }
        public IBinder asBinder() { return this; }
        public void start(IMediaProjectionCallback callback) { }
        public void stop() { }
        public boolean canProjectAudio() { return false; }
        /**
         * Video only, and every check passes, so the capture can start.
         */
        public boolean canProjectVideo() { return true; }
        public boolean canProjectSecureVideo() { return false; }
        public int applyVirtualDisplayFlags(int flags) { return flags; }
        public void registerCallback(IMediaProjectionCallback callback) { }
        public void unregisterCallback(IMediaProjectionCallback callback) { }
        public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        public int getTaskId() { return -1; }
        public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { }
        public void setTaskId(int taskId) { }
        public boolean isValid() { return true; }
        public void notifyVirtualDisplayCreated(int displayId) { }
    }

    /** The phone's screen shows one colour (a hardware canvas is what reaches the capture's reader). */
    private static void draw(Surface surface, int color) {
        Canvas screen = surface.lockHardwareCanvas();
        screen.drawColor(color);
        surface.unlockCanvasAndPost(screen);
    }

    /** The receiver's newest frame shows the colour in its middle, within the JPEG's error. */
    private static boolean shows(Receiver receiver, int color) {
        try {
            // A missing or half-written frame gives null or an IOException, and both are read as
            // not shown yet.
            BufferedImage frame = ImageIO.read(new File(receiver.outDir, "frame.jpg"));
            if (frame == null) {
                return false;
            }
            int shown = frame.getRGB(frame.getWidth() / 2, frame.getHeight() / 2);
            // Blue, green and red are compared in turn; the alpha byte is ignored.
            for (int shift = 0; shift < 24; shift += 8) {
                // 12 per channel allows for JPEG loss: 0x33 shown as 0x3a still passes.
                if (Math.abs(((color >> shift) & 0xff) - ((shown >> shift) & 0xff)) > 12) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void asksForTheOverlayAndTheCaptureThenMirrorsPausesAndStops() throws Exception {
        Phone.setUp();
        Receiver receiver = Phone.receiver(null);
        Phone.connect(receiver);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Activities main started during setup are cleared, so the next one is the tap's.
        shadowOf(main).clearNextStartedActivities();

        // Without the overlay right, the tap asks for it first.
        ShadowSettings.setCanDrawOverlays(false);
        Phone.tap(main, R.id.layout_escreen);
        Intent overlay = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The right is granted before the result returns. The result itself is RESULT_CANCELED,
        // yet the capture is asked for next.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;

        shadowOf(main).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Grant()));
        Intent started;
        // Other services may come before the capture service, and this loop skips them.
        do {
            started = shadowOf(main).getNextStartedService();
        } while (started.getComponent() == null
                || !AndroidMirrorScreenCaptureService.class.getName().equals(started.getComponent().getClassName()));
        ServiceController<AndroidMirrorScreenCaptureService> service =
                Robolectric.buildService(AndroidMirrorScreenCaptureService.class, started).create().startCommand(0, 1);
        assertTrue(MirrorManager.getInstance().isRunning());

        // the host composes no screen: the test draws one into the capture's surface
        Field reader = AndroidMirrorScreenCaptureService.class.getDeclaredField("imageReader");
        reader.setAccessible(true);
        Surface surface = ((ImageReader) reader.get(service.get())).getSurface();
        draw(surface, 0xff3366cc);
        // The colour is given without alpha because shows ignores the top byte.
        Phone.waitFor("the screen at the receiver", () -> shows(receiver, 0x3366cc));

        // back on the main screen the mirror pauses: a new screen sends nothing
        main.onResume();
        // Idling runs what onResume posted before the next frame is drawn.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int frames = receiver.framesReceived;
        draw(surface, 0xff00ff00);
        // Long enough for a frame to arrive if one were sent.
        Thread.sleep(1500);
        assertEquals(frames, receiver.framesReceived);
        // the eScreen button again resumes it
        main.findViewById(R.id.layout_escreen).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        draw(surface, 0xffff0000);
        Phone.waitFor("the new screen at the receiver", () -> shows(receiver, 0xff0000));

        // Destroying the service also stops the mirror.
        service.destroy();
        assertFalse(MirrorManager.getInstance().isRunning());
        receiver.stop();
    }
}
