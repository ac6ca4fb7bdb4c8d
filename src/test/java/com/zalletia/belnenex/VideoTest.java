package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;

import com.zalletia.belnenex.server.HttpServer;
import com.zalletia.wiselink.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.Socket;

import receiver.Receiver;

/** Video on the receiver. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private Receiver receiver;
    private HttpServer http;

    @After
    public void tearDown() {
        http.stop();
        receiver.stop();
    }

    @Test
    public void playsPausesSeeksSkipsAndPlaysOnInTheBackground() throws Exception {
        Phone.setUp();
        receiver = Phone.receiver(null);
        http = Phone.serveFiles(receiver);
        // 16000 * 90 = 1440000 bytes, which the receiver counts as 1440000 / 16 = 90000 ms.
        Phone.file("Movies/one.mp4", 16000 * 90);
        // 480000 bytes, that is 30000 ms.
        Phone.file("Movies/two.mp4", 16000 * 30);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.file_list);
        Phone.tap(main, R.id.layout_video);
        Phone.waitFor("the videos", () -> list.getAdapter().getCount() == 2);
        // Item 0 is one.mp4, as the wait below checks.
        Phone.tapItem(list, 0);
        Intent intent = Phone.started(main, VideoPlayerActivity.class);
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        Phone.waitFor("the video", () -> "one.mp4".equals(receiver.playing));
        SeekBar progress = player.findViewById(R.id.sb_duration);
        // The seek bar's maximum is the receiver's duration in milliseconds.
        Phone.waitFor("its duration", () -> progress.getMax() == 90000);

        player.findViewById(R.id.ibutn_pause).performClick();
        Phone.waitFor("pause", () -> receiver.paused);
        player.findViewById(R.id.ibutn_play).performClick();
        Phone.waitFor("play", () -> !receiver.paused);
        progress.setProgress(30000);
        // setProgress does not call onStopTrackingTouch, so the listener is called directly to
        // send the seek.
        shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
        Phone.waitForCommand(receiver, "MediaControl seekTo 30000");
        player.findViewById(R.id.ibutn_volup).performClick();
        Phone.waitFor("volume up", () -> receiver.lastKey == KeyEvent.KEYCODE_VOLUME_UP);
        player.findViewById(R.id.ibutn_nextitem).performClick();
        Phone.waitFor("the next video", () -> "two.mp4".equals(receiver.playing));
        player.findViewById(R.id.ibutn_lastitem).performClick();
        Phone.waitFor("the previous video", () -> "one.mp4".equals(receiver.playing));

        player.findViewById(R.id.playinbackground).performClick();
        // Leaves time for a finish command to arrive; none may come.
        Thread.sleep(300);
        assertFalse(Phone.received(receiver, "MediaControl finish"));
        assertEquals("one.mp4", receiver.playing);
        main.finish();

        // draining a connection that the receiver has closed ends
        try (ServerSocket server = new ServerSocket(0)) {
            Phone.app().replaceSocket(new Socket("127.0.0.1", server.getLocalPort()), "127.0.0.1", server.getLocalPort());
            // The server end closes at once, so draining meets the end of the stream.
            server.accept().close();
            Thread draining = new Thread(player::drainSocket);
            draining.start();
            draining.join(3000);
            assertFalse(draining.isAlive());
        }
    }
}
