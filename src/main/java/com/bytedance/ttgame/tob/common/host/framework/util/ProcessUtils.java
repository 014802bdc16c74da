/*
 * Finds the name of the current process and uses it to tell which process the code runs in. The
 * main process is the one whose name equals the package name, and the hunter process is the
 * package name plus ":hunter". getProcessName tries four lookups in order:
 * Application.getProcessName on API 28 and up, a reflective ActivityThread.currentProcessName
 * call, the ActivityManager's running-process list, and /proc/<pid>/cmdline. The first non-empty
 * answer is cached in a static field shared by all callers. Every method first calls
 * PatchProxy.proxy, and when that returns a result its value is returned instead of running the
 * body.
 */
package com.bytedance.ttgame.tob.common.host.framework.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 进程信息获取工具类：获取进程名等。
 */
public class ProcessUtils {

    private static final String TAG = "ProcessUtils";

    /**
     * Passed to every PatchProxy.proxy call in this class.
     */
    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * Cached process name, returned directly once non-empty. It is static and unsynchronized, so
     * concurrent first calls can each run the lookups.
     */
    private static String sCurProcessName;

    public static boolean isInMainProcess(Context context) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, "");
        if (proxyResult != null) {
            return (boolean) proxyResult.result;
        }

        // A null context gives false before getPackageName could be called on it.
        if (context == null) {
            return false;
        }
        String processName = getProcessName(context);
        // For package com.example.game, the process com.example.game is the main one, while
        // com.example.game:push is not.
        if (processName != null && processName.equals(context.getPackageName())) {
            return true;
        }
        return false;
    }

    public static String getProcessName(Context context) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, "");
        if (proxyResult != null) {
            return (String) proxyResult.result;
        }

        // Only a non-empty cached value counts, so a null or empty result from an earlier /proc
        // lookup is looked up again on the next call.
        if (!TextUtils.isEmpty(sCurProcessName)) {
            return sCurProcessName;
        }

        int sdkVersion = Build.VERSION.SDK_INT;
        // 如果是android p及之后的版本，使用android.app.Application
        if (sdkVersion >= Build.VERSION_CODES.P) {
            // The Throwable catch keeps any failure here from stopping the later fallbacks.
            try {
                String processFromP = Application.getProcessName();
                if (!TextUtils.isEmpty(processFromP)) {
                    sCurProcessName = processFromP;
                    Log.d(TAG, "from Application.getProcessName: " + sCurProcessName);
                    return sCurProcessName;
                }
            } catch (Throwable ignored) {
            }
        }

        // 否则使用hidden API android.app.ActivityThread.currentProcessName
        try {
            String processFromActivityThread = getCurProcessNameByReflect();
            if (!TextUtils.isEmpty(processFromActivityThread)) {
                sCurProcessName = processFromActivityThread;
                Log.d(TAG, "from ActivityThread.currentProcessName: " + sCurProcessName);
                return sCurProcessName;
            }
        } catch (Throwable ignored) {
        }

        // 如果前一种方式失败了，使用ActivityManager取进程名
        String processByAm = getCurProcessNameByAM(context);
        if (!TextUtils.isEmpty(processByAm)) {
            sCurProcessName = processByAm;
            Log.d(TAG, "from activityManager.getRunningAppProcesses: " + sCurProcessName);
            return sCurProcessName;
        }

        // 最后从/proc文件中获取进程名的方式
        sCurProcessName = getCurProcessNameFromProc();
        Log.d(TAG, "from proc: " + sCurProcessName);
        return sCurProcessName;
    }

    private static String getCurProcessNameByReflect() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{}, null, changeQuickRedirect, true, "");
        if (proxyResult != null) {
            return (String) proxyResult.result;
        }

        String procName = null;
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            // currentProcessName is static, so invoke gets null as its target; setAccessible
            // allows calling the non-public method.
            Method currentProcessNameMethod = activityThread.getDeclaredMethod("currentProcessName");
            currentProcessNameMethod.setAccessible(true);
            procName = (String) currentProcessNameMethod.invoke(null);
        } catch (Throwable ignored) {
        }
        return procName;
    }

    private static String getCurProcessNameByAM(Context context) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, "");
        if (proxyResult != null) {
            return (String) proxyResult.result;
        }

        String procName = null;
        try {
            int pid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            // procName stays null if no running process has this pid. A null list throws when
            // iterated, and the catch turns that into null.
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.pid == pid) {
                    procName = appProcess.processName;
                    break;
                }
            }
        } catch (Throwable ignored) {
        }
        return procName;
    }

    private static String getCurProcessNameFromProc() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{}, null, changeQuickRedirect, true, "");
        if (proxyResult != null) {
            return (String) proxyResult.result;
        }

        // cmdline holds the process's arguments separated by NUL bytes, and the first argument is
        // the process name.
        String cmdlinePath = "/proc/" + android.os.Process.myPid() + "/cmdline";
        try {
            // ISO-8859-1 maps each byte to exactly one char, so read() returns the raw byte
            // values.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(cmdlinePath), "iso-8859-1"));
            String result;
            try {
                int c;
                StringBuilder processName = new StringBuilder();
                // Stops at the first NUL (0) or end of file (-1), keeping only the first argument;
                // the bytes "com.example.game:push\0" give com.example.game:push.
                while ((c = reader.read()) > 0) {
                    processName.append((char) c);
                }
                result = processName.toString();
            } catch (Throwable e) {
                try {
                    reader.close();
                } catch (Throwable ignored) {
                }
                throw e;
            }
            reader.close();
            return result;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Kills this process's own pid, so the caller should expect the process to end.
     */
    public static void killCurrentProcess() {
        if (PatchProxy.proxy(new Object[]{}, null, changeQuickRedirect, true, "") != null) {
            return;
        }

        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

    /**
     * 是否运行在 Hunter 进程中。
     *
     * @return 是否运行在 Hunter 进程中
     */
    public static boolean isInThanosHunterProcess(Context context) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, "");
        if (proxyResult != null) {
            return (boolean) proxyResult.result;
        }

        if (context == null) {
            return false;
        }
        // For package com.example.game this matches only the process named
        // com.example.game:hunter.
        return getProcessName(context)
                .equals(context.getPackageName() + ":hunter");
    }
}
