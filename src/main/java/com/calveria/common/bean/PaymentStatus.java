/*
 * Payment states, each with an integer code; WAIT_BUYER_PAY is the only constant and its code is
 * 1.
 */
package com.calveria.common.bean;

public enum PaymentStatus {
    WAIT_BUYER_PAY(1);

    private final int value;

    PaymentStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
