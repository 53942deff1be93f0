package com.dorrira.app.moment.gps;

import android.location.Location;

/**
 * This is an interface used for GPS.
 *  1. getGpsState()
 *  2. isHasAltitude()
 *  3. isHasSpeed()
 *  4. isHasBearing()
 *  5. isHasAccuracy()
 */
public interface IGps {
    void start();

    void stop();

    long getTime();

    double getLatitude();

    double getLongitude();

    /**
     * When an isHasX flag is false, the paired getter's value should not be relied on.
     */
    boolean isHasAltitude();

    double getAltitude();

    boolean isHasSpeed();

    float getSpeed();

    boolean isHasBearing();

    float getBearing();

    boolean isHasAccuracy();

    float getAccuracy();

    Location getLocation();

    GpsState getGpsState();
}
