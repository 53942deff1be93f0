/*
 * Immutable four-channel colour. The constructor takes alpha first, then red, green and blue, and
 * stores each value as given without clamping it to 0..255.
 */
package com.dorrira.app.moment.scene;

import java.io.Serializable;

/**
 * One colour of a scene, channels 0..255; Serializable as it travels inside SceneInfo.
 */
public class Color implements Serializable {
    private int alpha;
    private int red;
    private int green;
    private int blue;

    public Color(int a, int r, int g, int b) {
        this.alpha = a;
        this.red = r;
        this.green = g;
        this.blue = b;
    }

    public int getAlpha() {
        return alpha;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }
}
