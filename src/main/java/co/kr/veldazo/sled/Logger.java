/*
 * Routes the driver's messages to android.util.Log, choosing the priority from the level and
 * dropping trace-only lines unless debug is set.
 */
package co.kr.veldazo.sled;

import android.util.Log;

/**
 * The driver's log. Level 0 is an error, 1 a warning, 2 information and 3 a debug trace. A line
 * whose flag is true is always written; one whose flag is false only while debug logging is on.
 */
public class Logger {
    /** Turns the trace-only lines (flag false) on or off. */
    public static boolean debug = false;

    public static void log(int level, boolean flag, String tag, String msg) {
        if (!flag && !debug) {
            return;
        }
        switch (level) {
            case 0:
                Log.e(tag, msg);
                break;
            case 1:
                Log.w(tag, msg);
                break;
            case 2:
                Log.i(tag, msg);
                break;
            // Any level other than 0, 1 or 2 is written as a debug line, whether it is 3, a larger
            // number or a negative one.
            default:
                Log.d(tag, msg);
                break;
        }
    }
}
