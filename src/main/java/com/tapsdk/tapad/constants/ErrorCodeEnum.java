/*
 * Fixed pairs of code and description. AdErrorReporter passes the timeout pair as the code and
 * message, and passes the unknown code with the error's own message.
 */
package com.tapsdk.tapad.constants;

/**
 * Codes the app's listeners receive in onError.
 */
public enum ErrorCodeEnum {
    COMMON_UNKNOWN_ERROR(400000, "未知错误"),
    COMMON_INIT_ERROR(400001, "SDK 未初始化"),
    COMMON_INTERSTITIAL_ERROR(400002, "插屏广告展示失败"),
    COMMON_TIMEOUT_ERROR(400003, "请求超时");

    private final int code;
    private final String desc;

    ErrorCodeEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
