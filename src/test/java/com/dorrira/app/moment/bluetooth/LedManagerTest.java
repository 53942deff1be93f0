package com.dorrira.app.moment.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import com.dorrira.app.moment.Phone;
import com.dorrira.app.moment.service.CoreService;
import com.dorrira.app.moment.ui.model.DeviceInfo;
import com.dorrira.app.moment.util.MyConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LedManagerTest {

    @Test
    public void autoConnectsASavedBulbAndListsAnUnsavedOne() throws Exception {
        Phone phone = new Phone();
        BluetoothDevice saved = phone.bulb("Triones-A1B2", "C4:BE:84:A1:B2:C3");
        BluetoothDevice other = phone.bulb("Triones-D4E5", "C4:BE:84:D4:E5:F6");
        MyConfig.addDevice(phone.app, "Triones-A1B2");
        CoreService core = phone.bindCore();
        Phone.idle();

        phone.advertise(saved, other);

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
        Phone.idle();
        phone.advertise(a, b);

        core.getLedManager().setColorAndWarm("Triones-All", (byte) 0xFF, (byte) 0x80, (byte) 0, (byte) 0, (byte) 0xF0);
        assertEquals("56ff800000f0aa", Phone.written(a));
        assertEquals("56ff800000f0aa", Phone.written(b));

        core.getLedManager().setMode("Triones-D4E5", (byte) 0x25, (byte) 31);
        assertEquals("56ff800000f0aa", Phone.written(a));
        assertEquals("bb251f44", Phone.written(b));
    }
}
