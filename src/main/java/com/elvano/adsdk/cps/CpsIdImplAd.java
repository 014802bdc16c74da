/*
 * Works out a channel id for the installed APK and saves it to SharedPreferences once the user has
 * accepted the privacy terms. appOnCreate and init store the context, activity and config string.
 * The first consented track call runs checkPAInit, which resolves the id and commits it under
 * "yad_cps_id" in "yad_data". The id is looked up in this order: the cached mCpsId, a META-INF
 * entry name in the APK, the channel in the APK signature block (V2, then V1), and finally the
 * first line of the "yz_cps" asset. The META-INF and asset lookups cache what they find in mCpsId;
 * the signature-block result is not cached.
 */
package com.elvano.adsdk.cps;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.leon.channel.reader.ChannelReader;
import com.elvano.adsdk.Constants;
import com.elvano.adsdk.util.AdLog;
import com.elvano.bcore.module.ad.AdvertTemplate;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class CpsIdImplAd extends AdvertTemplate {
    private static CpsIdImplAd mCpsImplAd = null;
    private static String TAG = "CpsIdImplAd";
    private Activity act;
    private Context mContext;
    private String mAdSdkInfo;
    /**
     * Cache filled by the META-INF or asset lookup; once it is non-empty, every later lookup
     * returns it without opening the APK.
     */
    private String mCpsId;
    private JSONObject jsonData;
    /**
     * Set only after checkPAInit gets past its empty-config check, so track keeps retrying
     * checkPAInit until a config string is present.
     */
    private boolean isInit = false;

    private CpsIdImplAd() {
    }

    /**
     * Creates the single shared instance on the first call; the private constructor makes this the
     * only way to get one.
     */
    public static CpsIdImplAd getInstance() {
        if (mCpsImplAd == null) {
            mCpsImplAd = new CpsIdImplAd();
        }

        return mCpsImplAd;
    }

    /**
     * The context is kept even when adSdkInfo is empty, because lookups and the save fall back to
     * it when no activity has been set.
     */
    public void appOnCreate(Context context, String adSdkInfo) {
        super.appOnCreate(context, adSdkInfo);
        this.mContext = context;
        if (TextUtils.isEmpty(adSdkInfo)) {
            AdLog.e(TAG, "CpsImplAd appOnCreate Failure, adSdkInfo is null!");
            return;
        }
        this.mAdSdkInfo = adSdkInfo;
    }

    /**
     * The activity is stored even when adSdkInfo is empty, because every later lookup and the save
     * use it as their context; before init they use the context from appOnCreate.
     */
    public void init(final Activity activity, final String adSdkInfo) {
        this.act = activity;
        if (TextUtils.isEmpty(adSdkInfo)) {
            AdLog.d(TAG, "CpsImplAd init失败, adSdkInfo = " + adSdkInfo);
            return;
        }
        // A non-empty value here overwrites the one stored by appOnCreate.
        this.mAdSdkInfo = adSdkInfo;
        AdLog.d(TAG, "CpsImplAd init success");
    }

    /**
     * Does nothing, and leaves isInit false, unless appOnCreate or init stored a non-empty config
     * string.
     */
    public void checkPAInit() {
        if (TextUtils.isEmpty(mAdSdkInfo)) {
            AdLog.d(TAG, "CpsImplAd checkPAInit失败, mAdSdkInfo = " + mAdSdkInfo);
            return;
        }

        String cpsId = getCpsId();

        //把cpsId写入本地
        boolean cpsIdSave = createSaveString(act != null ? act : mContext, "yad_data", "yad_cps_id", cpsId);
        AdLog.d(TAG, "CpsId save:" + cpsIdSave);
        // Set even when the save failed, so the id is resolved and written at most once per
        // successful call.
        isInit = true;
    }

    public boolean createSaveString(Context context, String preferencesName, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        return editor.putString(key, value).commit();
    }

    /**
     * Example: with no META-INF entry and no signature channel, getCpsId(context) returns "", so
     * the asset is read; with no APK path it returns "0", which also triggers the asset read.
     */
    public String getCpsId() {
        Context context = act != null ? act : mContext;
        String cpsId = getCpsId(context);
        if (TextUtils.isEmpty(cpsId) || "0".equals(cpsId)) {
            cpsId = getYZCpsId(context);
        }
        return cpsId;
    }

    /**
     * 获取CPSID
     *
     * @param context
     */
    public String getCpsId(Context context) {
        return getCpsId(context, false);
    }

    /**
     * 获取CPSID
     *
     * @param context
     * @param isGetBizId 为true时只查内存和META-INF
     */
    public String getCpsId(Context context, boolean isGetBizId) {
        AdLog.d(TAG, "getCpsId -----start-----");

        String cpsId;
        //内存读取CPSID
        if (!TextUtils.isEmpty(mCpsId)) {
            AdLog.d(TAG, "getCpsId YZCpsId不为空 cpsId is " + mCpsId);
            return mCpsId;
        }

        //META-INF获取CPSID
        String metaCpsid = getMetaInfoCpsId(context);
        // getMetaInfoCpsId returns "0" both when no entry matches and when the APK can't be read,
        // so any other value counts as found.
        if (!"0".equals(metaCpsid)) {
            AdLog.d(TAG, "getCpsId metaInfoCpsId不为空 metaCpsId is " + metaCpsid);
            return metaCpsid;
        }

        //如果是获取bizId，直接返回
        if (isGetBizId) {
            AdLog.d(TAG, "getCpsId current is get bizid");
            return "";
        }
        cpsId = "0";

        String apkFilePath = getApkPath(context);
        AdLog.d(TAG, "getCpsId apkFilePath is " + apkFilePath);
        File apkFile = null;
        if(null != apkFilePath) {
            apkFile = new File(apkFilePath);
        }

        // "0" is returned only when no APK path is available.
        if (null == apkFile) {
            AdLog.d(TAG, "getCpsId apkFile is null return 0");
            return cpsId;
        }

        //读取签名块渠道信息
        String readerCpsId = readChannel(apkFile);

        AdLog.d(TAG, "getCpsId readerCpsId is {" + readerCpsId +  "}");
        // A null, empty or "0" signature-block value counts as absent.
        if (!(null == readerCpsId || readerCpsId.isEmpty()) && !"0".equals(readerCpsId)) {
            AdLog.d(TAG, "getCpsId readerCpsId不为空 readerCpsId is " + readerCpsId);
            return readerCpsId;
        }

        AdLog.d(TAG, "getCpsId -----end-----" + " return " + cpsId);
        // Returns the empty string here, which still makes getCpsId() fall back to the asset file.
        return "";
    }

    /**
     * A non-empty first line of the "yz_cps" asset is cached and returned. An empty line, an empty
     * file (readLine gives null) or any exception, such as a missing asset, ends with "0". The
     * finally block closes the reader on every path, including the returns inside the try.
     */
    private String getYZCpsId(Context context) {
        if (!TextUtils.isEmpty(mCpsId)) {
            AdLog.d(TAG, "getYZCpsId YZCpsId不为空");
            return mCpsId;
        }

        // 读取Asset文件
        String cpsId;
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(context.getAssets().open("yz_cps"));
            BufferedReader reader = new BufferedReader(inputStreamReader);
            cpsId = reader.readLine();
            if (!TextUtils.isEmpty(cpsId)) {
                mCpsId = cpsId;
                return mCpsId;
            } else {
                return "0";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        cpsId = "0";
        AdLog.d(TAG, "Assets getCpsId " + cpsId);
        return cpsId;
    }

    /**
     * 先读V2签名块渠道信息，读不到再读V1
     */
    public static String readChannel(File file) {
        String channel = ChannelReader.getChannelByV2(file);
        if (null == channel) {
            channel = ChannelReader.getChannelByV1(file);
        }
        return channel;
    }

    /**
     * 读取META文件，获取CPS渠道信息
     * @param context
     */
    private String getMetaInfoCpsId(Context context) {
        String cpsId;
        ZipFile zipFile = null;

        try {
            ApplicationInfo appInfo = context.getApplicationInfo();
            zipFile = new ZipFile(appInfo.sourceDir);

            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                String entryName = entries.nextElement().getName();
                if (entryName.contains("META-INF/cps_")) {
                    cpsId = entryName.replace("META-INF/cps_", "");
                    mCpsId = cpsId;
                    return cpsId;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the zip on every path; an exception from close is ignored.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                }
            }
        }
        cpsId = "0";
        AdLog.d(TAG, "META-INF getCpsId " + cpsId);
        return cpsId;
    }

    /**
     * Returns the APK path from ApplicationInfo.sourceDir, or null when it is unavailable or
     * reading it throws.
     */
    private static String getApkPath(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            if (applicationInfo == null) {
                return null;
            }

            return applicationInfo.sourceDir;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 游戏事件回调，用户已同意隐私协议时确保已初始化
     *
     * @param eventName 事件名称
     * @param eventInfo 事件参数
     */
    public void track(String eventName, Map<String, String> eventInfo) {
        // Without consent the call returns before any initialization is attempted.
        if(!Constants.isCheckPA) {
            AdLog.d(TAG, "CpsImplAd " + "广告在用户未同意用户隐私的情况下调用事件，广告异常" + ",eventId:" + eventName + "; eventInfo:" + eventInfo);
            return;
        }

        // The first consented event triggers initialization; the event itself is not reported by
        // this class.
        if (!isInit) {
            checkPAInit();
        }
    }

    /**
     * Lifecycle hooks overridden with no work.
     */
    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

}
