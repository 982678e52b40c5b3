package com.tapsdk.tapad.internal;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.api.RewardApi;
import com.tapsdk.tapad.internal.monitor.MonitorReporter;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.RewardResult;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.functions.Consumer;

/**
 * Drives the reward ad's countdown, reward readiness and the skip countdown. The state moves from
 * DEFAULT or SKIPPABLE to SKIPPABLE or SKIPPABLE_REWARDED after 30 s, then to COMPLETE and finally
 * END.
 */
public class RewardPresenter {

    /** 激励视频跳过按钮状态 **/
    public enum RewardState {

        /** 默认状态，倒计时中，不显示跳过，显示倒计时数字 **/
        DEFAULT,

        /** 可跳过，显示跳过，显示倒计时数字 **/
        SKIPPABLE,

        /** 可跳过，显示跳过，显示倒计时数字 **/
        SKIPPABLE_REWARDED,

        /** 播放完毕，显示跳过，显示跳过的倒计时数字 **/
        COMPLETE,

        /** 结束状态，显示关闭，不显示倒计时数字 **/
        END
    }

    public interface RewardListener {
        void onCountdown(long time);
        void onRewardReady();
        void onSkipCountdown(long time);
        void onComplete();
        void onClose();
        void onError(int errCode, String errMsg);

        void onVideoFinished();
    }

    WeakReference<Context> contextRef;
    private final RewardListener listener;
    private final RewardApi rewardApi = new RewardApi();

    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * 激励视频倒计时
     */
    private CountDownTimer rewardTimer;
    /**
     * 激励视频剩余时长
     */
    private long remainingMs;

    private final long totalMs;
    /**
     * 跳过按钮倒计时
     */
    private CountDownTimer skipTimer;
    /**
     * 激励视频跳过的时长
     */
    private long skipDuration;

    /**
     * 激励视频跳过倒计时
     */
    private long skipRemaining;

    /**
     * 激励请求
     */
    private final AdRequest adRequest;

    /**
     * 广告信息
     */
    private final AdInfo adInfo;

    /**
     * 当前状态
     */
    private volatile RewardState state;

    /**
     * 激励是否已经请求过
     */
    private boolean rewardRequested;

    /**
     * 激励是否已经就绪
     */
    private boolean rewardReady;

    /**
     * 激励视频是否已结束
     */
    private boolean completed = false;

    /**
     * 最后2秒的激励倒计时消息是否尚未发送
     */
    private boolean rewardHintPending = true;

    /**
     * 最后2秒的跳过倒计时消息是否尚未发送
     */
    private boolean skipHintPending = true;

    /**
     * 是否播放完毕
     */
    private boolean videoFinished = false;

    /**
     * SdkConfig
     */
    private final TapAdConfig tapAdConfig;

    /**
     * 播放中进度通知采用计时器流逝折算，同时增加特定时点通知，0ms的播放完成停止由onFinish处理
     */
    private final Set<Long> progressMilestones = new HashSet<>(Arrays.asList(5000L, 10000L, 20000L, 30000L));

    public static class StartRewardEvent extends PresenterEvent {}

    public static class PauseEvent extends PresenterEvent {}

    public static class StopEvent extends PresenterEvent {}

    public static class StartSkipEvent extends PresenterEvent {}

    public RewardPresenter(Context context, RewardListener listener, long duration, AdRequest adRequest, AdInfo adInfo,
                           TapAdConfig tapAdConfig) {
        contextRef = new WeakReference<>(context);
        this.listener = listener;
        remainingMs = duration;
        totalMs = duration;
        this.adRequest = adRequest;
        this.adInfo = adInfo;
        // A skipStyle of 0 starts without a skip button. Any other value makes the ad skippable
        // from the start.
        state = adInfo.renderStyles.skipStyle == 0 ? RewardState.DEFAULT : RewardState.SKIPPABLE;
        rewardRequested = false;
        rewardReady = false;
        this.tapAdConfig = tapAdConfig;
    }

    /**
     * 获取跳过按钮状态
     */
    public RewardState getState() {
        return state;
    }

