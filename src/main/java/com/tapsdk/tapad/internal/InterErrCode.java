/*
 * Codes and messages for the SDK's own failures; SplashPresenter passes COMMON_NO_AD_ERROR's pair
 * to its callback's onError.
 */
package com.tapsdk.tapad.internal;

/**
 * Codes of the SDK's own load failures.
 */
public enum InterErrCode {
    COMMON_NO_AD_ERROR(100001, "没有可用的广告"),
    COMMON_INIT_ERROR(100002, "广告素材不可用");

    private final int code;
    private final String desc;

    InterErrCode(int code, String desc) {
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
