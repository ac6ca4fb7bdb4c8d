package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zalletia.wiselink.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import receiver.Receiver;

/** Finding the receiver, connecting to it, and its password. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private Receiver receiver;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
    }

    @After
    public void tearDown() {
        if (main != null) main.finish();
        if (receiver != null) receiver.stop();
    }

    @Test
    public void aFinderDestroyedWithoutFinishingStopsScanning() {
        Robolectric.buildActivity(FindDeviceActivity.class).setup().pause().stop().destroy();
        // The finder's threads are found by their stack frames: a frame in the activity's class,
        // or in any inner or anonymous class whose name starts with it, keeps the wait going.
        Phone.waitFor("the finder's threads to end", () -> Thread.getAllStackTraces().values().stream().noneMatch(stack ->
                Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith(FindDeviceActivity.class.getName()))));
    }

    @Test
    public void aFailedJoinOfASecuredWifiForgetsThatNetworkOnly() {
        WifiManager wifi = (WifiManager) Phone.app().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"home\"";
        int homeId = wifi.addNetwork(home);
        // The home network is added first, so the failed join has another configured network that
        // it must leave in place.
        new WifiConnector(Phone.app(), null).connect(new ArrayList<>(List.of("02:00:00:00:00:01", "wrong password", "Receiver")), false, false);
        // Joining adds the receiver's network beside home, so two are configured before the
        // failure.
        assertEquals(2, wifi.getConfiguredNetworks().size());
        // An authentication error from the supplicant is the failure, and only the network just
        // added may go.
        Phone.app().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        // The condition holds at once: the wait only gives the broadcast time to be handled.
        Phone.waitFor("the broadcast", () -> true);
        assertEquals(List.of(homeId), wifi.getConfiguredNetworks().stream().map(c -> c.networkId).collect(Collectors.toList()));
    }

    /** MainActivity as the launcher starts it; with no saved receiver it has opened the finder. */
    private Intent startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The finder is started for a result. Its intent is kept so the result can later be
        // delivered to main against it.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    @Test
    public void theFinderPicksTheReceiverAndMainConnectsToIt() throws Exception {
        receiver = Phone.receiver(null);
        Intent finderIntent = startMain();
        FindDeviceActivity finder = Robolectric.buildActivity(FindDeviceActivity.class, finderIntent).setup().get();
        // The finder finishes itself once it has picked the receiver.
        Phone.waitFor("the receiver to be found and picked", finder::isFinishing);
        assertEquals(1, finder.getListAdapter().getCount());
        assertEquals(Activity.RESULT_OK, shadowOf(finder).getResultCode());
        Intent picked = shadowOf(finder).getResultIntent();
        assertEquals(receiver.tcpPort, picked.getIntExtra("devicePort", 0));

        // The finder's result reaches main by hand, as the system would deliver it.
        shadowOf(main).receiveResult(finderIntent, Activity.RESULT_OK, picked);
        TextView device = main.findViewById(R.id.tv_curdevice);
        Phone.waitFor("the receiver's name", () -> "Living room".contentEquals(device.getText()));
        assertTrue(Phone.received(receiver, "auth "));
        // The picked address is saved for the next start.
        assertEquals("127.0.0.1", PreferenceManager.getDefaultSharedPreferences(main).getString("device_ip", null));
    }

    @Test
    public void aFailedConnectReturnsToTheFinder() throws Exception {
        Intent finderIntent = startMain();
        // Nothing listens on port 1 here, so the connect fails.
        Intent picked = new Intent().putExtra("deviceIp", "127.0.0.1").putExtra("devicePort", 1)
                .putExtra("deviceName", "Gone");
        shadowOf(main).receiveResult(finderIntent, Activity.RESULT_OK, picked);
        String error = main.getString(R.string.connect_err_try_again);
        Phone.waitFor("the error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(FindDeviceActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private Dialog connectAndGetPasswordDialog() throws Exception {
        // This receiver asks for the password 1234.
        receiver = Phone.receiver("1234");
        Intent finderIntent = startMain();
        Intent picked = new Intent().putExtra("deviceIp", "127.0.0.1").putExtra("devicePort", receiver.tcpPort)
                .putExtra("deviceName", "Living room");
        shadowOf(main).receiveResult(finderIntent, Activity.RESULT_OK, picked);
        // The latest dialog may exist before its password field is there or before it shows, so
        // all three are waited for.
        Phone.waitFor("the password dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.txt_password) != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theRightPasswordSaysHelloAndStartsTheHeartbeat() throws Exception {
        Dialog dialog = connectAndGetPasswordDialog();
        ((EditText) dialog.findViewById(R.id.txt_password)).setText("1234");
        dialog.findViewById(R.id.btn_connect).performClick();
        Phone.waitForCommand(receiver, "sayHello");
        Intent heartbeat = shadowOf(main).getNextStartedService();
        // Other services may have been started before the heartbeat. They are skipped until it is
        // found or the queue runs out.
        while (heartbeat != null && (heartbeat.getComponent() == null
                || !heartbeat.getComponent().getClassName().equals(HeartBeatServer.class.getName()))) {
            heartbeat = shadowOf(main).getNextStartedService();
        }
        assertNotNull(heartbeat);
    }

    @Test
    public void aWrongPasswordAsksAgainAndCancelOpensTheFinder() throws Exception {
        Dialog dialog = connectAndGetPasswordDialog();
        ((EditText) dialog.findViewById(R.id.txt_password)).setText("0000");
        dialog.findViewById(R.id.btn_connect).performClick();
        String failed = main.getString(R.string.str_password_failed);
        Phone.waitFor("the failure", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // After a wrong password the dialog stays up for another try.
        assertTrue(dialog.isShowing());
        assertTrue(Phone.received(receiver, "CHECKPASSWORD 0000"));

        // Activities started earlier are cleared, so only the start that follows the cancel is
        // seen.
        shadowOf(main).clearNextStartedActivities();
        dialog.cancel();
        Phone.waitFor("the finder", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(FindDeviceActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
