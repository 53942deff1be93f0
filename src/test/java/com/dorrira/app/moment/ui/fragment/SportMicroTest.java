/*
 * Tests the sport page's GPS speed display and bulb colour, the micro page's sound-driven colour
 * and bars, both pages' return buttons and MyGps's choice between fixes. start grants one
 * permission, launches the app and takes the core service's LocationManager, into whose shadow
 * fixes are simulated. For the microphone, a ShadowAudioRecord source fills every read with the
 * static level, which the test changes while the app's sampling thread runs. await and redrawn
 * therefore advance the looper and sleep the test thread in turns until the bulb output or bar
 * height changes, or a bound is reached.
 */
package com.dorrira.app.moment.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.dorrira.app.moment.Phone;
import com.dorrira.app.moment.R;
import com.dorrira.app.moment.gps.GpsState;
import com.dorrira.app.moment.gps.MyGps;
import com.dorrira.app.moment.ui.MainActivity;
import com.dorrira.app.moment.ui.widget.MicroAFView;
import com.dorrira.app.moment.ui.widget.MusicAFView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SportMicroTest {
    private Phone phone;
    private MainActivity main;
    private LocationManager lm;
    /**
     * Volatile because the sampling thread reads it through the source while the test thread
     * writes it.
     */
    private static volatile short level;

    private void start(String permission) throws Exception {
        phone = new Phone();
        shadowOf(phone.app).grantPermissions(permission);
        main = phone.start().get();
        lm = (LocationManager) phone.core.getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void sportShowsTheGpsSpeedOnTheDialAndBulbsWhileShown() throws Exception {
        start(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothDevice bulb = phone.connectedBulb();
        // Page 2 of the horizontal pager is sport; one location listener is registered while it is
        // shown.
        main.setCurrentHPager(2);
        Phone.idle();
        TextView speed = main.findViewById(R.id.sport_speed);
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        assertEquals("0 km/h", speed.getText().toString());
        assertEquals("564d000000f0aa", Phone.written(bulb)); // dim at rest

        fix(0, 10, 55); // 198 km/h: hue 0 at (198 - 160) / 80 brightness
        // Fix speed is in m/s: 55 * 3.6 = 198 km/h.
        idleFor(500);
        assertEquals("198 km/h", speed.getText().toString());
        assertEquals("5679000000f0aa", Phone.written(bulb));
        Animation turn = main.findViewById(R.id.sport_plate_pointer).getAnimation();
        Transformation t = new Transformation();
        // Initialises the pointer animation with placeholder sizes and samples it 1000 ms after
        // its start to read the rotation it reaches.
        turn.initialize(2, 2, 2, 2);
        turn.setStartTime(0);
        turn.getTransformation(1000, t);
        float[] m = new float[9];
        t.getMatrix().getValues(m);
        // The angle recovered from the matrix lies in -180..180, so 198 * 1.2 = 237.6 degrees is
        // read as -122.4.
        assertEquals(198 * 1.2 - 360, Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])), 0.1);

        main.setCurrentHPager(1);
        Phone.idle();
        // Leaving the sport page removes its location listener.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void sportHintsAWeakSignalUntilAFixAndGpsOffWithTheSettingsButton() throws Exception {
        start(Manifest.permission.ACCESS_FINE_LOCATION);
        main.setCurrentHPager(2);
        // Reports the GPS provider as temporarily unavailable to every registered listener.
        for (LocationListener l : shadowOf(lm).getLocationUpdateListeners()) {
            l.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
        }
        idleFor(1000);
        View hint = main.findViewById(R.id.sport_gps_state);
        TextView text = main.findViewById(R.id.sport_gps_state_txt);
        View open = main.findViewById(R.id.sport_gps_open_btn);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(main.getString(R.string.gps_weak), text.getText().toString());
        assertEquals(View.INVISIBLE, open.getVisibility());
        fix(0, 10, 15); // the first fix after it hides it
        idleFor(500);
        assertEquals(View.INVISIBLE, hint.getVisibility());
        // 15 m/s * 3.6 = 54 km/h.
        assertEquals("54 km/h", ((TextView) main.findViewById(R.id.sport_speed)).getText().toString());

        // Disabling the provider switches the hint to the GPS-off text and shows the settings
        // button.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idleFor(1000);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(main.getString(R.string.not_gps_hint), text.getText().toString());
        assertEquals(View.VISIBLE, open.getVisibility());
        open.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void microTurnsTheSoundLevelIntoBulbColourAndBars() throws Exception {
        AudioRecord[] rec = new AudioRecord[1];
        // Runs for each AudioRecord created. It keeps the record so its state can be checked after
        // the page is left, and every read returns n samples all equal to level.
        ShadowAudioRecord.setSourceProvider(r -> {
            rec[0] = r;
            return new ShadowAudioRecord.AudioRecordSource() {
                public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                    Arrays.fill(a, off, off + n, level);
                    return n;
                }
            };
        });
        start(Manifest.permission.RECORD_AUDIO);
        BluetoothDevice bulb = phone.connectedBulb();
        // The micro page is fragment 2 of the vertical pager; its bars are measured before the
        // page is shown, which gives the silent height.
        View bars = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_vertical_pager + ":2")
                .getView().findViewById(R.id.music_audio_display);
        float silent = barHeight(bars);
        level = 20000; // 86 dB
        main.setCurrentVPager(2);
        try {
            await(bulb, "56ff000000f0aa");
            float loud = redrawn(bars, silent);
            level = 30; // 30 dB
            await(bulb, "5600000000f0aa");
            assertTrue(redrawn(bars, loud) < loud);
            level = 1000; // 60 dB: the hue of the moment at half brightness
            // Any colour passes as long as each channel is 00 or 80 and not all three are 00.
            await(bulb, "56(?!000000)(00|80){3}00f0aa");
        } finally {
            // Leaving the page even when an assertion fails stops the sampling, which the loop
            // below then waits for.
            main.setCurrentVPager(1);
        }
        // Polls up to 2000 times with 2 ms sleeps, so about four seconds, for the record to reach
        // the stopped state.
        for (int i = 0; i < 2000 && rec[0].getRecordingState() != AudioRecord.RECORDSTATE_STOPPED; i++) {
            Thread.sleep(2);
        }
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, rec[0].getRecordingState());
    }

    @Test
    public void theSoundBarsMadeInCodeTakeTheirDefaults() {
        Context context = RuntimeEnvironment.getApplication();
        // Views built from a context alone, without layout attributes, must still lay out and draw
        // at 310 by 200.
        for (View bars : new View[]{new MusicAFView(context), new MicroAFView(context)}) {
            bars.layout(0, 0, 310, 200);
            bars.draw(new Canvas());
        }
    }

    @Test
    public void sportAndMicroReturnButtonsGoBackHome() throws Exception {
        start(Manifest.permission.RECORD_AUDIO);
        ViewPager pages = main.findViewById(R.id.horizontal_pager);
        ViewPager vertical = main.findViewById(R.id.main_vertical_pager);
        main.setCurrentHPager(2);
        main.findViewById(R.id.sport_return_btn).performClick();
        assertEquals(1, pages.getCurrentItem());
        // Both micro buttons must bring the vertical pager back to page 1.
        for (int button : new int[]{R.id.micro_return_btn, R.id.micro_back}) {
            main.setCurrentVPager(2);
            main.findViewById(button).performClick();
            assertEquals(1, vertical.getCurrentItem());
        }
    }

    @Test
    public void gpsKeepsTheBetterFix() throws Exception {
        start(Manifest.permission.ACCESS_FINE_LOCATION);
        // A separate MyGps on the core service receives the same simulated fixes as the app's own
        // listener.
        MyGps gps = new MyGps(phone.core);
        gps.start();
        long[][] fixes = { // time offset ms, accuracy m, speed m/s, speed kept
                {0, 10, 1, 1},              // the first fix
                {1000, 300, 2, 1},          // newer, but 290 m less accurate
                {2000, 150, 3, 3},          // newer, at most 200 m less accurate, same provider
                {-200000, 5, 4, 3},         // over two minutes older
                {200000, 900, 5, 5},        // over two minutes newer
                {199000, 1, 6, 6}};         // older, but more accurate
        for (long[] f : fixes) {
            // Each row sends one fix; the speed MyGps reports changes to the row's speed only when
            // it keeps that fix.
            fix(f[0], f[1], f[2]);
            assertEquals(f[3], gps.getSpeed(), 0);
        }
        assertEquals(GpsState.STATE_AVAILABLE, gps.getGpsState());
    }

    private int fixes = 0;

    private void fix(long time, float accuracy, float speed) {
        idleFor(1000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Latitude grows by 0.001 per fix, so every fix has its own position.
        fix.setLatitude(0.001 * ++fixes);
        fix.setAccuracy(accuracy);
        fix.setSpeed(speed);
        // Fix time is a fixed base plus the row's offset, so a fix can be older than earlier ones;
        // elapsed realtime follows the running clock.
        fix.setTime(1_000_000_000L + time);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        Phone.idle();
    }

    private static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void await(BluetoothDevice bulb, String hex) throws InterruptedException {
        // Up to 1000 rounds, each advancing the looper 20 ms for main-thread work and sleeping 2
        // ms so the sampling thread can write.
        for (int i = 0; i < 1000 && !Phone.written(bulb).matches(hex); i++) {
            idleFor(20);
            Thread.sleep(2);
        }
        assertTrue(Phone.written(bulb), Phone.written(bulb).matches(hex));
        // One more 20 ms so work posted right after the write runs before the caller goes on.
        idleFor(20);
    }

    /**
     * The bars' height once the sample that coloured the bulb has reached them: the sampling thread
     * hands it to the main looper after writing the bulb.
     */
    private static float redrawn(View bars, float before) throws InterruptedException {
        for (int i = 0; i < 1000 && barHeight(bars) == before; i++) {
            idleFor(20);
            Thread.sleep(2);
        }
        return barHeight(bars);
    }

    private static float barHeight(View bars) {
        Canvas canvas = new Canvas();
        bars.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // Negates the first rectangle's top, so a bar reaching higher, to a more negative top,
        // gives a larger value.
        return -drawn.getDrawnRect(0).top;
    }
}
