/*
 * Forwards game events to GBCommonSDK's data-link service once the user has accepted the privacy
 * terms. appOnCreate calls GBCommonSDK.onCreate when a config string is present, and init stores
 * the activity and config. The first consented track call runs checkPAInit, which parses the
 * config JSON, uses "extr.channel_platform" as the package channel and starts GBCommonSDK.init on
 * the stored activity. track maps role creation, payment, account registration and login to
 * IDataLinkService calls, using the user and role ids from the event map. onActive reports
 * activation once per device and then clears a flag in "yad_data".
 */
package com.elvano.adsdk.tt;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.bytedance.ttgame.tob.common.host.api.GBCommonSDK;
import com.bytedance.ttgame.tob.common.host.api.callback.InitCallback;
import com.bytedance.ttgame.tob.common.host.api.config.InitConfig;
import com.bytedance.ttgame.tob.optional.datalink.api.DataLinkReportService;
import com.bytedance.ttgame.tob.optional.datalink.api.IDataLinkService;
import com.elvano.adsdk.Constants;
import com.elvano.adsdk.util.AdLog;
import com.elvano.bcore.module.ad.AdvertTemplate;

import java.util.Map;

import org.json.JSONObject;

public class TtImplAd extends AdvertTemplate {
    private static TtImplAd adImpl = null;
    private static String TAG = "TtImplAd";
    private Activity act;
    private Context mContext;
    private String mAdSdkInfo;
    /**
     * Package channel read from the config's "extr.channel_platform" during checkPAInit.
     */
    private String mChannelPlatform;
    private JSONObject mJsonData;
    /**
     * Set once GBCommonSDK.init has been called, before its callback reports success or failure.
     * It stays false if parsing throws, so the next consented event retries.
     */
    private boolean isInit = false;

    private TtImplAd() {
    }

    public static TtImplAd getInstance() {
        if (adImpl == null) {
            adImpl = new TtImplAd();
        }

        return adImpl;
    }

    /**
     * GBCommonSDK.onCreate runs only when adSdkInfo is non-empty; an empty config skips SDK
     * creation entirely.
     */
    public void appOnCreate(Context context, String adSdkInfo) {
        super.appOnCreate(context, adSdkInfo);
        this.mContext = context;
        if (TextUtils.isEmpty(adSdkInfo)) {
            AdLog.e(TAG, "TtImplAd appOnCreate Failure, adSdkInfo is null!");
            return;
        }
        this.mAdSdkInfo = adSdkInfo;

        GBCommonSDK.onCreate(context);
    }

    public void init(final Activity activity, final String adSdkInfo) {
        this.act = activity;
        if (TextUtils.isEmpty(adSdkInfo)) {
            AdLog.e(TAG, "TtImplAd init adSdkInfo is null!");
            return;
        }

        this.mAdSdkInfo = adSdkInfo;
        AdLog.d(TAG, "TtImplAd init success");
    }

    /**
     * Both GBCommonSDK calls receive the activity stored by init, which is null if init has not
     * run. Example config: {"extr":{"channel_platform":"abc"}} gives packageChannel "abc". A
     * missing "extr" makes optJSONObject return null, and a missing key makes getString throw;
     * either way the catch below leaves isInit false.
     */
    public void checkPAInit() {
        if (TextUtils.isEmpty(mAdSdkInfo)) {
            AdLog.d(TAG, "TtImplAd checkPAInit失败, mAdSdkInfo = " + mAdSdkInfo);
            return;
        }

        try {
            GBCommonSDK.setGameActivity(act);

            mJsonData = new JSONObject(mAdSdkInfo);
            AdLog.d(TAG, "jsonData = " + mJsonData.toString());

            JSONObject extrObj = mJsonData.optJSONObject("extr");
            mChannelPlatform = extrObj.getString("channel_platform");

            InitConfig.Builder builder = new InitConfig.Builder().packageChannel(mChannelPlatform);
            InitConfig initConfig = builder.build();

            // 开始初始化
            GBCommonSDK.init(act, new InitCallback() {
                @Override
                public void onSuccess() {
                    AdLog.e(TAG, "TtImplAd 初始化成功");
                }

                @Override
                public void onFailed(int code, String message) {
                    AdLog.e(TAG, "TtImplAd 初始化失败: " + code + ", " + message);
                }
            }, initConfig);
            // The init result arrives asynchronously and is only logged, so a failed SDK init
            // still counts as initialized here.
            isInit = true;

        } catch (Exception e) {
            AdLog.e(TAG, "TtImplAd checkPAInit Exception!");
            e.printStackTrace();
        }
    }

