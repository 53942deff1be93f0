package com.dorrira.app.moment.bluetooth.led;

import com.dorrira.app.moment.bluetooth.BluetoothLeListener;

/**
 * Drives the bulbs. A device is named by its Bluetooth name; the name LedConst.ALL_DEVICES stands
 * for every connected bulb.
 */
public interface ILedManager {

    void startScan();

    void stopScan();

    void addListener(BluetoothLeListener listener);

    void deleteListener(BluetoothLeListener listener);

    void connectDevice(String name);

    void disconnect(String name);

    void close(String name);

    /**
     * Writes 0x56 r g b warm mode 0xAA.
     */
    void setColorAndWarm(String name, byte r, byte g, byte b, byte warm, byte mode);

    /**
     * Writes 0xBB mode speed 0x44; speed runs from 1, the fastest, to 31, the slowest.
     */
    void setMode(String name, byte mode, byte speed);
}
