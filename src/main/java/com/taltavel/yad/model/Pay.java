/*
 * Order details for a recharge. amount is a boxed Integer, so it can be null and omitted.
 */
package com.taltavel.yad.model;

/**
 * 充值信息
 */
public class Pay {
    public String order_id;
    public Integer amount;
    public String currency;
    public String product_id;
    public String product_name;
}
