/*
 * Covers MainActivity's start-up and navigation: the fragments shown on launch, the one-time
 * guide, moving between pages by swipe and return buttons, rebuilding detached pages, the drawer's
 * entries and the light switch. Pages are looked up by FragmentPagerAdapter's
 * "android:switcher:<pager id>:<position>" tags, nested through child fragment managers. Both
 * click and swipe end in frames, which idles the main looper for a second and draws the whole
 * window twice so that pager and drawer scrolls settle before anything is asserted. Phone supplies
 * the core service, the Bluetooth adapter and a connected bulb whose written bytes are checked.
 */
package com.dorrira.app.moment.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrira.app.moment.Phone;
import com.dorrira.app.moment.R;
import com.dorrira.app.moment.ui.fragment.Guide1Fragment;
import com.dorrira.app.moment.ui.fragment.GuideEndFragment;
import com.dorrira.app.moment.ui.fragment.HColorFragment;
import com.dorrira.app.moment.ui.fragment.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void opensOnTheColourPageWithCoreServiceBoundAndScanning() throws Exception {
        Phone phone = new Phone();
        MainActivity activity = phone.start().get();

        // Home sits at position 1 of the vertical pager and, inside it, at position 1 of the
        // horizontal pager.
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.main_vertical_pager + ":1").getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.horizontal_pager + ":1");
        assertTrue(home.isResumed());
        assertTrue(home.getChildFragmentManager().findFragmentById(R.id.home_content) instanceof HColorFragment);
        assertNotNull(activity.findViewById(R.id.home_color_picker));
        assertEquals(phone.core.getLedManager(), activity.getLedManager());
        // Exactly one LE scan callback shows that the launch started scanning once.
        assertEquals(1, shadowOf(phone.adapter).getLeScanCallbacks().size());
    }

    @Test
    public void firstStartShowsTheGuideWhoseButtonEntersAndTheNextStartGoesStraightIn() throws Exception {
        // Only the core service is bound, and the activity is built directly rather than through
        // start. The guide shows here, while the other tests launched through start see the colour
        // picker.
        new Phone().bindCore();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.idle();
        ViewPager guide = activity.findViewById(R.id.main_guide_pager);
        FragmentManager fm = activity.getSupportFragmentManager();
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertNull(activity.findViewById(R.id.horizontal_pager));
        assertTrue(fm.findFragmentByTag("android:switcher:" + R.id.main_guide_pager + ":0") instanceof Guide1Fragment);

        // A 280 px leftward drag moves the guide from page 0 to page 1.
        swipe(guide, 300, 200, 20, 200);
        assertEquals(1, guide.getCurrentItem());
        assertTrue(fm.findFragmentByTag("android:switcher:" + R.id.main_guide_pager + ":1") instanceof GuideEndFragment);
        click(activity, R.id.guide_end_btn);
        assertEquals(View.GONE, guide.getVisibility());
        assertNotNull(activity.findViewById(R.id.home_color_picker));

        // A second MainActivity sees the guide as done, so having passed it is remembered beyond
        // the first activity.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.idle();
        assertEquals(View.GONE, next.findViewById(R.id.main_guide_pager).getVisibility());
        assertNotNull(next.findViewById(R.id.home_color_picker));
    }

    @Test
    public void swipesAndReturnButtonsMoveBetweenPagesVerticallyOnlyFromHome() throws Exception {
        MainActivity activity = new Phone().start().get();
        ViewPager vertical = activity.findViewById(R.id.main_vertical_pager);
        ViewPager pages = activity.findViewById(R.id.horizontal_pager);

        // Vertical drags at x = 5: dragging down from home reaches page 0 and dragging up reaches
        // page 2, and each return button brings the pager back to 1.
        swipe(vertical, 5, 100, 5, 400);
        assertEquals(0, vertical.getCurrentItem());
        click(activity, R.id.scene_return_btn);
        assertEquals(1, vertical.getCurrentItem());
        swipe(vertical, 5, 400, 5, 100);
        assertEquals(2, vertical.getCurrentItem());
        click(activity, R.id.micro_return_btn);
        assertEquals(1, vertical.getCurrentItem());

        // A 300 px rightward drag moves the inner pager to page 0, and the leftward drag below
        // moves it from home to page 2.
        swipe(vertical, 5, 400, 305, 400);
        assertEquals(0, pages.getCurrentItem());
        swipe(vertical, 5, 100, 5, 400); // off home the vertical pager stays put
        assertEquals(1, vertical.getCurrentItem());
        click(activity, R.id.music_return_btn);
        assertEquals(1, pages.getCurrentItem());
        swipe(vertical, 315, 400, 15, 400);
        assertEquals(2, pages.getCurrentItem());
        click(activity, R.id.sport_return_btn);
        assertEquals(1, pages.getCurrentItem());
        // Back on home, at inner page 1, the same downward drag moves the vertical pager again.
        swipe(vertical, 5, 100, 5, 400);
        assertEquals(0, vertical.getCurrentItem());
    }

    @Test
    public void rebuiltPagesKeepTheirThreePagesAndFourScenes() throws Exception {
        MainActivity activity = new Phone().start().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        for (int i = 0; i < 2; i++) { // as the vertical pager does with a page it lets go
            Fragment page = fm.findFragmentByTag("android:switcher:" + R.id.main_vertical_pager + ":" + i);
            // Detach and attach with commitNow rebuild each page's views synchronously, here the
            // scene page (0) and home (1), so the lookups below see the rebuilt views.
            fm.beginTransaction().detach(page).commitNow();
            fm.beginTransaction().attach(page).commitNow();
        }
        Phone.idle();
        ViewPager pages = activity.findViewById(R.id.horizontal_pager);
        assertEquals(3, pages.getAdapter().getCount());
        ViewParent parent = activity.findViewById(R.id.home_color_picker).getParent();
        // Climbs from the colour picker until it reaches the horizontal pager or runs out of
        // parents; reaching the pager proves the rebuilt picker is hosted inside it.
        while (parent != null && parent != pages) {
            parent = parent.getParent();
        }
        assertEquals(pages, parent);
        assertEquals(4, ((ListView) activity.findViewById(R.id.scene_list)).getAdapter().getCount());
    }

    @Test
    public void theDrawerOpensFromHomeListsTheBulbsAndOpensAboutAndConduct() throws Exception {
        Phone phone = new Phone();
        MainActivity activity = phone.start().get();
        phone.connectedBulb();
        // Lets the drawer list pick up the connected bulb before the drawer is opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        click(activity, R.id.home_drawer_btn);
        assertTrue(((DrawerLayout) activity.findViewById(R.id.main_drawer)).isDrawerOpen(GravityCompat.START));
        ListView list = activity.findViewById(R.id.drawer_my_device_list);
        assertEquals(1, list.getChildCount());
        assertEquals("Triones-A1B2", ((TextView) list.getChildAt(0).findViewById(R.id.device_list_item_name)).getText());

        Class<?>[] screens = {AboutActivity.class, ConductActivity.class};
        int[] items = {R.id.drawer_about, R.id.drawer_conduct_item};
        for (int i = 0; i < 2; i++) {
            click(activity, items[i]);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // The unchecked cast is needed because screens holds Class<?>. The return-button
            // lookup expects each screen to have a view with id about_title_return_btn.
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) screens[i], intent).setup().get();
            assertFalse(screen.isFinishing());
            screen.findViewById(R.id.about_title_return_btn).performClick();
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void theLightSwitchDarkensTheBulbsAndRestoresTheShownPage() throws Exception {
        Phone phone = new Phone();
        MainActivity activity = phone.start().get();
        BluetoothDevice bulb = phone.connectedBulb();

        click(activity, R.id.home_switch_btn);
        // The switch alternates off and on; off writes zeros for every colour.
        assertEquals("5600000000f0aa", Phone.written(bulb));
        click(activity, R.id.home_switch_btn);
        assertEquals("5600ffff00f0aa", Phone.written(bulb));

        // On the strobe page, turning on again writes the strobe command rather than the last
        // colour, so the switch restores whichever page is shown.
        click(activity, R.id.home_tab_strobe);
        click(activity, R.id.home_switch_btn);
        assertEquals("5600000000f0aa", Phone.written(bulb));
        click(activity, R.id.home_switch_btn);
        assertEquals("bb300144", Phone.written(bulb));
    }

    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        frames(view);
    }

    /**
     * A second passes and the screen draws, which settles the pagers' and the drawer's scrolls.
     */
    private static void frames(View view) {
        View root = view.getRootView();
        // Draws into an offscreen bitmap sized like the window, so the root must already be laid
        // out; createBitmap rejects a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Idling after each draw lets work posted during that draw run before the next pass.
        for (int i = 0; i < 2; i++) {
            root.draw(canvas);
            Phone.idle();
        }
    }

    /**
     * A finger drawn from (x0, y0) to (x1, y1) in 100 ms.
     */
    private static void swipe(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // Eleven events 10 ms apart (DOWN, nine MOVEs, UP) on a straight line. For x going from
        // 300 to 20, the event at i = 5 sits at 300 + (-280) * 5 / 10 = 160.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + i * 10, action, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        frames(view);
    }
}
