package com.dorrira.app.moment.bluetooth.led;

import java.util.UUID;

/**
 * The bulbs' protocol: the service and characteristic that take commands, and the built-in modes.
 */
public class LedConst {

    public static final String ALL_DEVICES = "Triones-All";

    public static final UUID SERVICE_UUID = UUID.fromString("0000ffd5-0000-1000-8000-00805f9b34fb");

    public static final UUID WRITE_UUID = UUID.fromString("0000ffd9-0000-1000-8000-00805f9b34fb");

    /**
     * Gradual changes: seven colours cross fade; red, green, blue, yellow, cyan, purple, white;
     * red-green, red-blue, green-blue cross fade.
     */
    public static final byte[] MODE_GRADIENT = new byte[]{
            0x25, 0x26, 0x27, 0x28, 0x29, 0x2A, 0x2B, 0x2C, 0x2D, 0x2E, 0x2F
    };

    /**
     * Strobes: seven colours; red, green, blue, yellow, cyan, purple, white.
     */
    public static final byte[] MODE_STROBE = new byte[]{
            0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37
    };
}
