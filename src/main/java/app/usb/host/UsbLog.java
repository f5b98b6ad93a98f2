/*
 * Passes messages straight to android.util.Log at info, warning and error level; unlike
 * ecr.protocol.Logger, it has no switch.
 */
package app.usb.host;

import android.util.Log;

/**
 * The USB and socket connections' log.
 */
class UsbLog {

    static void i(String tag, String message) {
        Log.i(tag, message);
    }

    static void w(String tag, String message) {
        Log.w(tag, message);
    }

    static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
