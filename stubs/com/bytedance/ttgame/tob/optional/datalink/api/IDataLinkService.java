// Stand-in for ByteDance's game SDK (not served by any registry): the members TtImplAd calls.
package com.bytedance.ttgame.tob.optional.datalink.api;

/**
 * Reports of game events. Each answers whether the SDK took the report.
 */
public interface IDataLinkService {
    boolean onRoleRegister(String userId, String roleId);

    boolean onPay(String userId, String roleId, String orderId, int amount, String productId, String productName, String extra);

    boolean onAccountRegister(String userId);

    boolean onAccountLogin(String userId, long loginTime);
}
