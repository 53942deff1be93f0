package com.dorrira.app.moment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.dorrira.app.moment.bluetooth.led.LedConst;
import com.dorrira.app.moment.bluetooth.led.LedManager;
import com.dorrira.app.moment.camera.CameraActivity;
import com.dorrira.app.moment.service.CoreService;
import com.dorrira.app.moment.ui.MainActivity;
import com.dorrira.app.moment.ui.fragment.MusicFragment;
import com.dorrira.app.moment.util.MyConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The phone under Robolectric: Bluetooth LE bulbs played by its shadows, CoreService bound, the
 * launcher started.
 */
public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public CoreService core;

    /**
     * A phone with Bluetooth LE on; app statics back to their first values.
     */
    public Phone() throws Exception {
        // A micro page left by the last test stops sampling on its own thread; let it finish.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("ParseVolumeThread")) {
                thread.join(5000);
            }
        }
        Field field = LedManager.class.getDeclaredField("ledManager");
        field.setAccessible(true);
        field.set(null, null);
        MusicFragment.isLocalMusic = 0;
        CameraActivity.isRunCamera = true;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Android's part of binding: creates CoreService, which starts scanning, and serves its binder
     * to bindService.
     */
    public CoreService bindCore() {
        core = Robolectric.buildService(CoreService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class), core.onBind(null));
        idle();
        return core;
    }

    /**
     * The launcher with the guide already seen, CoreService bound, on the home page.
     */
    public ActivityController<MainActivity> start() {
        MyConfig.setGuideShown(app);
        bindCore();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /**
     * A bulb that takes commands on 0xFFD9 of 0xFFD5 and connects when asked.
     */
    public BluetoothDevice bulb(String name, String address) {
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        final BluetoothGattService service = new BluetoothGattService(LedConst.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(LedConst.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
        });
        return device;
    }

    /**
     * The bulbs advertise to the running scan.
     */
    public void advertise(BluetoothDevice... devices) {
        for (BluetoothDevice device : devices) {
            for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
                callback.onLeScan(device, -42, new byte[0]);
            }
        }
        idle();
    }

    /**
     * A saved bulb, seen and connected.
     */
    public BluetoothDevice connectedBulb() {
        BluetoothDevice device = bulb("Triones-A1B2", "C4:BE:84:A1:B2:C3");
        MyConfig.addDevice(app, "Triones-A1B2");
        advertise(device);
        return device;
    }

    /**
     * What the app wrote to the bulb last, as hex, e.g. "56ff000000f0aa"; "" when nothing.
     */
    public static String written(BluetoothDevice device) {
        List<android.bluetooth.BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        byte[] bytes = gatts.isEmpty() ? null : shadowOf(gatts.get(gatts.size() - 1)).getLatestWrittenBytes();
        StringBuilder hex = new StringBuilder();
        for (int i = 0; bytes != null && i < bytes.length; i++) {
            hex.append(String.format("%02x", bytes[i]));
        }
        return hex.toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A touch of the given action at (x, y) in the view's own coordinates.
     */
    public static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
