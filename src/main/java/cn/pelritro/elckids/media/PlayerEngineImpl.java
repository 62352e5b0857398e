/*
 * Process-wide singleton wrapping one MediaPlayer. play or playAssetFile resets the player, sets
 * the source and prepares asynchronously; the prepared callback then starts playback, which begins
 * a Handler loop that reports progress to the listener every 500 ms until completion or stop.
 * mCurrentState tracks the detailed lifecycle and gates MediaPlayer calls through
 * isInPlaybackState, while mPlayerState is the coarse value returned by getState. onDestroy stops
 * and releases the player and drops the instance, so the next getInstance builds a fresh one.
 */
package cn.pelritro.elckids.media;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

@SuppressWarnings("JavadocReference")
public class PlayerEngineImpl implements PlayerEngine {
    public MediaPlayer mMediaPlayer;
    private static PlayerEngineImpl ourInstance;

    /**
     * isInPlaybackState treats ERROR, IDLE and PREPARING as unusable; any other value allows
     * MediaPlayer calls.
     */
    private int mCurrentState = STATE_IDLE;
    private int mPlayerState = STOPPED;
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;
    private static final int STATE_SUSPEND = 6;
    private static final int STATE_RESUME = 7;
    private static final int STATE_SUSPEND_UNSUPPORTED = 8;
    private static final int STATE_BUFFERING = 9;
    private static final int STATE_BUFFERED = 10;

