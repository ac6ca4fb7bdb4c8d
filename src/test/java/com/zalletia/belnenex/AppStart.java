package com.zalletia.belnenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalletia.wiselink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start as the launcher starts it, with Robolectric as the host, against the receiver
 * stand-in that runs on this machine (README). Not part of the test run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * The prefix makes these lines easy to find in Maven's output.
     */
    private static void say(String line) {
        System.out.println("[app] " + line);
    }

    @Test
    public void start() throws Exception {
        Phone.setUp();
        Phone.webServer();
        // 16000 bytes is one second at 128 kbit/s, so this file is 20 seconds long.
        File song = Phone.file("Music/start-song.mp3", 16000 * 20);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        say("main screen up; HTTP server on port " + Phone.app().getLocalPort());
        // The main screen first starts the device finder, and its intent is built into a running
        // finder here.
        Intent finderIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        FindDeviceActivity finder = Robolectric.buildActivity(FindDeviceActivity.class, finderIntent).setup().get();
        // The finder finishes once it has picked a receiver.
        Phone.waitFor("a receiver on the network", finder::isFinishing);
        Intent picked = shadowOf(finder).getResultIntent();
        say("found " + picked.getStringExtra("deviceName") + " at " + picked.getStringExtra("deviceIp") + ":"
                + picked.getIntExtra("devicePort", 0));

        // Hands the finder's result back, as if it had returned.
        shadowOf(main).receiveResult(finderIntent, Activity.RESULT_OK, picked);
        TextView device = main.findViewById(R.id.tv_curdevice);
        Phone.waitFor("the connection", () -> device.getText().length() > 0);
        say("connected to " + device.getText());

        Phone.tap(main, R.id.layout_audio);
        ListView list = main.findViewById(R.id.file_list);
        Phone.waitFor("the phone's music", () -> list.getAdapter().getCount() > 0);
        Phone.tapItem(list, 0);
        RemotePlayer remotePlayer = Robolectric.buildActivity(RemotePlayer.class, Phone.started(main, RemotePlayer.class)).setup().get();
        TextView position = remotePlayer.findViewById(R.id.time_current);
        // The position leaving 00:00 means the receiver is playing.
        Phone.waitFor("the receiver to play", () -> !"00:00".contentEquals(position.getText()));
        say("the receiver plays " + song.getName() + ": " + position.getText() + " of "
                + ((TextView) remotePlayer.findViewById(R.id.time)).getText());
        remotePlayer.finish();

        View screen = main.getWindow().getDecorView();
        // Drawing real pixels needs the NATIVE graphics mode set on the class.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // Relative to the working directory, so the file lands in Maven's target folder.
        File png = new File("target/main-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("main screen saved to " + png);
        main.finish();
    }
}
