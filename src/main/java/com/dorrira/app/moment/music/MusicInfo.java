/*
 * Mutable holder for one song, filled through setters. Every field starts at null or 0, so a new
 * entry's row state is normal until setIsRefreshUi is called.
 */
package com.dorrira.app.moment.music;

/**
 * A song in a list. isRefreshUi marks its row: 0 normal, 1 playing, 2 paused.
 */
public class MusicInfo {
    private String name;
    private String singer;
    private String path;
    private int resId;
    /**
     * The class comment gives meaning only to 0, 1 and 2; the setter takes any int unchecked.
     */
    private int isRefreshUi;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSinger() {
        return singer;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public int getIsRefreshUi() {
        return isRefreshUi;
    }

    public void setIsRefreshUi(int isRefreshUi) {
        this.isRefreshUi = isRefreshUi;
    }
}
