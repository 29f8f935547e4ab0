/*
 * Bill detail with lists of sub-items and payments. The flat invoice fields from billingId onward
 * describe the invoice when one was issued, and all fields are public and read directly.
 */
package com.calveria.common.bean;

import java.util.List;

/**
 * 账单详情；开过发票时带发票信息。
 */
public class BillDetailInfo {
    public BillInfo bill;
    public List<BillSubInfo> mxzList;
    public List<BillPaymentInfo> paymentList;
    /** null 或 0：未开票 */
    public Integer isBilling;
    public String billingId;
    /** 0 个人，1 单位 */
    public int invoiceTitle;
    /** 1 电子发票（可预览 PDF），其它为纸质发票 */
    public int invoiceType;
    public String companyName;
    public String taxpayerID;
    public String registerAddress;
    public String registerPhone;
    public String openingBank;
    public String bankAccount;
    public String applicant;
    /** 毫秒 */
    public long billingTime;
}
