/*
 * Summary of one bill where every field but paymentStatus is a string, amounts included.
 */
package com.calveria.common.bean;

public class BillInfo {
    public String billId;
    public String paymentStatusDesc;
    public String scopeName;
    public String scopeId;
    public String billSubject;
    public String billSubjectDesc;
    public String gmtCreate;
    public String gmtDeadline;
    public String amountDb;
    public String paidAmountDb;
    public String notPaidAmountDb;
    /** 与 {@link PaymentStatus#getValue()} 比较 */
    public int paymentStatus;
}
