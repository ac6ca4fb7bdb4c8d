package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalletia.wiselink.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import receiver.Receiver;

/** The air mouse. */
@RunWith(RobolectricTestRunner.class)
public class AirMouseTest {
    private Receiver receiver;
    private ShadowSensorManager sensors;
    private Sensor gyroscope, accelerometer;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        receiver = Phone.receiver(null);
        sensors = shadowOf((SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE));
        // Shadow sensors are registered so the activity finds a gyroscope and an accelerometer.
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(gyroscope);
        sensors.addSensor(accelerometer);
    }

    @After
    public void tearDown() {
        receiver.stop();
    }

    private void sense(Sensor sensor, float x, float y, float z) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[] {x, y, z}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    private static void tap(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    private String last(String command) {
        synchronized (receiver.commands) {
            // Returns the last command with that prefix, or "" if there is none. It is read under
            // the list's lock while the receiver thread may still be appending.
            return receiver.commands.stream().filter(c -> c.startsWith(command)).reduce("", (a, b) -> b);
        }
    }

    @Test
    public void fromTheLauncherItAsksForAReceiverTiltsMovesClicksAndOwnsTheConnection() throws Exception {
        // With this size, the middle of the screen is 960, 540.
        receiver.screenWidth = 1920;
        receiver.screenHeight = 1080;
        AirMouseActivity mouse = Robolectric.buildActivity(AirMouseActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        // Started from the launcher with no receiver, the mouse first asks for one through the
        // CONTROLPANE action.
        Intent finder = shadowOf(mouse).getNextStartedActivityForResult().intent;
        assertEquals("com.zalletia.esharetvx.CONTROLPANE", finder.getAction());
        shadowOf(mouse).receiveResult(finder, Activity.RESULT_OK, new Intent()
                .putExtra("deviceIp", "127.0.0.1").putExtra("devicePort", receiver.tcpPort));
        // Once connected, the mouse is switched on at the receiver.
        Phone.waitForCommand(receiver, "MOUSEENABLEEVENT 1");

        // tilt, while no gyroscope has spoken
        sense(accelerometer, 0, 0, 9.8f);
        sense(accelerometer, 3, 2, 9.8f);
        Phone.waitForCommand(receiver, "AIRMOUSEEVNET ");
        // a press and release on the pad; the tilt after it carries no press
        View pad = mouse.findViewById(R.id.full_touchPad_mouse);
        tap(pad, MotionEvent.ACTION_DOWN);
        tap(pad, MotionEvent.ACTION_UP);
        // The release shows as a trailing 1, and a plain tilt shows as -1.
        Phone.waitFor("the release", () -> last("AIRMOUSEEVNET ").endsWith("\r\n1"));
        // A short pause so the next tilt comes after the release.
        Thread.sleep(5);
        sense(accelerometer, 6, 4, 9.8f);
        Phone.waitFor("a tilt", () -> last("AIRMOUSEEVNET ").endsWith("\r\n-1"));
        // calibrate puts the cursor in the middle of the receiver's screen; the gyroscope moves it
        Phone.waitForCommand(receiver, "GETFBINFO");
        tap(mouse.findViewById(R.id.calibrate), MotionEvent.ACTION_UP);
        Thread.sleep(50);
        sense(gyroscope, 1, 0, 1);
        Phone.waitForCommand(receiver, "GYROSCOPEEVENT ");
        tap(pad, MotionEvent.ACTION_DOWN);
        tap(pad, MotionEvent.ACTION_UP);
        // The press after the gyroscope move carries the cursor position and 1.
        Phone.waitForCommand(receiver, "GYROSCOPEEVENT 955.0\r\n535.0\r\n1");

        tap(mouse.findViewById(R.id.home), MotionEvent.ACTION_UP);
        Phone.waitFor("home", () -> receiver.lastKey == KeyEvent.KEYCODE_HOME);
        tap(mouse.findViewById(R.id.back), MotionEvent.ACTION_UP);
        Phone.waitFor("back", () -> receiver.lastKey == KeyEvent.KEYCODE_BACK);
        SeekBar volume = mouse.findViewById(R.id.vol_progresss);
        volume.setProgress(7);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        Phone.waitFor("the volume", () -> receiver.volume == 7);

        ((SeekBar) mouse.findViewById(R.id.seekfactor)).setProgress(30);
        mouse.findViewById(R.id.close).performClick();
        Phone.waitForCommand(receiver, "MOUSEENABLEEVENT 0");
        // Closing drops the app's socket.
        assertNull(Phone.app().getSocket());

        // the speed factor stays for the next time
        AirMouseActivity again = Robolectric.buildActivity(AirMouseActivity.class).setup().get();
        assertTrue(((TextView) again.findViewById(R.id.tiptext)).getText().toString().endsWith("0.60"));
    }
}
