/*
 * Holds the resource ids, color array, duration and layout id that describe one scene. It is
 * Serializable so it can be passed between components. Values are set once in the constructor and
 * only read afterwards.
 */
package com.dorrira.app.moment.scene;

import java.io.Serializable;

public class SceneInfo implements Serializable {
    private int resFlag = 0;
    private int bannerImgId = 0;
    private int bgImgId = 0;
    private int titleStrId = 0;
    private int musicId = 0;
    private Color[] colors = null;
    private int duration;
    private int layoutId = 0;

    public SceneInfo(int bannerImgId, int bgImgId, int titleStrId, int musicId, Color[] colors, int duration, int layoutId) {
        // The only constructor sets this to 1, so every instance reports 1.
        resFlag = 1;
        this.bannerImgId = bannerImgId;
        this.bgImgId = bgImgId;
        this.titleStrId = titleStrId;
        this.musicId = musicId;
        // The array reference is stored as given, and getColors returns that same reference.
        this.colors = colors;
        this.duration = duration;
        this.layoutId = layoutId;
    }

    public int getResFlag() {
        return resFlag;
    }

    public int getBannerImgId() {
        return bannerImgId;
    }

    public int getBgImgId() {
        return bgImgId;
    }

    public int getTitleStrId() {
        return titleStrId;
    }

    public int getMusicId() {
        return musicId;
    }

    public Color[] getColors() {
        return colors;
    }

    public int getDuration() {
        return duration;
    }

    public int getLayoutId() {
        return layoutId;
    }
}