    /**
     * 游戏中发生的各事件，广告sdk中进行上报统计。
     *
     * @param eventName 事件名称
     * @param eventInfo 事件参数
     */
    public void track(String eventName, Map<String, String> eventInfo) {
        if (!Constants.isCheckPA) {
            AdLog.d(TAG, "TtImplAd " + "广告在用户未同意用户隐私的情况下调用事件，广告异常" + ",eventId:" + eventName
                    + "; eventInfo:" + eventInfo);
            return;
        }

        if (!isInit) {
            checkPAInit();
        }

        // Both ids default to "" when the map is null or the key is absent; a key present with a
        // null value yields null.
        String roleId = "";
        if (eventInfo != null && eventInfo.containsKey("roleId")) {
            roleId = eventInfo.get("roleId");
        }

        String userId = "";
        if (eventInfo != null && eventInfo.containsKey("osdk_user_id")) {
            userId = eventInfo.get("osdk_user_id");
        }

        // Seconds since the epoch; only the login event uses it.
        long eventTime = System.currentTimeMillis() / 1000;
        AdLog.d(TAG, "eventId:" + eventName + "; eventInfo:" + eventInfo);

        /********************** 事件上报相关 ******************************/
        switch (eventName) {
            case "ad_createrole":
                // Role registration is reported only when roleId is non-empty; the log after the
                // branch runs either way.
                if (TextUtils.isEmpty(roleId)) {
                    AdLog.d(TAG, "调用抖音 " + eventName + " 事件失败，roleId  = " + roleId);
                } else {
                    boolean isSuccess = GBCommonSDK.getService(IDataLinkService.class).onRoleRegister(userId, roleId);
                    AdLog.d(TAG, "eventId:" + eventName + "，isSuccess:" + isSuccess);
                }

                AdLog.d(TAG, "eventId:" + eventName + "; GameReportHelper.onEventCreateGameRole, roleId = " + roleId);
                break;

            case "ad_pay":
                try {
                    String productName = null;
                    String productId = null;
                    String orderId = null;
                    String currency = "RMB";
                    int amount = 0;
                    if (eventInfo != null) {
                        // Each product and order field is looked up first under a key with a
                        // trailing space, then under the plain key; if both are absent the field
                        // stays null.
                        if (eventInfo.containsKey("productName ")) {
                            productName = eventInfo.get("productName ");
                        } else if (eventInfo.containsKey("productName")) {
                            productName = eventInfo.get("productName");
                        } else {
                            productName = null;
                        }
                        if (eventInfo.containsKey("productId ")) {
                            productId = eventInfo.get("productId ");
                        } else if (eventInfo.containsKey("productId")) {
                            productId = eventInfo.get("productId");
                        } else {
                            productId = null;
                        }

                        if (eventInfo.containsKey("orderId ")) {
                            orderId = eventInfo.get("orderId ");
                        } else if (eventInfo.containsKey("orderId")) {
                            orderId = eventInfo.get("orderId");
                        } else {
                            orderId = null;
                        }
                        // Defaults to "RMB" and is only logged; onPay does not receive a currency.
                        if (eventInfo.containsKey("currency") && !TextUtils.isEmpty(eventInfo.get("currency"))) {
                            currency = eventInfo.get("currency");
                        }

                        // A missing or empty amount gives 0. A non-integer such as "6.00" throws
                        // NumberFormatException, which the catch below turns into a log line with
                        // no report; "600" gives 600.
                        amount = Integer
                                .parseInt(TextUtils.isEmpty(eventInfo.get("amount")) ? "0" : eventInfo.get("amount"));
                    }

                    // Only exactly 0 is rejected; any other parsed amount is reported.
                    if (amount == 0) {
                        AdLog.d(TAG, "调用抖音 " + eventName + " 事件失败，支金额异常");
                    } else {
                        boolean isSuccess = GBCommonSDK.getService(IDataLinkService.class)
                                .onPay(userId, roleId, orderId, amount, productId, productName, "");
                        AdLog.d(TAG, "eventId:" + eventName + "，isSuccess:" + isSuccess);
                    }

                    AdLog.d(TAG, "eventId: " + eventName + " ;GameReportHelper.onEventPurchase, productName = "
                            + productName
                            + " ,productId = " + productId + " ,currency = " + currency + " ,amount = " + amount);
                } catch (Exception e) {
                    AdLog.d(TAG, "调用抖音 " + eventName + " 事件失败，参数解析异常");
                    e.printStackTrace();
                }

                break;

            case "ad_register":
                AdLog.d(TAG, "eventId:" + eventName + "; ActionUtils.onRegister");

                // Registration sends only userId, which may be "" when the map lacks
                // "osdk_user_id".
                boolean isRegisterSuccess = GBCommonSDK.getService(IDataLinkService.class)
                        .onAccountRegister(userId);
                AdLog.d(TAG, "eventId:" + eventName + "，isSuccess:" + isRegisterSuccess);
                break;

            case "ad_login":
                AdLog.d(TAG, "eventId:" + eventName + "; GameReportHelper.onEventLogin");
                // Login sends userId with the eventTime computed above, in seconds.
                boolean isSuccess = GBCommonSDK.getService(IDataLinkService.class)
                        .onAccountLogin(userId, eventTime);
                AdLog.d(TAG, "eventId:" + eventName + "，isSuccess:" + isSuccess);
                break;

            default:
                break;
        }
    }

    /**
     * 新设备时上报激活事件。
     */
    public void onActive(Map<String, Object> eventInfo) {
        SharedPreferences sharedPreferences = act.getSharedPreferences("yad_data", Context.MODE_PRIVATE);

        boolean isNewDevice = sharedPreferences.getBoolean("yad_is_new_devices_id", false);
        if (isNewDevice) {
            boolean onGameActive = DataLinkReportService.getInstance().onGameActive();
            AdLog.d(TAG, "eventId:onActive，游戏激活事件-结果：" + onGameActive);

            // 激活事件上报完成之后，修改标志位
            createSaveBoolean(act, "yad_data", "yad_is_new_devices_id", false);
            AdLog.d(TAG, "eventId:onActive，修改是否需要上报改为：" + false);
        } else {
            AdLog.d(TAG, "eventId:onActive，非新设备-不调用激活事件");
        }
    }

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    public boolean createSaveBoolean(Context context, String preferencesName, String key, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        return editor.putBoolean(key, value).commit();
    }

    /**
     * 将回流链接交给GBCommonSDK处理
     *
     * @param uri
     */
    private void handleOpenURL(Uri uri) {
        // A null uri is ignored; otherwise its string form is handed to GBCommonSDK.
        if (uri != null) {
            GBCommonSDK.handleOpenURL(uri.toString());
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
