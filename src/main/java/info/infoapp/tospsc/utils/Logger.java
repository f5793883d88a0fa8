package info.infoapp.tospsc.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log; a null message is logged as "null".
 */
public class Logger {

    private Logger() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
