/*
 * Assembles the event payloads the SDK uploads. A singleton created once through init captures
 * game parameters, channel IDs and static device data at construction. Each build method then
 * wraps one event name, an optional identity and an optional custom payload into an EventData
 * carrying a fresh device snapshot, and buildEvent supplies the Event envelope that RequestBuilder
 * fills. OAID, user agent, IMEI and store-specific install fields are re-read on every build, and
 * network type and IP are refreshed first unless Config.TESTING is set. Login and exit events
 * share a last-login time guarded by a lock.
 */
package com.taltavel.yad.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.taltavel.yad.YAD;
import com.taltavel.yad.model.ClickInfo;
import com.taltavel.yad.model.Device;
import com.taltavel.yad.model.Event;
import com.taltavel.yad.model.EventData;
import com.taltavel.yad.model.ExitCustom;
import com.taltavel.yad.model.Identity;
import com.taltavel.yad.model.Operate;
import com.taltavel.yad.model.Pay;
import com.taltavel.yad.model.ThirdpartyAd;
import com.taltavel.yad.util.AppUtils;
import com.taltavel.yad.util.CPSIDUtils;
import com.taltavel.yad.util.DebugUtils;
import com.taltavel.yad.util.IDUtils;
import com.taltavel.yad.util.MiscUtils;
import com.taltavel.yad.util.NetworkUtils;
import com.taltavel.yad.util.SystemUtils;

import java.util.Locale;

public class EventBuilder {
    private Context appContext;

    /**
     * Read from CPSIDUtils at construction and sent unchanged in every Device.
     */
    private String installAt;
    /**
     * Shared instance read by getInstance. init(Context, ...) refuses to replace it, while the
     * testing init() overwrites it without a check.
     */
    private static EventBuilder instance;

    private Integer nGameID = -1;
    private String strBizid = "0";
    private Integer nOpID = -1;
    private String strGameVersion = "";
    private String strKey = "";
    private Integer nPlatformId = -1;
    private String strDebug = "";
    private String strIP = "";
    private String strNetworkType = "";
    private String strPackageName = "";
    private String strIMEI = "";
    private String strOaid = "";
    private String strYZid = "";
    private String fingerprintId = "";
    private String clientId = "";
    private String strUA = "";
    private String strAndroidID = "";
    private String strDeviceName = "";//DeviceName
    private String strDeviceType = "";
    private String strOSVersion = "";
    private String strOperator = "";//SIM卡运营商名字
    private String strOperatorCode = "";//SIM卡运营商代码
    private String strLanguage = "";
    private String strFactory = "";
    private String strModel = "";
    private int nWidth = -1;
    private int nHeight = -1;
    /**
     * Channel identifiers are resolved once in the constructor and copied unchanged into every
     * Device.
     */
    private String strCpsId = "0";
    private int nGdtCpsId = 0; // gdt cpsid
    private int nJrttCpsId = 0; // jrtt cpsid
    private String strKuaishouCpsId = ""; // 快手 cpsid

    /**
     * Fixed at 2 and sent in every Event envelope.
     */
    private int nAppType = 2;
    /**
     * Guards lLastLogin so that buildLogin and buildExit, possibly on different threads, see a
     * consistent value.
     */
    private final Object mLastLoginLock = new Object();
    /**
     * Static, and set by init(Context, ...) before the instance exists. Only one exact store value
     * makes buildEventDevice read the store-specific fields.
     */
    private static String extraType = ""; //第三方应用商店类型, 如 huawei

