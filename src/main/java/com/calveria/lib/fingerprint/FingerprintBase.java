/*
 * Holds the callback interface that fingerprint identification reports through: a match, a
 * non-match or hint, or a final failure.
 */
package com.calveria.lib.fingerprint;

/**
 * 指纹识别的公共部分。
 */
public abstract class FingerprintBase {

    public interface IdentifyListener {
        void onSucceed();

        /** 手指未匹配或需要调整，helpCode 为系统的提示码（未匹配为 0）。 */
        void onNotMatch(int helpCode);

        /** 识别出错或被锁定，本次识别结束。 */
        void onFailed();
    }
}
