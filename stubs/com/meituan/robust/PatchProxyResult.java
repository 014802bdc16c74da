// Stand-in for Meituan Robust (not served by any registry): the result of a redirected call.
package com.meituan.robust;

public class PatchProxyResult {
    /**
     * Robust's PatchProxyResult also has an isSupported flag, which this stub lacks.
     */
    public Object result;
}
