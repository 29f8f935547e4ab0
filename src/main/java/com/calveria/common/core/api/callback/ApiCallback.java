/*
 * Base for LockApi callbacks: subclasses supply onSuccess and may override onError, whose default
 * shows a toast through NetworkErrors. LockApi reaches both hooks only through the final deliver
 * methods.
 */
package com.calveria.common.core.api.callback;

import com.calveria.lib.network.volley.VolleyError;

import java.lang.reflect.Type;

/**
 * 接口回调，LockApi 在主线程调用。resultType 不为空时按它解析应答（分页列表）。
 */
public abstract class ApiCallback {

    private final Type resultType;

    /**
     * No result type, so LockApi builds ResultBean of the call's own data type.
     */
    public ApiCallback() {
        this(null);
    }

    public ApiCallback(Type resultType) {
        this.resultType = resultType;
    }

    public Type getResultType() {
        return resultType;
    }

    protected abstract void onSuccess(Object result);

    protected void onError(VolleyError error) {
        NetworkErrors.handle(error);
    }

    /**
     * Final, so subclasses change behaviour only through onSuccess and onError.
     */
    public final void deliverSuccess(Object result) {
        onSuccess(result);
    }

    public final void deliverError(VolleyError error) {
        onError(error);
    }
}
