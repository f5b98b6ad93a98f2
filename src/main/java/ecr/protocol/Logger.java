/*
 * Logs through android.util.Log only while a static switch is on, and the switch is off until
 * setEnabled(true).
 */
package ecr.protocol;

import android.util.Log;

/**
 * The protocol host's log; it writes only while enabled.
 */
public class Logger {

    /**
     * Volatile so a switch made on one thread takes effect on the threads that log.
     */
    private static volatile boolean enabled;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void debug(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    public static void warn(String tag, String message) {
        if (enabled) {
            Log.w(tag, message);
        }
    }

    public static void error(String tag, String message) {
        if (enabled) {
            Log.e(tag, message);
        }
    }
}
