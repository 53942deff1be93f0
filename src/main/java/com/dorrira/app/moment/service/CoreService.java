/*
 * Bound service that owns the music player, GPS and LED BLE manager for as long as it runs;
 * clients reach it through MyBinder. On creation, if an LED manager is available, it listens for
 * BLE events and starts a handler loop that switches scanning on and off. Devices whose names
 * start with "Triones-" are tracked in devicesInfo with a per-device state. Devices listed in
 * MyConfig are connected when seen, status callbacks update their state, and switchDevice forbids
 * or re-allows them. The getters ask the attached activity for runtime permissions before
 * returning their object.
 */
package com.dorrira.app.moment.service;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.dorrira.app.moment.bluetooth.BluetoothLeListener;
import com.dorrira.app.moment.bluetooth.BluetoothLeStatus;
import com.dorrira.app.moment.bluetooth.led.ILedManager;
import com.dorrira.app.moment.bluetooth.led.LedConst;
import com.dorrira.app.moment.bluetooth.led.LedManager;
import com.dorrira.app.moment.gps.IGps;
import com.dorrira.app.moment.gps.MyGps;
import com.dorrira.app.moment.music.IMusicPlayer;
import com.dorrira.app.moment.music.MyMusicPlayer;
import com.dorrira.app.moment.ui.interfaces.IMainActivity;
import com.dorrira.app.moment.ui.model.DeviceInfo;
import com.dorrira.app.moment.util.MyConfig;

import java.util.ArrayList;
import java.util.List;

public class CoreService extends Service implements ICoreService, BluetoothLeListener {
    private final String TAG = CoreService.class.getSimpleName();

    private MyBinder myBinder = new MyBinder();
    private ILedManager ledManager = null;
    private IMainActivity mainActivity = null;

    /**
     * Passed to disconnect and close in onDestroy; nothing in this class changes it.
     */
    private String deviceName = LedConst.ALL_DEVICES;

    /**
     * Constructed without a Looper, so its posts run on the thread that creates the service.
     */
    private Handler handler = new Handler();
    private boolean coreRunning = false;
    // Alternates between starting and stopping the BLE scan every 5 seconds
    private Runnable coreRun = new Runnable() {
        // Even counts start a scan and odd counts stop it. For example, count 0 starts at 0 s,
        // count 1 stops at 5 s and count 2 starts again at 10 s, so each scan lasts about 5 s in a
        // 10 s cycle.
        long count = 0;

        @Override
        public void run() {
            // Once coreRunning is false the runnable stops reposting itself, which ends the loop.
            if (coreRunning) {
                if (count % 2 == 0) {
                    ledManager.startScan();
                } else if (count % 2 == 1) {
                    ledManager.stopScan();
                }

                count++;
                handler.postDelayed(coreRun, 5000);
            }
        }
    };

    private IGps gps = null;
    private IMusicPlayer musicPlayer = null;

    private List<DeviceInfo> devicesInfo = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();

        musicPlayer = new MyMusicPlayer(this);
        gps = new MyGps(this);
        ledManager = LedManager.getInstance(this);

        // A null manager is treated as no BLE support and the service stops itself. The music
        // player and GPS are already created, and onDestroy copes with the null manager.
        if (ledManager == null) {
            Toast.makeText(this, "no support ble", Toast.LENGTH_SHORT).show();
            stopSelf();
        } else {
            ledManager.addListener(this);
            coreRunning = true;
            // Posted without delay, so the first scan starts at once.
            handler.post(coreRun);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy start.");
        super.onDestroy();

        coreRunning = false;
        // Drops a post already queued; clearing coreRunning first also stops a run that is in
        // progress from reposting.
        handler.removeCallbacks(coreRun);

        if (gps != null) {
            gps.stop();
            gps = null;
        }
        if (ledManager != null) {
            ledManager.stopScan();
            ledManager.deleteListener(this);
            // deviceName is ALL_DEVICES, so this disconnects and closes every device rather than a
            // single one.
            ledManager.disconnect(deviceName);
            ledManager.close(deviceName);
            ledManager = null;
        }
        if (musicPlayer != null) {
            musicPlayer.destroy();
            musicPlayer = null;
        }
        Log.i(TAG, "onDestroy end.");
    }

