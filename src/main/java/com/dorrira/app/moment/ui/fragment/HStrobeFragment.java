/*
 * Turns bubble taps and seek-bar moves into setMode writes for every connected bulb. active and
 * speed live in the fragment, so a rebuilt view shows the last choice, and onStatus resends them
 * when the light is switched on. Nothing is sent while the service or the LED manager is missing.
 */
package com.dorrira.app.moment.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrira.app.moment.R;
import com.dorrira.app.moment.bluetooth.led.ILedManager;
import com.dorrira.app.moment.bluetooth.led.LedConst;
import com.dorrira.app.moment.service.ICoreService;
import com.dorrira.app.moment.ui.interfaces.ILightSwitchNotify;
import com.dorrira.app.moment.ui.widget.RandomBubblesView;
import com.dorrira.app.moment.ui.widget.VerticalSeekBar;

/**
 * The strobe page: a bubble per LedConst.MODE_STROBE mode and a speed bar, as on the gradient page.
 */
public class HStrobeFragment extends BaseFragment
        implements VerticalSeekBar.OnSeekBarChangeListener, RandomBubblesView.OnClickListener, ILightSwitchNotify {
    private static final String TAG = "HStrobeFragment";

    private ICoreService coreService = null;
    /**
     * active indexes LedConst.MODE_STROBE; speed runs 1 to 31, opposite to the bar.
     */
    private int active = 0, speed = 1;
    private long lastPrgChangeTime = 0;

    @Override
    public void onAttach(Context context) {
        Log.i(TAG, "onAttach");
        super.onAttach(context);
        // The host activity must implement ICoreService, or attaching throws ClassCastException.
        coreService = (ICoreService) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        View contentView = inflater.inflate(R.layout.fragment_home_strobe, null);
        VerticalSeekBar seekBar = (VerticalSeekBar) contentView.findViewById(R.id.home_strobe_seek_bar);
        // Progress 0..30 maps to speed 31 - progress: the bottom, 0, gives 31, the slowest, and
        // the top, 30, gives 1, the fastest. The starting speed of 1 puts the bar at 30.
        seekBar.setMax(30);
        seekBar.setProgress(31 - speed);
        seekBar.setOnSeekBarChangeListener(this);

        RandomBubblesView bubblesView = (RandomBubblesView) contentView.findViewById(R.id.home_strobe_bubbles);
        bubblesView.setNormalBitmap(R.drawable.qipiao);
        bubblesView.setSelectedBitmap(R.drawable.qipiao);
        bubblesView.setActive(active);
        bubblesView.setListener(this);
        return contentView;
    }

    @Override
    public void onClick(int index, String text) {
        // index must be below the length of MODE_STROBE, which is 8, or setLedMode throws.
        active = index;
        setLedMode();
    }

    @Override
    public void onProgressChanged(VerticalSeekBar vBar, int progress, boolean fromUser) {
        long ct = System.currentTimeMillis();
        // Limits LED writes to one every 100 ms while the bar is dragged.
        if (fromUser && ct - lastPrgChangeTime >= 100) {
            lastPrgChangeTime = ct;
            speed = 31 - progress;
            setLedMode();
        }
    }

    @Override
    public void onStartTrackingTouch(VerticalSeekBar vBar) {
    }

    @Override
    public void onStopTrackingTouch(VerticalSeekBar vBar) {
        // Reads the final position, so a last move skipped by the throttle still reaches the
        // bulbs. Example: if the bar stops at 25 within 100 ms of the previous write, speed 6 is
        // sent here.
        speed = 31 - vBar.getProgress();
        setLedMode();
    }

    private void setLedMode() {
        ILedManager ledManager = coreService.getLedManager();
        if (ledManager != null) {
            // Example: active 2 and speed 6 send BB 32 06 44.
            ledManager.setMode(LedConst.ALL_DEVICES, LedConst.MODE_STROBE[active], (byte) speed);
        }
    }

    @Override
    public void onStatus(boolean isOn) {
        // Switching off is done by the home page, so only switching on needs a resend here.
        if (isOn) {
            setLedMode();
        }
    }

    @Override
    public void onEntry() {
        Log.i(TAG, "onEntry");
    }

    @Override
    public void onExit() {
        Log.i(TAG, "onExit");
    }
}
