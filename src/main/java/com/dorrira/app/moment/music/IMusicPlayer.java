package com.dorrira.app.moment.music;

import android.media.audiofx.Visualizer;

/**
 *  Play interface.
 *    1. getMusicDuration() the total time of music.
 *    2. getMusicCurPosition() the current time of music.
 *    3. startMusic() start music.
 *    4. seekMusic()  seek the positon of music.
 *    5. pauseMusic() pause music.
 *    6. resumeMusic() resume music after pause.
 *    7. getMusicState() get the music state.
 *       {@link MusicState}
 */
public interface IMusicPlayer {
    /**
     * Current play music.
     */
    void startMusic(int resId,String path, boolean isLooping,Visualizer.OnDataCaptureListener listener);
    
    /** get the music duration **/
    int getMusicDuration();

    /** get current position **/
    int getMusicCurPosition();

    /** seek the position */
    void seekMusic(int pos);
    /** current play pause music. */
    void pauseMusic();
    /** resume play music.*/
    void resumeMusic();
    /** stop the music*/
    void stopMusic();
    /** destroy the music play. */
    void destroy();
    /**
     * Get the current state.
     * @return state.
     */
    MusicState getMusicState();
    /**
     * Declared alongside startMusic, whose last parameter is a Visualizer.OnDataCaptureListener;
     * this interface fixes no order between the two calls.
     */
    void initVisualizer();
    
}
