/*
 * Tests the three home tabs (colour, gradient and strobe) by touching their views at computed
 * points and checking the last bytes written to the connected bulb, the backgrounds chosen and
 * what survives switching tabs. Touches go through Phone.touch; bubble, brightness and speedBar
 * turn a wanted index or level into a position from the view's measured size and padding.
 * Backgrounds are identified by the resource id their drawable or bitmap was created from. The
 * Config instruments the three fragment classes, so advancing the looper clock governs their
 * time-based sending.
 */
package com.dorrira.app.moment.ui.fragment;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorrira.app.moment.Phone;
import com.dorrira.app.moment.R;
import com.dorrira.app.moment.ui.MainActivity;
import com.dorrira.app.moment.ui.widget.VerticalSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

import java.time.Duration;

/**
 * The pages are instrumented so that their System.currentTimeMillis follows the looper clock;
 * uninstrumented app code reads the wall clock under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.dorrira.app.moment.ui.fragment.HColorFragment",
        "com.dorrira.app.moment.ui.fragment.HGradientFragment", "com.dorrira.app.moment.ui.fragment.HStrobeFragment"})
public class HomePagesTest {
    private MainActivity activity;
    private BluetoothDevice bulb;

    private void start() throws Exception {
        Phone phone = new Phone();
        activity = phone.start().get();
        bulb = phone.connectedBulb();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String sent() {
        return Phone.written(bulb);
    }

    private void tab(int id) {
        view(id).performClick();
        Phone.idle();
    }

    private static void tap(View v, float x, float y) {
        Phone.touch(v, ACTION_DOWN, x, y);
        Phone.touch(v, ACTION_UP, x, y);
    }

    /** Taps the brightness bar where it reads percent. */
    private void brightness(int percent) {
        View bar = view(R.id.home_color_seek_bar);
        int left = bar.getPaddingLeft();
        // Maps percent across the track between the paddings. For example, 40 percent with 10 px
        // padding on both sides of a 300 px bar gives 10 + 0.4 * 280 = 122.
        tap(bar, left + percent / 100f * (bar.getWidth() - left - bar.getPaddingRight()), bar.getHeight() / 2f);
    }

    /** Taps a vertical speed bar (0..30, 24 px thumb radius) where it reads progress. */
    private void speedBar(int id, int progress) {
        View bar = view(id);
        // Progress 30 sits at the top and 0 at the bottom. For example, 20 on a 348 px bar gives
        // 24 + 300 * 10 / 30 = 124.
        tap(bar, bar.getWidth() / 2f, 24 + (bar.getHeight() - 48) * (30 - progress) / 30f);
    }

    /** Taps the centre of bubble i's cell: three columns, rows enough for n bubbles. */
    private void bubble(int id, int n, int i) {
        View v = view(id);
        // The number of rows is n / 3 rounded up: 11 bubbles give 4 rows, and bubble 4 sits in row
        // 1, column 1.
        float w = v.getWidth() / 3f, h = v.getHeight() / (float) ((n + 2) / 3);
        tap(v, w * (i % 3 + 0.5f), h * (i / 3 + 0.5f));
    }

    // Switching off and on makes the shown page resend its output, so sent() reflects the restored
    // state.
    private void offOn() {
        view(R.id.home_switch_btn).performClick();
        view(R.id.home_switch_btn).performClick();
    }

    private static int res(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    private int gradientBackground() {
        return shadowOf(((BitmapDrawable) view(R.id.home_gradient_root).getBackground()).getBitmap()).getCreatedFromResId();
    }

    @Test
    public void draggingTheWheelSendsTheSaturatedHueAtMostEvery100Ms() throws Exception {
        start();
        View wheel = view(R.id.home_color_picker);
        float c = wheel.getWidth() / 2f;
        Phone.touch(wheel, ACTION_DOWN, c / 2, c); // pale cyan under the finger
        assertEquals("5600ffff00f0aa", sent());
        Phone.touch(wheel, ACTION_MOVE, 2 * c, c); // red, within 100 ms
        assertEquals("5600ffff00f0aa", sent());
        // The move inside the first 100 ms left the output unchanged; after the clock advances 100
        // ms, the next move is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Phone.touch(wheel, ACTION_MOVE, c, 10 * c); // below the rim: hue 90
        assertEquals("5680ff0000f0aa", sent());
    }

    @Test
    public void eachSwatchSendsItsColourAndShowsItsNameAndLook() throws Exception {
        start();
        String[] swatches = {"Red ff0000", "Green 00ff00", "Blue 0000ff", "White ffffff", "Cyan 00ffff",
                "Yellow ffff00", "Magenta ff00ff"};
        for (int i = 0; i < 7; i++) {
            view(R.id.home_color_01 + i).performClick();
            // Checks the centre text and the frame's colour bytes together, as in "Red ff0000".
            assertEquals(swatches[i], ((TextView) view(R.id.home_color_center_txt)).getText() + " " + sent().substring(2, 8));
            // The tapped swatch shows the resource at the first base plus its index. The swatch
            // before it, (i + 6) % 7, shows the resource at the other base plus its own index; for
            // i = 0 that is swatch 6.
            assertEquals(0x7f020080 + i, res(view(R.id.home_color_01 + i)));
            assertEquals(0x7f020088 + (i + 6) % 7, res(view(R.id.home_color_01 + (i + 6) % 7)));
        }
    }

    @Test
    public void theBrightnessBarResendsTheColourAtItsLevel() throws Exception {
        start();
        view(R.id.home_color_01).performClick();
        brightness(40);
        // Red at 40 percent: 255 * 0.4 = 102 = 0x66.
        assertEquals("5666000000f0aa", sent());
        // Waits out the 100 ms send window before touching the wheel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View wheel = view(R.id.home_color_picker);
        Phone.touch(wheel, ACTION_DOWN, 0, wheel.getHeight() / 2f); // cyan
        // The wheel's cyan goes out at the same 40 percent level, 0x66 in each lit channel.
        assertEquals("5600666600f0aa", sent());
    }

    @Test
    public void aGradientBubbleSendsItsModeAndShowsItsBackgroundAndTheBarSetsTheSpeed() throws Exception {
        start();
        tab(R.id.home_tab_gradient);
        bubble(R.id.home_gradient_bubbles, 11, 4);
        assertEquals("bb290144", sent());
        // The gradient background for bubble 4 is the base resource plus 4.
        assertEquals(0x7f020097 + 4, gradientBackground());
        speedBar(R.id.home_gradient_seek_bar, 20);
        // Only the third byte changes when the bar moves; the part set by the bubble stays the
        // same.
        assertEquals("bb290b44", sent());
    }

    @Test
    public void aStrobeBubbleAndTheBarSendTheStrobe() throws Exception {
        start();
        tab(R.id.home_tab_strobe);
        bubble(R.id.home_strobe_bubbles, 8, 2);
        assertEquals("bb320144", sent());
        speedBar(R.id.home_strobe_seek_bar, 20);
        assertEquals("bb320b44", sent());
    }

    @Test
    public void leavingAndComingBackRestoresThePages() throws Exception {
        start();
        view(R.id.home_color_01 + 5).performClick();
        brightness(40);
        tab(R.id.home_tab_gradient);
        bubble(R.id.home_gradient_bubbles, 11, 7);
        speedBar(R.id.home_gradient_seek_bar, 0); // the slowest, 31
        tab(R.id.home_tab_color);
        // Back on the colour tab, swatch 5 still shows its selected look, its name and the bar's
        // level.
        assertEquals(0x7f020085, res(view(R.id.home_color_01 + 5)));
        assertEquals("Yellow", ((TextView) view(R.id.home_color_center_txt)).getText().toString());
        assertEquals(40, ((SeekBar) view(R.id.home_color_seek_bar)).getProgress());
        offOn();
        // Yellow at 40 percent: 0x66 on red and green.
        assertEquals("5666660000f0aa", sent());

        View wheel = view(R.id.home_color_picker);
        Phone.touch(wheel, ACTION_DOWN, 130, 1000); // below the rim: hue 90, marker at (130, 252)
        tab(R.id.home_tab_gradient);
        assertEquals(0x7f020097 + 7, gradientBackground());
        assertEquals(0, ((VerticalSeekBar) view(R.id.home_gradient_seek_bar)).getProgress());
        offOn();
        assertEquals("bb2c1f44", sent());
        tab(R.id.home_tab_color);
        offOn();
        // Hue 90 was sent at full level as 0x80 and 0xff; at 40 percent these become 0x33 and
        // 0x66.
        assertEquals("5633660000f0aa", sent());
        Canvas canvas = new Canvas();
        view(R.id.home_color_picker).draw(canvas);
        // The fourth circle the picker draws is the marker, and it must still be where the earlier
        // touch put it after the tab switches.
        ShadowCanvas.CirclePaintHistoryEvent marker = shadowOf(canvas).getDrawnCircle(3);
        assertEquals("130.0 252.0", marker.centerX + " " + marker.centerY);
    }
}
