package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.GridView;

import com.zalletia.belnenex.tvremote.NewRemoteMainActivity;
import com.zalletia.belnenex.tvremote.widget.KeyCodeButton;
import com.zalletia.wiselink.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.DatagramSocket;
import java.time.Duration;

import receiver.Receiver;

/** The key and mouse remote. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    private Receiver receiver;
    private NewRemoteMainActivity remote;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        // the app keeps the receiver's app list in /sdcard/.esharecache: start without one
        new File("/sdcard/.esharecache/AppsInfoIp").delete();
        receiver = Phone.receiver(null);
        Phone.connect(receiver);
        remote = Robolectric.buildActivity(NewRemoteMainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        remote.finish();
        receiver.stop();
    }

    private static void touch(View view, int action, long down) {
        // All events are at (20, 30). A caller reuses one down time so an up pairs with its down.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 20, 30, 0));
    }

    private long count(String command) {
        synchronized (receiver.commands) {
            return receiver.commands.stream().filter(c -> c.startsWith(command)).count();
        }
    }

    @Test
    public void padsStripsKeysAndVolume() {
        // The remote opens in the mode that sends SWICHEVENT 0.
        Phone.waitForCommand(receiver, "SWICHEVENT 0");
        View pad = remote.findViewById(R.id.touch_pad);
        long down = SystemClock.uptimeMillis();
        touch(pad, MotionEvent.ACTION_DOWN, down);
        Phone.waitForCommand(receiver, "TOUCHEVENT 0\r\n[={");
        // Holding for a second turns the press into a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Phone.waitForCommand(receiver, "TOUCHLOGNPRESS [={");
        touch(pad, MotionEvent.ACTION_UP, down);

        touch(remote.findViewById(R.id.bottom_panel), MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis());
        // The bottom strip sends SLIDEEVENT 0, and the right strip sends 1.
        Phone.waitForCommand(receiver, "SLIDEEVENT 0\r\n0\r\n");
        touch(remote.findViewById(R.id.right_panel), MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis());
        Phone.waitForCommand(receiver, "SLIDEEVENT 1\r\n0\r\n");

        remote.findViewById(R.id.chumo).performClick();
        Phone.waitForCommand(receiver, "SWICHEVENT 1");
        // the strip's trail mark goes once its fade has ended (the host draws no frames: the test steps it)
        ViewGroup trail = remote.findViewById(R.id.bottom_layout);
        int views = trail.getChildCount();
        touch(remote.findViewById(R.id.bottom_panel), MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis());
        // Each touch on the strip adds one trail mark.
        assertEquals(views + 1, trail.getChildCount());
        Animation fade = trail.getChildAt(views).getAnimation();
        fade.getTransformation(SystemClock.uptimeMillis(), new Transformation());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fade.getTransformation(SystemClock.uptimeMillis(), new Transformation());
        // Removing the mark is posted, so the looper idles before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(views, trail.getChildCount());
        remote.findViewById(R.id.anjian).performClick();
        View ok = remote.findViewById(R.id.key_ok);
        down = SystemClock.uptimeMillis();
        touch(ok, MotionEvent.ACTION_DOWN, down);
        // A key is sent only on release, so the down alone leaves lastKey at -1.
        assertEquals(-1, receiver.lastKey);
        touch(ok, MotionEvent.ACTION_UP, down);
        Phone.waitFor("the key", () -> receiver.lastKey == KeyEvent.KEYCODE_DPAD_CENTER);
        // a cancelled press (a parent took the gesture) releases the key too
        receiver.lastKey = -1;
        touch(ok, MotionEvent.ACTION_DOWN, down);
        touch(ok, MotionEvent.ACTION_CANCEL, down);
        Phone.waitFor("the cancelled key", () -> receiver.lastKey == KeyEvent.KEYCODE_DPAD_CENTER);
        // a key button made in code draws
        KeyCodeButton made = new KeyCodeButton(remote);
        // Laid out at 80 x 40 to match the bitmap it draws into.
        made.layout(0, 0, 80, 40);
        made.draw(new Canvas(Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888)));

        // Volume up sends one more than the stored volume: 10 becomes 11.
        NewRemoteMainActivity.volume = 10;
        remote.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        Phone.waitFor("the volume", () -> receiver.volume == 11);

        remote.findViewById(R.id.close).performClick();
        assertTrue(remote.isFinishing());
    }

    @Test
    public void aRemoteDestroyedWithoutFinishingLeavesTheKeyboardPortFree() throws Exception {
        // A second remote is destroyed without finish. If it kept port 12305, the bind below would
        // throw.
        Robolectric.buildActivity(NewRemoteMainActivity.class).setup().pause().stop().destroy();
        // The remote from setUp is finished too, so neither holds the port.
        remote.finish();
        new DatagramSocket(12305).close();
    }

    @Test
    public void theReceiversAppsStartUninstallAndFillTheCustomButtons() {
        GridView apps = remote.findViewById(R.id.appView);
        remote.findViewById(R.id.app).performClick();
        // The receiver starts with three apps.
        Phone.waitFor("the receiver's apps", () -> apps.getAdapter().getCount() == 3);
        apps.performItemClick(null, 1, 0);
        Phone.waitFor("the app to start", () -> "com.tv.video".equals(receiver.runningApp));

        // a second visit takes the list from the cache at once
        remote.findViewById(R.id.app).performClick();
        assertEquals(View.GONE, remote.findViewById(R.id.loadingProgress).getVisibility());
        assertEquals(3, apps.getAdapter().getCount());
        // Still one request, so the second visit came from the cache.
        assertEquals(1, count("GETAPPINFOSEVNET"));

        apps.getOnItemLongClickListener().onItemLongClick(apps, null, 2, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The uninstall takes the receiver from three apps to two.
        Phone.waitFor("the uninstall", () -> receiver.apps.size() == 2);

        View custom = remote.findViewById(R.id.keybutton_userdefine01);
        custom.performClick();
        // The custom button asks the receiver again, giving a second request, and lists the two
        // apps left.
        Phone.waitFor("the picker's apps", () -> count("GETAPPINFOSEVNET") == 2 && apps.getAdapter().getCount() == 2);
        GridView picker = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.appView);
        picker.performItemClick(null, 0, 0);
        // Picking the first app labels the button with that app's name.
        assertEquals("Settings", ((android.widget.Button) custom).getText().toString());
        custom.performClick();
        Phone.waitFor("the custom app", () -> "com.tv.settings".equals(receiver.runningApp));
    }
}
