/*
 * Static helpers that read device and app facts through an Android Context and classify account
 * strings. Each Context-based helper catches any exception and returns a neutral value (empty
 * string, 0 or false) instead of throwing it.
 */
package com.yy.udbauth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class SdkUtils {
    public static String getDeviceId(Context context) {
        try {
            // Any failure in the lookup, a null context included, yields an empty string.
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The kind of account name: 1 for a mobile number (11 digits starting with 1), 2 for an e-mail
     * address, 3 for any other all-digit id, 0 for anything else, empty and null included.
     */
    public static int getUserType(String account) {
        if (account == null || account.length() <= 0) {
            return 0;
        }
        // This runs before the all-digit rule, so 13800138000 gives 1 while 23800138000 and the
        // 12-digit 138001380001 fall through to 3; matches needs the whole string to fit.
        if (account.matches("1\\d{10}")) {
            return 1;
        }
        // Any string holding an @ counts as e-mail, even 123@456.
        if (account.contains("@")) {
            return 2;
        }
        if (account.matches("\\d+")) {
            return 3;
        }
        return 0;
    }

    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // A null versionName, or a missing package caught below, both give an empty string.
            return version == null ? "" : version;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 1 for China Mobile, 2 for China Unicom, 3 for China Telecom, 0 for any other operator or no
     * SIM.
     */
    public static int getCarrierType(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm.getSimOperator();
            if (operator == null) {
                return 0;
            }
            switch (operator) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
                return 1;
            case "46001":
            case "46006":
            case "46009":
                return 2;
            case "46003":
            case "46005":
            case "46011":
                return 3;
            default:
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // No active network (null info) and one not yet connected both give false.
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }
}
