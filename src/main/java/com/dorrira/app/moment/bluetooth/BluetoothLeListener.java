package com.dorrira.app.moment.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;

/**
 * Results of the BLE scan and the connection, as the led manager reports them to each added
 * listener. It reads nothing and enables no notification, and no listener acts on a write, so the
 * read, write and notify results are not reported.
 */
public interface BluetoothLeListener {

    void onScanRsp(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onStatusChanged(BluetoothDevice device, BluetoothLeStatus status, Bundle extra);

    void onReadRsp(BluetoothDevice device, BluetoothGattCharacteristic c, int status);

    void onWriteRsp(BluetoothDevice device, BluetoothGattCharacteristic c, int status);

    void onNotifyRsp(BluetoothDevice device, BluetoothGattCharacteristic c);
}
