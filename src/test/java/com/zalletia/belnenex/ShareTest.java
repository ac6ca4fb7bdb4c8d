package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.zalletia.belnenex.server.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import receiver.Receiver;

/** Sharing or viewing from other apps. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private Receiver receiver;
    private HttpServer http;

    /** The system's media store: the path of each shared item. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static, so the test sets it before the provider is set up; every query gets this one
         * row, whatever the uri.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        receiver = Phone.receiver(null);
        http = new HttpServer(Phone.app());
        // Serves from the file system root, so the absolute paths of the test's files can be
        // fetched.
        http.start(new File("/"));
        // The app hands this port on in its commands, so the receiver fetches files from this
        // server.
        Phone.app().setLocalPort(http.getPort());
        // A saved receiver at the local Receiver's TCP port, so sharing goes to it.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean("device_config", true)
                .putString("device_ip", "127.0.0.1").putInt("device_port", receiver.tcpPort)
                .putString("device_name", "Living room").commit();
        Intent webServer = new Intent("com.zalletia.belnenex.intent.WEBSERVER").setPackage(Phone.app().getPackageName());
        // Binding with the WEBSERVER action gets the binder of Phone.webServer().
        shadowOf(Phone.app()).setComponentNameAndServiceForBindServiceForIntent(webServer,
                new ComponentName(Phone.app(), WebServer.class), Phone.webServer().onBind(null));
    }

    @After
    public void tearDown() {
        http.stop();
        receiver.stop();
    }

    private FindDeviceActivity share(Intent intent) {
        FindDeviceActivity finder = Robolectric.buildActivity(FindDeviceActivity.class, intent).setup().get();
        // Command services are run on every poll; the share is done once the finder finishes.
        Phone.waitFor("the shared item to be handed on", () -> {
            Phone.runCommandServices();
            return finder.isFinishing();
        });
        return finder;
    }

    @Test
    public void aSharedLinkOpensOnTheReceiver() {
        // Only the URL is sent on, not the text around it.
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look: https://example.org/page"));
        Phone.waitFor("the link", () -> {
            Phone.runCommandServices();
            return "https://example.org/page".equals(receiver.openedLink);
        });
        // a link of another scheme goes whole
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "ftp://example.org/file"));
        Phone.waitFor("the other link", () -> {
            Phone.runCommandServices();
            return "ftp://example.org/file".equals(receiver.openedLink);
        });
    }

    @Test
    public void aSharedSongPlaysOnTheReceiver() throws Exception {
        // 16000 * 30 = 480000 bytes.
        File song = Phone.file("Music/shared.mp3", 16000 * 30);
        MediaStoreProvider.path = song.getAbsolutePath();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        FindDeviceActivity finder = share(new Intent(Intent.ACTION_SEND).setType("audio/mpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/audio/media/7")));
        Phone.waitFor("the song", () -> {
            Phone.runCommandServices();
            // The path is sent encoded, followed by the MIME type.
            return Phone.received(receiver, "Openfile Open " + PathEncoder.encode(song.getAbsolutePath()) + " audio/mpeg");
        });
        Intent player = shadowOf(finder).getNextStartedActivity();
        assertEquals(RemotePlayer.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getBooleanExtra("needCloseSocket", false));
        assertEquals(song, Phone.app().getFile());
        // the receiver fetched the song's bytes from the phone (its duration counts them)
        Phone.waitFor("the receiver to fetch the song", () -> {
            Phone.runCommandServices();
            return "shared.mp3".equals(receiver.playing);
        });
        // The receiver counts 16 bytes per millisecond: 480000 / 16 = 30000 ms.
        assertEquals(song.length() / 16, receiver.duration);
    }
}
