/*
 * One page of results for LockApi's list calls: the items plus a total count.
 */
package com.calveria.common.bean;

import java.util.List;

public class PageBean<T> {
    private List<T> list;
    private int total;

    public List<T> getList() {
        return list;
    }

    public int getTotal() {
        return total;
    }
}
