/*
 * Robolectric tests for two helpers. ProcessUtils is checked for the process name and the
 * main-process tests, both as they stand and with a ChangeQuickRedirect installed that takes over
 * their results. SamsungIdProvider is checked for reading an id over a bound service, whose
 * connection arrives on the main looper while a worker thread waits for it. The static redirect is
 * cleared after every test so that one test's patch cannot answer another test's calls.
 */
package com.bytedance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import com.bytedance.dr.impl.SamsungIdProvider;
import com.bytedance.ttgame.tob.common.host.framework.util.ProcessUtils;
import com.meituan.robust.ChangeQuickRedirect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private static final String SAMSUNG = "com.samsung.android.deviceidservice";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Without this reset, the redirect set in processUtilsReturnsTheRedirectsResult would stay
        // in the static field for every later test.
        ProcessUtils.changeQuickRedirect = null;
    }

    @Test
    public void processUtilsNamesTheMainProcess() {
        // Robolectric runs the app in a process named after its package, so the names match and
        // the app counts as the main process.
        assertEquals(app.getPackageName(), ProcessUtils.getProcessName(app));
        assertTrue(ProcessUtils.isInMainProcess(app));
        assertFalse(ProcessUtils.isInThanosHunterProcess(app));
        // A null context is reported as not being the main process rather than throwing.
        assertFalse(ProcessUtils.isInMainProcess(null));
    }

    @Test
    public void processUtilsReturnsTheRedirectsResult() {
        ProcessUtils.changeQuickRedirect = new ChangeQuickRedirect() {
            @Override
            public boolean isSupport(String methodName, Object[] args) {
                // Only one-argument calls are taken over, which covers both helper calls made
                // below.
                return args.length == 1;
            }

            @Override
            public Object accessDispatch(String methodName, Object[] args) {
                // A null argument answers Boolean.TRUE, so isInThanosHunterProcess(null) returns
                // true. The app context answers "patched", which getProcessName returns as the
                // process name.
                return args[0] == null ? Boolean.TRUE : "patched";
            }
        };
        assertEquals("patched", ProcessUtils.getProcessName(app));
        assertTrue(ProcessUtils.isInThanosHunterProcess(null));
    }

    private String samsungIdOffMainThread() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // getId runs on a worker thread because this test thread owns the main looper and must
            // keep idling it while the id is awaited.
            Future<String> id = executor.submit(() -> new SamsungIdProvider().getId(app));
            // The main looper delivers the connection while the id is awaited.
            while (!id.isDone()) {
                // idle runs the main-looper tasks queued so far, including the service connection
                // callback. The short sleep keeps the loop from spinning hard.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            return id.get();
        } finally {
            // shutdown lets the worker thread end once its single task is done.
            executor.shutdown();
        }
    }

    @Test
    public void samsungIdComesFromTheDeviceIdService() throws Exception {
        PackageInfo samsung = new PackageInfo();
        samsung.packageName = SAMSUNG;
        // Registers the service's package with the shadow package manager before the binding is
        // set up.
        shadowOf(app.getPackageManager()).installPackage(samsung);
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // enforceInterface checks the interface token the client wrote. A call carrying
                // another token throws instead of answering.
                data.enforceInterface(SAMSUNG + ".IDeviceIdService");
                reply.writeNoException();
                // The reply echoes the transaction code, so "samsung-id-1" shows the provider made
                // its request with code 1.
                reply.writeString("samsung-id-" + code);
                return true;
            }
        };
        // Robolectric hands this binder to any bindService call for that component.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(SAMSUNG, SAMSUNG + ".DeviceIdService"), service);
        assertEquals("samsung-id-1", samsungIdOffMainThread());
    }

    @Test
    public void samsungIdIsNullWithoutTheService() throws Exception {
        // With no package or binder registered, the provider returns null instead of an id.
        assertNull(samsungIdOffMainThread());
    }
}
