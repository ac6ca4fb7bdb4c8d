package com.belnenex.util;

/**
 * Drops a tap that follows the one before it too closely.
 */
public class ClickGuard {
    private static final long MIN_INTERVAL = 500;
    private static long lastClickTime;

    public static synchronized boolean isRapidClick() {
        long now = System.currentTimeMillis();
        // Every call restarts the clock, so taps that keep coming under 500 ms apart all count as
        // rapid.
        boolean rapid = now - lastClickTime < MIN_INTERVAL;
        lastClickTime = now;
        return rapid;
    }
}
