/*
 * Reply data of LockApi.getPendingKeyboards: a list of keyboard passwords pending on locks, each
 * entry tied to a lock and a customer.
 */
package com.calveria.common.bean;

import java.util.List;

/**
 * 门锁上待处理（待删除）的键盘密码。
 */
public class PendKeyboardBean {
    private List<ListPendKeyBean> list;

    public List<ListPendKeyBean> getList() {
        return list;
    }

    /**
     * One pending entry; its customerId is the kind of value that confirmPendingKeyboard and
     * deletePendingKey take alongside a tdId.
     */
    public static class ListPendKeyBean {
        private String lockId;
        private String locktype;
        private String customerId;
        private String keyboardPwd;

        public String getLockId() {
            return lockId;
        }

        public String getLocktype() {
            return locktype;
        }

        public String getCustomerId() {
            return customerId;
        }

        public String getKeyboardPwd() {
            return keyboardPwd;
        }
    }
}
