package co.kr.veldazo.sled;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.bluebird.keymapper.KeyMapperManager;

import terminal.BarcodeScanner;

/**
 * The host's handheld: a context whose getSystemService hands out the terminal's barcode scanner
 * and key mapper stand-ins, with the terminal battery at the level the run gives.
 */
class HandheldContext extends ContextWrapper {
    /**
     * One instance per context, returned on every lookup, so a test can drive or inspect the same
     * object the readers received.
     */
    final BarcodeScanner scanner = new BarcodeScanner();
    final KeyMapperManager keymapper = new KeyMapperManager();

    HandheldContext(Context base, int batteryLevel) {
        super(base);
        setBattery(batteryLevel);
    }

    /** Sends the sticky ACTION_BATTERY_CHANGED the readers read the terminal battery from. */
    void setBattery(int level) {
        // Because the broadcast is sticky, a later registerReceiver for this action returns the
        // last intent even without a receiver; calling this again replaces the level. Only the
        // "level" extra is set.
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level));
    }

    @Override
    public Object getSystemService(String name) {
        // Any name other than these two falls through to the base context's services.
        if ("keymapper".equals(name)) {
            return keymapper;
        }
        if (BarcodeScanner.SERVICE.equals(name)) {
            return scanner;
        }
        return super.getSystemService(name);
    }
}
