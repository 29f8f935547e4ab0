/*
 * One message entry in the paged list that LockApi.getMessageList parses into a PageBean.
 */
package com.calveria.common.bean;

public class MessageBean {
    private String messageType;
    private String content;
    /** 发送时间（毫秒） */
    private long sendTime;

    public String getMessageType() {
        return messageType;
    }

    public String getContent() {
        return content;
    }

    public long getSendTime() {
        return sendTime;
    }
}