    /*
        appContext ： 应用程序上下文
     */
    public EventBuilder(Context appContext, Integer nGameID,
                        Integer nOpID, String strGameVersion, String strKey, YAD.PlatformID id, YAD.Debug debug) {
        // Validation runs before any field is assigned. appContext and nOpID are not checked here.
        if(nGameID == null || MiscUtils.isEmpty(strGameVersion) || MiscUtils.isEmpty(strKey) || id == null || debug == null) {
            throw new IllegalArgumentException("gameid: "+nGameID+" version: "+strGameVersion+" key: "+strKey+"platformid: "+id+" debug: "+debug);
        }
        // Most lookups below use AppUtils.getAppContext() rather than this argument, so that
        // global context must already be available when the constructor runs.
        this.appContext = appContext;
        this.nGameID = nGameID;
        // strBizid comes from the two-argument getCpsId, while strCpsId below uses the no-argument
        // overload, so the two fields are kept separate.
        this.strBizid = CPSIDUtils.getCpsId(AppUtils.getAppContext(), true);
        this.nOpID = nOpID;
        this.strGameVersion = strGameVersion;
        this.strKey = strKey;
        this.nPlatformId = id.getValue();
        // Stored as the string form of the enum's numeric value.
        this.strDebug = "" + debug.getValue();
        this.strPackageName = IDUtils.getPackageName(AppUtils.getAppContext());
        this.strIMEI = IDUtils.getIMEI();
        // Only the static oaid is set here. strOaid stays empty until buildEventDevice reads the
        // value again.
        oaid = IDUtils.getOaid(AppUtils.getAppContext());
        this.installAt = CPSIDUtils.getInstallAt(AppUtils.getAppContext());
        this.strAndroidID = IDUtils.getAndroidID();
        this.strDeviceName = IDUtils.getMODEL();
        this.strDeviceType = "android";
        this.strOSVersion = IDUtils.getOSVersionInfo();
        this.strOperator = NetworkUtils.getSIMOperatorName();
        this.strOperatorCode = NetworkUtils.getSIMOperatorCode();
        this.strLanguage = Locale.getDefault().getDisplayLanguage();
        this.nWidth = SystemUtils.getScreenWidthPixel(AppUtils.getAppContext());
        this.nHeight = SystemUtils.getScreenHeightPixel(AppUtils.getAppContext());
        //获取渠道号，并将其存入本地
        this.strCpsId = CPSIDUtils.getCpsId();
        // Persists the channel ID under YAD_DATA_PATH / YAD_CPS_ID through the appContext
        // argument, not the global context.
        CPSIDUtils.createSaveString(appContext, Config.YAD_DATA_PATH, Config.YAD_CPS_ID, strCpsId);
        this.nGdtCpsId = CPSIDUtils.getGdtCpsId();
        this.nJrttCpsId = CPSIDUtils.getJrttCpsId();
        this.strKuaishouCpsId = CPSIDUtils.getKuaiShouCpsId();
        this.strModel = IDUtils.getDEVICE(); // getDEVICE
        this.strFactory = IDUtils.getMANUFACTURER(); // getMANUFACTURER
    }

    /**
     * Test-only: throws unless Config.TESTING is set, and replaces any existing instance with one
     * built from fixed values.
     */
    public static synchronized void init() {//只执行这一步是没有通过init(Context)的
        Config.ensureTesting();

        instance = new EventBuilder(1, 2, "123", "APP_KEY_PLACEHOLDER",YAD.PlatformID.INLAND_PHONEGAME, YAD.Debug.DEBUG);
    }

