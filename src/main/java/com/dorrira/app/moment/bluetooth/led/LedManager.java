/*
 * Tracks BLE bulbs by Bluetooth name and turns commands into GATT writes. Scan results fill
 * devices and seen, and stopScan prunes devices that neither reappeared nor hold a gatt.
 * connectDevice opens a gatt; onConnectionState asks for service discovery once the link is up;
 * onServices stores the write characteristic and reports CONNECTED, and write reaches only names
 * that have it. A dropped link clears both tables and reports DISCONNECTED. Table access is
 * synchronized on the manager, and listeners are called while that lock is held.
 */
package com.dorrira.app.moment.bluetooth.led;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorrira.app.moment.bluetooth.BluetoothLeListener;
import com.dorrira.app.moment.bluetooth.BluetoothLeStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ILedManager on the Bluetooth LE API. Scan and GATT callbacks are handed to the main thread, so
 * the device tables change and the listeners hear of it there; commands may come from any thread.
 */
public class LedManager implements ILedManager {
    private static final String TAG = "LedManager";

    /**
     * Set once by getInstance; it stays null on phones without Bluetooth LE, so each later call
     * runs the checks again.
     */
    private static LedManager ledManager = null;

    private Context context = null;
    private BluetoothAdapter adapter = null;
    /**
     * Bound to the main looper, so every posted scan and GATT result runs there, one at a time and
     * in posting order.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets the loops over listeners run while another thread adds or removes one,
     * and lets a listener delete itself from inside a callback.
     */
    private List<BluetoothLeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Holds what startLeScan returned; while it is false, stopScan skips both the stop and the
     * pruning.
     */
    private boolean scanning = false;
    /**
     * Devices seen by name, and the names seen since the last startScan.
     */
    private Map<String, BluetoothDevice> devices = new LinkedHashMap<>();
    private Set<String> seen = new HashSet<>();
    /**
     * A device has a gatt from connectDevice until its link is lost or closed, and a write
     * characteristic once its services are discovered.
     */
    private Map<String, BluetoothGatt> gatts = new HashMap<>();
    private Map<String, BluetoothGattCharacteristic> writeChars = new HashMap<>();

