/*
 * Envelope that LockApi parses every reply into by default: a success flag, the typed data
 * payload, a message, an error code and a time string.
 */
package com.calveria.common.bean;

public class ResultBean<T> {
    private boolean success;
    private T data;
    private String message;
    private int errorCode;
    private String time;

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getTime() {
        return time;
    }
}
