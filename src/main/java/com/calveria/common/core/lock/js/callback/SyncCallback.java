/*
 * Receives the outcome of a lock sync and its key upload.
 */
package com.calveria.common.core.lock.js.callback;

public interface SyncCallback {
    void onSuccess();

    void onFailure(String errorMsg);
}
