package com.dorrira.app.moment.ui.model;

/**
 * A bulb as the device list shows it: its Bluetooth name and its connection state.
 */
public class DeviceInfo {

    public enum State {
        STATE_CONNECTING,

        STATE_CONNECTED,

        STATE_DISCONNECTED,

        /**
         * The user took the device out of the saved devices, so it is not connected.
         */
        STATE_FORBID_CONNECT,

        /**
         * Forbidden, and missing from the last scan.
         */
        STATE_FORBID_CONNECT_AND_NOT_SCAN
    }

    private String name = null;
    private State state = State.STATE_DISCONNECTED;

    public DeviceInfo(String name) {
        this.name = name;
    }

    public DeviceInfo(String name, State state) {
        this.name = name;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }
}
