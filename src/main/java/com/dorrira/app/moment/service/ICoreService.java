/*
 * Exposes the service's music player, LED manager and GPS to clients that bind to it.
 */
package com.dorrira.app.moment.service;

import com.dorrira.app.moment.bluetooth.led.ILedManager;
import com.dorrira.app.moment.gps.IGps;
import com.dorrira.app.moment.music.IMusicPlayer;

public interface ICoreService {
    IMusicPlayer getMusicPlayer();

    ILedManager getLedManager();

    IGps getGps();
}
