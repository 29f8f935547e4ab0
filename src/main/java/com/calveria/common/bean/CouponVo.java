/*
 * Coupon with an id, a name and an amount kept as a string, all read-only through getters.
 */
package com.calveria.common.bean;

public class CouponVo {
    private int id;
    private String name;
    private String amount;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAmount() {
        return amount;
    }
}
