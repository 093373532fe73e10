/*
 * Dispatches messages on one looper thread to a LogCallback, choosing the method by msg.what: 0
 * prepares the log file, while the three LogManager codes forward msg.obj to the write or save
 * step or start a pending upload. While the callback is null, every message is dropped.
 */
package com.yy.udbauth.log;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class LogHandler extends Handler {
    public interface LogCallback {
        void prepareLogFile();
        void writeFile(Object msg);
        void saveOrUpload(Object msg);
        void uploadPending();
    }

    /**
     * Read on the looper thread for each message, so a callback set to null stops all further
     * dispatch.
     */
    LogCallback callback;

    public LogHandler(Looper looper, LogCallback callback) {
        super(looper);
        this.callback = callback;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (callback == null) {
            return;
        }

        switch (msg.what) {
        case 0:
            callback.prepareLogFile();
            break;
        case LogManager.MSG_WRITE_LOG:
            callback.writeFile(msg.obj);
            break;
        case LogManager.MSG_SAVE_DB:
            callback.saveOrUpload(msg.obj);
            break;
        case LogManager.MSG_UPLOAD_PENDING:
            callback.uploadPending();
            break;
        default:
            break;
        }
        // Runs after every dispatch; a what value outside the four cases reaches only this call.
        super.handleMessage(msg);
    }
}
