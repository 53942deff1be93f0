/*
 * Drives the music page of MainActivity against songs inserted into the media store. MediaPlayer
 * durations are fixed by ShadowMediaPlayer's info provider, and the Visualizer is given the
 * phone's capture limits. Each test clicks views, then advances the main looper past the page's
 * 200 ms refresh before reading the popup list, the labels and the player state from CoreService's
 * music player. Helpers find the latest popup as the local song list, tap and remove its rows, and
 * read private fields by reflection.
 */
package com.dorrira.app.moment.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorrira.app.moment.Phone;
import com.dorrira.app.moment.R;
import com.dorrira.app.moment.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicTest.RangeVisualizer.class)
public class MusicTest {

    /** The phone's capture range and rate, which Robolectric's Visualizer lacks. */
    @Implements(Visualizer.class)
    public static class RangeVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // The upper bound 1024 matches the waveform size that the capture test slices into 31
            // bars.
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }
    }

    private Phone phone;
    private MainActivity activity;

    /** The launcher on the music page; the phone holds four songs, Beta no bigger than 2 MB. */
    @Before
    public void musicPage() throws Exception {
        phone = new Phone();
        // Beta is exactly 2097152 = 2 x 1024 x 1024 bytes. The list leaves it out, which shows the
        // size filter is strictly above 2 MB.
        String[][] songs = {{"Alpha", "Ann", "3000000"}, {"Beta", "Bob", "2097152"},
                {"Gamma", "Cid", "5000000"}, {"Delta", "Dee", "4000000"}};
        for (String[] song : songs) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Audio.Media.TITLE, song[0]);
            row.put(MediaStore.Audio.Media.ARTIST, song[1]);
            row.put(MediaStore.Audio.Media.SIZE, Long.parseLong(song[2]));
            phone.app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        }
        // Every song reports 125000 ms, which the page shows as 02:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        activity = phone.start().get();
        // Page 0 of the horizontal pager holds the music controls; the return button later moves
        // it to page 1.
        activity.setCurrentHPager(0);
        Phone.idle();
    }

    @Test
    public void playOrLocalButtonListsTheSongsOver2MB() {
        // With no song chosen, the play button opens the list instead of playing.
        click(R.id.music_play_pause);
        assertTrue(popup().isShowing());
        // The songs appear in insert order, with Beta filtered out.
        assertEquals("[Alpha, Gamma, Delta]", names().toString());
        assertEquals("3 songs", popupText(R.id.music_total));
        popup().getContentView().findViewById(R.id.music_close).performClick();
        assertFalse(popup().isShowing());

        click(R.id.music_local);
        assertTrue(popup().isShowing());
    }

    @Test
    public void aTappedSongPlaysShowsItsTimeAndPausesAndResumes() {
        click(R.id.music_local);
        tap(0);
        assertEquals(MusicState.STATE_PLAYING, state());
        // After 1.5 s of playback and refreshes, the bar's max equals the 125000 ms duration and
        // its progress lies in the first second, shown as 00:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        SeekBar bar = activity.findViewById(R.id.music_seek_bar);
        assertEquals(125000, bar.getMax());
        assertEquals(1, bar.getProgress() / 1000);
        assertEquals("Alpha", text(R.id.music_name));
        assertEquals("Ann", text(R.id.music_singer));
        assertEquals("00:01", text(R.id.music_play_time));
        assertEquals("02:05", text(R.id.music_total_time));

        // Tapping the playing row pauses it and tapping again resumes, just like the play button.
        tap(0);
        assertEquals(MusicState.STATE_PAUSE, state());
        tap(0);
        assertEquals(MusicState.STATE_PLAYING, state());
        click(R.id.music_play_pause);
        assertEquals(MusicState.STATE_PAUSE, state());
        click(R.id.music_play_pause);
        assertEquals(MusicState.STATE_PLAYING, state());
    }

    @Test
    public void aSongThatCannotBeReadIsSkipped() {
        click(R.id.music_local);
        ListView list = popup().getContentView().findViewById(R.id.music_list);
        String path = ((MusicInfo) list.getAdapter().getItem(0)).getPath();
        // Alpha's path is made to fail when loaded. Since Beta is not listed, the next song to
        // play is Gamma.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("unreadable"));
        tap(0); // the list plays on from the next song
        refresh();
        assertEquals(MusicState.STATE_PLAYING, state());
        assertEquals("Gamma", text(R.id.music_name));
    }

    @Test
    public void previousAndNextWrapAndTheSeekBarMovesPlayback() {
        click(R.id.music_local);
        tap(0);
        // Previous from the first row wraps to Delta, and next from the last wraps back to Alpha.
        click(R.id.music_previous);
        assertEquals("Delta", text(R.id.music_name));
        click(R.id.music_next);
        assertEquals("Alpha", text(R.id.music_name));
        click(R.id.music_next);
        assertEquals("Gamma", text(R.id.music_name));

        SeekBar bar = activity.findViewById(R.id.music_seek_bar);
        int y = bar.getHeight() / 2;
        // Dragging from the left edge to the middle seeks to about half of 125000 ms, roughly
        // 62500. The player's position must equal the bar's progress and exceed 50000.
        Phone.touch(bar, MotionEvent.ACTION_DOWN, 1, y);
        Phone.touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2, y);
        Phone.touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2, y);
        Phone.idle();
        assertEquals(bar.getProgress(), phone.core.getMusicPlayer().getMusicCurPosition());
        assertTrue(bar.getProgress() > 50000);
    }

    @Test
    public void theModeButtonCyclesAndTheEndOfASongFollowsTheMode() {
        // A 3000 ms song lets end() run one out within 3600 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        click(R.id.music_local);
        TextView mode = popup().getContentView().findViewById(R.id.music_img_name);
        // Row 2 is Delta, the last row. In the starting mode the end of it wraps to Alpha.
        tap(2);
        end();
        assertEquals("Alpha", text(R.id.music_name));

        mode.performClick();
        assertEquals(activity.getString(R.string.music_shunxu), mode.getText().toString());
        // After one press, the end of the last song stops playback.
        tap(2);
        end();
        assertEquals(MusicState.STATE_STOP, state());

        mode.performClick();
        assertEquals(activity.getString(R.string.music_suji), mode.getText().toString());
        // After two presses playback goes on past the last song; which song follows is not
        // checked.
        tap(2);
        end();
        assertEquals(MusicState.STATE_PLAYING, state());

        mode.performClick();
        assertEquals(activity.getString(R.string.music_danqu), mode.getText().toString());
        // After three presses, the song that ends starts again.
        String song = text(R.id.music_name);
        end();
        assertEquals(song, text(R.id.music_name));
        assertEquals(MusicState.STATE_PLAYING, state());

        mode.performClick();
        assertEquals(activity.getString(R.string.music_liebiao), mode.getText().toString());
    }

    @Test
    public void removingThePlayingSongPausesItAndClearPausesAndEmptiesTheList() {
        click(R.id.music_local);
        // Removing the playing Gamma pauses playback but leaves its name in the player bar.
        tap(1);
        remove(1); // a middle row
        assertEquals("[Alpha, Delta]", names().toString());
        assertEquals("2 songs", popupText(R.id.music_total));
        assertEquals(MusicState.STATE_PAUSE, state());
        assertEquals("Gamma", text(R.id.music_name));
        // Row 1 is now Delta.
        tap(1);
        refresh();
        assertEquals(MusicState.STATE_PLAYING, state());
        assertEquals("Delta", text(R.id.music_name));
        remove(1); // the last row
        assertEquals("[Alpha]", names().toString());
        assertEquals(MusicState.STATE_PAUSE, state());
        tap(0);
        assertEquals(MusicState.STATE_PLAYING, state());

        // Clear pauses playback and empties the list.
        popup().getContentView().findViewById(R.id.music_clear).performClick();
        assertEquals(MusicState.STATE_PAUSE, state());
        assertEquals("[]", names().toString());
        assertEquals("0 songs", popupText(R.id.music_total));
        popup().dismiss();
        click(R.id.music_play_pause); // nothing chosen now: the list opens again
        assertTrue(popup().isShowing());
    }

    @Test
    public void waveformCapturesMoveTheBarsAndColourTheBulbs() throws Exception {
        shadowOf(phone.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        BluetoothDevice bulb = phone.connectedBulb();
        click(R.id.music_local);
        tap(0);

        // The player's own Visualizer is fed a fixed waveform, then one capture is triggered.
        Visualizer visualizer = (Visualizer) field(phone.core.getMusicPlayer(), "visualizer");
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                // a loud first slice of 1024 / 31 = 33 samples, silence after
                Arrays.fill(waveform, (byte) -128);
                Arrays.fill(waveform, 0, 33, (byte) 127);
                return Visualizer.SUCCESS;
            }
        });
        shadowOf(visualizer).triggerDataCapture();

        // Only the first of the 31 bars rises, to 306; the silent slices stay at 0.
        float[] bars = new float[31];
        bars[0] = 306;
        assertArrayEquals(bars, (float[]) field(activity.findViewById(R.id.music_audio_display), "wave"), 0);
        String colour = Phone.written(bulb);
        assertTrue(colour, colour.matches("56[0-9a-f]{6}00f0aa"));
        int brightest = 0;
        // Reads the three colour bytes after 56. The brightest must be round(306 / 31) =
        // round(9.87) = 10.
        for (int i = 2; i < 8; i += 2) {
            brightest = Math.max(brightest, Integer.parseInt(colour.substring(i, i + 2), 16));
        }
        assertEquals(Math.round(306 / 31f), brightest);
    }

    @Test
    public void theLinksOpenTheirPagesAndReturnGoesHome() {
        int[] links = {R.id.last_fm, R.id.google, R.id.apple, R.id.molihong};
        String[] urls = {"https://www.last.fm/", "https://play.google.com/store/music",
                "https://www.apple.com/cn/music/", "https://mp3red.me/"};
        // Each link opens HtmlMusicActivity, whose content view's first child is a WebView that
        // must have loaded the matching address.
        for (int i = 0; i < links.length; i++) {
            click(links[i]);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(HtmlMusicActivity.class.getName(), intent.getComponent().getClassName());
            HtmlMusicActivity page = Robolectric.buildActivity(HtmlMusicActivity.class, intent).setup().get();
            WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(urls[i], shadowOf(web).getLastLoadedUrl());
        }

        click(R.id.music_return_btn);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.horizontal_pager)).getCurrentItem());
    }

    /** A click, and the page's next refresh (every 200 ms). */
    private void click(int id) {
        activity.findViewById(id).performClick();
        refresh();
    }

    /** The page's next refresh (every 200 ms). */
    private static void refresh() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    private LocalMusicListActivity popup() {
        // The list is a PopupWindow subclass, found as the application's most recent popup.
        return (LocalMusicListActivity) shadowOf(phone.app).getLatestPopupWindow();
    }

    private String popupText(int id) {
        return ((TextView) popup().getContentView().findViewById(id)).getText().toString();
    }

    private List<String> names() {
        ListView list = popup().getContentView().findViewById(R.id.music_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter with a null convertView, so names can be
            // read without the ListView laying them out.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.music_list_item_name)).getText().toString());
        }
        return names;
    }

    private void tap(int row) {
        ListView list = popup().getContentView().findViewById(R.id.music_list);
        // Position and id are both the row, and no row view is passed.
        list.performItemClick(null, row, row);
        Phone.idle();
    }

    /** The state icon, shown on the current row only, removes it; then the page's next refresh. */
    private void remove(int row) {
        ListView list = popup().getContentView().findViewById(R.id.music_list);
        View state = list.getAdapter().getView(row, null, list).findViewById(R.id.music_list_item_state);
        assertEquals(View.VISIBLE, state.getVisibility());
        state.performClick();
        refresh();
    }

    /** The song plays to its end and the page takes the next step. */
    private void end() {
        // 3600 ms is past a 3000 ms song plus a 200 ms refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
    }

    private MusicState state() {
        return phone.core.getMusicPlayer().getMusicState();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, not its superclasses; setAccessible
        // allows reading private fields.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
