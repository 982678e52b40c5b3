/*
 * Plays one feed ad's video on a loop inside a TextureView, with a cover image, a black frame that
 * fades on start and pause, and a volume toggle icon. The constructor inflates the layout, binds
 * the views and creates the MediaPlayer. The state then moves from SURFACE_PREPARING to
 * SURFACE_PREPARED once the texture is available. bindAd loads the cover and, when the first video
 * URL changes, prepares the new source, either at once or by polling on the main handler until the
 * surface is ready. play and onVisible set playPending, so a player that is still preparing starts
 * inside onPrepared. The volume state, 1 for open and anything else for muted, is read from the
 * shared VolumeController, so setVolumeController must come before play, stopPlayback, resetPlayer
 * or prepareMedia.
 */
package com.tapsdk.tapad.internal.feed.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.internal.feedad.UnifyFeedAd;
import com.tapsdk.tapad.internal.feedad.volume.VolumeController;
import com.tapsdk.tapad.internal.utils.ActivityUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 封装信息流的视频实现
 */
public class FeedAdVideoView extends FrameLayout {

    /**
     * The what value of the delayed messages that poll for surface readiness after bindAd, spaced
     * DELAY_MILLIS apart.
     */
    public static final int MSG_PREPARE_CHECK = 1;
    /**
     * 延迟时长
     */
    public static final int DELAY_MILLIS = 80;

    /**
     * 媒体资源准备状态
     */
    public enum MediaState {
        /**
         * 待机状态, 尚未使用
         */
        IDLE,
        /**
         * Surface准备中
         */
        SURFACE_PREPARING,
        /**
         * Surface已准备完毕
         */
        SURFACE_PREPARED,
        /**
         * 已重置
         */
        RESET,
        /**
         * 加载媒体资源中
         */
        MEDIA_PREPARING,
        /**
         * 媒体资源已准备完毕
         */
        MEDIA_PREPARED
    }

    /**
     * Tracked separately from mediaState: startPlayback acts only from DEFAULT or PAUSE, and
     * pausePlayback acts only from PLAYING.
     */
    public enum PlayState {
        /**
         * 默认状态, 待播放
         */
        DEFAULT,
        /**
         * 播放中
         */
        PLAYING,
        /**
         * 暂停
         */
        PAUSE
    }

    /** 资源准备 */
    private volatile MediaState mediaState = MediaState.IDLE;
    /** 播放状态 */
    private volatile PlayState playState = PlayState.DEFAULT;

    /** View */
    private TextureView textureView;
    /**
     * Shows the ad's first image, loaded with Glide when an ad is bound.
     */
    private ImageView coverView;
    /**
     * Its alpha is animated between 0 and 1 over 380 ms whenever playback starts or pauses.
     */
    private FrameLayout blackFrame;
    /**
     * Click target that flips the volume; it is hidden on stop and reset and shown on play only
     * while volumeVisible is true.
     */
    private ImageView volumeView;

    /** 播放相关 */
    private MediaPlayer mediaPlayer = null;
    /**
     * Wraps the TextureView's SurfaceTexture and is handed to the player; it is replaced on every
     * texture availability and freed in releasePlayer.
     */
    private Surface surface;
    /**
     * The ad being shown; bindAd compares its first video URL with the incoming ad to decide
     * whether to prepare again.
     */
    private UnifyFeedAd feedAd = null;

    /**
     * 音量播放控制器
     */
    private VolumeController volumeController;
    /**
     * 是否请求播放
     */
    private volatile boolean playPending = false;
    /**
     * 音量状态
     */
    private volatile int volumeState = 0;
    /**
     * 预刷新标记
     */
    private volatile boolean preChecked = false;
    /**
     * 是否由外部控制器控制
     */
    private boolean inUserController = false;

    /**
     * 是否显示静音框
     */
    private volatile boolean volumeVisible = true;
    /**
     * 是否禁止播放，默认可播放
     */
    private volatile boolean forbiddenPlay = false;

