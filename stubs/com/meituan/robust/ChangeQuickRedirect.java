// Stand-in for Meituan Robust's hot-fix redirect (not served by any registry): a patch that may
// take over a method call.
package com.meituan.robust;

public interface ChangeQuickRedirect {
    /**
     * Whether this patch takes the call of the named method with these arguments.
     */
    boolean isSupport(String methodName, Object[] args);

    /**
     * The patched method's result.
     */
    Object accessDispatch(String methodName, Object[] args);
}
