// Stand-in for ByteDance's game SDK, an ad and attribution service that can't be had here. It
// talks to no server: it records what it is told, in TOLD, so a test or the example can show it.
package com.bytedance.ttgame.tob.common.host.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.bytedance.ttgame.tob.common.host.api.callback.InitCallback;
import com.bytedance.ttgame.tob.common.host.api.config.InitConfig;
import com.bytedance.ttgame.tob.optional.datalink.api.DataLinkReportService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GBCommonSDK {
    private static final String TAG = "GBCommonSDK";

    /**
     * Every call made to the SDK, with its values, in order.
     */
    public static final List<String> TOLD = Collections.synchronizedList(new ArrayList<>());

    private static volatile boolean initialized = false;

    public static void onCreate(Context context) {
        report("onCreate " + context.getPackageName());
    }

    public static void setGameActivity(Activity activity) {
        report("setGameActivity " + activity);
    }

    /**
     * Succeeds with an activity and a package channel, and answers through the callback.
     */
    public static void init(Activity activity, InitCallback callback, InitConfig config) {
        report("init channel=" + config.getPackageChannel());
        if (activity == null || config.getPackageChannel() == null || config.getPackageChannel().isEmpty()) {
            callback.onFailed(-1, "activity and package channel are required");
            return;
        }
        initialized = true;
        callback.onSuccess();
    }

    public static <T> T getService(Class<T> service) {
        Object impl = DataLinkReportService.getInstance();
        return service.isInstance(impl) ? service.cast(impl) : null;
    }

    public static void handleOpenURL(String url) {
        report("handleOpenURL " + url);
    }

    /**
     * Logs and records one call; answers whether the SDK was initialised.
     */
    public static boolean report(String call) {
        Log.d(TAG, call);
        TOLD.add(call);
        return initialized;
    }
}