    @Override
    public IMusicPlayer getMusicPlayer() {
        // From API 23, the Visualizer is only set up once RECORD_AUDIO has been granted. Until
        // then, permissions are requested and the player is returned without one. Because
        // initVisualizer does nothing on repeat calls, calling this again after the grant is
        // enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (mainActivity != null) {
                    mainActivity.reqPermission(Manifest.permission.RECORD_AUDIO, IMainActivity.PERMISSION_REQUEST_RECORD_AUDIO);
                    mainActivity.reqPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, IMainActivity.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
                    mainActivity.reqPermission(Manifest.permission.READ_EXTERNAL_STORAGE, IMainActivity.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE);
                }
            } else {
                musicPlayer.initVisualizer();
            }
        } else {
            musicPlayer.initVisualizer();
        }

        return musicPlayer;
    }

    @Override
    public ILedManager getLedManager() {
        // Permissions are requested on every call without checking whether they are already
        // granted.
        if (mainActivity != null) {
            mainActivity.reqPermission(Manifest.permission.BLUETOOTH, IMainActivity.PERMISSION_REQUEST_BLUETOOTH);
            mainActivity.reqPermission(Manifest.permission.BLUETOOTH_ADMIN, IMainActivity.PERMISSION_REQUEST_BLUETOOTH_ADMIN);
            mainActivity.reqPermission(Manifest.permission.ACCESS_COARSE_LOCATION, IMainActivity.PERMISSION_REQUEST_ACCESS_COARSE_LOCATION);
            mainActivity.reqPermission(Manifest.permission.ACCESS_FINE_LOCATION, IMainActivity.PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        }

        // Null when the device has no BLE support and the service has stopped itself.
        return ledManager;
    }

    @Override
    public IGps getGps() {
        if (mainActivity != null) {
            mainActivity.reqPermission(Manifest.permission.ACCESS_FINE_LOCATION, IMainActivity.PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        }
        return gps;
    }

    @Override
    public void onScanRsp(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Unnamed devices and names without the "Triones-" prefix are ignored.
        String name = device.getName();
        if (name != null && name.startsWith("Triones-")) {
            Log.i(TAG, "onScanRsp name: " + device.getName());

            // On first sighting the device is added with DeviceInfo's initial state and connected
            // only if MyConfig lists it; it is not marked CONNECTING here.
            int index = indexOfDevices(name);
            if (index == -1) {
                DeviceInfo deviceInfo = new DeviceInfo(name);
                devicesInfo.add(deviceInfo);
                // 在设备配置列表中
                boolean inDevices = MyConfig.inDevices(this, name);
                if (inDevices) {
                    ledManager.connectDevice(name);
                }
            } else {
                DeviceInfo deviceInfo = devicesInfo.get(index);

                // A forbidden device that shows up again in the scan goes back to FORBID_CONNECT,
                // so it is still skipped by the check below.
                if (deviceInfo.getState() == DeviceInfo.State.STATE_FORBID_CONNECT_AND_NOT_SCAN) {
                    deviceInfo.setState(DeviceInfo.State.STATE_FORBID_CONNECT);
                }

                // Forbidden, already connecting or connected devices are left alone; others are
                // marked CONNECTING before the configuration check.
                if (deviceInfo.getState() != DeviceInfo.State.STATE_FORBID_CONNECT &&
                        deviceInfo.getState() != DeviceInfo.State.STATE_CONNECTING &&
                        deviceInfo.getState() != DeviceInfo.State.STATE_CONNECTED) {
                    deviceInfo.setState(DeviceInfo.State.STATE_CONNECTING);
                    Log.i(TAG, "connectDevice " + name);

                    // 在设备配置列表中
                    boolean inDevices = MyConfig.inDevices(this, name);
                    if (inDevices) {
                        ledManager.connectDevice(name);
                    }
                }
            }
        }
    }

    @Override
    public void onStatusChanged(BluetoothDevice device, BluetoothLeStatus status, Bundle extra) {
        String name = device.getName();
        if (name != null && name.startsWith("Triones-")) {
            Log.i(TAG, "onStatusChanged name: " + device.getName() + ", status: " + status);

            // Status updates for devices not in the list are ignored.
            int index = indexOfDevices(name);
            if (index != -1) {
                DeviceInfo deviceInfo = devicesInfo.get(index);
                switch (status) {
                    case BLUETOOTH_STATUS_CONNECTED:
                        deviceInfo.setState(DeviceInfo.State.STATE_CONNECTED);
                        break;
                    case BLUETOOTH_STATUS_DISCONNECTED:
                        // A forbidden device keeps FORBID_CONNECT when it disconnects, so later
                        // scans do not try to reconnect it.
                        if (deviceInfo.getState() != DeviceInfo.State.STATE_FORBID_CONNECT) {
                            deviceInfo.setState(DeviceInfo.State.STATE_DISCONNECTED);
                        }
                        break;
                    // A forbidden device is kept with a marker so the forbid survives it leaving
                    // the scan. Any other device is removed, and its next sighting is handled as
                    // new, reconnecting it if it is configured.
                    case BLUETOOTH_STATUS_NOT_SCAN:
                        if (deviceInfo.getState() == DeviceInfo.State.STATE_FORBID_CONNECT) {
                            deviceInfo.setState(DeviceInfo.State.STATE_FORBID_CONNECT_AND_NOT_SCAN);
                        } else {
                            devicesInfo.remove(index);
                        }
                        break;
                    default:
                        break;
                }
            }

        }
    }

    @Override
    public void onReadRsp(BluetoothDevice device, BluetoothGattCharacteristic c, int status) {

    }

    @Override
    public void onWriteRsp(BluetoothDevice device, BluetoothGattCharacteristic c, int status) {

    }

    @Override
    public void onNotifyRsp(BluetoothDevice device, BluetoothGattCharacteristic c) {

    }

    /**
     * Used only for permission requests; while it is null, the getters request nothing.
     */
    public void setMainActivity(IMainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Linear search for the first entry whose name equals name exactly; returns -1 for null or an
     * unknown name.
     */
    private int indexOfDevices(String name) {
        int index = -1;
        if (name != null) {
            for (int i = 0; i < devicesInfo.size(); i++) {
                DeviceInfo deviceInfo = devicesInfo.get(i);
                if (name.equals(deviceInfo.getName())) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Returns the service's own list, so callers see later changes and any change they make alters
     * the service's tracking.
     */
    public List<DeviceInfo> getDevicesInfo() {

        return devicesInfo;
    }

    /**
     * Lets clients bound in the same process get the service instance directly.
     */
    public class MyBinder extends Binder {
        public CoreService getService() {
            return CoreService.this;
        }
    }

    /**
     * connect on a forbidden device no longer in the scan drops its entry so the next sighting starts
     * fresh; otherwise it is marked DISCONNECTED and connected. An unknown name does nothing.
     */
    public void switchDevice(String name, boolean connect) {
        int index = indexOfDevices(name);

        DeviceInfo deviceInfo = null;
        if (index != -1) {
            deviceInfo = devicesInfo.get(index);
        }

        // An unknown name does nothing when connecting, but when disconnecting, disconnect is
        // still sent to the LED manager.
        if (connect) {
            if (deviceInfo != null) {
                if (deviceInfo.getState() == DeviceInfo.State.STATE_FORBID_CONNECT_AND_NOT_SCAN) {
                    devicesInfo.remove(index);
                } else {
                    deviceInfo.setState(DeviceInfo.State.STATE_DISCONNECTED);
                    ledManager.connectDevice(name);
                }
            }
        } else {
            if (deviceInfo != null) {
                // A device already forbidden keeps its state, so a NOT_SCAN marker is not
                // overwritten.
                if (deviceInfo.getState() != DeviceInfo.State.STATE_FORBID_CONNECT
                        && deviceInfo.getState() != DeviceInfo.State.STATE_FORBID_CONNECT_AND_NOT_SCAN) {
                    deviceInfo.setState(DeviceInfo.State.STATE_FORBID_CONNECT);
                }
            }

            if (ledManager != null) {
                ledManager.disconnect(name);
            }
        }
    }
}
