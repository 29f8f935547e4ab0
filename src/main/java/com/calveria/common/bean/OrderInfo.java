/*
 * Order entry in LockApi's paged order list, holding its bills.
 */
package com.calveria.common.bean;

import java.util.List;

public class OrderInfo {
    public List<BillInfo> bills;
}