    private LedManager(Context context, BluetoothAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    /**
     * One manager for the whole app, or null where the phone has no Bluetooth LE.
     */
    public static synchronized ILedManager getInstance(Context context) {
        // A null default adapter means no Bluetooth at all, and the feature check rules out phones
        // without LE. The application context is stored, not the caller's.
        if (ledManager == null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                ledManager = new LedManager(context.getApplicationContext(), adapter);
            }
        }
        return ledManager;
    }

    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onScan(device, rssi, scanRecord);
                }
            });
        }
    };

    /**
     * Unnamed devices reach listeners but not the tables, which are keyed by name; a second device
     * with the same name replaces the first.
     */
    private synchronized void onScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String name = device.getName();
        if (name != null) {
            devices.put(name, device);
            seen.add(name);
        }
        for (BluetoothLeListener listener : listeners) {
            listener.onScanRsp(device, rssi, scanRecord);
        }
    }

    @Override
    public synchronized void startScan() {
        // seen is emptied first so that stopScan judges only what this scan found.
        seen.clear();
        scanning = adapter.startLeScan(scanCallback);
    }

    @Override
    public synchronized void stopScan() {
        if (!scanning) {
            return;
        }
        scanning = false;
        adapter.stopLeScan(scanCallback);
        // Removal goes through the iterator, because removing from the map inside this loop would
        // throw ConcurrentModificationException. Example: devices A, B and C, seen holds A, gatts
        // holds B: only C is dropped and reported NOT_SCAN.
        Iterator<BluetoothDevice> it = devices.values().iterator();
        while (it.hasNext()) {
            BluetoothDevice device = it.next();
            if (!seen.contains(device.getName()) && !gatts.containsKey(device.getName())) {
                it.remove();
                notifyStatus(device, BluetoothLeStatus.BLUETOOTH_STATUS_NOT_SCAN);
            }
        }
    }

    @Override
    public void addListener(BluetoothLeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void deleteListener(BluetoothLeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized void connectDevice(String name) {
        // With a gatt already present, no second connection is opened. If its characteristic is
        // known, CONNECTED is reported again; if discovery is still running, CONNECTED comes later
        // from onServices.
        BluetoothGatt gatt = gatts.get(name);
        if (gatt != null) {
            if (writeChars.containsKey(name)) {
                notifyStatus(gatt.getDevice(), BluetoothLeStatus.BLUETOOTH_STATUS_CONNECTED);
            }
            return;
        }
        // Names never scanned, or pruned by stopScan, are ignored. The gatt is stored at once,
        // before the link is up, so a repeat call takes the branch above.
        BluetoothDevice device = devices.get(name);
        if (device != null) {
            Log.i(TAG, "connectDevice " + name);
            gatts.put(name, device.connectGatt(context, false, gattCallback));
        }
    }

    @Override
    public synchronized void disconnect(String name) {
        // Only asks each link to drop; the tables are cleared when the DISCONNECTED callback
        // reaches onConnectionState.
        for (String n : namesOf(name)) {
            gatts.get(n).disconnect();
        }
    }

    @Override
    public synchronized void close(String name) {
        for (String n : namesOf(name)) {
            writeChars.remove(n);
            gatts.remove(n).close();
        }
    }

    @Override
    public void setColorAndWarm(String name, byte r, byte g, byte b, byte warm, byte mode) {
        // Example: r 0x10, g 0x20, b 0x30, warm 0 and mode 0xF0 send 56 10 20 30 00 F0 AA.
        write(name, new byte[]{0x56, r, g, b, warm, mode, (byte) 0xAA});
    }

    @Override
    public void setMode(String name, byte mode, byte speed) {
        write(name, new byte[]{(byte) 0xBB, mode, speed, 0x44});
    }

    /**
     * Names whose services are not yet discovered have no characteristic and are skipped, so a
     * command sent before CONNECTED is lost.
     */
    private synchronized void write(String name, byte[] command) {
        for (String n : namesOf(name)) {
            BluetoothGattCharacteristic c = writeChars.get(n);
            if (c != null) {
                c.setValue(command);
                gatts.get(n).writeCharacteristic(c);
            }
        }
    }

    /**
     * The names of the devices with a gatt that a command for name reaches.
     */
    private List<String> namesOf(String name) {
        // Builds a fresh list, so close can remove from gatts while it walks the result.
        // ALL_DEVICES matches every key, any other name at most one, and a null name matches none.
        List<String> names = new ArrayList<>();
        for (String n : gatts.keySet()) {
            if (LedConst.ALL_DEVICES.equals(name) || n.equals(name)) {
                names.add(n);
            }
        }
        return names;
    }

    private void notifyStatus(BluetoothDevice device, BluetoothLeStatus status) {
        for (BluetoothLeListener listener : listeners) {
            listener.onStatusChanged(device, status, null);
        }
    }

    /**
     * Connecting and disconnecting states are ignored, and the callback's status never reaches
     * here.
     */
    private synchronized void onConnectionState(BluetoothGatt gatt, int newState) {
        String name = gatt.getDevice().getName();
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The identity check keeps a late callback from an old gatt from removing the entry of
            // a newer gatt for the same name.
            if (gatts.get(name) == gatt) {
                gatts.remove(name);
                writeChars.remove(name);
            }
            gatt.close();
            notifyStatus(gatt.getDevice(), BluetoothLeStatus.BLUETOOTH_STATUS_DISCONNECTED);
        }
    }

    private synchronized void onServices(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(LedConst.SERVICE_UUID);
        BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(LedConst.WRITE_UUID);
        String name = gatt.getDevice().getName();
        // A device lacking the service or characteristic keeps its gatt but never gets CONNECTED
        // or any write. A result for a gatt that was closed or replaced is dropped.
        if (c != null && gatts.get(name) == gatt) {
            writeChars.put(name, c);
            notifyStatus(gatt.getDevice(), BluetoothLeStatus.BLUETOOTH_STATUS_CONNECTED);
        }
    }

    /**
     * One callback object serves every connection and tells them apart by the gatt passed in. Both
     * methods defer to the main thread, as the scan callback does.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onConnectionState(gatt, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onServices(gatt);
                }
            });
        }
    };
}
