// Stand-in for ByteDance's game SDK (not served by any registry): it takes no report to a server,
// it logs each one with its values into GBCommonSDK's record and answers whether the SDK was
// initialised.
package com.bytedance.ttgame.tob.optional.datalink.api;

import com.bytedance.ttgame.tob.common.host.api.GBCommonSDK;

public class DataLinkReportService implements IDataLinkService {
    private static final DataLinkReportService INSTANCE = new DataLinkReportService();

    public static DataLinkReportService getInstance() {
        return INSTANCE;
    }

    public boolean onGameActive() {
        return GBCommonSDK.report("onGameActive");
    }

    @Override
    public boolean onRoleRegister(String userId, String roleId) {
        return GBCommonSDK.report("onRoleRegister userId=" + userId + " roleId=" + roleId);
    }

    @Override
    public boolean onPay(String userId, String roleId, String orderId, int amount, String productId, String productName, String extra) {
        return GBCommonSDK.report("onPay userId=" + userId + " roleId=" + roleId + " orderId=" + orderId + " amount=" + amount
                + " productId=" + productId + " productName=" + productName + " extra=" + extra);
    }

    @Override
    public boolean onAccountRegister(String userId) {
        return GBCommonSDK.report("onAccountRegister userId=" + userId);
    }

    @Override
    public boolean onAccountLogin(String userId, long loginTime) {
        return GBCommonSDK.report("onAccountLogin userId=" + userId + " time=" + loginTime);
    }
}
