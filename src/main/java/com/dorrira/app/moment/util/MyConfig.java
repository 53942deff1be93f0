/*
 * Reads and writes one private SharedPreferences file through static helpers that each take a
 * Context. The device set is copied out by devices, changed and written back whole; the page
 * states go to fixed keys and come back as -1 where a key is absent. Every write uses apply, which
 * returns before the data reaches disk.
 */
package com.dorrira.app.moment.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrira.app.moment.ui.model.HColorData;
import com.dorrira.app.moment.ui.model.HGradientData;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings, kept in SharedPreferences: the saved devices, the home pages' state and
 * whether the guide has been shown.
 */
public class MyConfig {
    private static final String NAME = "moment_config";
    private static final String DEVICES = "devices";
    private static final String GUIDE_SHOWN = "guide_shown";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static Set<String> devices(Context context) {
        // The set getStringSet returns must not be changed, so it is copied into a new HashSet,
        // which add and del then change and store.
        return new HashSet<>(prefs(context).getStringSet(DEVICES, new HashSet<String>()));
    }

    public static boolean inDevices(Context context, String name) {
        return devices(context).contains(name);
    }

    public static void addDevice(Context context, String name) {
        Set<String> devices = devices(context);
        // A name already there leaves the set unchanged, though it is still written back.
        devices.add(name);
        prefs(context).edit().putStringSet(DEVICES, devices).apply();
    }

    public static void delDevice(Context context, String name) {
        Set<String> devices = devices(context);
        devices.remove(name);
        prefs(context).edit().putStringSet(DEVICES, devices).apply();
    }

    /**
     * data must not be null; all five keys are written in one edit.
     */
    public static void saveHColorData(Context context, HColorData data) {
        prefs(context).edit()
                .putFloat("hcolor_x", data.getX())
                .putFloat("hcolor_y", data.getY())
                .putInt("hcolor_color", data.getColor())
                .putInt("hcolor_active", data.getActive())
                .putInt("hcolor_progress", data.getProgress())
                .apply();
    }

    /**
     * Fills the object passed in rather than returning one; any missing key gives -1, the same as
     * HColorData's field defaults.
     */
    public static void restoreHColorData(Context context, HColorData data) {
        SharedPreferences prefs = prefs(context);
        data.setX(prefs.getFloat("hcolor_x", -1));
        data.setY(prefs.getFloat("hcolor_y", -1));
        data.setColor(prefs.getInt("hcolor_color", -1));
        data.setActive(prefs.getInt("hcolor_active", -1));
        data.setProgress(prefs.getInt("hcolor_progress", -1));
    }

    public static void saveHGradientData(Context context, HGradientData data) {
        prefs(context).edit()
                .putInt("hgradient_active", data.getActive())
                .putInt("hgradient_speed", data.getSpeed())
                .apply();
    }

    public static void restoreHGradientData(Context context, HGradientData data) {
        SharedPreferences prefs = prefs(context);
        data.setActive(prefs.getInt("hgradient_active", -1));
        data.setSpeed(prefs.getInt("hgradient_speed", -1));
    }

    public static boolean isGuideShown(Context context) {
        // False until setGuideShown; nothing here sets it back.
        return prefs(context).getBoolean(GUIDE_SHOWN, false);
    }

    public static void setGuideShown(Context context) {
        prefs(context).edit().putBoolean(GUIDE_SHOWN, true).apply();
    }
}
