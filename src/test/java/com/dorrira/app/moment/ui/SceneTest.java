/*
 * Exercises the scene page and SceneActivity under Robolectric. The launcher is started through
 * Phone and moved to the scene page, and a tapped row yields the Intent that each test then builds
 * into a SceneActivity itself. The constructor sets up ShadowMediaPlayer so that every source
 * reports a three-second clip and the first player created is captured in player. Tests can then
 * check its play, loop and pause state. Bulb output is compared through hex, which builds the
 * expected frame from a Color taken from the intent's SceneInfo extra, not from hard-coded values.
 */
package com.dorrira.app.moment.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrira.app.moment.Phone;
import com.dorrira.app.moment.R;
import com.dorrira.app.moment.music.MusicState;
import com.dorrira.app.moment.scene.Color;
import com.dorrira.app.moment.scene.SceneInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    private final Phone phone;
    /**
     * One-element array so the create-listener lambda can assign to it; it keeps the first
     * MediaPlayer created and ignores any later one.
     */
    private final MediaPlayer[] player = new MediaPlayer[1];
    private MainActivity main;
    private BluetoothDevice bulb;

    public SceneTest() throws Exception {
        phone = new Phone();
        // Every media source reports a 3000 ms duration with no preparation delay, so players can
        // be prepared and started in the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = player[0] == null ? mp : player[0]);
    }

    /** The launcher on the scene page. */
    private ListView scenes() {
        // Sets main and bulb as a side effect, so tap and the tests may read them only after
        // calling this.
        main = phone.start().get();
        bulb = phone.connectedBulb();
        main.setCurrentVPager(0);
        Phone.idle();
        return main.findViewById(R.id.scene_list);
    }

    /** Taps the scene at position in the list; returns the intent it starts. */
    private Intent tap(int position) {
        // Passes no row view and uses the position as the id as well.
        scenes().performItemClick(null, position, position);
        return shadowOf(main).getNextStartedActivity();
    }

    private static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String hex(Color c) {
        // Expected bulb frame: red, green and blue as two-digit hex between a fixed prefix and
        // suffix, so pure red becomes 56ff000000f0aa.
        return String.format("56%02x%02x%02x00f0aa", c.getRed(), c.getGreen(), c.getBlue());
    }

    @Test
    public void theScenePageListsFourBannersAndOpensTheTappedScene() throws Exception {
        ListView list = scenes();
        int[] banners = {R.drawable.scene_halloween_banner, R.drawable.christmas_banner,
                R.drawable.new_year_banner, R.drawable.valentine_day_banner};
        assertEquals(4, list.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            ImageView row = list.getAdapter().getView(i, null, list).findViewById(R.id.scene_list_item_Img);
            // Each banner is identified by the resource id its shadow bitmap was decoded from, in
            // list order.
            assertEquals(banners[i], shadowOf(((BitmapDrawable) row.getDrawable()).getBitmap()).getCreatedFromResId());
        }
        list.performItemClick(null, 2, 2);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SceneActivity.class.getName(), intent.getComponent().getClassName());
        SceneActivity scene = Robolectric.buildActivity(SceneActivity.class, intent).setup().get();
        assertEquals("Happy New Year", ((TextView) scene.findViewById(R.id.the_scene_title_txt)).getText().toString());
    }

    @Test
    public void halloweenLoopsItsTuneAndStepsThroughItsFiveColoursEveryThreeSeconds() throws Exception {
        Intent intent = tap(0);
        Robolectric.buildActivity(SceneActivity.class, intent).setup();
        idleFor(1000);
        assertTrue(player[0].isPlaying());
        assertTrue(player[0].isLooping());
        Color[] colors = ((SceneInfo) intent.getSerializableExtra("sceneInfo")).getColors();
        assertEquals(5, colors.length);
        // Six checks for five colours: the last one wraps to colours[0], which proves the cycle
        // loops rather than stopping after the fifth.
        for (int i = 0; i <= 5; i++) {
            assertEquals(hex(colors[i % 5]), Phone.written(bulb));
            idleFor(3000);
        }
        assertEquals(MusicState.STATE_PLAYING, phone.core.getMusicPlayer().getMusicState());
    }

    @Test
    public void christmasSendsTheColourOfItsAnimationsCurrentFrame() throws Exception {
        Intent intent = tap(1);
        SceneActivity scene = Robolectric.buildActivity(SceneActivity.class, intent).setup().get();
        Color[] colors = ((SceneInfo) intent.getSerializableExtra("sceneInfo")).getColors();
        AnimationDrawable anim = (AnimationDrawable) ((ImageView) scene.findViewById(R.id.scene_anim)).getDrawable();
        idleFor(1000);
        // One flag per animation frame. The loop takes as many steps as there are frames, and
        // every flag must end up set, so each 300 ms step has to land on a different frame.
        boolean[] seen = new boolean[anim.getNumberOfFrames()];
        for (int step = 0; step < seen.length; step++) {
            int frame = 0;
            // Finds the index of the frame being shown by identity, because AnimationDrawable
            // exposes the current drawable but not its index; the colour at that same index must
            // be on the bulb.
            while (anim.getFrame(frame) != anim.getCurrent()) {
                frame++;
            }
            seen[frame] = true;
            assertEquals(hex(colors[frame]), Phone.written(bulb));
            idleFor(300);
        }
        for (boolean frameSeen : seen) {
            assertTrue(frameSeen);
        }
    }

    @Test
    public void theMusicIconPausesAndResumesAndReturnClosesTheSceneAndItsTune() throws Exception {
        // Opens the fourth scene. The controller is kept so the activity's lifecycle can be driven
        // through to destroy.
        ActivityController<SceneActivity> controller = Robolectric.buildActivity(SceneActivity.class, tap(3)).setup();
        SceneActivity scene = controller.get();
        ImageView icon = scene.findViewById(R.id.the_scene_music_icon);
        AnimationDrawable iconAnim = (AnimationDrawable) icon.getDrawable();
        assertTrue(player[0].isPlaying());

        icon.performClick();
        assertFalse(player[0].isPlaying());
        assertFalse(iconAnim.isRunning());
        icon.performClick();
        assertTrue(player[0].isPlaying());
        assertTrue(iconAnim.isRunning());

        scene.findViewById(R.id.the_scene_return_btn).performClick();
        assertTrue(scene.isFinishing());
        // Under Robolectric, finish only marks the activity; the controller runs pause, stop and
        // destroy so the tune's shutdown happens before the player and MusicState are checked.
        controller.pause().stop().destroy();
        assertFalse(player[0].isPlaying());
        assertEquals(MusicState.STATE_STOP, phone.core.getMusicPlayer().getMusicState());
    }

    @Test
    public void theScenePageReturnButtonGoesBackToThePages() throws Exception {
        scenes();
        main.findViewById(R.id.scene_return_btn).performClick();
        // Page 1 of the vertical pager holds the home pages; scenes() had moved it to 0.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.main_vertical_pager)).getCurrentItem());
    }
}