    /**
     * Runs on the main looper, so the prepare check and prepareMedia run on the UI thread, as the
     * surface callbacks do.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_PREPARE_CHECK) {
                // The surface is ready, so the pending bind can load its media now.
                if (mediaState.equals(MediaState.SURFACE_PREPARED)) {
                    prepareMedia();
                } else {
                    // msg.obj carries the number of checks still allowed. bindAd starts it at 3,
                    // so the surface is checked at about 80, 160 and 240 ms. After the third miss
                    // the count reaches 0 and polling stops without preparing.
                    int checksLeft = (int) msg.obj - 1;
                    if (checksLeft > 0) {
                        Message nextMsg = Message.obtain();
                        nextMsg.what = MSG_PREPARE_CHECK;
                        nextMsg.obj = checksLeft;
                        handler.sendMessageDelayed(nextMsg, DELAY_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Receives the volume, prepared, start and pause callbacks, always paired with feedAd; when it
     * is null, no callbacks are sent.
     */
    private TapFeedAd.VideoAdListener videoAdListener = null;

    public FeedAdVideoView(Context context) {
        this(context, null);
    }

    public FeedAdVideoView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Failures in bindViews are swallowed, which can leave view fields or the player unset; the
     * methods below guard against this with null checks or try blocks.
     */
    public FeedAdVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View view = LayoutInflater.from(context).inflate(R.layout.tapad_view_feed_video, this);
        view.setId(R.id.tapad_feedAdVideoContainerView);
        try {
            bindViews(view);
        } catch (Throwable ignore) {

        }
    }

    /**
     * Hides the black frame, wires the volume toggle, and finally calls initSurface, which creates
     * the player and waits for the texture.
     */
    private void bindViews(View rootView) {
        textureView = rootView.findViewById(R.id.feedAdVideoView);
        coverView = rootView.findViewById(R.id.coverImageView);
        blackFrame = rootView.findViewById(R.id.videoBlackFrameLayout);
        blackFrame.setAlpha(0f);
        volumeView = rootView.findViewById(R.id.feedVolumeImageView);
        volumeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between 0 and 1; the listener is told first, then the controller is
                // updated, so later reads of getVolumeState match the icon.
                volumeState = volumeState == 0 ? 1 : 0;
                if (videoAdListener != null && feedAd != null) {
                    if (volumeState == 1) {
                        videoAdListener.onVideoVolumeOpen(feedAd);
                    } else {
                        videoAdListener.onVideoVolumeClose(feedAd);
                    }
                }
                volumeController.setVolumeOpen(volumeState == 1);
                applyVolume();
                updateVolumeIcon();
            }
        });
        initSurface();
    }

    /**
     * 绑定视频对应的广告
     *
     * @param unifyFeedAd 广告
     */
    public void bindAd(UnifyFeedAd unifyFeedAd) {
        // Posted to the view's queue and skipped when the hosting activity is gone or destroyed,
        // so Glide is never bound to a dead activity.
        if (coverView != null) {
            coverView.post(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = ActivityUtils.getActivity(getContext());
                    if (activity == null || activity.isDestroyed()) {
                        return;
                    }
                    Glide.with(activity)
                            .load(unifyFeedAd.getImageInfoList().get(0).imageUrl)
                            .into(coverView);
                }
            });
        }
        // Rebinding an ad whose first video URL equals the current one skips everything below and
        // keeps the running player; the first bind always proceeds because feedAd is null.
        if (feedAd == null || unifyFeedAd == null || feedAd.getAdInfo().materialInfo.videoInfoList.size() == 0
                || unifyFeedAd.getAdInfo().materialInfo.videoInfoList.size() == 0
                || !feedAd.getAdInfo().materialInfo.videoInfoList.get(0).videoUrl.equals(unifyFeedAd.getAdInfo().materialInfo.videoInfoList.get(0).videoUrl)) {
            feedAd = unifyFeedAd;
            // Media of an earlier ad is dropped: back to the surface state, so prepareMedia resets
            // the player to the new video and onPrepared can start it.
            if (mediaState == MediaState.MEDIA_PREPARING || mediaState == MediaState.MEDIA_PREPARED) {
                mediaState = MediaState.SURFACE_PREPARED;
                playState = PlayState.DEFAULT;
            }
            // The texture is not available yet, so polling starts with a budget of 3 checks
            // instead of preparing against a player that has no surface.
            if (mediaState == MediaState.SURFACE_PREPARING) {
                Message msg = Message.obtain();
                msg.what = MSG_PREPARE_CHECK;
                msg.obj = 3;
                handler.sendMessageDelayed(msg, DELAY_MILLIS);
            } else {
                prepareMedia();
            }
        }
    }

    public void setVideoAdListener(TapFeedAd.VideoAdListener videoAdListener) {
        this.videoAdListener = videoAdListener;
    }

    /************************************生命周期相关****************************************/

    /** Surface 管理 */

    /**
     * Surface 初始化
     */
    private void initSurface() {
        // A second call while waiting for the texture would create a second player, so it returns
        // early.
        if (mediaState.equals(MediaState.SURFACE_PREPARING)) {
            return;
        }
        // The player exists before the surface; onSurfaceTextureAvailable attaches the surface and
        // only then marks the surface as prepared.
        mediaPlayer = new MediaPlayer();
        mediaState = MediaState.SURFACE_PREPARING;
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                // The texture can become available again after onSurfaceTextureDestroyed, so the
                // old wrapper is freed before the new one is made.
                if (FeedAdVideoView.this.surface != null) {
                    FeedAdVideoView.this.surface.release();
                }
                FeedAdVideoView.this.surface = new Surface(surface);
                // After releasePlayer the player is null, so a new texture is wrapped but not
                // attached, and the state does not move.
                if (null != mediaPlayer) {
                    mediaPlayer.setSurface(FeedAdVideoView.this.surface);
                    mediaState = MediaState.SURFACE_PREPARED;
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                // Returning true lets TextureView release the SurfaceTexture; a new one comes with
                // the next onSurfaceTextureAvailable.
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {

            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
            }
        });
    }

    /**
     * 静音, 设置具体数值
     */
    private void mute() {
        // Acts only when volumeState is 0, so the mute calls in stopPlayback and resetPlayer leave
        // the sound alone when the controller says the volume is open.
        if (null != mediaPlayer && volumeState == 0) {
            mediaPlayer.setVolume(0f, 0f);
        }
    }

    /**
     * 有声，设置为极低音量0.09
     */
    private void setLowVolume() {
        // Acts only when volumeState is 1, and sets both channels to 0.09.
        if (null != mediaPlayer && volumeState == 1) {
            mediaPlayer.setVolume(0.09f, 0.09f);
        }
    }

    /** 生命周期 */

    public void onVisible() {
        // Right after a reset, the first call only arms preChecked and sets playPending, so
        // playback waits until onPrepared or a second onVisible, which calls play.
        if (forbiddenPlay) {
            return;
        }
        playPending = true;
        if (!preChecked) {
            preChecked = true;
        } else {
            play();
        }
    }

    /**
     * 离开窗口时重置播放状态
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pauses and mutes but keeps the player and surface, so a reattached view can resume
        // without preparing again.
        resetPlayer();
    }

    /**
     * 准备播放器资源
     */
    private void prepareMedia() {
        // Prevents a double prepare; bindAd moves the state back to SURFACE_PREPARED when it needs
        // a new source.
        if (mediaState.equals(MediaState.MEDIA_PREPARING) || mediaState.equals(MediaState.MEDIA_PREPARED)) {
            return;
        }
        try {
            mediaState = MediaState.MEDIA_PREPARING;
            // Returns the player to idle, which setDataSource needs when the player already holds
            // an earlier video.
            mediaPlayer.reset();
            Activity activity = ActivityUtils.getActivity(getContext());
            // Each prepare takes the shared volume state again and reports it to the listener
            // before loading.
            volumeState = volumeController.getVolumeState();
            if (videoAdListener != null  && feedAd != null) {
                if (volumeState == 1) {
                    videoAdListener.onVideoVolumeOpen(feedAd);
                } else {
                    videoAdListener.onVideoVolumeClose(feedAd);
                }
            }
            // 设置可播放数据源
            mediaPlayer.setDataSource(activity, Uri.parse(feedAd.getAdInfo().materialInfo.videoInfoList.get(0).videoUrl));
            // 异步执行准备
            mediaPlayer.prepareAsync();
            // 循环播放，准备完毕后按需开始播放
            mediaPlayer.setLooping(true);
            // If play or onVisible ran during loading, playPending starts the video as soon as it
            // is ready; otherwise the player just waits in MEDIA_PREPARED.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaState = MediaState.MEDIA_PREPARED;
                    // Volume is applied after the start so a player that was just prepared follows
                    // the controller's state.
                    if (playPending) {
                        startPlayback();
                        applyVolume();
                    }
                    if (videoAdListener != null  && feedAd != null) {
                        videoAdListener.onVideoPrepared(feedAd);
                    }
                }
            });
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    if (mp != null && (mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0)) {
                        mp.getVideoWidth();
                        mp.getVideoHeight();
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // An error pauses, mutes and hides the icon through resetPlayer; mediaState is
                    // not changed here.
                    resetPlayer();
                    return false;
                }
            });

        } catch (Throwable ignore) {
            // Nothing is preparing: back to the surface state, so a later bind or play prepares
            // again.
            mediaState = MediaState.SURFACE_PREPARED;
        }
    }

    /**
     * 删除播放器资源
     */
    public void releasePlayer() {
        // Frees the surface only together with the player; afterwards texture callbacks no longer
        // attach a surface.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            if (surface != null) {
                surface.release();
            }
            surface = null;
        }
    }

    /**
     * 重置（停止前台播放，不删除surface内存）
     */
    public void resetPlayer() {
        // Brings the icon and the player in line with the controller, pauses, clears the play
        // request and preChecked, so the next onVisible only arms again.
        try {
            volumeState = volumeController.getVolumeState();
            if (volumeView != null) {
                updateVolumeIcon();
            }
            applyVolume();
            pausePlayback();
            mute();
            playPending = false;
            if (volumeView != null) {
                volumeView.setVisibility(View.GONE);
            }
            preChecked = false;
        } catch (Throwable ignore) {

        }
    }

    /** 播放相关 */

    /**
     * 开始播放
     */
    public void play() {
        // When forbiddenPlay is set, this does nothing, playPending included.
        if (forbiddenPlay) {
            return;
        }
        try {
            playPending = true;
            volumeState = volumeController.getVolumeState();
            updateVolumeIcon();
            // Media that is ready starts now; with only the surface ready, pending polls are
            // cancelled and preparing begins, with onPrepared doing the start because playPending
            // is true. In other states only the request is recorded.
            if (mediaState.equals(MediaState.MEDIA_PREPARED)) {
                startPlayback();
                applyVolume();
            } else if (mediaState.equals(MediaState.SURFACE_PREPARED)) {
                handler.removeMessages(MSG_PREPARE_CHECK);
                prepareMedia();
            }
            if (volumeVisible) {
                volumeView.setVisibility(View.VISIBLE);
            }

        } catch (Throwable ignore) {

        }
    }

    /**
     * 暂停，但不释放资源
     */
    public void stopPlayback() {
        // Unlike resetPlayer, preChecked is kept, so the next onVisible calls play directly.
        try {
            volumeState = volumeController.getVolumeState();
            updateVolumeIcon();
            applyVolume();
            pausePlayback();
            mute();
            playPending = false;
            volumeView.setVisibility(View.GONE);
        } catch (Throwable ignore) {

        }
    }

    /**
     * 开始资源播放
     */
    private void startPlayback() {
        // Starting needs prepared media and a player that is not already running, so repeated
        // calls do not send onVideoStart again.
        if (mediaState.equals(MediaState.MEDIA_PREPARED)
                && (playState.equals(PlayState.DEFAULT) || playState.equals(PlayState.PAUSE))) {
            if (null != mediaPlayer && !mediaPlayer.isPlaying()) {
                // The frame is reset to transparent, then faded in over 380 ms.
                blackFrame.setAlpha(0f);
                blackFrame.animate().alpha(1f).setDuration(380).setListener(null);
                mediaPlayer.start();
                playState = PlayState.PLAYING;
                if (videoAdListener != null && feedAd != null) {
                    videoAdListener.onVideoStart(feedAd);
                }
            }
        }
    }

    /**
     * 暂停资源播放
     */
    private void pausePlayback() {
        if (mediaState.equals(MediaState.MEDIA_PREPARED)
                && playState.equals(PlayState.PLAYING)) {
            if (null != mediaPlayer && mediaPlayer.isPlaying()) {
                // The reverse of the start: fully opaque, then faded out over 380 ms.
                blackFrame.setAlpha(1f);
                blackFrame.animate().alpha(0f).setDuration(380).setListener(null);
                mediaPlayer.pause();
                playState = PlayState.PAUSE;
                if (videoAdListener != null && feedAd != null) {
                    videoAdListener.onVideoPause(feedAd);
                }
            }

        }
    }

    /** 音量控制 */

    public void openVolume() {
        // Nothing happens when the controller is already open; the player and icon change only
        // while playing, and a later play or prepare reads the new state from the controller.
        if (volumeController.getVolumeState() == 1) {
            return;
        }
        volumeController.setVolumeOpen(true);
        volumeState = volumeController.getVolumeState();
        if (videoAdListener != null && feedAd != null) {
            videoAdListener.onVideoVolumeOpen(feedAd);
        }
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                updateVolumeIcon();
                applyVolume();
            }
        } catch (Exception ignore) {
        }
    }

    public void closeVolume() {
        // Returns unless the controller reports 1, the mirror of openVolume.
        if (volumeController.getVolumeState() != 1) {
            return;
        }
        volumeController.setVolumeOpen(false);
        volumeState = volumeController.getVolumeState();
        if (videoAdListener != null && feedAd != null) {
            videoAdListener.onVideoVolumeClose(feedAd);
        }
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                updateVolumeIcon();
                applyVolume();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * 设置音量控制器
     * @param volumeController 音量控制器
     */
    public void setVolumeController(VolumeController volumeController) {
        this.volumeController = volumeController;
    }


    /** Getter & Setter */

    public boolean getInUserController() {
        return inUserController;
    }

    /**
     * Reports whether onVisible has armed since the last reset, so the next onVisible will play.
     */
    public boolean getPreChecked() {
        return preChecked;
    }

    public void setInUserController(boolean inUserController) {
        this.inUserController = inUserController;
    }

    /**
     * The icon changes at once only while the player is running; otherwise the flag takes effect
     * at the next play.
     */
    public void setVolumeVisible(boolean volumeVisible) {
        this.volumeVisible = volumeVisible;
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                volumeView.setVisibility(volumeVisible ? View.VISIBLE : View.GONE);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Blocks later play and onVisible calls only; a video that is already playing keeps running.
     */
    public void setForbiddenPlay(boolean forbiddenPlay) {
        this.forbiddenPlay = forbiddenPlay;
    }

    public boolean getForbiddenPlay() {
        return forbiddenPlay;
    }

    /** Private Methods */
    private void updateVolumeIcon() {
        // Open icon for state 1, mute icon for any other value.
        volumeView.setImageResource(
                volumeState == 1 ? R.drawable.tapad_ic_audio_open : R.drawable.tapad_ic_audio_mute
        );
    }

    /**
     * Example: when volumeState is 1, setLowVolume sets 0.09; when it is 0, mute sets 0 on both
     * channels.
     */
    private void applyVolume() {
        if (volumeState == 1) {
            setLowVolume();
        } else {
            mute();
        }
    }

}