    /**
     * Test-only constructor that fills every device field with fixed values, including network
     * type and IP, which buildFillEventData leaves untouched while TESTING is true. installAt
     * still comes from CPSIDUtils, and strBizid keeps its default "0".
     */
    public EventBuilder(Integer nGameID, Integer nOpID, String strGameVersion, String strKey,YAD.PlatformID id, YAD.Debug debug) {
        Config.ensureTesting();

        this.nGameID = nGameID;
        this.nOpID = nOpID;
        this.strGameVersion = strGameVersion;
        this.strKey = strKey;
        this.nPlatformId = id.getValue();
        this.strDebug = "" + debug.getValue();
        this.strPackageName = "packagetest";

        this.strIMEI = "BB1D5C25-D824-4797-96D8-820F0404899A";
        this.installAt = CPSIDUtils.getInstallAt(AppUtils.getAppContext());
        this.strOaid = "97faffef-fff7-af49-d725-d5f6b373e565";
        this.strYZid = "97faffef-fff7-af49-d725-d5f6b373e565";
        this.strUA = "Mozilla/5.0 (Linux; Android 10; Pixel 2 Build/QP1A.190711.020; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/85.0.4183.81 Mobile Safari/537.36";
        this.strAndroidID = "androididtest";
        this.strDeviceName = "devicetest";
        this.strDeviceType = "android";
        this.strOSVersion = "5.1";
        this.strOperator = "chinaMobile";//SIM卡运营商名字
        this.strOperatorCode = "operatorcodetest";//SIM卡运营商代码
        this.strLanguage = "zh-Hans-CN";
        this.nWidth = 1000;
        this.nHeight = 800;
        this.strCpsId = "11049";
        this.nGdtCpsId = 110110;
        this.nJrttCpsId = 110120;
        this.strKuaishouCpsId = "0";

        this.strNetworkType = "wifi";
        this.strIP = "192.168.0.1";
    }

    /**
     * 获取oaid: read at init and again on each event build.
     */
    public static String getOaid() {
        // Null until the real constructor or a buildEventDevice call has assigned it.
        return oaid;
    }

    private static String oaid;

    public static synchronized void init(Context context, Integer nGameID, Integer nOpID,
                                         String strGameVersion, String strKey,
                                         YAD.PlatformID id, YAD.Debug debug, String type) {
        // extraType is stored before the already-initialized check, so a rejected second call
        // still changes it.
        extraType = type;
        DebugUtils.println("extraType = " + extraType + " ,type = " + type);
        if(instance != null) {
            throw new IllegalAccessError("EventBuilder has already been initialized!");
        }
        // Keeps the application context rather than the caller's context.
        instance = new EventBuilder(context.getApplicationContext(), nGameID, nOpID, strGameVersion, strKey, id, debug);
    }

    public static EventBuilder getInstance() {
        // Throws IllegalAccessError, an Error rather than an Exception, before init.
        // RequestBuilder calls this method for every envelope.
        if(instance == null) {
            throw new IllegalAccessError("EventBuilder has not been initialized!");
        }
        return instance;
    }

    /**
     * Any mobile type maps to cell and WIFI to wifi; any other type gives an empty string. A null
     * type leaves the previous value in place.
     */
    void updateNetworkInfo() {
        // The IP is overwritten on every call, even when the type lookup returns null.
        strIP = NetworkUtils.getIPAddress(true);
        NetworkUtils.NetworkType nt = NetworkUtils.getNetworkType();
        if(nt != null) {
            switch (nt) {
                case MOBILE_2G: case MOBILE_3G: case MOBILE_4G: case MOBILE_5G: strNetworkType = "cell"; break;
                case WIFI: strNetworkType = "wifi"; break;
                default: strNetworkType = ""; break;
            }
        }
    }

    /**
     * Builds the envelope stamped with the current time in milliseconds, unlike the seconds used
     * in EventData. It holds the game and key fields shared by all records, and RequestBuilder
     * adds records to it through addData.
     */
    Event buildEvent() {
        return new Event(System.currentTimeMillis(),
                nGameID,
                strBizid,
                nOpID,
                strGameVersion,
                strKey,
                nAppType,
                strPackageName,
                nPlatformId,
                strDebug);
    }

    private EventData buildEventData(String strEventUUID, String strEventID, long nEventTimestamp) {
        // The UUID arrives as null from buildFillEventData, and the IP is whatever the last
        // updateNetworkInfo stored.
        return new EventData(strEventUUID, strEventID, nEventTimestamp, strIP);
    }

