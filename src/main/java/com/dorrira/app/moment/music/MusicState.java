package com.dorrira.app.moment.music;

/**
 * Overview.
 *   STATE_PREPARING
 *   STATE_PREPARED 
 *   STATE_PLAYING 
 *   STATE_PAUSE 
 *   STATE_STOP 
 */
public enum MusicState {
    
    STATE_PREPARING,
    
    STATE_PREPARED,
    
    /**
     * LocalMusicListActivity gives STATE_PLAYING and STATE_PAUSE their own row marks and clears
     * the mark for the rest.
     */
    STATE_PLAYING,
    
    STATE_PAUSE,
    
    STATE_STOP
}
