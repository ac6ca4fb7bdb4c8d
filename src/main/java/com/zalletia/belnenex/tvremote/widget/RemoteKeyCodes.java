package com.zalletia.belnenex.tvremote.widget;

import android.view.KeyEvent;

/**
 * The remote's keys. A KeyCodeButton names one in its RemoteButton attribute; the receiver gets
 * its Android key code.
 */
public final class RemoteKeyCodes {

    /**
     * Each constant carries the Android key code that the receiver is sent on key release.
     */
    public enum KeyCodeEvent {
        DPAD_UP(KeyEvent.KEYCODE_DPAD_UP),
        DPAD_DOWN(KeyEvent.KEYCODE_DPAD_DOWN),
        DPAD_LEFT(KeyEvent.KEYCODE_DPAD_LEFT),
        DPAD_RIGHT(KeyEvent.KEYCODE_DPAD_RIGHT),
        DPAD_CENTER(KeyEvent.KEYCODE_DPAD_CENTER),
        BACK(KeyEvent.KEYCODE_BACK),
        HOME(KeyEvent.KEYCODE_HOME),
        MENU(KeyEvent.KEYCODE_MENU);

        private final int keyCode;

        KeyCodeEvent(int keyCode) {
            this.keyCode = keyCode;
        }

        public int getKeyCode() {
            return keyCode;
        }
    }

    /**
     * Never instantiated; it only holds the enum.
     */
    private RemoteKeyCodes() {
    }
}
