/*
 * One payment on a bill as three display strings: time, channel and amount.
 */
package com.calveria.common.bean;

public class BillPaymentInfo {
    public String gmtPaidDisplayValue;
    public String channelDisplayValue;
    public String paidAmountDisplayValue;
}
