/*
 * Runs one CountDownTimer per start, ticking every 1000 ms. The timer writes remainingMs for
 * getCountDownText and calls whatever callback the field holds at that moment, so swapping the
 * callback redirects later ticks without stopping the timer.
 */
package com.tapsdk.tapad.internal;

import android.os.CountDownTimer;

import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * Counts down a splash ad's display time: onCountDown each second, onTimeOver at the end.
 */
public class SplashPresenter {

    public interface PresenterCallback {
        void onCountDown(long millisUntilFinished);

        void onTimeOver();

        void onError(int code, String message);
    }

    public static class SplashPresenterParams {
        final AdInfo adInfo;

        public SplashPresenterParams(AdInfo adInfo) {
            this.adInfo = adInfo;
        }
    }

    private PresenterCallback callback;
    private CountDownTimer timer;
    private long remainingMs;

    public SplashPresenter(PresenterCallback callback) {
        this.callback = callback;
    }

    public void start(SplashPresenterParams params) {
        // A missing ad, missing material or a display time of zero or less ends at once with
        // COMMON_NO_AD_ERROR, and no timer starts.
        if (params.adInfo == null || params.adInfo.materialInfo == null || params.adInfo.displayTime <= 0) {
            callback.onError(InterErrCode.COMMON_NO_AD_ERROR.getCode(), InterErrCode.COMMON_NO_AD_ERROR.getDesc());
            return;
        }
        // The previous timer is canceled so a second start does not run two countdowns into one
        // callback.
        if (timer != null) {
            timer.cancel();
        }
        // Display time is in seconds; 5 gives 5000 ms.
        remainingMs = params.adInfo.displayTime * 1000L;
        timer = new CountDownTimer(remainingMs, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainingMs = millisUntilFinished;
                callback.onCountDown(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                remainingMs = 0;
                callback.onTimeOver();
            }
        }.start();
    }

    /** The skip label with the seconds left. */
    public String getCountDownText() {
        // Rounds up so the label keeps a whole second until time runs out: 4300 ms gives 5, 1 ms
        // gives 1, and 0 before start or after onFinish gives 0.
        return "跳过 " + (int) Math.ceil(remainingMs / 1000f);
    }

    /** A ReleaseEvent reaches nothing, so the view that set it hears no more. */
    public void setPresenterCallback(PresenterCallback callback) {
        this.callback = callback;
    }
}
