package com.dorrira.app.moment.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;

/**
 * Results of the BLE scan, the connection and the GATT operations, as the led manager reports
 * them to each added listener.
 */
public interface BluetoothLeListener {

    void onScanRsp(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onStatusChanged(BluetoothDevice device, BluetoothLeStatus status, Bundle extra);

    void onReadRsp(BluetoothDevice device, BluetoothGattCharacteristic c, int status);

    void onWriteRsp(BluetoothDevice device, BluetoothGattCharacteristic c, int status);

    void onNotifyRsp(BluetoothDevice device, BluetoothGattCharacteristic c);
}
