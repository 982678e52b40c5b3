/*
 * Runs a reward video ad full screen. onCreate reads the ad, request and listener from the intent
 * and finishes at once if any is missing; it then wires the buttons, builds the RewardPresenter,
 * whose callbacks refresh the countdown and skip labels and report to the listener, and starts
 * preparing the MediaPlayer. Playback and the presenter move together: the presenter starts when
 * the video is prepared, pauses in onPause, restarts in onResume, and both are released in
 * onDestroy.
 */
package com.tapsdk.tapad.stub.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.config.AdConfigHolder;
import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.internal.ReleaseEvent;
import com.tapsdk.tapad.internal.RewardPresenter;
import com.tapsdk.tapad.internal.RewardRegistry;
import com.tapsdk.tapad.internal.click.ClickHandler;
import com.tapsdk.tapad.internal.monitor.MonitorReporter;
import com.tapsdk.tapad.internal.utils.MonitorUtils;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * The reward video screen: plays the ad's video muted, counts down with RewardPresenter and
 * reports to the listener registered under "c_id".
 */
public class Stub_Standard_Portrait_Activity extends Activity {
    private AdInfo adInfo;
    private AdRequest adRequest;
    private RewardRegistry.RewardAdListener listener;
    private RewardPresenter presenter;
    private DownloadPresenter downloadPresenter;
    private MediaPlayer mediaPlayer;
    private TextView countDownText;
    private TextView skipText;
    private ImageView volumeImage;
    private boolean volumeOpen;

