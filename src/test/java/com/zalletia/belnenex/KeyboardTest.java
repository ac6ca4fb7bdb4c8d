package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;

import com.zalletia.belnenex.tvremote.KeyboardActivity;
import com.zalletia.belnenex.tvremote.NewRemoteMainActivity;
import com.zalletia.belnenex.tvremote.widget.FadingTextView;
import com.zalletia.wiselink.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import receiver.Receiver;

/** The keyboard. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    private Receiver receiver;

    @After
    public void tearDown() {
        receiver.stop();
    }

    @Test
    public void typedTextGoesWhenItFadesKeysAtOnceAndTheReceiverOpensAndClosesIt() throws Exception {
        Phone.setUp();
        receiver = Phone.receiver(null);
        Phone.connect(receiver);
        NewRemoteMainActivity remote = Robolectric.buildActivity(NewRemoteMainActivity.class).setup().get();
        remote.findViewById(R.id.button_keyboard).performClick();
        // getNextStartedActivity takes the intent off the queue, so the later peek only sees a new
        // start.
        Intent intent = shadowOf(remote).getNextStartedActivity();
        assertEquals(KeyboardActivity.class.getName(), intent.getComponent().getClassName());
        KeyboardActivity keyboard = Robolectric.buildActivity(KeyboardActivity.class, intent).setup().get();

        // a field whose layout gives it text builds
        new FadingTextView(keyboard, Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "typed").build());
        ((EditText) keyboard.findViewById(R.id.input)).setText("hello tv");
        // the host draws no frames: the test steps the fade as the frames would, a start and one past its end
        Animation fade = keyboard.findViewById(R.id.input).getAnimation();
        // Starts the fade at the current time.
        fade.getTransformation(SystemClock.uptimeMillis(), new Transformation());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // This call comes 1100 ms after the start. A fade longer than that would not have ended
        // yet, and no text would be sent.
        fade.getTransformation(SystemClock.uptimeMillis(), new Transformation());
        // 8 is the length of "hello tv".
        Phone.waitForCommand(receiver, "CONTENT 8\r\nhello tv");
        keyboard.findViewById(R.id.key_enter).performClick();
        Phone.waitFor("enter", () -> receiver.lastKey == KeyEvent.KEYCODE_ENTER);

        // the receiver's packet to 12305: 1536 opens the keyboard, another code closes it
        receiver.sendKeyboard(true);
        // Peek leaves the intent queued, so the next line can take it and check its class.
        Phone.waitFor("the keyboard to open", () -> shadowOf(remote).peekNextStartedActivity() != null);
        assertEquals(KeyboardActivity.class.getName(), shadowOf(remote).getNextStartedActivity().getComponent().getClassName());
        receiver.sendKeyboard(false);
        // Closing the keyboard finishes the activity and also clears its static instance.
        Phone.waitFor("the keyboard to close", keyboard::isFinishing);
        assertTrue(KeyboardActivity.instance == null);
        remote.finish();
    }
}