    private Device buildEventDevice() {
        // Each call re-reads identifiers and writes them into instance fields and the static oaid
        // as a side effect, so the fields keep the last build's values.
        oaid = strOaid = IDUtils.getOaid(AppUtils.getAppContext());

        strYZid = IDUtils.getYzId(AppUtils.getAppContext());

        //指纹id
        fingerprintId = IDUtils.getFingerprintId(AppUtils.getAppContext());

        // Read by a second getYzId call, so it matches strYZid unless the stored value changes
        // between the two calls.
        clientId = IDUtils.getYzId(AppUtils.getAppContext());
        // The user agent is read only when android.webkit.PacProcessor can be loaded; otherwise it
        // is sent as an empty string.
        if (isClassAvailable("android.webkit.PacProcessor")) {
            Log.d("EventBuilder", "buildEventDevice: 包含 PacProcessor");
            strUA = IDUtils.getWebUserAgent(AppUtils.getAppContext());
        } else {
            Log.d("EventBuilder", "buildEventDevice: 不包含 PacProcessor");
            strUA = "";
        }


        strIMEI = IDUtils.getIMEI();
        strAndroidID = IDUtils.getAndroidID();
        // Only that one store type fills the five store fields. Every other type, including empty,
        // sends them as empty strings rather than null.
        if(!TextUtils.isEmpty(extraType) && "huawei".equals(extraType)) {
            hwEnterAgTime = IDUtils.getHwEnterAgTime(AppUtils.getAppContext());
            hwInstalledFinishTime = IDUtils.getHwInstalledFinishTime(AppUtils.getAppContext());
            hwStartDownloadTime = IDUtils.getHwStartDownloadTime(AppUtils.getAppContext());
            hwTrackid = IDUtils.getHwTrackid(AppUtils.getAppContext());
            hwReferrerEx = IDUtils.getHwReferrerEx(AppUtils.getAppContext());
        } else {
            hwEnterAgTime = "";
            hwInstalledFinishTime = "";
            hwStartDownloadTime = "";
            hwTrackid = "";
            hwReferrerEx = "";
        }

        // The first two arguments are passed as null, and the argument order must match the Device
        // constructor exactly.
        return new Device(null, null, strIMEI, strOaid, strYZid, strUA, strAndroidID, strDeviceName, strDeviceType, strFactory, strModel, strOSVersion, strNetworkType, strOperator, strOperatorCode, strLanguage, nWidth, nHeight, strCpsId, installAt, fingerprintId, clientId,
                hwEnterAgTime,hwInstalledFinishTime,hwStartDownloadTime,hwTrackid,hwReferrerEx,
                nGdtCpsId,nJrttCpsId,strKuaishouCpsId);
    }


