// Stand-in for Meituan Robust (not served by any registry): hands a call to the redirect when one
// is set and takes it.
package com.meituan.robust;

public class PatchProxy {
    /**
     * null when no redirect is set or it doesn't take the call; else the redirect's result.
     */
    public static PatchProxyResult proxy(Object[] args, Object current, ChangeQuickRedirect redirect,
                                         boolean isStatic, String method) {
        if (redirect == null || !redirect.isSupport(method, args)) {
            // Robust's PatchProxy.proxy returns a result with isSupported set false here, never
            // null.
            return null;
        }
        PatchProxyResult proxyResult = new PatchProxyResult();
        proxyResult.result = redirect.accessDispatch(method, args);
        return proxyResult;
    }
}
