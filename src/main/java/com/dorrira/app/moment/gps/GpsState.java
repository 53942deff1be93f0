/*
 * Lists GPS conditions; MyGps holds STATE_INVALID until start() or a listener callback sets
 * another value.
 */
package com.dorrira.app.moment.gps;

/**
 *  1. STATE_AVAILABLE.
 *  2. STATE_OUT_OF_SERVICE.
 *  3.  STATE_TEMP_UNAVAILABLE.
 *  4. STATE_ENABLED.
 *  5. STATE_DISABLED.
 */
public enum GpsState {

    STATE_INVALID,

    STATE_DISABLED,

    STATE_ENABLED,

    STATE_TEMP_UNAVAILABLE,

    STATE_OUT_OF_SERVICE,

    STATE_AVAILABLE,
}
