package com.calveria.stub.pay;

import com.calveria.common.bean.Event;
import com.calveria.common.bean.SubmitBillInfo;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * Stands in for the billing/payment service: it takes the bills and answers with
 * Event.PayEvent, unpaid unless a test has called {@link #setAnswerPaid(boolean)}.
 */
public final class PayStandIn {

    private static boolean answerPaid;
    /** The coupon of the last payment asked for (-1: none). */
    public static int lastCouponId = -1;

    private PayStandIn() {
    }

    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    public static void pay(Object tag, ArrayList<SubmitBillInfo> bills, int couponId, int channel) {
        lastCouponId = couponId;
        EventBus.getDefault().post(new Event.PayEvent(answerPaid));
    }
}
