/*
 * Bill entry set only through its constructor; amount is passed as text, unlike
 * SubmitBillCardInfo's double, and a scopeId travels with it.
 */
package com.calveria.common.bean;

public class SubmitBillInfo {
    private String billId;
    private String amount;
    private String billSubject;
    private String scopeId;

    public SubmitBillInfo(String billId, String amount, String billSubject, String scopeId) {
        this.billId = billId;
        this.amount = amount;
        this.billSubject = billSubject;
        this.scopeId = scopeId;
    }
}
