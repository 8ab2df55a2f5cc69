package app.usb;

import android.util.Log;

/**
 * Writes UsbPortHandler's trace to android.util.Log under one tag; levels are Log's priorities.
 */
public final class DebugLog {

    private static final String TAG = "DS100i-SDK";

    public void logEntry(String method, int level, String args) {
        Log.println(level, TAG, ">> " + method + "(" + args + ")");
    }

    public void logExit(String method) {
        Log.println(Log.VERBOSE, TAG, "<< " + method);
    }

    public void log(int level, String message) {
        Log.println(level, TAG, message);
    }

    /** A packet ends the frame when it holds ETX (0x03). */
    public boolean isEndOfFrame(byte[] packet) {
        for (byte b : packet) {
            if (b == 0x03) return true;
        }
        return false;
    }
}
