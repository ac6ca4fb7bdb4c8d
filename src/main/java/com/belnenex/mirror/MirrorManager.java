package com.belnenex.mirror;

import android.media.projection.MediaProjection;

/**
 * Hands the screen-capture permission from MainActivity to the mirror service, and tells whether
 * the service is mirroring.
 */
public class MirrorManager {
    private static MirrorManager instance;
    private MediaProjection mediaProjection;
    /**
     * Written by the service on the main thread and read by the capture loop on its own thread.
     */
    private volatile boolean running;

    /**
     * Synchronized so that two threads calling this at first use get the same instance.
     */
    public static synchronized MirrorManager getInstance() {
        if (instance == null) {
            instance = new MirrorManager();
        }
        return instance;
    }

    public boolean isRunning() {
        return running;
    }

    void setRunning(boolean running) {
        this.running = running;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    MediaProjection getMediaProjection() {
        return mediaProjection;
    }
}
