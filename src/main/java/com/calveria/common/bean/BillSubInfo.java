/*
 * One line item of a bill, with its amount, count, unit and period.
 */
package com.calveria.common.bean;

public class BillSubInfo {
    public String subBillSubjectDesc;
    public String countStr;
    public String unitStr;
    public String amountDb;
    /** 毫秒 */
    public long createTime;
    /** yyyy-MM-dd HH:mm:ss */
    public String gmtStart;
    public String gmtEnd;
}
