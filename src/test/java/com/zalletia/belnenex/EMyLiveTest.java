package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalletia.emylive.EMyLiveActivity9;
import com.zalletia.wiselink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import receiver.Receiver;

/** The camera live on the receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EMyLiveTest.JpegYuvImage.class)
public class EMyLiveTest {

    /** The host has no YUV encoder: this one writes the picture's luma as a gray JPEG. */
    @Implements(YuvImage.class)
    public static class JpegYuvImage {
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) throws IOException {
            // The JPEG has the rectangle's size and holds gray only.
            BufferedImage gray = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_BYTE_GRAY);
            byte[] yuv = image.getYuvData();
            for (int y = 0; y < rectangle.height(); y++) {
                for (int x = 0; x < rectangle.width(); x++) {
                    // The data is read as a leading luma plane with one byte per pixel and rows
                    // image.getWidth() long; & 0xff makes the byte unsigned. With width 640 and
                    // the rectangle at 0,0, pixel (3,2) is index 1283.
                    int luma = yuv[(rectangle.top + y) * image.getWidth() + rectangle.left + x] & 0xff;
                    // 0x010101 copies the luma into red, green and blue, so 0x80 gives 0x808080.
                    gray.setRGB(x, y, luma * 0x010101);
                }
            }
            return ImageIO.write(gray, "jpg", stream);
        }
    }

    @Test
    public void theBackCamerasPreviewGoesToTheReceiverAsJpegFrames() throws Exception {
        Phone.setUp();
        Receiver receiver = Phone.receiver(null);
        Phone.connect(receiver);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Front is camera 0 and back is camera 1, so opening the back camera must pick id 1.
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, back);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.tap(main, R.id.layout_emylive);
        EMyLiveActivity9 live = Robolectric.buildActivity(EMyLiveActivity9.class, Phone.started(main, EMyLiveActivity9.class)).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder =
                ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(live.findViewById(R.id.preview))).getFakeSurfaceHolder();
        // The fake holder never creates a surface itself, so the callbacks are called as the
        // system would call them.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        Thread.sleep(300); // the UDP socket opens off the main thread
        // the camera the screen opened delivers a preview frame
        java.lang.reflect.Field opened = com.zalletia.emylive.EMyLiveActivity.class.getDeclaredField("camera");
        opened.setAccessible(true);
        Camera camera = (Camera) opened.get(live);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A 4:2:0 frame is the full-size luma plane plus half as many chroma bytes: 640x480 gives
        // 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < size.width * size.height; i++) {
            // The luma ramps from left to right across each row. The byte cast wraps it every 256
            // columns.
            frame[i] = (byte) (i % size.width);
        }
        ((ShadowCamera) org.robolectric.shadow.api.Shadow.extract(camera)).invokePreviewCallback(frame);
        Phone.waitFor("the frame at the receiver", () -> receiver.framesReceived == 1);
        live.finish();
        receiver.stop();
    }
}
