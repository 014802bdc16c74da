/*
 * Runs YAD end to end under Robolectric. It points RequestBuilder's collector and device-check
 * hosts at a local CollectorServer, sets the package version and an APK path, then initialises YAD
 * and fires open, login, pay and exit events. It waits for the resulting uploads and prints each
 * item, then polls the YAD preferences until the device check has stored its answer. After
 * stopping YAD and the server, it grants privacy consent and drives the two ad modules through
 * appOnCreate, init and track, printing the saved CPS id and every call recorded in
 * GBCommonSDK.TOLD.
 */
package com.taltavel.yad.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import com.bytedance.ttgame.tob.common.host.api.GBCommonSDK;
import com.elvano.adsdk.Constants;
import com.elvano.adsdk.cps.CpsIdImplAd;
import com.elvano.adsdk.tt.TtImplAd;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taltavel.yad.YAD;
import com.taltavel.yad.core.Config;
import com.taltavel.yad.core.RequestBuilder;
import com.taltavel.yad.model.Identity;
import com.taltavel.yad.model.Pay;
import com.taltavel.yad.server.CollectorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The game's part, on Robolectric as the Android host: YAD's events to the collector stand-in,
 * then the ad modules as the maker's host drives them. Run it with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class YadExample {
    @Test
    public void run() throws Exception {
        CollectorServer server = new CollectorServer();
        // Both are static fields of RequestBuilder, and they are set before YAD.init so that no
        // request can go out before they point at the local server.
        RequestBuilder.EVENTCOLLECTOR_HOST = server.host();
        RequestBuilder.NEW_DEVICE_CHECK_URL_HOST = server.deviceCheckUrl();
        Application app = RuntimeEnvironment.getApplication();
        // This is set before YAD.init because EventCollectorCore.init reads the version name once
        // and hands it to EventBuilder.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.0";
        // The app's APK, as the Android host gives it: its META-INF/cps_<id> entry is the CPS id.
        File apk = File.createTempFile("demo", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/cps_5201"));
            zip.closeEntry();
        }
        // sourceDir is where the app's own APK is found, so pointing it at the temp file makes
        // 5201 the cps_id expected in every uploaded device block.
        app.getApplicationInfo().sourceDir = apk.getPath();

        // This starts EventCollectorCore's sender threads. The calls below only queue events,
        // which are posted later on those threads, so the uploads have to be awaited.
        YAD.init(app, 1001, 1, "demo-key", "demo-secret", YAD.PlatformID.INLAND_PHONEGAME, YAD.Debug.FORMAL, "player-1", "Ann");
        Identity identity = new Identity();
        identity.user_id = "player-1";
        identity.role_id = "role-9";
        identity.role_name = "Knight";
        identity.server_id = "s1";
        identity.level = 12;
        Pay pay = new Pay();
        pay.order_id = "order-77";
        pay.amount = 600;
        pay.currency = "CNY";
        pay.product_id = "gems_60";
        pay.product_name = "60 gems";
        YAD.openEvent(null);
        YAD.loginEvent(identity, null);
        YAD.payEvent(identity, pay, null);
        YAD.exitEvent(identity, null);

        // The four events are each posted as their own request, so four uploads are awaited. Each
        // upload is one Event envelope whose data array holds the items.
        for (JsonObject upload : server.awaitUploads(4, 10000)) {
            for (JsonElement element : upload.getAsJsonArray("data")) {
                JsonObject item = element.getAsJsonObject();
                System.out.println("collector received " + item.get("event_id") + " for game " + upload.get("game_id")
                        + " (bizid=" + upload.get("bizid") + " cps_id=" + item.getAsJsonObject("device").get("cps_id") + ")"
                        + ": identity=" + item.get("identity") + " pay=" + item.get("pay") + " pr=" + item.get("pr"));
            }
        }
        // The device check runs apart from the event senders and only records its result in these
        // preferences.
        SharedPreferences yadData = app.getSharedPreferences(Config.YAD_DATA_PATH, 0);
        // The loop polls at most 500 times at 20 ms each, about ten seconds in all. If the answer
        // never arrives, the read below falls back to false.
        for (int i = 0; i < 500 && !yadData.contains(Config.YAD_NEW_DEVICES_ID_OBTAINED); ++i) {
            Thread.sleep(20);
        }
        System.out.println("device check says new device: " + yadData.getBoolean(Config.YAD_IS_NEW_DEVICES_ID, false));
        // finish interrupts the sender threads, so it comes only after the uploads have been
        // confirmed.
        YAD.finish();
        server.stop();

        // Consent is given before any ad module is created, as a host does once the user agrees.
        Constants.isCheckPA = true;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String adSdkInfo = "{\"extr\":{\"channel_platform\":\"demo_channel\"}}";
        Map<String, String> eventInfo = new HashMap<>();
        eventInfo.put("osdk_user_id", "player-1");
        // Each module is a singleton and is driven in the host's order: appOnCreate with the
        // application, then init with an activity, then track.
        CpsIdImplAd cps = CpsIdImplAd.getInstance();
        cps.appOnCreate(app, adSdkInfo);
        cps.init(activity, adSdkInfo);
        cps.track("ad_login", eventInfo);
        TtImplAd tt = TtImplAd.getInstance();
        tt.appOnCreate(app, adSdkInfo);
        tt.init(activity, adSdkInfo);
        tt.track("ad_login", eventInfo);
        // The CPS id is read back from the same YAD preferences, and null is printed when nothing
        // was saved.
        System.out.println("CPS id saved: \"" + yadData.getString(Config.YAD_CPS_ID, null) + "\"");
        for (String call : GBCommonSDK.TOLD) {
            System.out.println("ByteDance SDK was told: " + call);
        }
    }
}