    /**
     *判断是否包含指定类
     */
    public static boolean isClassAvailable(String className) {
        // Any Exception from Class.forName yields false. Errors such as LinkageError are not
        // caught and still propagate.
        try {
            Class.forName(className);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Public, and sends no identity. The object argument becomes the custom payload.
     */
    public EventData buildOpen(Object obj) {
        return buildFillEventData(EventType.OPEN, null, obj);
    }

    EventData buildRegister(Identity identity, Object pr) {
        return buildFillEventData(EventType.REGISTER, identity, pr);
    }

    EventData buildActive(Identity identity, Object pr) {
        return buildFillEventData(EventType.ACTIVE, identity, pr);
    }

    EventData buildLogin(Identity identity, Object pr) {
        synchronized (mLastLoginLock) {
            // Records the login time in milliseconds so the next buildExit can report it.
            lLastLogin = System.currentTimeMillis();
        }

        return buildFillEventData(EventType.LOGIN, identity, pr);
    }

    EventData buildLevel(Identity identity, Object pr) {
        return buildFillEventData(EventType.LEVEL, identity, pr);
    }

    EventData buildRecharge(Identity identity, Pay pay, Object pr) {
        EventData evData = buildFillEventData(EventType.RECHARGE, identity, pr);
        // The payment is attached after the shared fill, so it does not depend on refreshInfo.
        evData.setPay(pay);
        return evData;
    }

    EventData buildExit(Identity identity, ExitCustom custom) {
        synchronized (mLastLoginLock) {
            // A null custom gets a new ExitCustom, so last_login can always be written.
            if (custom == null) {
                custom = new ExitCustom();
            }

            // Copies and then clears the time under the lock, so one login feeds at most one exit.
            // Without a preceding login, last_login is null.
            custom.last_login = lLastLogin;
            lLastLogin = null;
        }

        return buildFillEventData(EventType.EXIT, identity, custom);
    }

    EventData buildAdClick(Identity identity, ThirdpartyAd adinfo, Object pr) {
        EventData evData = buildFillEventData(EventType.AD_CLICK, identity, pr);
        evData.setThirdpartyAd(adinfo);
        return evData;
    }

    EventData buildAdView(Identity identity, ThirdpartyAd adinfo, Object pr) {
        EventData evData = buildFillEventData(EventType.AD_VIEW, identity, pr);
        evData.setThirdpartyAd(adinfo);
        return evData;
    }

    EventData buildAppClick(Identity identity, ClickInfo clickInfo, Object pr) {
        EventData evData = buildFillEventData(EventType.APP_CLICK, identity, pr);
        evData.setClickInfo(clickInfo);
        return evData;
    }

    EventData buildUlinkClick(Object unlinkInfo, Object pr) {
        EventData evData = buildFillEventData(EventType.ULINK_CLICK, null, pr);
        evData.setUnlinkInfo(unlinkInfo);
        return evData;
    }

    EventData buildCustom(String strEventName, Identity identity, Object pr) {
        // The caller's name is used directly as the event ID, and EventType.CUSTOM is not applied
        // here.
        return buildFillEventData(strEventName, identity, pr);
    }

    private void refreshInfo() {
        updateNetworkInfo();
    }

    private EventData buildFillEventData(EventType type, Identity identity, Object pr) {
        // Converts the enum to its ID string and delegates to the shared builder.
        return buildFillEventData(type.getEID(), identity, pr);
    }

    private EventData buildFillEventData(String strEventName, Identity identity, Object pr) {
        // Skipped in testing so the fixed network type and IP from the test constructor are kept.
        if (!Config.TESTING) {
            refreshInfo();
        }
        //将13位的时间戳 转为 10位的时间戳
        EventData evData = buildEventData(null, strEventName, System.currentTimeMillis() / 1000);
        DebugUtils.println("13位时间:"+System.currentTimeMillis());
        evData.setDevice(buildEventDevice());
        // A null identity or payload leaves the field unset instead of writing null.
        if (identity != null) evData.setIdentity(identity);
        if (pr != null) evData.setPr(pr);

        fillOperateData(evData);

        return evData;
    }

    private void fillOperateData(EventData evData) {
        // Every operate value is sent as zero.
        Operate operate = new Operate(0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        evData.setOperate(operate);
    }

    private String hwEnterAgTime;
    private String hwInstalledFinishTime;
    private String hwStartDownloadTime;
    private String hwTrackid;
    private String hwReferrerEx;

    /**
     * Boxed, so null means no login has been recorded since the last exit.
     */
    private Long lLastLogin;
    /**
     * 事件枚举
     */
    private enum EventType {
        // 1 open
        OPEN("open"),
        // 2
        REGISTER("register"),
        // 3
        ACTIVE("active"),
        // 4
        LOGIN("login"),
        // 5
        LEVEL("level"),
        // 6
        RECHARGE("recharge"),
        // 7
        EXIT("exit"),
        // 8
        AD_CLICK("ad_click"),
        // 9
        AD_VIEW("ad_view"),
        // 10
        APP_CLICK("app_click"),
        // 11
        ULINK_CLICK("ulink_click"),
        // 12
        CUSTOM("custom");

        private String strEID;

        EventType(String strEID) {
            this.strEID = strEID;
        }

        String getEID() {
            return strEID;
        }
    }
}
