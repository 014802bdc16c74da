/*
 * Holds process-wide settings for event sending: the delay before resending after a network error,
 * a testing switch that gates test-only code paths, storage file names and keys for stored IDs,
 * sender counts, and the maximum number of event records bundled into one request.
 */
package com.taltavel.yad.core;

import java.util.concurrent.TimeUnit;

public class Config {
    /**
     * This value is in seconds, because sleepAfterSendError passes it to TimeUnit.SECONDS, so 600
     * means a ten-minute pause.
     */
    public static int BADNETWORK_RESEND_DELAY = 600;

    /**
     * When false, ensureTesting throws, which blocks the test-only EventBuilder constructor and
     * init(). When true, EventBuilder skips its network refresh before each build.
     */
    public static boolean TESTING = false;

    /**
     * YAD_DATA_PATH 存储的数据的文件
     * YAD_CPS_ID cpsid
     * YAD_INSTALL_DATE 安装时间
     * YAD_IS_NEW_DEVICES_ID 是否是新设备
     * YAD_IS_FIRST_INSTALL 是否是第一次安装
     * YAD_NEW_DEVICES_ID_OBTAINED 是否请求过 新设备
     */
    public static String YAD_DATA_PATH = "yad_data";

    public static String YAD_CPS_ID = "yad_cps_id";

    public static String YAD_INSTALL_DATE = "yad_install_date";

    public static String YAD_IS_NEW_DEVICES_ID = "yad_is_new_devices_id";

    public static String YAD_IS_FIRST_INSTALL = "yad_is_first_install";

    public static String YAD_NEW_DEVICES_ID_OBTAINED = "yad_new_devices_id_obtained";

    /**
     * id 记录存储path
     */
    public static String YZID_SP_PATH = "yzid_sp_name";

    /**
     * yzid 的 key
     */
    public static String YZID_DATE = "elvano_id";

    /**
     * oaid 的 key
     */
    public static String YZID_OAID = "elvano_oaid";

    /**
     * oaid 的文件名
     */
    public static String YZ_OAID_SP_PATH = "yz_oaid_sp_name";

    /**
     * 存储 指纹id 的文件
     */
    public static final String FINGERPRINT_SP_PATH = "collect_sp_name";
    /**
     * 指纹id的 key
     */
    public static final String KEY_FINGERPRINT_ID = "fingerprint_id";

    public static int DROPREQUEST_ERRORSENTCOUNT = 2;

    public static String SDK_VERSION = "2.0.0";

    public static final int REQUESTSENDER_COUNT = 3;
    public static final int QUEUEFILESENDER_COUNT = 1;

    /**
     * Upper bound on EventData entries per Event in RequestBuilder.buildEventCollect(List). It is
     * used there as a divisor, so a value of zero would throw ArithmeticException.
     */
    public static int MAX_BUNDLE_DATA_SIZE = 5;

    /**
     * Guard for test-only entry points: throws IllegalAccessError unless TESTING is set.
     */
    public static void ensureTesting() {
        if(!TESTING) {
            throw new IllegalAccessError("only valid during testing!");
        }
    }

    /**
     * Blocks the calling thread for BADNETWORK_RESEND_DELAY seconds, and an interruption reaches
     * the caller as InterruptedException.
     */
    public static void sleepAfterSendError() throws InterruptedException {
        TimeUnit.SECONDS.sleep(Config.BADNETWORK_RESEND_DELAY);
    }
}
