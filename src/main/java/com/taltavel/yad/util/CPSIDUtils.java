/*
 * Gathers channel ids and install data for event reports. CPS ids come from CpsIdImplAd. The gdt,
 * jrtt and ks ids come from the first line of same-named app assets, and the install time and
 * flags come from private SharedPreferences. The asset readers go through
 * AppUtils.getAppContext(), so AppUtils must be given a context first.
 */
package com.taltavel.yad.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvano.adsdk.cps.CpsIdImplAd;
import com.taltavel.yad.core.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Channel ids and the SDK's saved flags. The CPS id itself is CpsIdImplAd's.
 */
public class CPSIDUtils {
    public static String getCpsId(Context context, boolean isGetBizId) {
        return CpsIdImplAd.getInstance().getCpsId(context, isGetBizId);
    }

    public static String getCpsId() {
        return CpsIdImplAd.getInstance().getCpsId(AppUtils.getAppContext());
    }

    public static int getGdtCpsId() {
        // An asset holding "110\n" gives 110, since readLine strips the newline. A missing asset
        // or text such as "x" gives 0, because the empty string and non-numbers both fail to
        // parse.
        return parseInt(readAssetFirstLine("gdt_cps"));
    }

    public static int getJrttCpsId() {
        return parseInt(readAssetFirstLine("jrtt_cps"));
    }

    public static String getKuaiShouCpsId() {
        return readAssetFirstLine("ks_cps");
    }

    /**
     * Install time in seconds, saved on first call.
     */
    public static String getInstallAt(Context context) {
        // An empty value means the install time has not been saved yet. Once a value is stored,
        // later calls return it unchanged.
        String installAt = prefs(context, Config.YAD_DATA_PATH).getString(Config.YAD_INSTALL_DATE, "");
        if (installAt.isEmpty()) {
            // Seconds, not milliseconds: 5000 ms becomes "5". Integer division drops the
            // remainder.
            installAt = String.valueOf(System.currentTimeMillis() / 1000);
            createSaveString(context, Config.YAD_DATA_PATH, Config.YAD_INSTALL_DATE, installAt);
        }
        return installAt;
    }

    public static boolean getBoolean(Context context, String preferencesName, String key) {
        return prefs(context, preferencesName).getBoolean(key, false);
    }

    public static boolean createSaveBoolean(Context context, String preferencesName, String key, boolean value) {
        // commit writes synchronously and returns whether the write succeeded, so the caller can
        // check the result.
        return prefs(context, preferencesName).edit().putBoolean(key, value).commit();
    }

    public static boolean createSaveString(Context context, String preferencesName, String key, String value) {
        return CpsIdImplAd.getInstance().createSaveString(context, preferencesName, key, value);
    }

    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The first line of the app's asset, "" when it is missing or empty.
     */
    private static String readAssetFirstLine(String asset) {
        // try-with-resources closes the reader on every path. Only the first line is read, so
        // later lines in the asset are ignored.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(AppUtils.getAppContext().getAssets().open(asset)))) {
            String line = reader.readLine();
            return line == null ? "" : line;
        } catch (IOException e) {
            return "";
        }
    }

    private static int parseInt(String value) {
        try {
            // trim lets " 12 " parse as 12. The value is never null here, because
            // readAssetFirstLine returns "" rather than null.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
