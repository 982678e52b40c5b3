/*
 * Releases a presenter: DownloadPresenter drops its listener on it, and as a do-nothing callback
 * it silences SplashPresenter.
 */
package com.tapsdk.tapad.internal;

public class ReleaseEvent extends PresenterEvent implements SplashPresenter.PresenterCallback {
    @Override
    public void onCountDown(long millisUntilFinished) {
    }

    @Override
    public void onTimeOver() {
    }

    @Override
    public void onError(int code, String message) {
    }
}
