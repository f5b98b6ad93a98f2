/*
 * Routes SDK log output to android.util.Log under one fixed tag. Every static log method fetches
 * the lazily created singleton and writes only when its debugEnabled flag is true, so with the
 * flag false all calls do nothing.
 */
package app.calderio;

import android.util.Log;

public class CaldeRioLogger {

    public static final String TAG = "CaldeRioSdkManager";
    /**
     * Starts false, which silences every log method in this class.
     */
    private boolean debugEnabled;
    private static CaldeRioLogger instance;

    private CaldeRioLogger() {
    }

    public static CaldeRioLogger getInstance() {
        // Unlocked check; createInstance re-checks under the class lock so two first callers
        // cannot each build an instance.
        if (null == instance) {
            createInstance();
        }
        return instance;
    }

    public static void logException(Exception exception) {
        if (CaldeRioLogger.getInstance().isDebugEnabled()) {
            // The message is empty, so the exception and its stack trace carry all the
            // information.
            Log.e(TAG, "", exception);
        }
    }

    public static void logInfo(String message) {
        if (CaldeRioLogger.getInstance().isDebugEnabled()) {
            Log.i(TAG, message);
        }
    }

    public static void logError(String message, Exception exception) {
        if (CaldeRioLogger.getInstance().isDebugEnabled()) {
            Log.e(TAG, message, exception);
        }
    }

    public static void logDebug(String message) {
        if (CaldeRioLogger.getInstance().isDebugEnabled()) {
            Log.d(TAG, message);
        }
    }

    private static synchronized void createInstance() {
        if (null == instance) {

            instance = new CaldeRioLogger();
        }
    }

    public static void logErrorMessage(String message) {
        if (CaldeRioLogger.getInstance().isDebugEnabled()) {
            Log.e(TAG, message);
        }
    }

    public boolean isDebugEnabled() {
        return this.debugEnabled;
    }

    public static void logWarn(String message) {
        if (CaldeRioLogger.getInstance().isDebugEnabled()) {
            Log.w(TAG, message);
        }
    }

}
