package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;

import com.zalletia.belnenex.server.HttpServer;
import com.zalletia.wiselink.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.time.Duration;

import receiver.Receiver;

/** Images on the receiver. */
@RunWith(RobolectricTestRunner.class)
public class ImageTest {
    private Receiver receiver;
    private HttpServer http;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        receiver = Phone.receiver(null);
        http = Phone.serveFiles(receiver);
    }

    @After
    public void tearDown() {
        http.stop();
        receiver.stop();
    }

    /**
     * Builds a two-finger event on the line y = 200, with the fingers spread pixels either side of
     * x = 200. A spread of 50 puts them 100 apart, and a spread of 100 puts them 200 apart.
     */
    private static MotionEvent pinch(int action, long downTime, float spread) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second pointer needs its own id. Left at the default, both pointers would have id 0.
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 200 - spread;
        coords[0].y = 200;
        coords[1].x = 200 + spread;
        coords[1].y = 200;
        // Two pointers, with the action passed as given, so DOWN and MOVE both carry both fingers.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void showsSwipesRotatesZoomsPlaysAndOffersTheDesktop() throws Exception {
        File a = Phone.file("Pictures/a.jpg", 100);
        File b = Phone.file("Pictures/b.jpg", 100);
        // A is a minute older than b, so b lists first and a sits at position 1.
        a.setLastModified(System.currentTimeMillis() - 60000); // the folder lists the newest first
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.findViewById(R.id.gridview);
        Phone.tap(main, R.id.layout_image);
        // Pictures is the only image folder.
        Phone.waitFor("the image folder", () -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        Phone.waitFor("its images", () -> grid.getAdapter().getCount() == 2);
        // Position 1 is a.jpg.
        grid.performItemClick(null, 1, 0);
        // Phone.started passes over any other screens the activity started before ImageControl.
        ImageControl control = Robolectric.buildActivity(ImageControl.class, Phone.started(main, ImageControl.class)).setup().get();
        MyGallery gallery = control.findViewById(R.id.gallery);

        Phone.waitFor("the picked image", () -> "a.jpg".equals(receiver.shownImage));
        // the newest first: a is the second, with the newer b before it
        assertTrue(Phone.received(receiver, "Openfile Open " + PathEncoder.encode(a.getAbsolutePath()) + " image/jpeg "
                + PathEncoder.encode(b.getAbsolutePath()) + " "));
        gallery.setSelection(0); // a swipe to the newer image
        // Moves the main looper 600 ms on, so work posted for the new selection runs before the
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Phone.waitFor("the swiped-to image", () -> receiver.shownImage.endsWith("b.jpg"));

        control.findViewById(R.id.l_right).performClick();
        Phone.waitFor("the rotation", () -> receiver.rotation == 90);

        long down = SystemClock.uptimeMillis();
        // The down event and the first move at spread 50 set the starting distance of 100.
        gallery.dispatchTouchEvent(pinch(MotionEvent.ACTION_DOWN, down, 50));
        gallery.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, down, 50));
        // Moving to spread 100 doubles the distance to 200, which is the 2.0 scale expected next.
        gallery.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, down, 100));
        Phone.waitForCommand(receiver, "ImageControl scale 2.0 ");

        control.findViewById(R.id.l_play).performClick();
        Phone.waitForCommand(receiver, "ImageControl play");
        control.findViewById(R.id.l_stop).performClick();
        // stopped before the receiver showed the next picture: the slideshow and its poller end
        Phone.waitFor("the slideshow's threads to end", () -> Thread.getAllStackTraces().values().stream().noneMatch(stack ->
                Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith(ImageControl.class.getName() + "$"))));

        // A long press at the pinch point opens a dialog. The looper must idle before it can be
        // found.
        gallery.onLongPress(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 200, 200, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Phone.waitFor("the desktop", () -> receiver.desktop != null);
        control.finish();
        main.finish();
    }
}
