/*
 * Collects SDK log entries and moves the work off the caller's thread. writeLog lines go to a
 * capped text file on external storage. The log and save methods build JSON records that a single
 * HandlerThread encrypts with RSA and posts to the report endpoint when the network is up, or
 * stores in LogDatabase otherwise. Stored records are retried on a worker thread when
 * uploadPendingLogs is called or connectivity returns, and are deleted after repeated failures.
 * init must run first, because every database step returns early while logDb is null.
 */
package com.yy.udbauth.log;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.yy.udbauth.SdkInfo;
import com.yy.udbauth.SdkUtils;
import com.yy.udbauth.rsa.RsaCipher;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogManager {
    static final String TAG = LogManager.class.getSimpleName();

    /**
     * Message codes matched by LogHandler's switch; they must differ from each other and from 0,
     * which the handler maps to file preparation.
     */
    public static final int MSG_WRITE_LOG = 1;
    public static final int MSG_SAVE_DB = 2;
    public static final int MSG_UPLOAD_PENDING = 3;

    /**
     * Values for the record's "type" field: saveClientLog always writes LOG_TYPE_CLIENT, while
     * logRequest and logOperation take the type from the caller.
     */
    public static final String LOG_TYPE_REQUEST = "req_log";
    public static final String LOG_TYPE_CLIENT = "lg_client_log";
    public static final String LOG_TYPE_UI = "ui_log";

    /**
     * Resolved against the external storage root, so the log file is <root>/yysdk/udbauth.txt.
     */
    static String LOG_DIR = "/yysdk/";
    static String LOG_FILE_NAME = "udbauth.txt";
    /**
     * Once the file holds 1,048,576 bytes, the next write opens it without append, so the file is
     * truncated and restarts with that single line.
     */
    static long MAX_FILE_SIZE = 1 * 1024 * 1024; // 1M
    /**
     * Base address of the report endpoint; uploadLog appends the act query itself.
     */
    static String REPORT_URL = "https://rpt.example/report.do";

    private static volatile LogManager instance;

    /**
     * Replaced on every init call; used for device, network and carrier lookups and for
     * registering the receiver.
     */
    Context appContext = null;
    /**
     * Touched only on the looper thread; null means the file is not ready, and writeFile tries
     * preparation again on its next call.
     */
    File logFile;

    private Handler handler;
    /**
     * Null until the first init; the save methods and the callback's database steps return early
     * while it is null.
     */
    LogDatabase logDb;
    SimpleDateFormat lineTimeFormat;
    private SimpleDateFormat timeFormat;

    private ConnectivityReceiver connectivityReceiver;

    /**
     * Volatile because the handler thread sets it and the upload worker thread clears it.
     */
    volatile boolean uploading = false;

    /**
     * Starts the looper thread before the handler is built, so messages can be queued as soon as
     * the instance exists; only release stops the thread.
     */
    private LogManager() {
        HandlerThread thread = new HandlerThread("log_manager");
        thread.start();
        handler = new LogHandler(thread.getLooper(), callback);
        // SimpleDateFormat is not thread-safe. lineTimeFormat is used only on the looper thread;
        // timeFormat is used by callers on any thread, so each use locks it.
        lineTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale
                .getDefault());
        timeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
    }

    /**
     * Double-checked locking on a volatile field; the instance is created once and reused for the
     * life of the process.
     */
    public static LogManager getInstance() {
        if (instance == null) {
            synchronized (LogManager.class) {
                if (instance == null) {
                    instance = new LogManager();
                }
            }
        }
        return instance;
    }

    /**
     * Can run more than once: the database and the receiver are created only on the first call,
     * but the context is replaced each time.
     */
    public void init(Context context) {
        appContext = context.getApplicationContext();
        SdkInfo.setContext(appContext);
        if (logDb == null) {
            logDb = new LogDatabase(appContext);
        }

        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // CONNECTIVITY_ACTION is a sticky broadcast, so registering can cause an immediate
            // onReceive, which queues an upload pass if the network is up.
            appContext.registerReceiver(connectivityReceiver, intentFilter);
        }
    }

    /**
     * Quitting the looper discards queued messages that have not run. The singleton is kept, so
     * messages sent afterwards are never processed.
     */
    public void release() {
        try {
            if (handler != null && handler.getLooper() != null) {
                handler.getLooper().quit();
            }

            if (appContext != null && connectivityReceiver != null) {
                appContext.unregisterReceiver(connectivityReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only enqueues; the checks and the upload itself run in uploadPending on the looper thread.
     */
    public void uploadPendingLogs() {
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = MSG_UPLOAD_PENDING;
            handler.sendMessage(msg);
        }
    }

    /**
     * The payload must be a String, because writeFile casts msg.obj.
     */
    public void writeLog(String log) {
        if (handler != null) {
            Message msg = Message.obtain();
            msg.obj = log;
            msg.what = MSG_WRITE_LOG;
            handler.sendMessage(msg);
        }
    }

    public void logError(String appid, String detail) {
        // Error records use level 3 with an empty user, uid and context.
        logClient(3, appid, "", "", "", detail);
    }


    public void logClient(int level, String appid, String userName, String uid,
            String context, String detail) {
        // The device id is resolved on the caller's thread; saveClientLog builds the rest.
        String devId = SdkUtils.getDeviceId(appContext);
        saveClientLog(level, devId, appid, userName, uid, context, detail);
    }

    public void saveClientLog(int level, String devId, String appid, String userName, String uid,
            String context, String detail) {
        if (logDb == null) {
            return;
        }

        // All fields are gathered on the caller's thread, so local_time is the time of the call,
        // not of processing.
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("type", LOG_TYPE_CLIENT);
            jsonObject.put("json_ver", "1");
            jsonObject.put("sys", "1");
            synchronized (timeFormat) {
                jsonObject.put("local_time", timeFormat.format(new Date()));
            }
            jsonObject.put("device_id", devId);
            jsonObject.put("level", Integer.toString(level));
            jsonObject.put("appid", appid);
            jsonObject.put("user", userName);
            jsonObject.put("user_type", SdkUtils.getUserType(userName));
            jsonObject.put("uid", uid);

            jsonObject.put("context", context);
            jsonObject.put("detail", detail);
            jsonObject.put("app_ver", SdkUtils.getAppVersion(SdkInfo.getContext()));
            jsonObject.put("carrier_type", SdkUtils.getCarrierType(SdkInfo.getContext()));
            jsonObject.put("auth_ver", SdkInfo.getAuthVersion());

            Message msg = Message.obtain();
            msg.what = MSG_SAVE_DB;
            msg.obj = jsonObject;
            // Every record builder queues MSG_SAVE_DB; the looper thread then encrypts the record
            // and either uploads it or stores it.
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure no record is queued, and the error text goes to LogUtils.saveErrorLog.
            LogUtils.saveErrorLog(this, TAG + " log to db error " + e.getMessage());
        }
    }

    public void logRequest(String type, int level, String appid,
            String account, String uid, String context, String rspTime, String detail) {
        // Passes null for operation and strategy; JSONObject.put with a null value removes the
        // key, so op_cmd and strategy are missing from these records.
        saveOperationLog(type, level, appid, account,
                SdkUtils.getUserType(account), uid, null, null, context, rspTime,
                detail);
    }

    public void logOperation(String type, int level,
            String appId, String account, String uid, String operation, String strategy,
            String context, String rspTime, String detail) {

        saveOperationLog(type, level, appId, account,
                SdkUtils.getUserType(account), uid, operation, strategy,
                context, rspTime, detail);
    }

    public void saveOperationLog(String type, int level,
            String appid, String userName, int userType, String uid, String opCmd, String strategy,
            String context, String rspTime, String detail) {
        if (logDb == null) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("type", type);
            jsonObject.put("json_ver", "1");
            jsonObject.put("sys", "1");
            synchronized (timeFormat) {
                jsonObject.put("local_time", timeFormat.format(new Date()));
            }
            jsonObject.put("device_id", SdkUtils.getDeviceId(appContext));

            jsonObject.put("level", Integer.toString(level));
            jsonObject.put("appid", appid);
            jsonObject.put("user", userName);
            // The numeric user type is stored as a string, e.g. 2 becomes "2".
            jsonObject.put("user_type", Integer.toString(userType));
            jsonObject.put("uid", uid);

            jsonObject.put("strategy", strategy);
            jsonObject.put("op_cmd", opCmd);
            jsonObject.put("context", context);
            jsonObject.put("rsp_time", rspTime);
            jsonObject.put("detail", detail);
            jsonObject.put("app_ver", SdkUtils.getAppVersion(SdkInfo.getContext()));
            jsonObject.put("carrier_type", SdkUtils.getCarrierType(SdkInfo.getContext()));
            jsonObject.put("auth_ver", SdkInfo.getAuthVersion());

            Message msg = Message.obtain();
            msg.what = MSG_SAVE_DB;
            msg.obj = jsonObject;
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.saveErrorLog(this, TAG + " log to db error " + e.getMessage());
        }
    }

    /**
     * Does not check logDb itself; if logDb is still null, saveOrUpload drops the record on the
     * looper thread. Whatever the arguments, strategy is written as 0 and context as an empty
     * string.
     */
    public void logOpen(int level, String appId, String name, int strategy, String uid, String opCmd, String rspTime, int rescode, String detail){
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("type", "open_log");
            jsonObject.put("json_ver", "1");
            jsonObject.put("sys", "1");
            synchronized (timeFormat) {
                jsonObject.put("local_time", timeFormat.format(new Date()));
            }
            jsonObject.put("device_id", SdkUtils.getDeviceId(appContext));

            jsonObject.put("level", Integer.toString(level));
            jsonObject.put("appid", appId);
            jsonObject.put("user", name);
            jsonObject.put("user_type", SdkUtils.getUserType(name));
            jsonObject.put("uid", uid);

            jsonObject.put("strategy", 0);
            jsonObject.put("op_cmd", opCmd);
            jsonObject.put("context", "");
            jsonObject.put("rsp_time", rspTime);
            jsonObject.put("rescode", rescode);
            jsonObject.put("detail", detail);
            jsonObject.put("app_ver", SdkUtils.getAppVersion(appContext));
            jsonObject.put("carrier_type", SdkUtils.getCarrierType(appContext));
            jsonObject.put("auth_ver", SdkInfo.getAuthVersion());

            Message msg = Message.obtain();
            msg.what = MSG_SAVE_DB;
            msg.obj = jsonObject;
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every method runs on the looper thread, so logFile and lineTimeFormat need no locking;
     * uploadPending moves the network calls to a thread of its own.
     */
    private LogHandler.LogCallback callback = new LogHandler.LogCallback() {


        @Override
        public void prepareLogFile() {
            try {
                File file = Environment.getExternalStorageDirectory();
                String path = file.getAbsolutePath() + LOG_DIR;

                String state = Environment.getExternalStorageState();
                // Without mounted storage, logFile is cleared, so writeFile skips the line and
                // tries again next time.
                if (!state.equals(Environment.MEDIA_MOUNTED)) {
                    logFile = null;
                    return;
                }

                // 建文件目录
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // 建文件
                logFile = new File(path, LOG_FILE_NAME);
                // The file is created only when missing, so existing lines are kept for appending.
                if (!logFile.exists()) {
                    logFile.createNewFile();
                }
            } catch (Exception e) {
                e.printStackTrace();
                logFile = null;
            }
        }

        @Override
        public void writeFile(Object msg) {
            try {
                // Prepares the file lazily on the first write, and again after any failure that
                // cleared logFile.
                if (logFile == null) {
                    prepareLogFile();
                }
                if (logFile == null) {
                    return;
                }

                boolean isExisted = true;

                if (logFile.length() >= MAX_FILE_SIZE) {
                    isExisted = false;
                }

                // The second argument selects append; false overwrites the file that reached the
                // size cap.
                FileWriter out = new FileWriter(logFile, isExisted);
                try {
                    out.append(lineTimeFormat.format(new Date()));
                    out.append(" ").append((String) msg).append("\n");

                    out.flush();
                } finally {
                    // Closed in finally so the file handle is released even if writing throws.
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public void saveOrUpload(Object msg) {
            if (logDb == null) {
                return;
            }

            if (msg instanceof JSONObject) {
                JSONObject jRec = (JSONObject) msg;
                String logEn = null;
                try {
                    JSONArray jBodys = new JSONArray();
                    // The single record is wrapped in a JSON array, so every payload is an array
                    // of one object.
                    jBodys.put(jRec);

                    // The immediate upload and the stored copy are encrypted with this same key,
                    // so the server receives both in one format.
                    String publicKey = "305C300D06092A864886F70D0101010500034B0030480241"
                    + "00BA807F87C5B24465683959A43AEDDD7DE1D784800E8944"
                    + "4E4B5C51D4946AEA8334560CDBB7BD610FC1085FC9C6F992"
                    + "47A7F3BC5B172FEF3F353D24B2FF63E4E10203010001";

                    //RSA加密数据
                    RsaCipher cipher = RsaCipher.getInstance(publicKey);

                    // The ciphertext is used both as the upload parameter and as the stored
                    // database value.
                    logEn = cipher.encrypt(jBodys.toString());

                    boolean uploaded = false;

                    if (SdkUtils.isNetworkAvailable(appContext)) {
                        uploaded = uploadLog(logEn);
                        Log.d(TAG, "upload:" + uploaded);

                        // After a failed upload, carrier_type is set to 1 and the record is
                        // encrypted again; jBodys holds jRec itself, so the new ciphertext
                        // includes the change.
                        if (!uploaded) {
                            jRec.put("carrier_type", 1);
                            cipher = RsaCipher.getInstance(publicKey);
                            logEn = cipher.encrypt(jBodys.toString());
                        }
                    }

                    // Also reached when there is no network, in which case the first ciphertext is
                    // stored unchanged.
                    if (!uploaded) {
                        // A null or empty ciphertext is dropped rather than stored.
                        if (logEn == null || logEn.length() <= 0) {
                            return;
                        }
                        ContentValues values = new ContentValues();
                        values.put("dd", logEn);
                        // time counts failed retries of the stored row and starts at 0.
                        values.put("time", 0);
                        logDb.getWritableDatabase().insert("looog", null, values);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void uploadPending() {
            if (logDb == null) {
                return;
            }
            // The flag is checked and set on the handler thread, so a second trigger during an
            // upload returns before reading the database.
            if (uploading) {
                return;
            }
            if (!SdkUtils.isNetworkAvailable(appContext)) {
                return;
            }

            // Copied to finals so the worker thread uses this database even if logDb changes
            // later.
            final LogDatabase database = logDb;
            final List<LogDatabase.LogRecord> records = database.getPendingRecords();

            if (records.size() <= 0) {
                return;
            }

            // Set before the worker starts, so MSG_UPLOAD_PENDING messages queued meanwhile return
            // early until the worker clears it.
            uploading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Records are sent one at a time; an exception on one record is caught and the
                    // loop moves on to the next.
                    for (LogDatabase.LogRecord rec : records) {
                        try {
                            boolean uploaded = uploadLog(rec.content);
                            if (uploaded) {
                                database.deleteRecord(rec.id);
                            } else {
                                // count failed attempts; drop the record after 3 retries
                                String query = String.format(Locale.getDefault(), "select %s from %s where %s=%d",
                                        "time", "looog", "id", rec.id);
                                // Reads the current retry count. Trace from 0: failures raise it
                                // to 1, 2 and then 3, and the fourth failed retry reads 3 and
                                // deletes the row.
                                Cursor cursor = database.getWritableDatabase().rawQuery(query, new String[0]);
                                int time = -1;
                                if (cursor.moveToFirst()) {
                                    time = cursor.getInt(cursor.getColumnIndex("time"));
                                }
                                cursor.close();
                                // A row that can no longer be found is skipped.
                                if (time == -1) {
                                    continue;
                                }
                                if (time >= 3) {
                                    database.deleteRecord(rec.id);
                                } else {
                                    String update = String.format(Locale.getDefault(),
                                            "update %s set %s=%s+1 where %s=%d",
                                            "looog", "time", "time", "id", rec.id);
                                    // The increment is done inside SQL, so the new count is
                                    // computed by the database from its stored value.
                                    database.getWritableDatabase().execSQL(update);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Cleared after the loop, even when some records failed, so the next trigger
                    // can start a new pass.
                    uploading = false;
                }
            }).start();
        }
    };

    /**
     * Called from the looper thread and from the upload worker. It posts the ciphertext as
     * parameter p, with act in both the query and the form. It returns the reply's isSuccess flag,
     * and false on any exception, such as a reply that is not JSON or lacks the field.
     */
    boolean uploadLog(String log) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("act", "webudbauthsdk");
            params.put("p", log);
            String ret = HttpUtils.post(REPORT_URL + "?act=webudbauthsdk", params);
            JSONObject result = new JSONObject(ret);
            return result.getBoolean("isSuccess");
        } catch (Exception e) {
            LogUtils.e(TAG, "uploadlog failed " + e.getMessage());
            return false;
        }
    }

    class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread and only enqueues work; the network check uses appContext,
            // not the broadcast's context.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                if (SdkUtils.isNetworkAvailable(appContext)) {
                    // Each connectivity change with a network queues one upload pass; the
                    // uploading flag keeps passes from overlapping.
                    handler.sendEmptyMessage(LogManager.MSG_UPLOAD_PENDING);
                }
            }
        }
    }
}
