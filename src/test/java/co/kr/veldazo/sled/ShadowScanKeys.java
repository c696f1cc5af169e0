/*
 * Replaces KeyEvent's native name-to-code lookup under Robolectric, so key names a test puts in
 * KEYS resolve to the handheld's codes. Every other name is left to the default shadow.
 */
package co.kr.veldazo.sled;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyEvent;

/**
 * The host's part of the handheld's scan keys: the SDK's KeyEvent knows no KEYCODE_PTT_SCAN_L/_R,
 * so a test hands in the key codes the handheld gives them here.
 */
@Implements(KeyEvent.class)
public class ShadowScanKeys extends ShadowKeyEvent {
    /** Key name without "KEYCODE_" to the handheld's key code. */
    static final Map<String, Integer> KEYS = new HashMap<>();

    @Implementation
    protected static int nativeKeyCodeFromString(String name) {
        // A name absent from KEYS falls back to ShadowKeyEvent's own lookup, so standard key names
        // keep their SDK codes.
        Integer code = KEYS.get(name);
        return (code != null) ? code : ShadowKeyEvent.nativeKeyCodeFromString(name);
    }
}
