/*
 * End-to-end Robolectric tests for the YAD event SDK. Each test points RequestBuilder's static
 * hosts at a fresh local CollectorServer and calls the public YAD API. It then polls the server's
 * uploads, the yad_data preferences or the log until the expected result appears or about ten
 * seconds pass. The tests cover init checks, the device-check flow, device fields drawn from
 * providers, assets, network state and preferences, each event's payload, rejected calls, offline
 * queueing with bundled resends, and shutdown.
 */
package com.taltavel.yad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taltavel.yad.core.Config;
import com.taltavel.yad.core.EventBuilder;
import com.taltavel.yad.core.HttpHelper;
import com.taltavel.yad.core.RequestBuilder;
import com.taltavel.yad.model.ClickInfo;
import com.taltavel.yad.model.ExitCustom;
import com.taltavel.yad.model.Identity;
import com.taltavel.yad.model.Pay;
import com.taltavel.yad.model.ThirdpartyAd;
import com.taltavel.yad.server.CollectorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YADTest {
    private CollectorServer server;
    private Context context;
    /**
     * Set by init, so tearDown calls YAD.finish only after a successful init.
     * finishStopsTheSenders clears it after finishing itself.
     */
    private boolean initialized;

    @Before
    public void setUp() throws Exception {
        server = new CollectorServer();
        // The hosts are static, so they must be set before init reads them. Each test gets a new
        // server on its own port.
        RequestBuilder.EVENTCOLLECTOR_HOST = server.host();
        RequestBuilder.NEW_DEVICE_CHECK_URL_HOST = server.deviceCheckUrl();
        // A resend delay of 1 keeps retries inside the tests' polling windows.
        // failedSendsAreResentInBundles raises it to 2.
        Config.BADNETWORK_RESEND_DELAY = 1;
        // DEBUG is static and some inits switch it on, so it is cleared before every test.
        HttpHelper.DEBUG = false;
        context = RuntimeEnvironment.getApplication();
        // Gives the package the versionName that every envelope is expected to carry as
        // game_version.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.2.3";
        resetEventBuilder();
    }

    /** EventBuilder keeps its instance from one test to the next; each test inits anew. */
    private static void resetEventBuilder() throws Exception {
        // The field is found by the name "instance", so this reset depends on EventBuilder keeping
        // that name.
        Field instance = EventBuilder.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        if (initialized) {
            // Finishing stops the SDK's sender threads before the server goes away.
            YAD.finish();
        }
        server.stop();
    }

    private void init(YAD.Debug debug) {
        // Full init with game id 42, op id 7, a key and secret, the inland platform, the given
        // debug mode and user u1 named name1. Every envelope is then expected to carry 42 and 7.
        YAD.init(context, 42, 7, "key-1", "secret-1", YAD.PlatformID.INLAND_PHONEGAME, debug, "u1", "name1");
        initialized = true;
    }

    private static Identity identity() {
        Identity identity = new Identity();
        identity.user_id = "u1";
        identity.role_id = "r1";
        identity.level = 3;
        return identity;
    }

    /** The first data item that the collector received with this event name, with its envelope. */
    private JsonObject[] awaitItem(String eventId) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about ten seconds, since events are sent on background
        // threads. The loop returns the upload envelope and the matching data item together.
        for (int i = 0; i < 500; ++i) {
            for (JsonObject upload : server.uploads()) {
                for (JsonElement item : upload.getAsJsonArray("data")) {
                    if (eventId.equals(item.getAsJsonObject().get("event_id").getAsString())) {
                        return new JsonObject[]{upload, item.getAsJsonObject()};
                    }
                }
            }
            Thread.sleep(20);
        }
        // fail throws, so the return below it is never reached.
        fail("the collector never received " + eventId);
        return null;
    }

    private List<String> receivedEventIds() {
        List<String> ids = new ArrayList<>();
        for (JsonObject upload : server.uploads()) {
            for (JsonElement item : upload.getAsJsonArray("data")) {
                ids.add(item.getAsJsonObject().get("event_id").getAsString());
            }
        }
        return ids;
    }

    private boolean awaitPref(String key) throws InterruptedException {
        // Waits only for the key to appear, then reads it. A key that never appears reads as false
        // after about ten seconds.
        for (int i = 0; i < 500 && !context.getSharedPreferences(Config.YAD_DATA_PATH, 0).contains(key); ++i) {
            Thread.sleep(20);
        }
        return context.getSharedPreferences(Config.YAD_DATA_PATH, 0).getBoolean(key, false);
    }

    @Test
    public void initRejectsMissingParameters() {
        // Each call leaves out one required argument in turn: the context, game id, key, secret,
        // platform and debug mode.
        assertThrows(IllegalArgumentException.class, () -> YAD.init(null, 1, 1, "k", "s", YAD.PlatformID.INLAND_PHONEGAME, YAD.Debug.FORMAL, null, null));
        assertThrows(IllegalArgumentException.class, () -> YAD.init(context, null, 1, "k", "s", YAD.PlatformID.INLAND_PHONEGAME, YAD.Debug.FORMAL, null, null));
        assertThrows(IllegalArgumentException.class, () -> YAD.init(context, 1, 1, "", "s", YAD.PlatformID.INLAND_PHONEGAME, YAD.Debug.FORMAL, null, null));
        assertThrows(IllegalArgumentException.class, () -> YAD.init(context, 1, 1, "k", "", YAD.PlatformID.INLAND_PHONEGAME, YAD.Debug.FORMAL, null, null));
        assertThrows(IllegalArgumentException.class, () -> YAD.init(context, 1, 1, "k", "s", null, YAD.Debug.FORMAL, null, null));
        assertThrows(IllegalArgumentException.class, () -> YAD.init(context, 1, 1, "k", "s", YAD.PlatformID.INLAND_PHONEGAME, null, null, null));
    }

    @Test
    public void shortInitsSendWithTheirDefaults() throws Exception {
        // The shortest init has no secret, platform or debug mode. Its open event shows the
        // defaults: the inland platform and debug "0".
        YAD.init(context, 42, 7, "key-1", "u1", "name1");
        initialized = true;
        assertShortInitSent(YAD.PlatformID.INLAND_PHONEGAME, "0");
        YAD.init(context, 42, 7, "key-1", "secret-1", YAD.PlatformID.OVERSEAS_PHONEGAME, "u1", "name1");
        assertShortInitSent(YAD.PlatformID.OVERSEAS_PHONEGAME, "0");
        // HttpHelper.DEBUG stays off until an init is given Debug.DEBUG.
        assertFalse(HttpHelper.DEBUG);
        YAD.init(context, 42, 7, "key-1", YAD.Debug.DEBUG, "u1", "name1");
        assertShortInitSent(YAD.PlatformID.INLAND_PHONEGAME, "1");
        assertTrue(HttpHelper.DEBUG);
    }

    /** Checks the open event that the new init sends, then readies the next init. */
    private void assertShortInitSent(YAD.PlatformID platform, String debug) throws Exception {
        // openEvent serves as the probe, because its envelope carries platform_id and debug.
        YAD.openEvent(null);
        JsonObject envelope = awaitItem("open")[0];
        assertEquals(platform.getValue(), envelope.get("platform_id").getAsInt());
        assertEquals(debug, envelope.get("debug").getAsString());
        // Finishing, clearing the singleton and starting a new server let the next init run from
        // scratch, and the new server's uploads hold only that init's events.
        YAD.finish();
        resetEventBuilder();
        server.stop();
        server = new CollectorServer();
        RequestBuilder.EVENTCOLLECTOR_HOST = server.host();
    }

    @Test
    public void debugInitChecksTheDeviceOnce() throws Exception {
        // A debug init switches on HttpHelper.DEBUG and runs the device check. A fresh server
        // reports a new device, and both flags end up true in yad_data.
        init(YAD.Debug.DEBUG);
        assertTrue(HttpHelper.DEBUG);
        assertTrue(awaitPref(Config.YAD_NEW_DEVICES_ID_OBTAINED));
        assertTrue(awaitPref(Config.YAD_IS_NEW_DEVICES_ID));

        // Asked again, the server has seen this device.
        context.getSharedPreferences(Config.YAD_DATA_PATH, 0).edit().clear().commit();
        // yad_data was just cleared, so this init finds no obtained flag and checks again. The
        // server has seen the device by now, so it answers "not new".
        reinit();
        assertTrue(awaitPref(Config.YAD_NEW_DEVICES_ID_OBTAINED));
        assertFalse(awaitPref(Config.YAD_IS_NEW_DEVICES_ID));
        // Two checks so far, one for each init that found no obtained flag.
        assertEquals(2, server.deviceChecks());

        // Once obtained, init asks no more.
        reinit();
        // Leaves time for a background check, so the count below would catch one if it ran.
        Thread.sleep(300);
        assertEquals(2, server.deviceChecks());
    }

    private void reinit() throws Exception {
        YAD.finish();
        resetEventBuilder();
        // Reinits use FORMAL, and the device check still ran there, so the check does not depend
        // on debug mode.
        init(YAD.Debug.FORMAL);
    }

    /** A content provider that answers every query with one row. */
    public static class RowProvider extends ContentProvider {
        /**
         * Static, so provide can set the row before Robolectric creates the provider. The last
         * provide call wins for every instance.
         */
        static String[] columns;
        static Object[] row;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Answers every URI, projection and selection the same way, so the package name in
            // selectionArgs is ignored.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private static void provide(String authority, String[] columns, Object[] row) {
        RowProvider.columns = columns;
        RowProvider.row = row;
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        // Registers the provider under the given authority, so content resolver queries for that
        // authority reach RowProvider.
        Robolectric.buildContentProvider(RowProvider.class).create(info);
    }

    @Test
    public void bcoreLogControlTurnsOnDebug() {
        // A bcore_log value of "net,all" from this provider switches debug logging on, even though
        // the init asks for FORMAL.
        provide("com.elvano.bcore.control", new String[]{"bcore_log"}, new Object[]{"net,all"});
        init(YAD.Debug.FORMAL);
        assertTrue(HttpHelper.DEBUG);
    }

    @Test
    public void huaweiStoreTypeSendsAppGalleryReferrer() throws Exception {
        // The app's meta-data gets a fresh Bundle first, so YAD_EXTRA_TYPE can be put into it.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = new android.os.Bundle();
        // With YAD_EXTRA_TYPE set to huawei, the open event's device block carries the AppGallery
        // referrer fields.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("YAD_EXTRA_TYPE", "huawei");
        // IDUtils reads the columns by position 0 to 4, so the names a to e don't matter.
        // hw_trackid comes from column 4.
        provide("com.huawei.appmarket.commondata", new String[]{"a", "b", "c", "d", "e"},
                new Object[]{"referrer", "enter", "installed", "download", "track"});
        init(YAD.Debug.FORMAL);
        YAD.openEvent(null);
        JsonObject device = awaitItem("open")[1].getAsJsonObject("device");
        assertEquals("referrer", device.get("hw_referrer_ex").getAsString());
        assertEquals("enter", device.get("hw_enter_ag_time").getAsString());
        assertEquals("track", device.get("hw_trackid").getAsString());
    }

    @Test
    public void channelAssetsFillTheDeviceBlock() throws Exception {
        File assets = File.createTempFile("assets", ".apk");
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(Files.newOutputStream(assets.toPath()))) {
            // "110\n" parses to 110, "x" is not a number and becomes 0, and ks_cps passes through
            // as text. No entry is closed before the next, since putNextEntry and closing the
            // stream end each one.
            for (String[] asset : new String[][]{{"gdt_cps", "110\n"}, {"jrtt_cps", "x"}, {"ks_cps", "ks9"}}) {
                zip.putNextEntry(new java.util.zip.ZipEntry("assets/" + asset[0]));
                zip.write(asset[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // addAssetPath is hidden API, reached by reflection, so these assets are served alongside
        // the app's own.
        android.content.res.AssetManager.class.getMethod("addAssetPath", String.class).invoke(context.getAssets(), assets.getPath());
        init(YAD.Debug.FORMAL);
        YAD.openEvent(null);
        JsonObject device = awaitItem("open")[1].getAsJsonObject("device");
        assertEquals(110, device.get("gdt_cps_id").getAsInt());
        assertEquals(0, device.get("jrtt_cps_id").getAsInt());
        assertEquals("ks9", device.get("kuaishou_cps_id").getAsString());
    }

    @Test
    public void cellNetworkAndOaidFillTheDeviceBlock() throws Exception {
        // The OAID is only ever read from these preferences, so it has to be stored before init.
        context.getSharedPreferences(Config.YZ_OAID_SP_PATH, 0).edit().putString(Config.YZID_OAID, "oaid-1").commit();
        // A connected LTE mobile network, which the device block reports as network_type "cell".
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                        TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        init(YAD.Debug.FORMAL);
        YAD.openEvent(null);
        JsonObject device = awaitItem("open")[1].getAsJsonObject("device");
        assertEquals("cell", device.get("network_type").getAsString());
        assertEquals("oaid-1", device.get("oaid").getAsString());
        // EventBuilder also exposes the OAID it read, as a static value.
        assertEquals("oaid-1", EventBuilder.getOaid());
    }

    @Test
    public void identityEventsReachTheCollector() throws Exception {
        init(YAD.Debug.FORMAL);
        Identity identity = identity();
        YAD.registerEvent(identity, null);
        YAD.activeEvent(identity, null);
        YAD.loginEvent(identity, null);
        YAD.levelEvent(identity, Collections.singletonMap("stage", "s2"));
        YAD.sendCustom("boss_killed", identity, null);
        // Every event's envelope carries the init's game id, op id and key, the package's version
        // and name, and platform_id 2 for INLAND_PHONEGAME.
        for (String eventId : new String[]{"register", "active", "login", "level", "boss_killed"}) {
            JsonObject[] received = awaitItem(eventId);
            JsonObject envelope = received[0];
            assertEquals(42, envelope.get("game_id").getAsInt());
            assertEquals(7, envelope.get("op_id").getAsInt());
            assertEquals("key-1", envelope.get("key").getAsString());
            assertEquals("1.2.3", envelope.get("game_version").getAsString());
            assertEquals(context.getPackageName(), envelope.get("package_name").getAsString());
            assertEquals(2, envelope.get("platform_id").getAsInt());
            assertEquals("r1", received[1].getAsJsonObject("identity").get("role_id").getAsString());
            assertEquals(3, received[1].getAsJsonObject("identity").get("level").getAsInt());
            assertTrue(received[1].getAsJsonObject("device").has("fingerprint_id"));
        }
        // The level event's extra map is sent as its pr object.
        assertEquals("s2", awaitItem("level")[1].getAsJsonObject("pr").get("stage").getAsString());
    }

    @Test
    public void openPayAndExitCarryTheirValues() throws Exception {
        init(YAD.Debug.FORMAL);
        Pay pay = new Pay();
        pay.order_id = "o-9";
        // The amount 600 comes back unchanged as the recharge's amount.
        pay.amount = 600;
        pay.product_id = "gems";
        YAD.openEvent(Collections.singletonMap("from", "push"));
        YAD.loginEvent(identity(), null);
        YAD.payEvent(identity(), pay, null);
        YAD.exitEvent(identity(), null);
        // The second exit passes an ExitCustom instead of null.
        YAD.exitEvent(identity(), new ExitCustom());

        assertEquals("push", awaitItem("open")[1].getAsJsonObject("pr").get("from").getAsString());
        JsonObject recharge = awaitItem("recharge")[1].getAsJsonObject("pay");
        assertEquals("o-9", recharge.get("order_id").getAsString());
        assertEquals(600, recharge.get("amount").getAsInt());
        // The first exit carries the login's time, the second none.
        long loginTime = awaitItem("login")[1].get("timestamp").getAsLong();
        List<JsonObject> exits = new ArrayList<>();
        // Polls until both exits arrive, rebuilding the list from all uploads on every pass so
        // that no exit is counted twice.
        for (int i = 0; i < 500 && exits.size() < 2; ++i) {
            Thread.sleep(20);
            exits.clear();
            for (JsonObject upload : server.uploads()) {
                for (JsonElement item : upload.getAsJsonArray("data")) {
                    if ("exit".equals(item.getAsJsonObject().get("event_id").getAsString())) {
                        exits.add(item.getAsJsonObject().getAsJsonObject("pr"));
                    }
                }
            }
        }
        assertEquals(2, exits.size());
        int withLogin = 0;
        for (JsonObject exit : exits) {
            if (exit.has("last_login")) {
                // last_login divided by 1000 equals the login's timestamp, so last_login is in
                // units 1000 times finer.
                assertEquals(loginTime, exit.get("last_login").getAsLong() / 1000);
                ++withLogin;
            }
        }
        // Exactly one of the two exits carries last_login, and the other has none.
        assertEquals(1, withLogin);
    }

    private static ThirdpartyAd ad(String id, Long showTime, Long viewTime, Integer finished) {
        ThirdpartyAd ad = new ThirdpartyAd();
        ad.thirdparty_ad_id = id;
        ad.ad_show_time = showTime;
        ad.ad_view_time = viewTime;
        ad.is_finished = finished;
        return ad;
    }

    private static ClickInfo click(String event, Integer x, Integer y) {
        ClickInfo click = new ClickInfo();
        click.click_event = event;
        click.click_pos_x = x;
        click.click_pos_y = y;
        return click;
    }

    private static String ulink(String json) throws Exception {
        // The ulink's data parameter is Base64 with no line breaks, then URL-encoded because
        // Base64 text can contain '+', '/' and '='.
        String data = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return "mlink://open?data=" + java.net.URLEncoder.encode(data, "UTF-8");
    }

    @Test
    public void adClickAndUlinkEventsCarryTheirValues() throws Exception {
        init(YAD.Debug.FORMAL);
        // A show time of 0 is accepted, whereas rejectedCallsSendNothing shows that -1 is not.
        YAD.adclickEvent(identity(), ad("ad-1", 0L, null, null), null);
        // ad_view also needs a view time and is_finished, and both come back as given.
        YAD.adviewEvent(identity(), ad("ad-2", 5L, 30L, 1), null);
        YAD.appclickEvent(identity(), click("shop", 0, 120), null);
        // The decoded JSON's keys appear in ulink_info, together with is_success set to true.
        YAD.ulinkclickEvent(ulink("{\"campaign\":\"c9\"}"), null);

        assertEquals("ad-1", awaitItem("ad_click")[1].getAsJsonObject("thirdparty_ad").get("thirdparty_ad_id").getAsString());
        JsonObject view = awaitItem("ad_view")[1].getAsJsonObject("thirdparty_ad");
        assertEquals(30, view.get("ad_view_time").getAsLong());
        assertEquals(1, view.get("is_finished").getAsInt());
        JsonObject click = awaitItem("app_click")[1].getAsJsonObject("click_info");
        assertEquals("shop", click.get("click_event").getAsString());
        assertEquals(120, click.get("click_pos_y").getAsInt());
        JsonObject ulinkInfo = awaitItem("ulink_click")[1].getAsJsonObject("ulink_info");
        assertEquals("c9", ulinkInfo.get("campaign").getAsString());
        assertTrue(ulinkInfo.get("is_success").getAsBoolean());
    }

    @Test
    public void rejectedCallsSendNothing() throws Exception {
        init(YAD.Debug.FORMAL);
        Identity identity = identity();
        // Each call below breaks one rule: a null identity, pay, ad or click; an empty event name
        // or ad id; a negative time or position; a missing view field or y position; or a ulink
        // that is empty, uses another scheme, has no data or holds no JSON.
        YAD.registerEvent(null, null);
        YAD.activeEvent(null, null);
        YAD.loginEvent(null, null);
        YAD.levelEvent(null, null);
        YAD.payEvent(null, new Pay(), null);
        YAD.payEvent(identity, null, null);
        YAD.sendCustom("", identity, null);
        YAD.sendCustom("custom", null, null);
        YAD.exitEvent(null, null);
        YAD.adclickEvent(null, ad("ad", 1L, null, null), null);
        YAD.adclickEvent(identity, null, null);
        YAD.adclickEvent(identity, ad("", 1L, null, null), null);
        YAD.adclickEvent(identity, ad("ad", -1L, null, null), null);
        YAD.adviewEvent(identity, ad("ad", 1L, 1L, null), null);
        YAD.adviewEvent(identity, ad("ad", 1L, -1L, 1), null);
        YAD.appclickEvent(identity, click("shop", 1, null), null);
        YAD.appclickEvent(identity, click("shop", -1, 1), null);
        YAD.appclickEvent(identity, click(null, 1, 1), null);
        YAD.ulinkclickEvent("", null);
        YAD.ulinkclickEvent("http://open?data=e30=", null);
        YAD.ulinkclickEvent("mlink://open?from=x", null);
        YAD.ulinkclickEvent(ulink("plain text"), null);

        // open is sent last. Once it arrives, and 300 ms more have passed, it must be the only
        // event received, which shows that none of the calls above sent anything.
        YAD.openEvent(null);
        awaitItem("open");
        Thread.sleep(300);
        assertEquals(Collections.singletonList("open"), receivedEventIds());
    }

    private static String deadHost() throws Exception {
        // Binds a free loopback port and closes it on return, leaving an address where connections
        // are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    private int queuedLines() throws Exception {
        // The offline queue is a file in the app's files directory, holding one queued event per
        // line.
        File queue = new File(context.getFilesDir(), "yad_event_queue");
        return queue.exists() ? Files.readAllLines(queue.toPath()).size() : 0;
    }

    private static boolean logged(String tag, String msg) throws InterruptedException {
        for (int i = 0; i < 500; ++i) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.equals(msg)) {
                    return true;
                }
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void failedSendsAreResentInBundles() throws Exception {
        Config.BADNETWORK_RESEND_DELAY = 2;
        // Sends fail against the closed port, so all 12 custom events end up in the queue file.
        RequestBuilder.EVENTCOLLECTOR_HOST = deadHost();
        init(YAD.Debug.FORMAL);
        for (int i = 0; i < 12; ++i) {
            YAD.sendCustom("e" + i, identity(), null);
        }
        for (int i = 0; i < 100 && queuedLines() < 12; ++i) {
            Thread.sleep(10);
        }
        assertEquals(12, queuedLines());

        // After the host is switched, the pending resends go to the live server, so the resend
        // reads the host when it sends.
        RequestBuilder.EVENTCOLLECTOR_HOST = server.host();
        List<Integer> bundles = new ArrayList<>();
        for (JsonObject upload : server.awaitUploads(3, 10000)) {
            bundles.add(upload.getAsJsonArray("data").size());
        }
        // The 12 queued events arrive in bundles of at most five: 5, 5 and then the remaining 2.
        assertEquals(java.util.Arrays.asList(5, 5, 2), bundles);
    }

    @Test
    public void sendsThatFailTwiceAreDropped() throws Exception {
        RequestBuilder.EVENTCOLLECTOR_HOST = deadHost();
        // The device check is pointed at a dead host too, so it fails as well.
        RequestBuilder.NEW_DEVICE_CHECK_URL_HOST = deadHost() + "api/device/check";
        init(YAD.Debug.FORMAL);
        YAD.openEvent(null);
        // The event is dropped after its second failed send rather than staying queued, so the
        // queue file holds no lines.
        assertTrue(logged("EventCollectorCore", "event dropped after 2 failed sends: open"));
        assertEquals(0, queuedLines());
        // An unreachable device check stores "not new" and leaves the check to the next init.
        assertFalse(awaitPref(Config.YAD_IS_NEW_DEVICES_ID));
        assertFalse(context.getSharedPreferences(Config.YAD_DATA_PATH, 0).contains(Config.YAD_NEW_DEVICES_ID_OBTAINED));
    }

    @Test
    public void finishStopsTheSenders() throws Exception {
        init(YAD.Debug.FORMAL);
        // finish is called here, so initialized is cleared to keep tearDown from finishing a
        // second time.
        YAD.finish();
        initialized = false;
        YAD.openEvent(null);
        // After finish, events are logged as dropped rather than sent.
        assertTrue(logged("EventCollectorCore", "finished, event dropped: open"));
        for (int i = 0; i < 100 && senderAlive(); ++i) {
            Thread.sleep(10);
        }
        assertFalse(senderAlive());
        assertTrue(server.uploads().isEmpty());
    }

    private static boolean senderAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The SDK's sender threads are recognised by their "YAD-" name prefix.
            if (thread.getName().startsWith("YAD-") && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initUrlPicksBothHosts() {
        // "3" picks the YQX collector and device-check URLs, while "03" picks the ELVANO collector
        // and the YOU_ZU check URL. The argument is therefore compared as text, not as a number.
        RequestBuilder.initUrl("3");
        assertEquals(RequestBuilder.EVENTCOLLECTOR_YQX, RequestBuilder.EVENTCOLLECTOR_HOST);
        assertEquals(RequestBuilder.NEW_DEVICE_CHECK_URL_YQX, RequestBuilder.getNewDeviceCheckUrlHost());
        RequestBuilder.initUrl("03");
        assertEquals(RequestBuilder.EVENTCOLLECTOR_ELVANO, RequestBuilder.EVENTCOLLECTOR_HOST);
        assertEquals(RequestBuilder.NEW_DEVICE_CHECK_URL_YOU_ZU, RequestBuilder.getNewDeviceCheckUrlHost());
    }
}
