package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import receiver.Receiver;

/** The heartbeat, its reconnect and its giving up. */
@RunWith(RobolectricTestRunner.class)
public class HeartBeatTest {
    private Receiver receiver;
    private ServiceController<HeartBeatServer> heartbeat;

    @After
    public void tearDown() {
        heartbeat.destroy();
        receiver.stop();
    }

    private long count(String command) {
        // The list is locked on itself while it is streamed over.
        synchronized (receiver.commands) {
            return receiver.commands.stream().filter(c -> c.startsWith(command)).count();
        }
    }

    /** Three seconds on the heartbeat's own thread, and what falls due in them. */
    private void tick() {
        // The looper of the thread named heartbeat. Idling it runs the beats due within three
        // seconds without waiting them out.
        Looper heartbeatLooper = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("heartbeat"))
                .map(t -> ((HandlerThread) t).getLooper()).findFirst().get();
        shadowOf(heartbeatLooper).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void heartbeatEveryThreeSecondsReconnectsAndGivesUpAfterThreeFailures() throws Exception {
        Phone.setUp();
        receiver = Phone.receiver(null);
        Phone.connect(receiver);
        heartbeat = Robolectric.buildService(HeartBeatServer.class).create().startCommand(0, 1);
        // The beats are ticked only once the receiver holds the token.
        Phone.waitFor("the features token", () -> receiver.token != null);

        tick();
        Phone.waitForCommand(receiver, "HeartBeat");
        tick();
        Phone.waitFor("a second heartbeat", () -> count("HeartBeat") == 2);

        // a socket error: the next beat reconnects and authenticates again
        Phone.app().getSocket().close();
        tick();
        Phone.waitForCommand(receiver, "auth");
        assertTrue(Phone.app().getSocket().isConnected() && !Phone.app().getSocket().isClosed());

        // the receiver is gone: three failed reconnects open the finder
        receiver.stop();
        // Stopping the receiver leaves the phone's socket open. Closing it makes each following
        // beat try to reconnect and fail.
        Phone.app().getSocket().close();
        // Three ticks give three failed reconnects.
        for (int i = 0; i < 3; i++) {
            tick();
        }
        Intent finder = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(FindDeviceActivity.class.getName(), finder.getComponent().getClassName());
        // The finder is told that it is reconnecting.
        assertTrue(finder.getBooleanExtra("isReconnect", false));

        // the receiver is back: a tap in the finder connects to it again
        receiver = Phone.receiver(null);
        FindDeviceActivity reconnect = Robolectric.buildActivity(FindDeviceActivity.class, finder).setup().get();
        Phone.waitFor("the receiver in the list", () -> reconnect.getListAdapter().getCount() == 1);
        Phone.tapItem(reconnect.getListView(), 0);
        Phone.waitFor("the reconnect", reconnect::isFinishing);
        // Both the socket and the saved port follow the new receiver.
        assertEquals(receiver.tcpPort, Phone.app().getSocket().getPort());
        assertEquals(receiver.tcpPort, PreferenceManager.getDefaultSharedPreferences(reconnect).getInt("device_port", 0));
    }
}
