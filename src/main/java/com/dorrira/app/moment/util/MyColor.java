/*
 * Static conversions between RGB and HSB that write into an array the caller passes, plus a fixed
 * palette table. hsb2rgb wraps hue and clamps the rest, so any input works, while rgb2hsb expects
 * components already in 0..255.
 */
package com.dorrira.app.moment.util;

/**
 * Colour conversions with hue in degrees 0..360, saturation and brightness 0..1 and RGB 0..255.
 */
public class MyColor {

    /**
     * Colours the music lights pick from: {hue in degrees, saturation 0..100}.
     */
    public static final int[][] MUSIC_HSB_TABLE = new int[][]{
            {0, 100},
            {30, 100},
            {60, 100},
            {120, 100},
            {180, 100},
            {240, 100},
            {280, 100},
            {320, 80}
    };

    public static void rgb2hsb(int r, int g, int b, float[] hsb) {
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        float h = 0;
        if (delta > 0) {
            if (max == r) {
                h = 60 * ((g - b) / delta);
            } else if (max == g) {
                h = 60 * ((b - r) / delta + 2);
            } else {
                h = 60 * ((r - g) / delta + 4);
            }
            // Only the red branch can go negative, e.g. r 255, g 0, b 128 gives about -30, made
            // about 330.
            if (h < 0) {
                h += 360;
            }
        }
        hsb[0] = h;
        hsb[1] = max == 0 ? 0 : delta / max;
        hsb[2] = max / 255.0f;
    }

    public static void hsb2rgb(float h, float s, float b, float[] rgb) {
        // Java's % keeps the sign, so the second add-and-mod turns -90 into 270 and 450 into 90.
        h = ((h % 360) + 360) % 360;
        s = Math.max(0, Math.min(1, s));
        b = Math.max(0, Math.min(1, b));
        float c = b * s;
        float x = c * (1 - Math.abs((h / 60) % 2 - 1));
        float m = b - c;
        float r, g, bl;
        if (h < 60) {
            r = c; g = x; bl = 0;
        } else if (h < 120) {
            r = x; g = c; bl = 0;
        } else if (h < 180) {
            r = 0; g = c; bl = x;
        } else if (h < 240) {
            r = 0; g = x; bl = c;
        } else if (h < 300) {
            r = x; g = 0; bl = c;
        } else {
            r = c; g = 0; bl = x;
        }
        // For example h 0, s 0.5, b 1 gives c 0.5, m 0.5 and so 255, 128, 128.
        rgb[0] = Math.round((r + m) * 255);
        rgb[1] = Math.round((g + m) * 255);
        rgb[2] = Math.round((bl + m) * 255);
    }
}
