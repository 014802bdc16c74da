// Stand-in for ByteDance's game SDK (not served by any registry): the members TtImplAd calls.
package com.bytedance.ttgame.tob.common.host.api.callback;

public interface InitCallback {
    void onSuccess();

    void onFailed(int code, String message);
}
