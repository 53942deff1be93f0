package com.dorrira.app.moment.ui.model;

/**
 * The gradient page's state: mode index and speed; -1 marks a value that was not saved.
 */
public class HGradientData {
    private int active = -1;
    private int speed = -1;

    public HGradientData() {
    }

    public HGradientData(int active, int speed) {
        this.active = active;
        this.speed = speed;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }
}
