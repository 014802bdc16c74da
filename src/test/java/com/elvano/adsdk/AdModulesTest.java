/*
 * Robolectric tests for CpsIdImplAd and TtImplAd, two singleton ad modules. Before each test, both
 * singletons are reset by reflection, the consent flag Constants.isCheckPA and the
 * GBCommonSDK.TOLD call record are cleared, and an activity is built. The CPS tests write APK-like
 * zips and asset packs to disk, so the id lookup has a real sourceDir and assets to read. They
 * check where the id comes from and that it reaches yad_data only after consent. The TT tests read
 * TOLD to see which calls reached GBCommonSDK.
 */
package com.elvano.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.bytedance.ttgame.tob.common.host.api.GBCommonSDK;
import com.elvano.adsdk.cps.CpsIdImplAd;
import com.elvano.adsdk.tt.TtImplAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AdModulesTest {
    /**
     * Init info whose extr object carries the channel platform that init later reports as
     * channel=tt_ch.
     */
    private static final String TT_INFO = "{\"extr\":{\"channel_platform\":\"tt_ch\"}}";

    private Activity activity;
    /**
     * The yad_data preferences, where the saved CPS id and the new-device flag are read back.
     */
    private SharedPreferences yadData;

    @Before
    public void setUp() throws Exception {
        // Reset before the activity is built, so no singleton keeps a context or a cached id from
        // an earlier test.
        resetModules();
        // Every test starts without consent; tests that need it set the flag themselves.
        Constants.isCheckPA = false;
        GBCommonSDK.TOLD.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        yadData = activity.getSharedPreferences("yad_data", 0);
    }

    /** The modules are singletons that keep their state, and look the CPS id up once. */
    private static void resetModules() throws Exception {
        // Any static field whose type is the module class itself is treated as its singleton
        // holder and nulled, whatever its name. Other static state in the modules is left as it
        // is.
        for (Class<?> module : new Class<?>[]{CpsIdImplAd.class, TtImplAd.class}) {
            for (Field field : module.getDeclaredFields()) {
                if (field.getType() == module) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /**
     * An APK-like zip, with an optional entry, zip comment and signing-block channel, installed as
     * the app's sourceDir.
     */
    private void installApk(String entry, String comment, String v2Channel) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Without a named entry, classes.dex is written, so the zip still has one entry, and
            // that entry carries no channel.
            zip.putNextEntry(new ZipEntry(entry == null ? "classes.dex" : entry));
            zip.closeEntry();
            if (comment != null) {
                zip.setComment(comment);
            }
        }
        byte[] apk = bytes.toByteArray();
        if (v2Channel != null) {
            // The end-of-central-directory record is 22 bytes plus the comment, so it starts that
            // many bytes from the end. Using comment.length() as a byte count holds only because
            // the test comments are ASCII.
            int eocd = apk.length - 22 - (comment == null ? 0 : comment.length());
            apk = withSigningBlock(apk, eocd, v2Channel.getBytes(StandardCharsets.UTF_8));
        }
        File file = File.createTempFile("app", ".apk");
        Files.write(file.toPath(), apk);
        // Points the app's sourceDir at the zip, so code that reads the installed APK reads this
        // file.
        activity.getApplicationInfo().sourceDir = file.getPath();
    }

    /** Puts an APK Signing Block holding the channel pair before the central directory. */
    private static byte[] withSigningBlock(byte[] zip, int eocd, byte[] channel) {
        ByteBuffer in = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 16 of the end-of-central-directory record holds the central directory's start
        // offset.
        int centralDir = in.getInt(eocd + 16);
        // One ID-value pair: an 8-byte pair length, a 4-byte id and the channel bytes.
        int pairsLength = 8 + 4 + channel.length;
        // The block is its leading 8-byte size, the pairs, a trailing 8-byte size and the 16-byte
        // magic.
        ByteBuffer block = ByteBuffer.allocate(8 + pairsLength + 24).order(ByteOrder.LITTLE_ENDIAN);
        // Both size fields count everything after the leading size, which is the pairs plus 24.
        // For "v2chan" that is 18 + 24 = 42, with a pair length of 4 + 6 = 10.
        block.putLong(pairsLength + 24).putLong(4 + channel.length).putInt(0x881155ff).put(channel)
                .putLong(pairsLength + 24).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer out = ByteBuffer.allocate(zip.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        // The block goes right before the central directory, so the central directory and the EOCD
        // record move down by the block's length.
        out.put(zip, 0, centralDir).put(block.array()).put(zip, centralDir, zip.length - centralDir);
        // The moved central directory is found through this EOCD field, so its offset grows by the
        // block size. For "v2chan" the block is 50 bytes, so the offset grows by 50.
        out.putInt(eocd + block.capacity() + 16, centralDir + block.capacity());
        return out.array();
    }

    private void addAsset(String name, String text) throws Exception {
        // The assets go into a separate zip under assets/, which is added to the activity's
        // AssetManager as one more asset path.
        File file = File.createTempFile("assets", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
            zip.putNextEntry(new ZipEntry("assets/" + name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        // addAssetPath is hidden API, so it is called by reflection.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(activity.getAssets(), file.getPath());
    }

    private String trackCpsId() throws Exception {
        // Resetting first makes each call start a fresh CpsIdImplAd, since the module looks the
        // CPS id up only once.
        resetModules();
        CpsIdImplAd cps = CpsIdImplAd.getInstance();
        cps.appOnCreate(activity.getApplication(), "{}");
        cps.init(activity, "{}");
        cps.track("ad_login", null);
        // Null means the id was never written.
        return yadData.getString("yad_cps_id", null);
    }

    @Test
    public void cpsIdIsSavedOnlyAfterConsent() throws Exception {
        installApk("META-INF/cps_123", null, null);
        // Before consent, track saves nothing, even though the APK carries a cps_123 entry.
        assertEquals(null, trackCpsId());
        Constants.isCheckPA = true;
        // Once consent is given, the META-INF/cps_123 entry yields the id "123".
        assertEquals("123", trackCpsId());
    }

    @Test
    public void cpsIdIsSavedWhenTrackedBeforeInit() throws Exception {
        installApk("META-INF/cps_123", null, null);
        Constants.isCheckPA = true;
        CpsIdImplAd cps = CpsIdImplAd.getInstance();
        cps.appOnCreate(activity.getApplication(), "{}");
        // Tracking right after appOnCreate, with no init call, still saves the id.
        cps.track("ad_login", null);
        assertEquals("123", yadData.getString("yad_cps_id", null));
    }

    @Test
    public void cpsIdFallsBackFromSigningBlockToCommentToAsset() throws Exception {
        Constants.isCheckPA = true;
        // Each step removes the preferred source. The signing-block channel beats the zip comment,
        // the comment beats the yz_cps asset, and only the asset's first line counts.
        installApk(null, "v1chan", "v2chan");
        assertEquals("v2chan", trackCpsId());
        installApk(null, "v1chan", null);
        assertEquals("v1chan", trackCpsId());
        installApk(null, null, null);
        addAsset("yz_cps", "555\nignored");
        assertEquals("555", trackCpsId());
    }

    private List<String> told(String prefix) {
        List<String> calls = new ArrayList<>();
        // Iterated under TOLD's lock, so entries added by other threads cannot disturb the loop.
        synchronized (GBCommonSDK.TOLD) {
            for (String call : GBCommonSDK.TOLD) {
                if (call.startsWith(prefix)) {
                    calls.add(call);
                }
            }
        }
        return calls;
    }

    private static Map<String, String> info(String... pairs) {
        Map<String, String> info = new HashMap<>();
        // Takes keys and values in turn. An odd count throws on the last key, which has no value.
        for (int i = 0; i < pairs.length; i += 2) {
            info.put(pairs[i], pairs[i + 1]);
        }
        return info;
    }

    @Test
    public void ttReportsNothingBeforeConsent() {
        TtImplAd tt = TtImplAd.getInstance();
        tt.appOnCreate(activity.getApplication(), TT_INFO);
        // appOnCreate reports to GBCommonSDK even before consent.
        assertEquals(1, told("onCreate " + activity.getPackageName()).size());
        tt.init(activity, TT_INFO);
        tt.track("ad_login", info("osdk_user_id", "u1"));
        // That single onCreate call is all TOLD holds, because init and track report nothing
        // without consent.
        assertEquals(1, GBCommonSDK.TOLD.size());
    }

    @Test
    public void ttReportsGameEventsAfterConsent() {
        Constants.isCheckPA = true;
        TtImplAd tt = TtImplAd.getInstance();
        tt.appOnCreate(activity.getApplication(), TT_INFO);
        tt.init(activity, TT_INFO);
        // This second createrole has no roleId and does not reach TOLD. The assertion below finds
        // only the first one.
        tt.track("ad_createrole", info("osdk_user_id", "u1", "roleId", "r1"));
        tt.track("ad_createrole", info("osdk_user_id", "u1"));
        // The key "productId " has a trailing space, yet the pay line still shows productId=p1.
        tt.track("ad_pay", info("osdk_user_id", "u1", "roleId", "r1", "amount", "6", "productId ", "p1", "orderId", "o1"));
        // This pay and the next lack a user, role and order, and neither appears in TOLD.
        tt.track("ad_pay", info("amount", "6.00"));
        tt.track("ad_pay", info("amount", ""));
        tt.track("ad_register", info("osdk_user_id", "u1"));
        tt.track("ad_login", info("osdk_user_id", "u1"));

        assertTrue(told("init channel=tt_ch").size() > 0);
        assertEquals(List.of("onRoleRegister userId=u1 roleId=r1"), told("onRoleRegister"));
        assertEquals(List.of("onPay userId=u1 roleId=r1 orderId=o1 amount=6 productId=p1 productName=null extra="), told("onPay"));
        assertEquals(List.of("onAccountRegister userId=u1"), told("onAccountRegister"));
        // The login line ends in a time that varies from run to run, so only its prefix is
        // matched.
        assertEquals(1, told("onAccountLogin userId=u1 time=").size());
    }

    @Test
    public void ttSkipsInitWithoutExtr() {
        Constants.isCheckPA = true;
        TtImplAd tt = TtImplAd.getInstance();
        // Info without an extr object makes init skip GBCommonSDK's init and log "TtImplAd
        // checkPAInit Exception!". Tracking still reports afterwards.
        tt.init(activity, "{\"appid\":1}");
        tt.track("ad_register", info("osdk_user_id", "u1"));
        assertTrue(told("init").isEmpty());
        assertEquals(1, told("onAccountRegister userId=u1").size());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TtImplAd")) {
            logged |= item.msg.equals("TtImplAd checkPAInit Exception!");
        }
        assertTrue(logged);
    }

    @Test
    public void ttReportsActivationOnlyForNewDevice() {
        TtImplAd tt = TtImplAd.getInstance();
        tt.init(activity, TT_INFO);
        // Without yad_is_new_devices_id set, onActive reports nothing.
        tt.onActive(null);
        assertTrue(told("onGameActive").isEmpty());
        yadData.edit().putBoolean("yad_is_new_devices_id", true).commit();
        // With the flag set, one onGameActive is reported and the flag is stored as false, so the
        // third call adds nothing.
        tt.onActive(null);
        assertEquals(1, told("onGameActive").size());
        assertFalse(yadData.getBoolean("yad_is_new_devices_id", true));
        tt.onActive(null);
        assertEquals(1, told("onGameActive").size());
    }
}
