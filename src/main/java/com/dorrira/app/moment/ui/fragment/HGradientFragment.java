/*
 * Lets the user choose one of several gradient LED modes by tapping bubbles in a
 * RandomBubblesView, and set its speed with a vertical slider, then sends the mode and speed to
 * every device through the host's ILedManager. The host must implement ICoreService. The views are
 * wired in init, state is restored from MyConfig in onResume and saved in onPause. The chosen
 * index both selects the background drawable and indexes LedConst.MODE_GRADIENT, and the slider is
 * inverted so that speed = 31 - progress. The bubbles view is shown in onEntry and hidden in
 * onExit.
 */
package com.dorrira.app.moment.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dorrira.app.moment.R;
import com.dorrira.app.moment.bluetooth.led.ILedManager;
import com.dorrira.app.moment.bluetooth.led.LedConst;
import com.dorrira.app.moment.service.ICoreService;
import com.dorrira.app.moment.ui.interfaces.ILightSwitchNotify;
import com.dorrira.app.moment.ui.model.HGradientData;
import com.dorrira.app.moment.ui.widget.RandomBubblesView;
import com.dorrira.app.moment.ui.widget.VerticalSeekBar;
import com.dorrira.app.moment.util.MyBitmap;
import com.dorrira.app.moment.util.MyConfig;

public class HGradientFragment extends BaseFragment
        implements VerticalSeekBar.OnSeekBarChangeListener, RandomBubblesView.OnClickListener, ILightSwitchNotify {
    private static final String TAG = "HGradientFragment";

    private View contentView = null;
    private ICoreService coreService = null;
    private RelativeLayout rootLayout = null;

    /**
     * active indexes both the background drawables and MODE_GRADIENT; speed runs from 1 to 31,
     * where 1 matches the slider's top position of 30.
     */
    private int active = 0, speed = 1;
    private Bitmap bgBmp = null;
    /**
     * Throttle timestamp for slider drag updates only; bubble clicks are never throttled.
     */
    private long lastPrgChangeTime = 0;
    private Context context = null;
    private VerticalSeekBar seekBar = null;
    private RandomBubblesView bubblesView = null;

    @Override
    public void onAttach(Context context) {
        Log.i(TAG, "onAttach");
        super.onAttach(context);
        this.context = context;
        coreService = (ICoreService) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        contentView = inflater.inflate(R.layout.fragment_home_gradient, null);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    private void init() {
        rootLayout = (RelativeLayout) contentView.findViewById(R.id.home_gradient_root);
        // Background for index 0; later indices use consecutive drawable ids after
        // home_gradient_bg_01.
        bgBmp = MyBitmap.decode(context, R.drawable.home_gradient_bg_01);
        rootLayout.setBackground(new BitmapDrawable(bgBmp));
        seekBar = (VerticalSeekBar) contentView.findViewById(R.id.home_gradient_seek_bar);
        // The slider range 0 to 30 maps to speeds 31 down to 1, so the initial position of 30
        // matches the default speed of 1.
        seekBar.setMax(30);
        seekBar.setProgress(30);
        seekBar.setOnSeekBarChangeListener(this);

        bubblesView = (RandomBubblesView) contentView.findViewById(R.id.home_gradient_bubbles);
        bubblesView.setNormalBitmap(R.drawable.qipiao);
        bubblesView.setSelectedBitmap(R.drawable.qipiao);
        // Highlights the bubble for the default index before restoreData may change it.
        bubblesView.setActive(active);
        bubblesView.setListener(this);
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        restoreData();
        entry();
    }

    private void restoreData() {
        HGradientData hGradientData = new HGradientData();
        MyConfig.restoreHGradientData(context, hGradientData);

        if (hGradientData.getActive() != -1) {
            int index = hGradientData.getActive();
            if (index != active) {
                Bitmap lastBmp = bgBmp;
                bgBmp = MyBitmap.decode(context, R.drawable.home_gradient_bg_01 + index);
                // The new bitmap is set on the root before the old one is recycled.
                rootLayout.setBackground(new BitmapDrawable(bgBmp));
                if (lastBmp != null && !lastBmp.isRecycled()) {
                    lastBmp.recycle();
                }
                active = index;
                // Restoring must update the bubble highlight here, because no tap changed it.
                bubblesView.setActive(active);
            }
        }

        if (hGradientData.getSpeed() != -1) {
            // speeds beyond the slowest, 31 at bar position 0, are ignored
            if (hGradientData.getSpeed() > 31) {
                return;
            }
            speed = hGradientData.getSpeed();
            // Inverse of speed = 31 - progress: a stored speed of 11 puts the bar at 20. Nothing
            // is sent to the LEDs here.
            seekBar.setProgress(31 - speed);
        }
    }

    private void saveData() {
        // Only the index and speed persist; the slider position is rebuilt from speed.
        HGradientData hGradientData = new HGradientData(active, speed);
        MyConfig.saveHGradientData(context, hGradientData);
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        saveData();
        exit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // The guard prevents a bitmap that is already recycled from being recycled again.
        if (bgBmp != null && !bgBmp.isRecycled()) {
            bgBmp.recycle();
            bgBmp = null;
            System.gc();
        }
    }

    @Override
    public void onClick(int index, String text) {
        // Tapping the active bubble skips reloading the background but still resends the mode.
        if (index != active) {
            Bitmap lastBmp = bgBmp;
            // There is no range check here, so index must correspond to an existing consecutive
            // background drawable.
            bgBmp = MyBitmap.decode(context, R.drawable.home_gradient_bg_01 + index);
            rootLayout.setBackground(new BitmapDrawable(bgBmp));
            if (lastBmp != null && !lastBmp.isRecycled()) {
                lastBmp.recycle();
            }
            active = index;
        }

        setLedMode();
    }

    @Override
    public void onProgressChanged(VerticalSeekBar vBar, int progress, boolean fromUser) {
        if (fromUser) {
            long ct = System.currentTimeMillis();
            // Drag events within 100 ms of the last sent one are dropped; otherwise, for example,
            // a progress of 25 gives speed 6.
            if (ct - lastPrgChangeTime >= 100) {
                lastPrgChangeTime = ct;
                speed = 31 - progress;
                setLedMode();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(VerticalSeekBar vBar) {
    }

    @Override
    public void onStopTrackingTouch(VerticalSeekBar vBar) {
        // The released position is sent without throttling, so it reaches the devices even if the
        // last drag event was dropped.
        speed = 31 - vBar.getProgress();
        setLedMode();
    }

    private void setLedMode() {
        if (coreService != null) {
            ILedManager ledManager = coreService.getLedManager();
            // An index past the end of MODE_GRADIENT sends nothing instead of throwing.
            if (ledManager != null && active < LedConst.MODE_GRADIENT.length) {
                // Speeds from 1 to 31 fit in a byte unchanged.
                ledManager.setMode(LedConst.ALL_DEVICES, LedConst.MODE_GRADIENT[active], (byte) speed);
            }
        }
    }

    @Override
    public void onStatus(boolean isOn) {
        // Resends the current mode when the light is switched on.
        if (isOn) {
            setLedMode();
        }
    }

    @Override
    public void onEntry() {
        Log.i(TAG, "onEntry");
        // The bubbles are visible only while this page is entered, and onExit hides them again.
        bubblesView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onExit() {
        Log.i(TAG, "onExit");
        bubblesView.setVisibility(View.INVISIBLE);
    }
}
