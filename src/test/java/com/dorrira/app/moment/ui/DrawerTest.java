/*
 * Drives the drawer's device list of a started app that has one connected bulb. Each tap on the
 * first row toggles whether the bulb is saved in MyConfig. After each tap the test checks the
 * row's text colour, its state icon and whether a colour sent to all bulbs still reaches this one.
 * The tap helper idles the main looper before and after the click, and re-reads the row afterwards
 * because the refresh rebuilds the list's children.
 */
package com.dorrira.app.moment.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrira.app.moment.Phone;
import com.dorrira.app.moment.R;
import com.dorrira.app.moment.util.MyConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Test
    public void tappingAConnectedBulbForgetsAndDisconnectsItAndTappingItAgainSavesAndConnectsIt() throws Exception {
        Phone phone = new Phone();
        MainActivity activity = phone.start().get();
        BluetoothDevice bulb = phone.connectedBulb();
        ListView list = activity.findViewById(R.id.drawer_my_device_list);

        View row = tap(list);
        assertFalse(MyConfig.inDevices(phone.app, "Triones-A1B2"));
        assertEquals(activity.getResources().getColor(R.color.drawerForbidDeviceName), name(row).getCurrentTextColor());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.device_list_item_state).getVisibility());
        send(phone);
        assertEquals("", Phone.written(bulb));

        row = tap(list);
        assertTrue(MyConfig.inDevices(phone.app, "Triones-A1B2"));
        assertEquals(activity.getResources().getColor(R.color.drawerDeviceName), name(row).getCurrentTextColor());
        assertEquals(View.VISIBLE, row.findViewById(R.id.device_list_item_state).getVisibility());
        send(phone);
        assertEquals("56ff000000f0aa", Phone.written(bulb));
    }

    /**
     * Taps the first row once the launcher has refreshed the list; returns it as the next refresh shows it.
     */
    private static View tap(ListView list) {
        // Without this first idle the list may not yet hold the bulb's row, and getChildAt(0)
        // would return null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return list.getChildAt(0);
    }

    private static TextView name(View row) {
        return row.findViewById(R.id.device_list_item_name);
    }

    private static void send(Phone phone) {
        // Sends red at full value, with 0xF0 in the last slot, to the all-bulbs name.
        // Phone.written then shows whether the bulb was skipped: empty after the first tap, and
        // the red frame after the second.
        phone.core.getLedManager().setColorAndWarm("Triones-All", (byte) 0xFF, (byte) 0, (byte) 0, (byte) 0, (byte) 0xF0);
    }
}
