package com.zalletia.belnenex;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalletia.belnenex.tvremote.RemoteMainActivity;
import com.zalletia.wiselink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import receiver.Receiver;

/** The TV's screen on the phone. */
@RunWith(RobolectricTestRunner.class)
public class MirrorTvTest {

    @Test
    public void showsTheReceiversScreenAndSendsTouchesAndKeysBack() throws Exception {
        Phone.setUp();
        Receiver receiver = Phone.receiver(null);
        Phone.connect(receiver);
        RemoteMainActivity mirror = Robolectric.buildActivity(RemoteMainActivity.class,
                new Intent().putExtra("startMirror", true)).setup().get();
        // Starting in mirror mode sends SWICHEVENT 1, and finishing sends SWICHEVENT 0.
        Phone.waitForCommand(receiver, "SWICHEVENT 1");
        ImageView screen = mirror.findViewById(R.id.screen);
        // The screen has a drawable only once a picture from the receiver has been shown.
        Phone.waitFor("the receiver's screen", () -> screen.getDrawable() != null);

        screen.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        // 0 is ACTION_DOWN, the action of the touch just sent.
        Phone.waitForCommand(receiver, "MIRRORTOUCHEVENT 0");
        // The first child of the mirror keys is the back key.
        View back = ((LinearLayout) mirror.findViewById(R.id.mirror_keys)).getChildAt(0);
        back.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        back.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        // The key reaches the receiver after the down and up pair.
        Phone.waitFor("back", () -> receiver.lastKey == KeyEvent.KEYCODE_BACK);

        mirror.finish();
        Phone.waitForCommand(receiver, "SWICHEVENT 0");
        assertTrue(mirror.isFinishing());
        receiver.stop();
    }
}
