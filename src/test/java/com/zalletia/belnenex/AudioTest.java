package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;

import com.zalletia.belnenex.server.HttpServer;
import com.zalletia.wiselink.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import receiver.Receiver;

/** Audio on the receiver. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private Receiver receiver;
    private HttpServer http;
    private RemotePlayer player;
    private ActivityController<RemotePlayer> controller;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        receiver = Phone.receiver(null);
        // Serves the phone's files, which the receiver fetches.
        http = Phone.serveFiles(receiver);
    }

    @After
    public void tearDown() {
        // The player is null when a test has already finished it itself.
        if (player != null) player.finish();
        http.stop();
        receiver.stop();
    }

    /** Picks the first song on the main screen's audio tab; the player it opens. */
    private RemotePlayer playFromTheAudioTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.file_list);
        Phone.tap(main, R.id.layout_audio);
        // Each test makes exactly two songs.
        Phone.waitFor("the songs", () -> list.getAdapter().getCount() == 2);
        Phone.tapItem(list, 0);
        Intent intent = Phone.started(main, RemotePlayer.class);
        assertTrue(intent.getBooleanExtra("hasmedia", false));
        controller = Robolectric.buildActivity(RemotePlayer.class, intent).setup();
        return controller.get();
    }

    @Test
    public void playsTheListAndControlsTheReceiver() throws Exception {
        File first = Phone.file("Music/a-short.mp3", 16000);     // one second at 128 kbit/s
        Phone.file("Music/b-long.mp3", 16000 * 60);
        player = playFromTheAudioTab();
        // The first song is opened by its encoded path as audio/mpeg.
        assertTrue(Phone.received(receiver, "Openfile Open " + PathEncoder.encode(first.getAbsolutePath()) + " audio/mpeg"));

        // the short song ends; in order, the next one plays
        Phone.waitFor("the next song", () -> "b-long.mp3".equals(receiver.playing));
        SeekBar progress = player.findViewById(R.id.mediacontroller_progress);
        // 60000 ms is the 60 seconds of b-long at 16000 bytes a second.
        Phone.waitFor("the status", () -> progress.getMax() == 60000);
        // The volume scale runs from 0 to 15.
        assertEquals(15, ((SeekBar) player.findViewById(R.id.volumn_progress)).getMax());

        player.findViewById(R.id.pause).performClick();
        Phone.waitFor("pause", () -> receiver.paused);
        player.findViewById(R.id.play).performClick();
        Phone.waitFor("play", () -> !receiver.paused);
        player.findViewById(R.id.ffwd).performClick();
        Phone.waitForCommand(receiver, "MediaControl seekTo ");
        SeekBar volume = player.findViewById(R.id.volumn_progress);
        volume.setProgress(3);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        Phone.waitFor("the volume", () -> receiver.volume == 3);

        player.findViewById(R.id.prev).performClick();
        Phone.waitFor("the previous song", () -> "a-short.mp3".equals(receiver.playing));
        player.findViewById(R.id.music_loop).performClick();
        // One click of loop switches to random; a second click switches to keep.
        assertEquals(player.getString(R.string.random), ShadowToast.getTextOfLatestToast());

        // paused, the player asks the receiver nothing; resumed, it asks again
        controller.pause();
        // Lets any request already under way arrive before the count is taken.
        Thread.sleep(700);
        long paused = count("MediaControl getPlayingInfo");
        // 1.5 seconds with no new poll counts as the polling having stopped.
        Thread.sleep(1500);
        assertEquals(paused, count("MediaControl getPlayingInfo"));
        controller.resume();
        Phone.waitFor("the status again", () -> count("MediaControl getPlayingInfo") > paused);

        // closed, the player asks the receiver nothing more
        player.finish();
        long polls = count("MediaControl getPlayingInfo");
        Thread.sleep(1500);
        assertEquals(polls, count("MediaControl getPlayingInfo"));
        player = null;
    }

    /** How many of the receiver's commands name the text. */
    private long count(String text) {
        synchronized (receiver.commands) {
            // Matches anywhere in the command, since the name sits inside a longer command.
            return receiver.commands.stream().filter(c -> c.contains(text)).count();
        }
    }

    @Test
    public void repeatOneReplaysTheSongThatEnded() throws Exception {
        Phone.file("Music/a-short.mp3", 16000);
        Phone.file("Music/b-long.mp3", 16000 * 60);
        player = playFromTheAudioTab();
        player.findViewById(R.id.music_loop).performClick();
        player.findViewById(R.id.music_loop).performClick();
        assertEquals(player.getString(R.string.keep), ShadowToast.getTextOfLatestToast());
        // a-short must be opened at least twice.
        Phone.waitFor("the song to end and start again", () -> count("a-short.mp3") >= 2);
        // Repeat-one never moves on to b-long.
        assertEquals(0, count("b-long.mp3"));
    }
}