    /**
     * 根据当前时长和跳过的时长返回按钮文案
     *
     * @return 倒计时数字 + 跳过文案
     */
    public Pair<String, String> getButtonTexts() {
        String text = "";
        String time = "";
        if (state == RewardState.COMPLETE) {
            //播放完成，显示跳过的倒计时数字
            if (contextRef.get() != null) {
                text = contextRef.get().getString(R.string.tapad_btn_skip);
            }
            // Rounds up to whole seconds, so 1500 ms shows as "2 秒" and 0 ms shows as "0 秒".
            time = (int) Math.ceil(skipRemaining * 1f / 1000f) + " 秒";

        } else if (state == RewardState.END) {
            //广告结束，显示关闭，无时间
            text = "";
            time = "";
            if (contextRef.get() != null) {
                text = contextRef.get().getString(R.string.tapad_btn_close);
            }
        } else if (state == RewardState.SKIPPABLE || state == RewardState.SKIPPABLE_REWARDED) {
            //广告播放，显示跳过，以及倒计时数字
            if (contextRef.get() != null) {
                text = contextRef.get().getString(R.string.tapad_btn_skip);
            }

            time = (int) Math.ceil(remainingMs * 1f / 1000f) + " 秒";
        } else {
            time = (int) Math.ceil(remainingMs * 1f / 1000f) + " 秒";
        }
        // The countdown text comes first and the button label second.
        return Pair.create(time, text);
    }

    /**
     * Pause and Stop only cancel the timer and keep remainingMs, so a later StartRewardEvent
     * resumes from the remaining time. Events matching no branch are ignored.
     */
    public void handleEvent(PresenterEvent event) {
        if (event instanceof StartRewardEvent) {
            startRewardTimer();
        } else if (event instanceof PauseEvent || event instanceof StopEvent) {
            cancelRewardTimer();
        } else if (event instanceof ReleaseEvent) {
            disposeSubscription();
        } else if (event instanceof StartSkipEvent) {
            startSkipTimer();
        }
    }

    private void disposeSubscription() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    /**
     * 播放完成，开始跳过倒计时
     */
    public void complete() {
        // Guards against a second call, such as from onFinish after an earlier complete(). A
        // second run would notify the listener and start the skip timer again.
        if (completed) {
            return;
        }
        remainingMs = 0;
        state = RewardState.COMPLETE;
        if (listener != null) {
            // Reports zero before onComplete so the display reaches 0 first.
            listener.onCountdown(0L);
            listener.onComplete();
            cancelRewardTimer();
        }

        startSkipTimer();

        completed = true;
    }

    /**
     * 关闭
     */
    public void end() {
        // Zeroed before notifying, so the listener always receives 0 on close.
        skipRemaining = 0;
        state = RewardState.END;
        if (skipTimer != null) {
            cancelSkipTimer();
        }
        listener.onSkipCountdown(skipRemaining);
    }

    private void cancelRewardTimer() {
        if (rewardTimer != null) {
            rewardTimer.cancel();
            rewardTimer = null;
        }
    }

    private void cancelSkipTimer() {
        if (skipTimer != null) {
            skipTimer.cancel();
            skipTimer = null;
        }
    }

    final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    //计时器最后阶段
                    remainingMs = remainingMs > 1000 ? remainingMs - 1000 : 100;

