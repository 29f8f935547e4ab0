/*
 * Bill entry set only through its constructor, with amount as a double; SubmitBillInfo keeps
 * amount as text and adds a scope id.
 */
package com.calveria.common.bean;

public class SubmitBillCardInfo {
    private String billId;
    private double amount;
    private String billSubject;

    public SubmitBillCardInfo(String billId, double amount, String billSubject) {
        this.billId = billId;
        this.amount = amount;
        this.billSubject = billSubject;
    }
}
