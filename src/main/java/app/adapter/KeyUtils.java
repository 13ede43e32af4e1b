/*
 * Tests whether a key event is one of the confirm keys, looking at the key code only. The action
 * and repeat count are not checked, so callers must filter those themselves.
 */
package app.adapter;

import android.view.KeyEvent;

public class KeyUtils {
    /**
     * True for the keys a remote or keyboard uses to confirm: centre, enter and gamepad A.
     */
    public static boolean isConfirmKey(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                return true;
            default:
                return false;
        }
    }
}
