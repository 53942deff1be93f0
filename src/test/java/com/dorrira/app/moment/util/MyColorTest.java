/*
 * Checks that MyColor turns 0..255 RGB into hue in degrees with saturation and brightness in 0..1,
 * and back, through two helpers that each fill a new three-element array.
 */
package com.dorrira.app.moment.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class MyColorTest {

    private static float[] hsb(int r, int g, int b) {
        float[] hsb = new float[3];
        MyColor.rgb2hsb(r, g, b, hsb);
        return hsb;
    }

    private static float[] rgb(float h, float s, float b) {
        float[] rgb = new float[3];
        MyColor.hsb2rgb(h, s, b, rgb);
        return rgb;
    }

    @Test
    public void hueInDegreesBothWaysWithWhiteBlackAndOutOfRangeValues() {
        assertArrayEquals(new float[]{300, 1, 1}, hsb(255, 0, 255), 1e-4f);
        // Blue 204 is the maximum, so brightness is 204/255 = 0.8 and saturation is (204-102)/204
        // = 0.5.
        assertArrayEquals(new float[]{240, 0.5f, 0.8f}, hsb(102, 102, 204), 1e-4f);
        assertArrayEquals(new float[]{0, 0, 1}, hsb(255, 255, 255), 0);
        assertArrayEquals(new float[]{0, 0, 0}, hsb(0, 0, 0), 0);
        assertArrayEquals(new float[]{102, 102, 204}, rgb(240, 0.5f, 0.8f), 0);
        assertArrayEquals(new float[]{255, 255, 255}, rgb(123, 0, 1), 0);
        // the wheel hands over atan2 degrees, -180..180: -90 is 270
        assertArrayEquals(new float[]{128, 0, 255}, rgb(-90, 1, 1), 0);
        // Hue 360 gives red, and saturation and brightness above 1 act as 1.
        assertArrayEquals(new float[]{255, 0, 0}, rgb(360, 1.5f, 2), 0);
        // Negative brightness yields black.
        assertArrayEquals(new float[]{0, 0, 0}, rgb(60, 1, -0.5f), 0);
    }
}
