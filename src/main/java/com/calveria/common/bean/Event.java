/*
 * Event types for EventBus, which delivers by class, so each kind is its own nested type. The
 * marker classes carry no data, and the others hold final fields set once in their constructor.
 */
package com.calveria.common.bean;

import java.util.List;

/**
 * EventBus 事件。
 */
public class Event {

    /** 门锁已应答键盘密码流程，停止连接计时 */
    public static class StopTimer {
    }

    public static class SendRefreshRoomLocksEvent {
    }

    public static class UpdateUnlockingWidget {
    }

    public static class RefreshRoomEevent {
    }

    public static class LoginEvent {
    }

    public static class LogoutEvent {
    }

    public static class RefreshHomeListCatalogEvent {
    }

    public static class ANewsHasCommingInEvent {
    }

    /**
     * Carries the outcome of a payment, true when it succeeded.
     */
    public static class PayEvent {
        private final boolean paySuccess;

        public PayEvent(boolean paySuccess) {
            this.paySuccess = paySuccess;
        }

        public boolean isPaySuccess() {
            return paySuccess;
        }
    }

    /**
     * Unpaid orders paired with a type string; the list is stored as given, not copied.
     */
    public static class UnPayOrderListEvent {
        private final String type;
        private final List<OrderInfo> orderList;

        public UnPayOrderListEvent(String type, List<OrderInfo> orderList) {
            this.type = type;
            this.orderList = orderList;
        }

        public String getType() {
            return type;
        }

        public List<OrderInfo> getOrderList() {
            return orderList;
        }
    }

    /** 不继承 UnPayOrderListEvent：EventBus 会把子类事件也投给父类的订阅者 */
    public static class SelctedOrderListEvent {
        private final String type;
        private final List<OrderInfo> orderList;

        public SelctedOrderListEvent(String type, List<OrderInfo> orderList) {
            this.type = type;
            this.orderList = orderList;
        }

        public String getType() {
            return type;
        }

        public List<OrderInfo> getOrderList() {
            return orderList;
        }
    }

    /**
     * A coupon page together with a show flag.
     */
    public static class SendCouponListEvent {
        private final LandlordUserCouponListVo couponList;
        private final boolean show;

        public SendCouponListEvent(LandlordUserCouponListVo couponList, boolean show) {
            this.couponList = couponList;
            this.show = show;
        }

        public LandlordUserCouponListVo getCouponList() {
            return couponList;
        }

        public boolean isShow() {
            return show;
        }
    }

    /**
     * Carries the select-all state as a single flag.
     */
    public static class SelcteAllOrdersEvent {
        private final boolean selectAll;

        public SelcteAllOrdersEvent(boolean selectAll) {
            this.selectAll = selectAll;
        }

        public boolean isSelectAll() {
            return selectAll;
        }
    }

    /**
     * Carries the chosen coupon.
     */
    public static class SelcteCouponEvent {
        private final CouponVo coupon;

        public SelcteCouponEvent(CouponVo coupon) {
            this.coupon = coupon;
        }

        public CouponVo getCoupon() {
            return coupon;
        }
    }

    /**
     * Carries the newly chosen city.
     */
    public static class CityHasChangeEvent {
        private final CityVo cityVo;

        public CityHasChangeEvent(CityVo cityVo) {
            this.cityVo = cityVo;
        }

        public CityVo getCityVo() {
            return cityVo;
        }
    }
}
