package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.zalletia.remotedebug.CrashHandler;
import com.zalletia.wiselink.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import receiver.Receiver;

/** The start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Receiver receiver;
    private MainActivity main;

    @After
    public void tearDown() {
        if (main != null) main.finish();
        if (receiver != null) receiver.stop();
    }

    @Test
    public void startShowsTheMainScreenAndConnectsToTheSavedReceiver() throws Exception {
        // The crash handler must already be the default before the test sets anything up.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        Phone.setUp();
        receiver = Phone.receiver(null);
        Phone.file("Music/song.mp3", 100);
        WebServer webServer = Phone.webServer();
        // The saved SSID is the current one, as the shadow Wi-Fi reports it.
        String ssid = Phone.app().getSystemService(android.net.wifi.WifiManager.class).getConnectionInfo().getSSID();
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean("device_config", true)
                .putString("device_ip", "127.0.0.1").putInt("device_port", receiver.tcpPort)
                .putString("device_name", "Living room").putString("device_network_ssid", ssid).commit();

        main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ListView files = main.findViewById(R.id.file_list);
        Phone.waitFor("the storage listing", () -> files.getAdapter().getCount() > 0);
        // auth is awaited before the receiver's name and the auth arguments are checked.
        Phone.waitForCommand(receiver, "auth");
        TextView device = main.findViewById(R.id.tv_curdevice);
        Phone.waitFor("the receiver's name", () -> "Living room".contentEquals(device.getText()));
        int httpPort = Phone.app().getLocalPort();
        // The web server's binder reports the app's HTTP port; -1 when it gives no binder, which
        // fails the check.
        assertEquals(httpPort, webServer.onBind(null) == null ? -1 : IHttpServer.Stub.asInterface(webServer.onBind(null)).getPort());
        // auth carries the storage root, the HTTP port and "onelong", separated by spaces.
        assertTrue(Phone.received(receiver, "auth " + android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + " " + httpPort + " onelong"));
        webServer.onDestroy();
    }

    @Test
    public void startWithoutASavedReceiverOpensTheFinder() throws Exception {
        Phone.setUp();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no receiver saved, the first activity started is the finder.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FindDeviceActivity.class.getName(), next.getComponent().getClassName());
    }
}