    private OnPlayerEngineListener mOnPlayerEngineListener;
    private static final int SHOW_PROGRESS = 0x4008;
    /**
     * The Handler binds to the Looper of the thread that first calls getInstance, so that thread
     * must have one. Each SHOW_PROGRESS reports progress and schedules the next tick 500 ms later;
     * completion and stop break the loop by clearing messages.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_PROGRESS:
                    setProgress();
                    progressRefresh(500);
                    break;
            }
        }
    };

    private PlayerEngineImpl() {
        initMediaPlayer();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized PlayerEngineImpl getInstance() {
        if (ourInstance == null) {
            ourInstance = new PlayerEngineImpl();
        }
        return ourInstance;
    }


    private void initMediaPlayer() {
        // The first call builds the player and wires its listeners. Later calls stop it if playing
        // and reset it to idle, so that a new data source can be set.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mCurrentState = STATE_PLAYBACK_COMPLETED;
                    mPlayerState = STOPPED;
                    if (mOnPlayerEngineListener != null) {
                        mOnPlayerEngineListener.onCompletion();
                    }
                    mHandler.removeCallbacksAndMessages(null);
                }
            });
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // The state must be PREPARED before start is called, otherwise start fails its
                    // isInPlaybackState check; playback therefore begins automatically once
                    // preparation ends.
                    mCurrentState = STATE_PREPARED;
                    start();
                    if (mOnPlayerEngineListener != null) {
                        mOnPlayerEngineListener.onPrepared();
                    }
                }
            });
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    mCurrentState = STATE_ERROR;
                    if (mOnPlayerEngineListener != null) {
                        mOnPlayerEngineListener.onError(what, extra);
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not call the
                    // completion listener afterwards.
                    return true;
                }
            });
        } else {
            if (isPlaying()) {
                stop();
            }
            mMediaPlayer.reset();
        }
    }

    private void progressRefresh(long delayMillis) {
        Message msg = mHandler.obtainMessage(SHOW_PROGRESS);
        // Removing any pending SHOW_PROGRESS first keeps at most one tick queued, so repeated
        // starts don't multiply the loop.
        mHandler.removeMessages(SHOW_PROGRESS);
        mHandler.sendMessageDelayed(msg, delayMillis);
    }

    private int setProgress() {
        int position = 500;
        // Reports only while actually playing; while paused the loop keeps ticking without calling
        // the listener.
        if (mMediaPlayer != null && isInPlaybackState() && isPlaying()) {

            position = mMediaPlayer.getCurrentPosition();
            int duration = mMediaPlayer.getDuration();

            if (mOnPlayerEngineListener != null) {
                mOnPlayerEngineListener.onUpdate(position, duration);
            }
        }
        return position;
    }

    public boolean isPlaying() {
        // The state is checked first, so MediaPlayer.isPlaying is never called while in error,
        // idle or preparing, or after release.
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    protected boolean isInPlaybackState() {
        return (mMediaPlayer != null &&
                mCurrentState != STATE_ERROR &&
                mCurrentState != STATE_IDLE &&
                mCurrentState != STATE_PREPARING);
    }

    public void setOnPlayerEngineListener(OnPlayerEngineListener onPlayerEngineListener) {
        this.mOnPlayerEngineListener = onPlayerEngineListener;
    }


    @Override
    public PlayerEngineImpl play(String path) {
        // A null or empty path does nothing and leaves current playback untouched.
        if (!TextUtils.isEmpty(path)) {
            try {
                initMediaPlayer();
                mMediaPlayer.setDataSource(path);
                mMediaPlayer.prepareAsync();
                mCurrentState = STATE_PREPARING;
            } catch (Exception e) {
                e.printStackTrace();
                mCurrentState = STATE_ERROR;
                if (mOnPlayerEngineListener != null) {
                    mOnPlayerEngineListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            }
        }
        return this;
    }

    /**
     * Same flow as play, but reads a slice of an asset through its descriptor, offset and length;
     * a null descriptor also ends in the catch.
     */
    public PlayerEngineImpl playAssetFile(AssetFileDescriptor assetFileDescriptor) {
        try {
            initMediaPlayer();
            mMediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            mMediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
        } catch (Exception e) {
            e.printStackTrace();
            mCurrentState = STATE_ERROR;
            if (mOnPlayerEngineListener != null) {
                mOnPlayerEngineListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
        return this;
    }

    @Override
    public void start() {
        if (!isPlaying() && isInPlaybackState()) {
            Log.d("QQ", "-------------------start---------------------");
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
            mPlayerState = PLAYING;
            // The 1 ms delay makes the first update arrive almost at once; later ones follow every
            // 500 ms.
            progressRefresh(1);
        }
    }

    @Override
    public void pause() {
        // Only an actually playing player is paused, and the progress loop is left running.
        if (isInPlaybackState()) {
            if (mMediaPlayer.isPlaying()) {
                Log.d("QQ", "-------------------pause---------------------");
                mMediaPlayer.pause();
                mCurrentState = STATE_PAUSED;
                mPlayerState = PAUSED;
            }
        }
    }

    @Override
    public int getDuration() {
        // Returns 0 until the player is prepared.
        return (isInPlaybackState() ? mMediaPlayer.getDuration() : 0);
    }

    @Override
    public int getState() {
        return mPlayerState;
    }

    @Override
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
        }
    }

    @Override
    public void stop() {
        // MediaPlayer.stop is called only in a playback state, but the fields are reset either
        // way. start is then rejected, so play must be called again.
        if (isInPlaybackState()) {
            mHandler.removeCallbacksAndMessages(null);
            mMediaPlayer.stop();
        }
        mCurrentState = STATE_IDLE;
        mPlayerState = STOPPED;
    }

    @Override
    public void release() {
        // After release the field is null, so the next play builds a new player and re-wires its
        // listeners in initMediaPlayer.
        mCurrentState = STATE_IDLE;
        mPlayerState = STOPPED;
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public static void onDestroy() {
        if (ourInstance != null) {
            ourInstance.stop();
            ourInstance.release();
            ourInstance = null;
        }
    }

    /**
     * onUpdate receives position and duration in milliseconds. onError receives MediaPlayer's what
     * and extra codes, or MEDIA_ERROR_UNKNOWN and 0 for setup failures.
     */
    public interface OnPlayerEngineListener {

        void onUpdate(int currentPosition, int duration);

        void onCompletion();

        void onError(int what, int extra);

        void onPrepared();
    }

}
