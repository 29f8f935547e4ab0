package com.calveria.common.bean;

/**
 * 删除密码的指令，delPwdCmd 为空时无须同步到门锁。
 */
public class DeletePendKeyboardCmd extends CancelPwdRespVo {
}
