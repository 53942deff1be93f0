/*
 * Tracks the device position for IGps callers. start() gets the location service, seeds a fix from
 * the last known location of the provider that best fits getCriteria(), registers gpsListener for
 * GPS updates and records whether GPS is enabled. Listener callbacks rewrite gpsState and replace
 * the stored fix only when isBetterLocation() prefers the new one; set() then copies its values
 * into plain fields that the getters return. stop() unregisters the listener and does nothing
 * before start() has run.
 */
package com.dorrira.app.moment.gps;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

/**
 * {@link IGps} implement.
 */
public class MyGps implements IGps {

    /**
     * Window in milliseconds, matching Location.getTime(): 1000 * 60 * 2 = 120000, so fixes closer
     * together than this are compared by accuracy instead of age.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * This field and those below it up to accuracy are written only by set() and keep these
     * defaults until a non-null fix is copied in.
     */
    private long time = 0L;

    private double latitude = 0.0;

    private double longitude = 0.0;

    /**
     * Each has* flag tells whether the value after it came from the fix; set() copies the value
     * even when its flag is false.
     */
    private boolean hasAltitude = false;

    private double altitude = 0.0;

    private boolean hasSpeed = false;

    private float speed = 0.f;

    private boolean hasBearing = false;

    private float bearing = 0.f;

    private boolean hasAccuracy = false;

    private float accuracy = 0.f;

    /**
     * Written by start() and by every listener callback; it reads STATE_INVALID only until one of
     * them runs.
     */
    private GpsState gpsState = GpsState.STATE_INVALID;

    private LocationManager locationManager = null;

    /**
     * Current best fix returned by getLocation(); the reference itself is stored, and it is null
     * until a fix is seeded or accepted.
     */
    private Location location = null;

    private LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Any fix marks GPS as available, even one that the check below rejects.
            gpsState = GpsState.STATE_AVAILABLE;
            if (isBetterLocation(location, MyGps.this.location)) {
                MyGps.this.location = location;
                set(MyGps.this.location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Status codes other than these three leave gpsState unchanged.
            switch (status) {
            case LocationProvider.AVAILABLE:
                gpsState = GpsState.STATE_AVAILABLE;
                break;
            case LocationProvider.OUT_OF_SERVICE:
                gpsState = GpsState.STATE_OUT_OF_SERVICE;
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                gpsState = GpsState.STATE_TEMP_UNAVAILABLE;
                break;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            try {
                gpsState = GpsState.STATE_ENABLED;
                // The last known fix may be null; isBetterLocation() then returns false and the
                // stored fix stays.
                Location tmpLocation = locationManager.getLastKnownLocation(provider);
                if (isBetterLocation(tmpLocation, MyGps.this.location)) {
                    MyGps.this.location = tmpLocation;
                    set(MyGps.this.location);
                }
            } catch (SecurityException e) {
                // Without location permission the state already reads STATE_ENABLED but the stored
                // fix is not refreshed.
                e.printStackTrace();
            }

        }

        @Override
        public void onProviderDisabled(String provider) {
            // Disabling keeps the stored fix and copied fields, so the getters go on returning the
            // last position.
            gpsState = GpsState.STATE_DISABLED;
        }
    };

    private Context context = null;

    public MyGps(Context context) {
        this.context = context;
    }

    @Override
    public void start() {
        try {
            // The seed below uses the best enabled provider, but updates are always requested from
            // the GPS provider, with a minimum of 1000 ms and 1 m between them.
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // get the best provider.
            String provider = locationManager.getBestProvider(getCriteria(), true);
            // getBestProvider() with enabledOnly true can yield null; the seed is then skipped and
            // location keeps its previous value.
            if (provider != null) {
                // The last known fix replaces location without the isBetterLocation() check and
                // may be null, in which case set() leaves the fields untouched.
                location = locationManager.getLastKnownLocation(provider);
                set(location);
            }
            // set listener.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1,
                    gpsListener);
            // set current gps state.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                gpsState = GpsState.STATE_ENABLED;
            } else {
                gpsState = GpsState.STATE_DISABLED;
            }

        } catch (SecurityException e) {
            // If permission is missing, no updates are registered and gpsState keeps its previous
            // value.
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        try {
            if (locationManager != null) {
                locationManager.removeUpdates(gpsListener);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null fix is ignored so the previously copied values stay readable.
     */
    private void set(Location location) {
        if (location != null) {
            time = location.getTime();
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            hasAltitude = location.hasAltitude();
            altitude = location.getAltitude();
            hasSpeed = location.hasSpeed();
            speed = location.getSpeed();
            hasBearing = location.hasBearing();
            bearing = location.getBearing();
            hasAccuracy = location.hasAccuracy();
            accuracy = location.getAccuracy();
        }
    }

    /**
     * Set criteria. This is inner class. just set SPEED,Accuracy,power, Bearing etc..
     * 
     * @return Criteria.
     */
    private Criteria getCriteria() {
        // Requires fine accuracy with speed, bearing and altitude, prefers low power and allows
        // paid providers; used only to choose the seed provider in start().
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setSpeedRequired(true);
        criteria.setCostAllowed(true);
        criteria.setBearingRequired(true);
        criteria.setAltitudeRequired(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        return criteria;
    }

    /**
     * Determine whether one Location reading is better than the current Location fix.
     * 
     * @param location The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        // A null candidate loses and anything beats no current fix; then age decides when the gap
        // exceeds two minutes, and accuracy decides only inside that window.
        boolean isBetterLocation = false;
        if (location == null) {
            isBetterLocation = false;
        } else if (currentBestLocation == null) {
            isBetterLocation = true;
        } else {
            // A new location is always better than no location.
            // Check whether the new location fix is newer or older.
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            // Example: a candidate 1000 ms after the current fix gives timeDelta 1000, newer but
            // not significantly, so the accuracy rules below decide.
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved.
            if (isSignificantlyNewer) {
                isBetterLocation = true;
            } else if (isSignificantlyOlder) {
                isBetterLocation = false;
            } else {
                // If the new location is more than two minutes older, it must be worse.
                // Check whether the new location fix is more or less accurate.
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
                        .getAccuracy());
                // Accuracy is a radius in metres, so larger is worse; the int cast truncates, so
                // 30.7 against 10.2 gives 20, less accurate, while a gap under 1 m gives 0,
                // neither more nor less accurate.
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // More than 200 m worse is rejected even from the same provider.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider.
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy.
                if (isMoreAccurate) {
                    // A more accurate fix wins even when up to two minutes older.
                    isBetterLocation = true;
                } else if (isNewer && !isLessAccurate) {
                    isBetterLocation = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    // Example: newer by 1000 ms, 20 m worse, same provider, so it is accepted; the
                    // same fix from another provider is rejected.
                    isBetterLocation = true;
                }
            }
        }
        return isBetterLocation;
    }

    /**
     * Checks whether two providers are the same.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same; a null against a non-null does not.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean isHasAltitude() {
        return hasAltitude;
    }

    @Override
    public double getAltitude() {
        return altitude;
    }

    @Override
    public boolean isHasSpeed() {
        return hasSpeed;
    }

    @Override
    public float getSpeed() {
        return speed;
    }

    @Override
    public boolean isHasBearing() {
        return hasBearing;
    }

    @Override
    public float getBearing() {
        return bearing;
    }

    @Override
    public boolean isHasAccuracy() {
        return hasAccuracy;
    }

    @Override
    public float getAccuracy() {
        return accuracy;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public GpsState getGpsState() {
        return gpsState;
    }

}
