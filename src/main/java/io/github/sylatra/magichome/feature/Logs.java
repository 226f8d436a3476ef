/*
 * Level-filtered logging with a replaceable output. Callers can install a Sink and set the debug
 * flag at any time, for example from TargetLauncher.refresh. Each message then passes through
 * emit, which tries the sink and falls back to android.util.Log.
 */
package io.github.sylatra.magichome.feature;

import android.util.Log;

/**
 * Plain plugin logging with a level switch.
 *
 * Output goes to an installed {@link Sink}; with no sink (or a failing one) it falls back to
 * android.util.Log. i/d only emit when DEBUG is on; WARN/ERROR always emit.
 */
public final class Logs {

    public interface Sink {
        void log(int priority, String tag, String msg, Throwable t);
    }

    private static final String TAG = Constants.TAG;
    /**
     * Volatile so a sink or flag set on one thread is seen by logging calls on others.
     */
    private static volatile Sink sSink;
    private static volatile boolean sDebug = false;

    private Logs() {
    }

    public static void install(Sink sink) {
        sSink = sink;
    }

    /** Sets the DEBUG switch. */
    public static void setDebug(boolean d) {
        sDebug = d;
    }

    /** Whether DEBUG output is enabled. */
    public static boolean isDebug() {
        return sDebug;
    }

    public static void i(String msg) {
        if (sDebug) emit(Log.INFO, msg, null);
    }

    public static void d(String msg) {
        // Identical to i: emitted at INFO and only with debug on.
        if (sDebug) emit(Log.INFO, msg, null);
    }

    public static void w(String msg) {
        emit(Log.WARN, msg, null);
    }

    public static void e(String msg, Throwable t) {
        emit(Log.ERROR, msg, t);
    }

    private static void emit(int priority, String msg, Throwable t) {
        // Read once into a local so a concurrent install cannot change the sink between the null
        // check and the call.
        Sink s = sSink;
        if (s != null) {
            try {
                s.log(priority, TAG, msg, t);
                // Returning after a successful sink call keeps the message from also going to Log.
                return;
            } catch (Throwable ignored) {
                // a broken sink falls back to Log
            }
        }
        if (t != null) {
            // Only the throwable's toString is appended, not its stack trace.
            Log.println(priority, TAG, msg + " :: " + t);
        } else {
            Log.println(priority, TAG, msg);
        }
    }
}
