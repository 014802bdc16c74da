/*
 * Collects the device and install identifiers that go into event reports. Build fields and system
 * settings are read on every call. The YZ id and the fingerprint are computed once and cached in
 * private SharedPreferences, so they stay stable across launches. The OAID is only read from
 * preferences and never written here. The five Hw getters share one query against AppGallery's
 * content provider, each taking a different column. Every getter falls back to "" rather than
 * null.
 */
package com.taltavel.yad.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

import com.taltavel.yad.core.Config;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Device and install identifiers. The no-argument getters read through AppUtils.getAppContext().
 */
public class IDUtils {
    /**
     * Queried with this app's package name as the selection argument, so the provider answers for
     * this package only.
     */
    private static final Uri HW_REFERRER_URI = Uri.parse("content://com.huawei.appmarket.commondata/item/5");

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * The TelephonyManager id where this app may read it, else "".
     */
    public static String getIMEI() {
        try {
            TelephonyManager tm = (TelephonyManager) AppUtils.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Without the phone-state permission, getImei throws a SecurityException, which is
            // caught below and turned into "".
            String imei = tm.getImei();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getAndroidID() {
        String id = Settings.Secure.getString(AppUtils.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getMODEL() {
        return Build.MODEL;
    }

    public static String getDEVICE() {
        return Build.DEVICE;
    }

    public static String getMANUFACTURER() {
        return Build.MANUFACTURER;
    }

    public static String getOSVersionInfo() {
        return Build.VERSION.RELEASE;
    }

    public static String getWebUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }

    public static String getOaid(Context context) {
        // Returns "" until some other code stores an OAID under Config.YZID_OAID. This class only
        // reads it.
        return prefs(context, Config.YZ_OAID_SP_PATH).getString(Config.YZID_OAID, "");
    }

    /**
     * A random UUID, stored on first call and returned from then on.
     */
    public static String getYzId(Context context) {
        SharedPreferences sp = prefs(context, Config.YZID_SP_PATH);
        String id = sp.getString(Config.YZID_DATE, "");
        // Empty means no id is stored yet. The new UUID is committed synchronously before it is
        // returned, so a second call, even right away, gets the same id.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            sp.edit().putString(Config.YZID_DATE, id).commit();
        }
        return id;
    }

    /**
     * MD5 hex of the Android id, manufacturer, model and device, stored on first call.
     */
    public static String getFingerprintId(Context context) {
        SharedPreferences sp = prefs(context, Config.FINGERPRINT_SP_PATH);
        String id = sp.getString(Config.KEY_FINGERPRINT_ID, "");
        if (id.isEmpty()) {
            // The four strings are joined with no separator. A null Build field enters as "null",
            // and an unreadable Android id adds nothing, since getAndroidID maps null to "".
            id = md5Hex(getAndroidID() + getMANUFACTURER() + getMODEL() + getDEVICE());
            // The id is stored on the first call, so it keeps that value even if the Android id or
            // model later changes.
            sp.edit().putString(Config.KEY_FINGERPRINT_ID, id).commit();
        }
        return id;
    }

    public static String getHwReferrerEx(Context context) {
        // Column positions in the provider's row: 0 is the referrer, 1 the enter time, 2 the
        // install-finished time, 3 the download-start time and 4 the track id.
        return queryHwReferrer(context, 0);
    }

    public static String getHwEnterAgTime(Context context) {
        return queryHwReferrer(context, 1);
    }

    public static String getHwInstalledFinishTime(Context context) {
        return queryHwReferrer(context, 2);
    }

    public static String getHwStartDownloadTime(Context context) {
        return queryHwReferrer(context, 3);
    }

    public static String getHwTrackid(Context context) {
        return queryHwReferrer(context, 4);
    }

    /**
     * One column of the first row that AppGallery's provider gives for this package; "" when
     * there is none.
     */
    private static String queryHwReferrer(Context context, int column) {
        try (Cursor cursor = context.getContentResolver().query(HW_REFERRER_URI, null, null,
                new String[]{context.getPackageName()}, null)) {
            // moveToFirst fails on an empty cursor, and the bound check stops a short row from
            // being read past its end. Both cases, and a null cursor, fall through to "".
            if (cursor != null && cursor.moveToFirst() && column < cursor.getColumnCount()) {
                String value = cursor.getString(column);
                return value == null ? "" : value;
            }
        } catch (Exception e) {
            // AppGallery is missing or refused the query.
        }
        return "";
    }

    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static String md5Hex(String text) {
        try {
            // An MD5 digest is 16 bytes, so the result is a 32-character lowercase hex string.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x formats each signed byte as unsigned and padded to two digits: -1 becomes
                // "ff" and 10 becomes "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected to run. If it
            // does, the exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
