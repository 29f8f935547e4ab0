/*
 * Wraps one page of CouponVo; SendCouponListEvent carries it.
 */
package com.calveria.common.bean;

public class LandlordUserCouponListVo {
    private PageBean<CouponVo> couponVos;

    public PageBean<CouponVo> getCouponVos() {
        return couponVos;
    }
}
