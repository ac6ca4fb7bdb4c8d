package com.belnenex.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalletia.belnenex.ContextApp;

import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the "command" extra of each start to the receiver's socket, one after another, off the
 * main thread.
 */
public class CommandService extends Service {
    /**
     * One thread, so commands reach the socket in the order the starts came in.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start with no intent or no "command" extra writes nothing.
        final String command = intent == null ? null : intent.getStringExtra("command");
        final ContextApp app = (ContextApp) getApplication();
        if (command != null) {
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    // The socket is read when the write runs. A command queued while there is no
                    // connection is dropped.
                    Socket socket = app.getSocket();
                    if (socket == null) {
                        return;
                    }
                    try {
                        // Encoded in the platform default charset, which is UTF-8 on Android.
                        socket.getOutputStream().write(command.getBytes());
                        socket.getOutputStream().flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Writes already queued still run; no new ones are accepted.
        writer.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
