/*
 * Plays one track at a time from a raw resource or a file path through a single reused
 * MediaPlayer. startMusic stops whatever is playing, loads the new source, prepares it
 * synchronously and starts it. pause, resume, seek and stop first check musicState, so each only
 * acts on the player from the states listed in its guard. initVisualizer attaches a Visualizer to
 * the player's audio session, and its captures are forwarded to the listener given to startMusic.
 * destroy releases both objects, after which duration and position report 0.
 */
package com.dorrira.app.moment.music;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.media.audiofx.Visualizer.OnDataCaptureListener;

import java.io.IOException;

/**
 * One MediaPlayer is reused for every track; its state is tracked here in musicState, and
 * visualizer data reaches the listener only while PLAYING.
 */
public class MyMusicPlayer implements IMusicPlayer, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, Visualizer.OnDataCaptureListener {
    /**
     * Created in the constructor and set to null only by destroy; the null checks in the other
     * methods cover calls made after destroy.
     */
    private MediaPlayer mediaPlayer = null;
    private int resType = -1;
    private int resId = -1;
    private boolean isLooping = false;

    /**
     * Read and written only through the synchronized getter and setter. It starts at STOP, so the
     * stopMusic call at the start of the first startMusic does nothing.
     */
    private MusicState musicState = MusicState.STATE_STOP;
    private Context context = null;
    private Visualizer visualizer = null;
    private OnDataCaptureListener listener = null;

    public MyMusicPlayer(Context context) {
        super();
        this.context = context;
        mediaPlayer = new MediaPlayer();
    }

    @Override
    public void initVisualizer() {
        // Created at most once; later calls do nothing, so the Visualizer stays bound to the
        // session id the player had on the first call.
        if (visualizer == null) {
            // 以MediaPlayer的AudioSessionId创建Visualizer
            // 相当于设置Visualizer负责显示该MediaPlayer的音频数据
            visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
            // 设置需要转换的音乐内容长度
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            // 为音乐播放器设置监听器
            visualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate() / 2, true, true);
            // 启用Visualizer
            visualizer.setEnabled(true);
        }
    }

    /**
     * A resId above 0 selects the raw resource and the path is ignored; otherwise the path is used
     * (resId 0 with a file path takes the second branch). prepare is synchronous, so the state
     * goes straight from STOP to PLAYING without passing through PREPARING.
     */
    @Override
    public void startMusic(int resId, String path, boolean isLooping, OnDataCaptureListener listener) {
        // Stopping and resetting returns the player to idle, which setDataSource needs; it also
        // clears the previous track's listener before the new one is stored.
        stopMusic();
        this.resType = 1;
        this.resId = resId;
        this.isLooping = isLooping;
        this.listener = listener;

        if (resId > 0) {
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId);
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Closing right after setDataSource is allowed because the player keeps its own
                // reference to the descriptor.
                afd.close();

                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                // Nothing to play: the player goes back to idle and the state stays STOP.
                mediaPlayer.reset();
                return;
            }
        } else {
            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                // Nothing to play: the player goes back to idle and the state stays STOP.
                mediaPlayer.reset();
                return;
            }
        }

        // Applied after prepare and before start. With looping on, onCompletion also leaves the
        // track playing.
        mediaPlayer.setLooping(isLooping);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);


        mediaPlayer.start();
        setMusicState(MusicState.STATE_PLAYING);
    }

    @Override
    public void resumeMusic() {
        // Resume is only accepted from PREPARED or PAUSE; after STOP the track has to be started
        // again with startMusic.
        if (getMusicState() == MusicState.STATE_PREPARED || getMusicState() == MusicState.STATE_PAUSE) {
            if (mediaPlayer != null) {
                mediaPlayer.start();
                setMusicState(MusicState.STATE_PLAYING);
            }
        }
    }

    @Override
    public void pauseMusic() {
        if (getMusicState() == MusicState.STATE_PLAYING) {
            // Both the tracked state and the player itself must report playing before pause is
            // called.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                setMusicState(MusicState.STATE_PAUSE);
            }
        }
    }

    @Override
    public void stopMusic() {
        // Repeated calls do nothing once the state is STOP, so the listener is cleared only on the
        // first call.
        if (getMusicState() != MusicState.STATE_STOP) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                // Each startMusic call therefore has to pass its listener again.
                listener = null;
            }

            setMusicState(MusicState.STATE_STOP);
        }
    }

    @Override
    public void destroy() {
        // The Visualizer is only released inside this branch, so a second destroy call does
        // nothing. musicState is left as it was.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            if (visualizer != null) {
                visualizer.setEnabled(false);
                visualizer.release();
                visualizer = null;
            }
        }
    }

    @Override
    public synchronized MusicState getMusicState() {
        return musicState;
    }

    private synchronized void setMusicState(MusicState musicState) {
        this.musicState = musicState;
    }

    @Override
    public void seekMusic(int mSec) {
        // Seeking is accepted in PREPARED, PLAYING or PAUSE; mSec is a position in milliseconds.
        if (getMusicState() == MusicState.STATE_PREPARED || getMusicState() == MusicState.STATE_PLAYING
                || getMusicState() == MusicState.STATE_PAUSE) {

            if (mediaPlayer != null) {
                mediaPlayer.seekTo(mSec);
                // The registered seek callback is empty, so nothing happens when the seek
                // finishes.
                mediaPlayer.setOnSeekCompleteListener(this);
            }
        }
    }

    @Override
    public int getMusicDuration() {
        // Duration in milliseconds, or 0 once the player has been destroyed.
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        } else {
            return 0;
        }
    }

    @Override
    public int getMusicCurPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // listener
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Acts only in PREPARING. It moves to PREPARED so that resumeMusic, which accepts
        // PREPARED, starts playback.
        if (getMusicState() == MusicState.STATE_PREPARING) {
            setMusicState(MusicState.STATE_PREPARED);
            resumeMusic();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished non-looping track returns to STOP, which also drops the listener.
        if (!isLooping) {
            stopMusic();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion as well; that second stopMusic finds
        // the state already STOP and does nothing.
        stopMusic();
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }

    /**
     * initVisualizer enables both waveform and FFT capture, so both callbacks fire; the bytes are
     * passed on unchanged.
     */
    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
        if (getMusicState() == MusicState.STATE_PLAYING) {
            if (listener != null) {
                listener.onWaveFormDataCapture(visualizer, bytes, samplingRate);
            }
        }
    }

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
        if (getMusicState() == MusicState.STATE_PLAYING) {
            if (listener != null) {
                listener.onFftDataCapture(visualizer, bytes, samplingRate);
            }
        }
    }

}