    /**
     * Subclasses override this to change the orientation; onCreate applies it before setting the
     * layout.
     */
    protected int getOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            adInfo = bundle.getParcelable("data");
            adRequest = bundle.getParcelable("request");
            // A missing c_id passes Integer.MIN_VALUE to the registry lookup.
            listener = RewardRegistry.getListener(bundle.getInt("c_id", Integer.MIN_VALUE));
        }
        // Without the ad, the request or a listener nothing can be shown or reported, so the
        // screen closes before any view or player exists; the null checks in onPause, onResume and
        // onDestroy cover this path.
        if (adInfo == null || adRequest == null || listener == null) {
            finish();
            return;
        }
        setRequestedOrientation(getOrientation());
        setContentView(R.layout.tapad_activity_reward);
        countDownText = findViewById(R.id.countDownTextView);
        skipText = findViewById(R.id.skipTextView);
        volumeImage = findViewById(R.id.volumeImageView);
        ((TextView) findViewById(R.id.titleTextView)).setText(adInfo.materialInfo.title);
        TextView button = findViewById(R.id.rewardInteractionTextView);
        button.setText(adInfo.btnName);
        Glide.with(this).load(adInfo.appInfo.appIconImage.imageUrl).into((ImageView) findViewById(R.id.iconImageView));
        // The empty listener reacts to no download event; this presenter only carries out
        // downloads started by the action button.
        downloadPresenter = new DownloadPresenter(this, new DownloadPresenter.DownloadListener() {
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click is reported to the click monitor URLs before the listener hears of
                // it.
                MonitorReporter.getInstance().report(MonitorUtils.buildMonitorUrls(adInfo.clickMonitorUrls, 0));
                listener.onAdClick();
                // Type 1 downloads the app through the download presenter; any other type goes to
                // ClickHandler with the deeplink monitor URLs.
                if (adInfo.btnInteractionInfo.interactionType == 1) {
                    downloadPresenter.dispatch(new DownloadPresenter.RetryDownloadRequest(adInfo));
                } else {
                    ClickHandler.handleInteraction(Stub_Standard_Portrait_Activity.this, adInfo.btnInteractionInfo, adInfo.openDeeplinkMonitorUrls);
                }
            }
        });
        skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping works only in the two skippable states: it stops the presenter, reports
                // the skip and closes. At END the same text just closes; in any other state the
                // click is ignored.
                RewardPresenter.RewardState state = presenter.getState();
                if (state == RewardPresenter.RewardState.SKIPPABLE || state == RewardPresenter.RewardState.SKIPPABLE_REWARDED) {
                    presenter.handleEvent(new RewardPresenter.StopEvent());
                    listener.onSkippedVideo();
                    close();
                } else if (state == RewardPresenter.RewardState.END) {
                    close();
                }
            }
        });
        volumeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // volumeOpen starts false, so the video begins muted until the first tap.
                volumeOpen = !volumeOpen;
                applyVolume();
            }
        });
        // The presenter must exist before play, because play's error paths call presenter.end and
        // onPrepared sends it StartRewardEvent.
        createPresenter();
        play();
        // The show is reported right away, before the video has prepared.
        listener.onAdShow();
        MonitorReporter.getInstance().report(adInfo.viewMonitorUrls);
    }

    private void createPresenter() {
        // The first video's duration, or 0 when there is no video.
        int seconds = adInfo.materialInfo.videoInfoList.isEmpty() ? 0 : adInfo.materialInfo.videoInfoList.get(0).duration;
        // A non-positive video length falls back to incentiveTime, both taken as seconds: a 15 s
        // video gives 15000 ms, while a 0 s video with incentiveTime 30 gives 30000 ms.
        long duration = (seconds > 0 ? seconds : adInfo.incentiveTime) * 1000L;
        TapAdConfig config = new TapAdConfig(adInfo.mediaId, AdConfigHolder.getInstance().getServerUrl());
        presenter = new RewardPresenter(this, new RewardPresenter.RewardListener() {
            @Override
            public void onCountdown(long time) {
                showTexts();
            }

            @Override
            public void onRewardReady() {
                // The reward is reported with the amount and name from the original request, code
                // 0 and an empty message.
                listener.onRewardVerify(true, adRequest.rewardAmount, adRequest.rewardName, 0, "");
            }

            @Override
            public void onSkipCountdown(long time) {
                showTexts();
            }

            @Override
            public void onComplete() {
                showTexts();
            }

            @Override
            public void onClose() {
                close();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                listener.onVideoError();
            }

            @Override
            public void onVideoFinished() {
                listener.onVideoComplete();
            }
        }, duration, adRequest, adInfo, config);
        // Fills the labels once before the first countdown tick.
        showTexts();
    }

    private void showTexts() {
        // first is the countdown text and second the skip text; an empty skip text hides the skip
        // view.
        Pair<String, String> texts = presenter.getButtonTexts();
        countDownText.setText(texts.first);
        skipText.setText(texts.second);
        skipText.setVisibility(texts.second.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void play() {
        mediaPlayer = new MediaPlayer();
        try {
            // Only the first video is played; an empty list throws here and lands in the catch
            // below.
            mediaPlayer.setDataSource(this, Uri.parse(adInfo.materialInfo.videoInfoList.get(0).videoUrl));
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Once the video is ready the volume is applied, then playback and the
                    // presenter's countdown start together.
                    applyVolume();
                    mp.start();
                    presenter.handleEvent(new RewardPresenter.StartRewardEvent());
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    listener.onVideoError();
                    presenter.end();
                    // Returning true marks the error as handled.
                    return true;
                }
            });
            ((SurfaceView) findViewById(R.id.rewardSurfaceView)).getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // The player is attached only once the surface exists; the null check covers a
                    // surface created after onDestroy released the player.
                    if (mediaPlayer != null) {
                        mediaPlayer.setDisplay(holder);
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }
            });
            // Preparation is asynchronous; playback starts in onPrepared.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any setup failure, including an ad without videos, reports a video error and ends
            // the presenter.
            listener.onVideoError();
            presenter.end();
        }
    }

    private void applyVolume() {
        // Both channels get the same volume, 1 when open and 0 when muted, and the icon follows.
        float volume = volumeOpen ? 1f : 0f;
        mediaPlayer.setVolume(volume, volume);
        volumeImage.setImageResource(volumeOpen ? R.drawable.tapad_ic_audio_open : R.drawable.tapad_ic_audio_mute);
    }

    private void close() {
        listener.onAdClose();
        finish();
    }

    /**
     * The empty override disables the back key, so the screen closes only through the skip text or
     * the presenter's onClose.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The countdown pauses with the screen; the video is paused only if it is playing.
        if (presenter != null) {
            presenter.handleEvent(new RewardPresenter.PauseEvent());
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes only a video that had already begun and whose presenter is neither COMPLETE nor
        // END; requiring a position above 0 leaves the first start to onPrepared.
        if (mediaPlayer != null && presenter.getState() != RewardPresenter.RewardState.COMPLETE
                && presenter.getState() != RewardPresenter.RewardState.END && mediaPlayer.getCurrentPosition() > 0) {
            mediaPlayer.start();
            presenter.handleEvent(new RewardPresenter.StartRewardEvent());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both presenters are created together in onCreate, so one null check guards both
        // releases.
        if (presenter != null) {
            presenter.handleEvent(new ReleaseEvent());
            downloadPresenter.dispatch(new ReleaseEvent());
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Clearing the field keeps the surface callback from using the released player.
            mediaPlayer = null;
        }
    }
}
