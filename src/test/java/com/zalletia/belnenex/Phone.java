package com.zalletia.belnenex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.AdapterView;

import com.belnenex.util.CommandService;
import com.zalletia.belnenex.server.HttpServer;
import com.zalletia.escreen.log.FileSearcher;
import com.zalletia.escreen.log.StorageUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import receiver.Receiver;

/** What the tests set up around the app: permissions, Wi-Fi, the receiver stand-in, the phone's server. */
final class Phone {
    static final String SSID = "HomeWifi";
    /** The real time up to which the main looper's clock has moved. */
    private static long clock = System.currentTimeMillis();
    /** The one CommandService, which writes the commands in the order they were started, as on a phone. */
    private static ServiceController<CommandService> commands;

    private Phone() {
    }

    static ContextApp app() {
        return (ContextApp) RuntimeEnvironment.getApplication();
    }

    /** Permissions granted, Wi-Fi on 127.0.0.2 (so discovery broadcasts to 127.0.0.255), and no crash handler that ends the JVM. */
    static void setUp() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(null);
        // These statics outlive a test in the same JVM. Resetting them starts the looper clock now
        // and makes the next command start build a new CommandService.
        clock = System.currentTimeMillis();
        commands = null;
        // a new process each time: the media scan's singleton starts afresh on this test's storage
        Field searcher = FileSearcher.class.getDeclaredField("instance");
        searcher.setAccessible(true);
        searcher.set(null, null);
        // Shared files left over from an earlier test would otherwise carry into this one.
        MainActivity.sharedFiles.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf(info).setSSID(SSID);
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    static Receiver receiver(String password) throws IOException {
        // Long.MAX_VALUE leaves the receiver's space without a practical limit.
        return receiver(password, Long.MAX_VALUE);
    }

    static Receiver receiver(String password, long space) throws IOException {
        int port;
        // Binds port 0 to get a free TCP port from the OS, then closes it so the receiver can take
        // the number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // 25123 is the same fixed port for every receiver.
        Receiver receiver = new Receiver("Living room", port, 25123, password,
                new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("receiver").toFile().getPath()), space);
        receiver.start();
        return receiver;
    }

    /** The app holds a socket to the receiver, as after a connect. */
    static void connect(Receiver receiver) throws IOException {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), receiver.tcpPort);
        app().attachSocketWithDevice(socket, "127.0.0.1", receiver.name, receiver.tcpPort);
    }

    /** The WebServer service created and handed to whoever binds it, as Android would. */
    static WebServer webServer() {
        WebServer server = Robolectric.buildService(WebServer.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), WebServer.class),
                server.onBind(null));
        return server;
    }

    /** The phone's HTTP server up and announced to the receiver with auth. */
    static HttpServer serveFiles(Receiver receiver) throws IOException {
        HttpServer server = new HttpServer(app());
        // Serves from the file system root, so any absolute path on the phone can be fetched.
        server.start(new File("/"));
        app().setLocalPort(server.getPort());
        connect(receiver);
        new com.zalletia.belnenex.tvremote.RemoteClient(app()).sendAuth(server.getPort(), "onelong");
        return server;
    }

    /** The next screen of that class the activity opened, passing over the others. */
    static Intent started(Activity from, Class<?> screen) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent.getComponent() == null || !screen.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** A tap on the main screen, which drops one that follows the last within half a second. */
    static void tap(Activity activity, int id) throws InterruptedException {
        // Waits 600 ms, more than the half second within which a tap is dropped.
        Thread.sleep(600);
        activity.findViewById(id).performClick();
    }

    static void tapItem(AdapterView<?> list, int position) throws InterruptedException {
        Thread.sleep(600);
        list.performItemClick(null, position, 0);
    }

    /** Runs the CommandService starts that the app has asked for, as Android would. */
    static void runCommandServices() {
        Intent intent;
        // Drains every started service. Only CommandService starts are run; the rest are
        // discarded.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(CommandService.class.getName())) {
                // One controller is reused, so every command goes through the same service
                // instance in the order it was started.
                if (commands == null) {
                    commands = Robolectric.buildService(CommandService.class).create();
                }
                commands.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    /** A file on the phone's storage, where the media scan looks. */
    static File file(String path, int size) throws IOException {
        File file = new File(StorageUtils.getExternalDirs(app()).get(0), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes size zero bytes; a size of 0 gives an empty file.
            out.write(new byte[size]);
        }
        return file;
    }

    /** Runs the main looper until the condition holds, its clock moving with real time as on a phone. */
    static void waitFor(String what, BooleanSupplier condition) {
        // Fails after 15 seconds of real time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            long now = System.currentTimeMillis();
            assertTrue("timed out waiting for " + what, now < end);
            // Moves the looper by the real time since the last step. Delays the app posts then
            // fire as they would on a phone, and the clock is shared across waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            try {
                // The pause lets the receiver's and app's other threads make progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Runs whatever is due now once the condition holds, so posted follow-up work completes
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the receiver got a command that starts with the text. */
    static void waitForCommand(Receiver receiver, String start) {
        waitFor("receiver command " + start, () -> received(receiver, start));
    }

    static boolean received(Receiver receiver, String start) {
        // The receiver's threads add to this list, so it is read under its lock.
        synchronized (receiver.commands) {
            return receiver.commands.stream().anyMatch(c -> c.startsWith(start));
        }
    }
}
