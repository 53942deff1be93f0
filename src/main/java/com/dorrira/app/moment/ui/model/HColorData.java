/*
 * Plain mutable holder with no checks of its own: MyConfig.restoreHColorData sets each field from
 * preferences, saveHColorData writes each one back, and the no-argument constructor leaves all
 * five at their defaults.
 */
package com.dorrira.app.moment.ui.model;

/**
 * The colour page's state: picker position, colour, swatch index and brightness; -1 marks a
 * value that was not saved.
 */
public class HColorData {
    /**
     * Kept as floats end to end, since MyConfig stores them with putFloat, so a restored position
     * matches the saved one exactly.
     */
    private float x = -1;
    private float y = -1;
    private int color = -1;
    private int active = -1;
    private int progress = -1;

    public HColorData() {
    }

    public HColorData(float x, float y, int color, int active, int progress) {
        this.x = x;
        this.y = y;
        this.color = color;
        this.active = active;
        this.progress = progress;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
