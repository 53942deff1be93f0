/*
 * Drives the bulb-control service under Robolectric with a simulated phone. Each test creates
 * bulbs, saves names with MyConfig.addDevice, binds CoreService and lets the bulbs advertise. It
 * then checks the device list's states, the GATT links opened and the hex string of bytes written
 * to each bulb. Bulbs and saved names are set up before bindCore and advertise, because saved
 * names decide which advertised bulbs get connected.
 */
package com.dorrira.app.moment.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dorrira.app.moment.Phone;
import com.dorrira.app.moment.service.CoreService;
import com.dorrira.app.moment.ui.model.DeviceInfo;
import com.dorrira.app.moment.util.MyConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LedManagerTest {

    @Test
    public void autoConnectsASavedBulbAndListsAnUnsavedOne() throws Exception {
        Phone phone = new Phone();
        BluetoothDevice saved = phone.bulb("Triones-A1B2", "C4:BE:84:A1:B2:C3");
        BluetoothDevice other = phone.bulb("Triones-D4E5", "C4:BE:84:D4:E5:F6");
        MyConfig.addDevice(phone.app, "Triones-A1B2");
        CoreService core = phone.bindCore();

        // Both bulbs advertise in one go, so a single scan result decides which are connected.
        phone.advertise(saved, other);

        // Both advertised bulbs are listed. The saved one is at index 0 and connected; the unsaved
        // one is only listed, and no GATT connection is ever opened to it.
        assertEquals(2, core.getDevicesInfo().size());
        assertEquals(DeviceInfo.State.STATE_CONNECTED, core.getDevicesInfo().get(0).getState());
        assertEquals(DeviceInfo.State.STATE_DISCONNECTED, core.getDevicesInfo().get(1).getState());
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
    }

    @Test
    public void aCommandReachesEveryConnectedBulb() throws Exception {
        Phone phone = new Phone();
        BluetoothDevice a = phone.bulb("Triones-A1B2", "C4:BE:84:A1:B2:C3");
        BluetoothDevice b = phone.bulb("Triones-D4E5", "C4:BE:84:D4:E5:F6");
        MyConfig.addDevice(phone.app, "Triones-A1B2");
        MyConfig.addDevice(phone.app, "Triones-D4E5");
        CoreService core = phone.bindCore();
        phone.advertise(a, b);

        // The name Triones-All reaches every connected bulb. Each bulb's hex string holds the five
        // byte arguments in order (ff 80 00 00 f0) between a leading 56 and a trailing aa.
        core.getLedManager().setColorAndWarm("Triones-All", (byte) 0xFF, (byte) 0x80, (byte) 0, (byte) 0, (byte) 0xF0);
        assertEquals("56ff800000f0aa", Phone.written(a));
        assertEquals("56ff800000f0aa", Phone.written(b));

        // A single bulb's name reaches only that bulb: a still shows the colour command, while b
        // gets 0x25 and 31 (0x1f) between bb and 44.
        core.getLedManager().setMode("Triones-D4E5", (byte) 0x25, (byte) 31);
        assertEquals("56ff800000f0aa", Phone.written(a));
        assertEquals("bb251f44", Phone.written(b));
    }

    @Test
    public void aBulbMissingFromAWholeScanIsDroppedUnlessForbiddenAndALostLinkIsReported() throws Exception {
        Phone phone = new Phone();
        BluetoothDevice gone = phone.bulb("Triones-D4E5", "C4:BE:84:D4:E5:F6");
        BluetoothDevice forbidden = phone.bulb("Triones-0A0B", "C4:BE:84:0A:0B:0C");
        phone.bindCore();
        // The connected bulb is made after binding; the other two then advertise. switchDevice
        // with false marks Triones-0A0B as forbidden before the timed scans run.
        BluetoothDevice saved = phone.connectedBulb();
        phone.advertise(gone, forbidden);
        phone.core.switchDevice("Triones-0A0B", false);

        // Stop at 5 s, start at 10 s, stop at 15 s: the second scan saw only the connected bulb.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // Of the three bulbs, gone was missing from a whole scan and is dropped. The forbidden
        // bulb was also unseen but stays listed in its forbidden state.
        assertEquals(2, phone.core.getDevicesInfo().size());
        assertEquals(DeviceInfo.State.STATE_CONNECTED, phone.core.getDevicesInfo().get(0).getState());
        assertEquals(DeviceInfo.State.STATE_FORBID_CONNECT_AND_NOT_SCAN, phone.core.getDevicesInfo().get(1).getState());

        // Losing the saved bulb's first GATT link must flip its row to disconnected rather than
        // remove it; idling lets the callback reach the list.
        shadowOf(shadowOf(saved).getBluetoothGatts().get(0)).notifyDisconnection(saved.getAddress());
        Phone.idle();
        assertEquals(DeviceInfo.State.STATE_DISCONNECTED, phone.core.getDevicesInfo().get(0).getState());
    }

    @Test
    public void withoutBluetoothLeTheServiceSaysSoAndStops() throws Exception {
        Phone phone = new Phone();
        // Turning off the BLE feature before binding makes the service give up at start: no LED
        // manager, a toast, and a self-stop.
        shadowOf(phone.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        CoreService core = phone.bindCore();

        assertEquals(null, core.getLedManager());
        assertEquals("no support ble", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(core).isStoppedBySelf());
    }
}
