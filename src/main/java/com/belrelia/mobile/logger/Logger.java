/*
 * Forwards info, debug and error messages to android.util.Log under the tag set at construction.
 * Its package-private constructor leaves creation to Log.getLogger, which uses the class's simple
 * name as the tag.
 */
package com.belrelia.mobile.logger;

/** Writes to android.util.Log under its class's tag. */
public final class Logger {

    private final String tag;

    Logger(String tag) {
        this.tag = tag;
    }

    public void info(String message) {
        android.util.Log.i(tag, message);
    }

    public void debug(String message) {
        android.util.Log.d(tag, message);
    }

    public void error(String message) {
        android.util.Log.e(tag, message);
    }

    public void error(String message, Throwable error) {
        android.util.Log.e(tag, message, error);
    }
}