                    listener.onCountdown(remainingMs);
                    break;
                case 2: //跳过计时器最后阶段
                    skipRemaining = skipRemaining > 1000 ? skipRemaining - 1000 : 100;
                    listener.onSkipCountdown(skipRemaining);
                    break;
            }
        }
    };

    private void startRewardTimer() {
        if (rewardTimer == null) {

            // Starts from remainingMs, so a timer restarted after a pause continues from the last
            // tick.
            rewardTimer = new CountDownTimer(remainingMs, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    remainingMs = millisUntilFinished;

                    // Elapsed time plus one second, floored to whole seconds for milestone
                    // matching. With totalMs 30000 and a tick at 26000, loadMs is 5000.
                    final long loadMs = totalMs - remainingMs + 1000;
                    final long durationMs = loadMs / 1000 * 1000;
                    if (progressMilestones.contains(durationMs) && !videoFinished) {
                        // Removed so each milestone is reported once, even across pause and
                        // resume.
                        progressMilestones.remove(durationMs);
                        Map<String, String> params = new HashMap<String, String>() {{
                            // Counts as finished when within 500 ms of the first video's duration,
                            // which is given in seconds. This is evaluated before the params are
                            // filled.
                            videoFinished = Math.abs(loadMs - adInfo.materialInfo.videoInfoList.get(0).duration * 1000) < 500;
                            put("duration", "" + durationMs);
                            put("is_finished", videoFinished ? "1" : "0");
                        }};
                        MonitorReporter.getInstance().report(adInfo.videoViewMonitorUrls, params);
                        if (listener != null && videoFinished) {
                            listener.onVideoFinished();
                        }
                    }

                    // Requests the reward once, at 90% of incentiveTime. For 30 s that is 27000
                    // ms. The result and any error are ignored.
                    if (loadMs >= (int) (adInfo.incentiveTime * 0.9f * 1000) && !rewardRequested) {
                        rewardRequested = true;

                        disposables.add(rewardApi.requestReward(adRequest, adInfo, tapAdConfig)
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<RewardResult>() {
                                    @Override
                                    public void accept(RewardResult rewardResult) throws Exception {
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        // 请求激励失败不处理
                                    }
                                }));
                    }

                    // Fires once, when elapsed time reaches incentiveTime seconds.
                    if (loadMs >= adInfo.incentiveTime * 1000L && !rewardReady) {
                        rewardReady = true;
                        listener.onRewardReady();
                    }

                    // 到达指定时长,设置状态
                    if (loadMs >= 30 * 1000) {
                        // After 30 s elapsed, a skipStyle of 0 becomes SKIPPABLE and any other
                        // style becomes SKIPPABLE_REWARDED.
                        state = adInfo.renderStyles.skipStyle == 0 ? RewardState.SKIPPABLE : RewardState.SKIPPABLE_REWARDED;
                    }

                    // 通知剩余时长
                    listener.onCountdown(millisUntilFinished);

                    // 最后2秒改由Handler按秒倒计时
                    if (millisUntilFinished <= 2 * 1000 && rewardHintPending) {
                        // Sent only once. The delayed message gives one more countdown update a
                        // second later.
                        rewardHintPending = false;
                        Message msg = Message.obtain();
                        msg.what = 1;
                        handler.sendMessageDelayed(msg, 1000);
                    }
                }

                @Override
                public void onFinish() {
                    // Ensures the reward becomes ready even if no tick reached incentiveTime.
                    if (!rewardReady) {
                        rewardReady = true;
                        listener.onRewardReady();
                    }

                    if (!videoFinished) {
                        // 按整秒上报播放时长
                        long loadMs = totalMs - remainingMs + 1000;
                        long durationMs = loadMs / 1000 * 1000;

                        Map<String, String> params = new HashMap<String, String>() {{
                            put("duration", "" + durationMs);
                            put("is_finished", "1");
                        }};
                        MonitorReporter.getInstance().report(adInfo.videoViewMonitorUrls, params);
                        if (listener != null) {
                            listener.onVideoFinished();
                        }
                        videoFinished = true;
                    }
                    // Moves to COMPLETE and starts the skip countdown.
                    complete();
                }
            }.start();
        }
    }

    private void startSkipTimer() {
        // The skip window is fixed at 2000 ms and reset on every call, but a new timer starts only
        // when none exists.
        skipDuration = 2000;
        skipRemaining = skipDuration;
        if (skipTimer == null) {
            skipTimer = new CountDownTimer(skipDuration, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    skipRemaining = millisUntilFinished;
                    listener.onSkipCountdown(millisUntilFinished);

                    if (millisUntilFinished <= 2 * 1000 && skipHintPending) {
                        skipHintPending = false;
                        Message msg = Message.obtain();
                        msg.what = 2;
                        handler.sendMessageDelayed(msg, 1000);
                    }
                }

                @Override
                public void onFinish() {
                    // Switches to END when the skip countdown runs out.
                    end();
                }
            }.start();
        }
    }

    // 距离激励就绪的剩余秒数，至少为1
    public int getRemainingSeconds() {
        // With totalMs 30000, remainingMs 20000 and incentiveTime 15, seconds is 11 and the result
        // is 4. The result is never below 1.
        int seconds = (int) ((totalMs - remainingMs + 1000) / 1000);
        return Math.max(adInfo.incentiveTime - seconds, 1);
    }
}
