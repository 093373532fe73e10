package com.yy.udbauth.log;

import android.util.Log;

final class LogUtils {
    static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Logs the error and also writes it to the log file.
     */
    static void saveErrorLog(LogManager manager, String msg) {
        e(LogManager.TAG, msg);
        // The same text goes to logcat and, through writeLog, to the file.
        manager.writeLog(msg);
    }
}
