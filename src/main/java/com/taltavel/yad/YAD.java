/*
 * Provides the static entry point of an event reporting SDK for games. init validates its
 * arguments, may switch HTTP debug logging on, initializes EventCollectorCore and keeps its
 * instance in a static field. It also starts a one-time background request asking a server whether
 * this device is new. Every event method calls ensureInit first, so init must have completed
 * before any of them or they throw IllegalStateException. Each event method then checks its
 * required arguments and logs and returns when one is missing or negative; otherwise it forwards
 * the call to the core, and the ulink method first decodes a Base64 JSON payload from a custom
 * link.
 */
package com.taltavel.yad;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.taltavel.yad.core.Config;
import com.taltavel.yad.core.EventCollectorCore;
import com.taltavel.yad.core.HttpHelper;
import com.taltavel.yad.core.RequestBuilder;
import com.taltavel.yad.model.ClickInfo;
import com.taltavel.yad.model.ExitCustom;
import com.taltavel.yad.model.Identity;
import com.taltavel.yad.model.Pay;
import com.taltavel.yad.model.ThirdpartyAd;
import com.taltavel.yad.util.CPSIDUtils;
import com.taltavel.yad.util.IDUtils;
import com.taltavel.yad.util.MiscUtils;
import com.taltavel.yad.util.URLUtils;
import com.elvano.android.framework.JsonUtils;
import com.elvano.android.framework.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class YAD {
    private static final String TAG = "YAD";

    /**
     * Assigned only as the last step of init, so if core initialization throws it stays null and
     * ensureInit keeps rejecting calls.
     */
    private static EventCollectorCore eventCollectorCore;
    /**
     * One Gson instance is reused for parsing every ulink payload.
     */
    private static Gson gson = new Gson();

    /**
     * Called first by every public event method; unlike the argument checks that follow it, it
     * throws rather than logging.
     */
    private static void ensureInit() {
        if (eventCollectorCore == null) {
            throw new IllegalStateException("YAD isn't initialized!");
        }
    }

    /**
     * 是否启用调试模式
     */
    public enum Debug {
        /**
         * getValue returns 1 for DEBUG and 0 for FORMAL.
         */
        DEBUG(1),
        FORMAL(0);

        private Debug(int n) {
            this.nValue = n;
        }

        public int getValue() {
            return nValue;
        }

        /**
         * The -1 initializer runs before the constructor body, so each constant ends up holding
         * its constructor argument instead.
         */
        private Integer nValue = -1;
    };

    /**
     * 平台ID
     */
    public enum PlatformID {
        /**
         * INVALID holds -1 and the four platforms hold 1 through 4.
         */
        INVALID(-1),
        INLAND_PAGEGAME(1),
        INLAND_PHONEGAME(2),
        OVERSEAS_PAGEGAME(3),
        OVERSEAS_PHONEGAME(4);

        private PlatformID(int n) {
            this.nValue = n;
        }

        public int getValue() {
            return nValue;
        }

        private Integer nValue = -1;
    };

    /**
     * 初始化YAD
     *
     * @param context 上下文
     * @param gameId 游戏ID
     * @param channelId 渠道ID
     * @param appKey 应用Key
     * @param appSecret 应用密钥
     * @param platformId 平台ID
     * @param isDebug 是否启用调试
     * <br/>
     *     发布前务必使用FORMAL以关闭调试。
     */
    public static void init(Context context, Integer gameId,
                            Integer channelId,String appKey,
                            String appSecret,
                            PlatformID platformId, Debug isDebug,
                            String userId, String userName){

        // channelId, userId and userName are not checked, so null values for them pass straight to
        // the core.
        if (context == null || gameId == null
                || MiscUtils.isEmpty(appKey) || MiscUtils.isEmpty(appSecret) || platformId == null || isDebug == null) {
            throw new IllegalArgumentException("Invalid init parameters!");
        }

        // The flag is only ever set to true here; FORMAL leaves it unchanged, so a debug state
        // turned on earlier persists.
        if (Debug.DEBUG == isDebug) {
            HttpHelper.DEBUG = true;
        }

        // 控制调试日志。
        initAdLog(context);

        // 调用核心类的初始化接口
        EventCollectorCore.init(context, gameId, channelId, appKey, appSecret,
                                platformId, isDebug, userId, userName);
        // 初始化新设备判断
        initNewDeviceCheck(context, gameId);

        // 获取事件收集核心实例
        eventCollectorCore = EventCollectorCore.getInstance();
    }

    /**
     * 创建发送JSON的POST连接。
     *
     * @throws IOException
     */
    private static HttpURLConnection createConnection(String urlHost) throws IOException {

        // Returns an unconnected POST request set up for JSON with 5-second connect and read
        // timeouts; the caller must write the body before asking for the response code.
        URL url = new URL(urlHost);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setRequestProperty("Accept", "application/json");

        return connection;
    }

    /**
     * 是否是角色的新设备
     */
    private static void initNewDeviceCheck(Context context, Integer gameId){

        // Both identifiers are read on the calling thread, before the cached-result check.
        String fingerprintId = IDUtils.getFingerprintId(context);
        String clientId = IDUtils.getYzId(context);

        // 保存文件中，表示有过判断结果，不进行二次触发，一次有效。
        if (CPSIDUtils.getBoolean(context, Config.YAD_DATA_PATH, Config.YAD_NEW_DEVICES_ID_OBTAINED)){
            // The obtained flag is written only after a response with code 0, so failed or
            // rejected requests are retried on the next init.
            Log.d(TAG, "initNewDeviceCheck，以获取过结果，此次不进行二次获取");
            return;
        }
        // The request runs on a new thread so init returns at once; its result reaches the app
        // only through the saved preference, never as a return value.
        new Thread(() -> {
            HttpURLConnection connection = null;
            BufferedReader br = null;
            try {
                connection = createConnection(RequestBuilder.getNewDeviceCheckUrlHost());
                // The body looks like {"client_id":..., "fingerprint_id":..., "game_id":42}.
                final JSONObject requestJson = new JSONObject();
                requestJson.put("client_id", clientId);
                requestJson.put("fingerprint_id", fingerprintId);
                requestJson.put("game_id", gameId);
                OutputStream os = connection.getOutputStream();
                os.write(requestJson.toString().getBytes(StandardCharsets.UTF_8));
                os.close();
                // 获取响应
                InputStream inputStream;
                // Asking for the response code sends the request; non-200 bodies are read from the
                // error stream, which can be null and then ends in the catch block below.
                int code = connection.getResponseCode();
                if (code == 200) {
                    inputStream = connection.getInputStream();
                } else {
                    inputStream = connection.getErrorStream();
                }

                br = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                br.close();

                String result = response.toString();
                Log.d(TAG, "initNewDeviceCheck: " + result);
                // A response such as {"code":0,"data":{"res":true}} stores true for the new-device
                // flag and marks the check as done; any other code stores false without marking
                // it.
                JSONObject jsonObject = JsonUtils.parseObject(result);
                int res = jsonObject.getIntValue("code");
                if (res == 0) {
                    JSONObject obj = jsonObject.getJSONObject("data");
                    boolean isNewDevice = obj.getBoolean("res");
                    CPSIDUtils.createSaveBoolean(context, Config.YAD_DATA_PATH, Config.YAD_IS_NEW_DEVICES_ID, isNewDevice);
                    CPSIDUtils.createSaveBoolean(context, Config.YAD_DATA_PATH, Config.YAD_NEW_DEVICES_ID_OBTAINED, true);
                    Log.d(TAG, "initNewDeviceCheck：请求成功，boolean：" + isNewDevice);
                } else {
                    CPSIDUtils.createSaveBoolean(context, Config.YAD_DATA_PATH, Config.YAD_IS_NEW_DEVICES_ID, false);
                    Log.d(TAG, "initNewDeviceCheck: 请求失败");
                }
            } catch (Exception e) {
                // Any failure, including parse errors or a missing data object, records the device
                // as not new and leaves the obtained flag unset.
                CPSIDUtils.createSaveBoolean(context, Config.YAD_DATA_PATH, Config.YAD_IS_NEW_DEVICES_ID, false);
                e.printStackTrace();
            } finally {
                // br is closed again here in case an exception skipped the earlier close; closing
                // an already closed BufferedReader has no effect.
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                    }
                }
                // disconnect releases the connection whether or not the request succeeded.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();

    }

    /**
     * 控制调试日志。
     */
    private static void initAdLog(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c = null;
        try {
            //logcontrol调试信息读取
            Uri logcontrol = Uri.parse("content://" + "com.elvano.bcore.control" + "/info/" + 1);
            c = contentResolver.query(logcontrol, null, null, null, null);
            if (c != null && c.getCount() > 0) { // 在bcore有
                String log = null;
                // Only the first row is read; if the log column is absent getColumnIndex returns
                // -1 and getString throws, which the catch below logs.
                if (c.moveToNext()) {
                    log = c.getString(c.getColumnIndex("bcore_log"));
                }
                Log.i("initAdLog", "ad logcontrol info: " + log);
                // Any value containing "all", such as "all" or "net,all", turns HTTP debug logging
                // on; nothing here turns it off.
                if (!TextUtils.isEmpty(log) && log.contains("all")) { //bcore_log:all 控制所有接口是否打印返回数据
                    HttpHelper.DEBUG = true;
                }
            }
        } catch (Exception e) {
            Log.w("读取外部控制数据","init client log Exception: " + e.toString());
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * 以FORMAL模式初始化SDK
     */
    public static void init(Context context, Integer gameId,
                            Integer channelId,
                            String appKey, String appSecret,
                            PlatformID platformId,
                            String userId, String userName) {
        // Delegates to the full init with debugging set to FORMAL.
        init(context, gameId,
                channelId, appKey, appSecret,
                platformId,
                YAD.Debug.FORMAL,
                userId, userName) ;
    }

    /**
     * 以默认密钥、国内手游平台和FORMAL模式初始化SDK
     */
    public static void init(Context context, Integer gameId,
                            Integer channelId,
                            String appKey,
                            String userId, String userName) {
        // Supplies a fixed secret string and the inland phone-game platform with debugging off;
        // appKey must still be non-empty to pass validation.
        init(context, gameId,
                channelId, appKey, "YOUR_APP_SECRET",
                PlatformID.INLAND_PHONEGAME,
                Debug.FORMAL,
                userId, userName);
    }

    /**
     *
     * 【注意：】发布前务必使用FORMAL以关闭调试。
     */
    public static void init(Context context, Integer gameId,
                            Integer channelId,
                            String appKey, Debug isDebug,
                            String userId, String userName) {
        // Same defaults as the previous overload, but the caller chooses the debug mode.
        init(context, gameId,
                channelId, appKey, "YOUR_APP_SECRET",
                PlatformID.INLAND_PHONEGAME,
                isDebug, userId, userName);
    }


    // 事件相关接口封装。

    /**
     * SDK销毁。<br/>
     * 执行SDK资源的回收，所有功能模块相关的回收。
     */
    public static void finish() {
        ensureInit();

        // The static instance stays set after finish, so later event calls still pass ensureInit
        // and reach the core.
        eventCollectorCore.finish();
    }

    /**
     * 游戏进入前台(或第一次打开)
     */
    public static void openEvent(Object context) {
        ensureInit();

        // context is typed Object and passed through without any check.
        eventCollectorCore.openEvent(context);
    }

    /**
     * 注册事件
     *
     * @param identity 用户信息，必须。
     */
    public static void registerEvent(Identity identity, Object context) {
        ensureInit();
        // A missing identity is logged and the event dropped instead of thrown, so the caller gets
        // no signal beyond the log.
        if(identity == null){
            Log.e(TAG,"identity should not be null!");
            return;
        }

        eventCollectorCore.registerEvent(identity, context);
    }

    /**
     * 激活事件
     *
     * @param identity 用户信息，必须。
     */
    public static void activeEvent(Identity identity, Object context) {
        ensureInit();
        if(identity == null){
            Log.e(TAG,"identity should not be null!");
            return;
        }

        eventCollectorCore.activeEvent(identity, context);
    }

    /**
     * 登录事件
     *
     * @param identity 用户信息，必须。
     */
    public static void loginEvent(Identity identity, Object context) {
        ensureInit();
        if(identity == null){
            Log.e(TAG,"identity should not be null!");
            return;
        }

        eventCollectorCore.loginEvent(identity, context);
    }

    /**
     * 升级事件
     *
     * @param identity 用户信息，必须。
     */
    public static void levelEvent(Identity identity, Object context) {
        ensureInit();
        if(identity == null){
            Log.e(TAG,"identity should not be null!");
            return;
        }

        eventCollectorCore.levelEvent(identity, context);
    }

    /**
     * 充值事件
     *
     * @param identity 用户信息，必须。
     * @param payinfo 充值信息，必须。
     */
    public static void payEvent(Identity identity, Pay payinfo, Object context) {
        ensureInit();
        // identity is checked before payinfo, so when both are null only the identity message is
        // logged.
        if(identity == null){
            Log.e(TAG,"identity should not be null!");
            return;
        }
        if(payinfo == null){
            Log.e(TAG,"payinfo should not be null!");
            return;
        }

        eventCollectorCore.payEvent(identity, payinfo, context);
    }

    /**
     * 发送自定义事件
     *
     * @param event 事件名，必须。
     * @param identity 用户信息，必须。
     */
    public static void sendCustom(String event, Identity identity, Object context) {
        ensureInit();
        // TextUtils.isEmpty rejects both null and the empty string as an event name.
        if(TextUtils.isEmpty(event)){
            Log.e(TAG,"event should not be null!");
            return;
        }
        if(identity == null){
            Log.e(TAG,"identity should not be null!");
            return;
        }

        eventCollectorCore.sendCustom(event, identity, context);
    }

    /**
     * 退出事件
     *
     * @param identity 用户信息，必须。
     */
    public static void exitEvent(Identity identity, ExitCustom context) {
        ensureInit();
        if(identity == null){
            Log.e(TAG,"identity should not be null!");
            return;
        }

        // The ExitCustom argument is forwarded as-is without a null check; only identity is
        // required.
        eventCollectorCore.exitEvent(identity, context);
    }

    /**
     * 第三方平台广告点击。
     *
     * @param identity 用户信息，必须。
     * @param context ad_show_time和thirdparty_ad_id两个字段必须正确提供。
     */
    public static void adclickEvent(Identity identity, ThirdpartyAd context, Object obj) {
        ensureInit();
        if(identity == null){
            Log.e(TAG,"identity should not be null!");
            return;
        }
        if(context == null){
            Log.e(TAG,"thirdpartyad should not be null!");
            return;
        }
        // The ad id must be non-empty and ad_show_time non-null and at least 0, so 0 is accepted
        // while -1 is rejected.
        if(TextUtils.isEmpty(context.thirdparty_ad_id)
                || context.ad_show_time == null || context.ad_show_time< 0){
            Log.e(TAG, "adclickEvent, Invalid parameters! " +
                    "thirdparty_ad_id: " + context.thirdparty_ad_id + ", " +
                    "ad_show_time: " + context.ad_show_time);

            return;
        }

        eventCollectorCore.adclickEvent(identity, context, obj);
    }

    /**
     * 第三方平台广告显示。
     *
     * @param identity 用户信息，必须。
     * @param context thirdparty_ad_id、ad_show_time、ad_view_time和is_finished四个字段必须正确提供。
     */
    public static void adviewEvent(Identity identity, ThirdpartyAd context, Object obj) {
        ensureInit();
        if(identity == null){
            Log.e(TAG,"identity should not be null!");
            return;
        }
        if(context == null){
            Log.e(TAG,"thirdpartyad should not be null!");
            return;
        }
        // All four fields get the same test; for example ad_view_time 0 and is_finished 0 pass,
        // but a null is_finished fails even when the other three are valid.
        if(TextUtils.isEmpty(context.thirdparty_ad_id)
                || context.ad_show_time == null || context.ad_show_time< 0
                || context.ad_view_time == null || context.ad_view_time< 0
                || context.is_finished == null || context.is_finished< 0){
            Log.e(TAG, "adviewEvent, Invalid parameters! " +
                    "thirdparty_ad_id: " + context.thirdparty_ad_id + ", " +
                    "ad_show_time: " + context.ad_show_time + ", " +
                    "ad_view_time: " + context.ad_view_time + ", " +
                    "is_finished: " + context.is_finished);

            return;
        }

        eventCollectorCore.adviewEvent(identity, context, obj);
    }

    /**
     * 发送内部点击事件。
     *
     * @param identity 用户信息，必须。
     * @param context click_event、click_pos_x和click_pos_y三个字段必须正确提供。
     */
    public static void appclickEvent(Identity identity, ClickInfo context, Object obj) {
        ensureInit();
        if(identity == null){
            Log.e(TAG,"identity should not be null!");
            return;
        }
        if(context == null){
            Log.e(TAG,"clickinfo should not be null!");
            return;
        }
        // Coordinates must be non-null and not negative, so position (0, 0) is valid.
        if (TextUtils.isEmpty(context.click_event)
                || context.click_pos_x == null || context.click_pos_x < 0
                || context.click_pos_y == null || context.click_pos_y < 0) {
            Log.e(TAG, "appclickEvent, Invalid parameters! " +
                    "click_event: " + context.click_event + ", " +
                    "click_pos_x: " + context.click_pos_x + ", " +
                    "click_pos_y: " + context.click_pos_y);

            return;
        }

        eventCollectorCore.appclickEvent(identity, context, obj);
    }

    /**
     * ulink点击事件。
     *
     * @param ulinkInfo 以mlink://开头的链接，其data参数为Base64编码的JSON。
     */
    public static void ulinkclickEvent(String ulinkInfo, Object obj) {
        ensureInit();
        if(TextUtils.isEmpty(ulinkInfo)){
            Log.e(TAG,"ulinkinfo should not be null!");
            return;
        }

        Map<String, String> mapInfos;

        try {
            // ulink链接须以mlink://开头
            if(!ulinkInfo.startsWith("mlink://")){
                throw new Exception();
            }
            // 把mlink://替换成http://，以便按URL解析出data参数。
            String httpUrl = ulinkInfo.replaceFirst("mlink://", "http://");
            mapInfos = URLUtils.splitQuery(new URL(httpUrl));
        }catch (Exception e) {
            Log.e(TAG, "invalid ulink: " + ulinkInfo);
            return;
        }

        // A link with no data parameter, or an empty one, is rejected.
        String strData = mapInfos.get("data");
        if(TextUtils.isEmpty(strData)) {
            Log.e(TAG, "'data' parameter of ulink is invalid: " + strData);
            return;
        }

        // 在JSON末尾追加is_success字段，标记点击成功。
        final String is_success = ", \"is_success\":true}";

        try {
            // Invalid Base64, an empty decoded payload (substring with end index -1) and malformed
            // JSON all throw in this block and are caught below.
            strData = new String(Base64.decode(strData, Base64.NO_WRAP));
            strData = strData.substring(0, strData.length() - 1) + is_success;
            // Parsing into Object.class makes Gson build a Map for a JSON object, and that parsed
            // value is what is forwarded.
            obj = gson.fromJson(strData, Object.class);
        }catch (Exception e){
            Log.e(TAG, "'data' of ulink is not valid json: " + strData);
            return;
        }

        // The parsed payload is passed as the first argument and null as the second.
        eventCollectorCore.ulinkclickEvent(obj, null);
    };
}
