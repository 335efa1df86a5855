/*
 * Stand-in for the INFOnline audience-measurement SDK (de.infonline.lib), which no registry here
 * serves: it counts nothing and sends nothing, it logs each event it is given.
 */
package de.infonline.lib.iomb;

import android.util.Log;

public final class IOLDebug {
    public interface LogListener {
        void onLog(int priority, String tag, String message, Throwable throwable);
    }

    private static boolean debugMode;
    private static LogListener logListener;

    private IOLDebug() {
    }

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    public static void setLogListener(LogListener listener) {
        logListener = listener;
    }

    /** Where the stand-in's classes report what they do. */
    public static void log(String message) {
        if (logListener != null) {
            logListener.onLog(Log.INFO, "IOMB", message, null);
        } else if (debugMode) {
            Log.i("IOMB", message);
        }
    }
}
