package com.dorrira.app.moment.bluetooth;

/**
 * Link states reported through BluetoothLeListener.onStatusChanged.
 */
public enum BluetoothLeStatus {

    /**
     * The bulb's write characteristic was found, so commands can be sent to it.
     */
    BLUETOOTH_STATUS_CONNECTED,

    BLUETOOTH_STATUS_DISCONNECTED,

    /**
     * A device seen before that is neither connected nor seen in the scan that just stopped.
     */
    BLUETOOTH_STATUS_NOT_SCAN
}
