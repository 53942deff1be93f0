/*
 * Lets the user pick a colour, either from a ColorPickerView or from seven preset swatches, and
 * set its brightness with a slider, then sends the result to every LED device through the host's
 * ILedManager. The host activity must implement ICoreService, because onAttach casts it to that
 * type. The views are wired in initView, restored from MyConfig in onResume and saved back in
 * onPause. The picker, swatch and slider callbacks all update the shared fields color, active and
 * progress and then call setLedColor, which converts the colour to HSB, overrides saturation and
 * brightness, and sends RGB bytes.
 */
package com.dorrira.app.moment.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorrira.app.moment.R;
import com.dorrira.app.moment.bluetooth.led.ILedManager;
import com.dorrira.app.moment.bluetooth.led.LedConst;
import com.dorrira.app.moment.service.ICoreService;
import com.dorrira.app.moment.ui.interfaces.ILightSwitchNotify;
import com.dorrira.app.moment.ui.model.HColorData;
import com.dorrira.app.moment.ui.widget.ColorPickerView;
import com.dorrira.app.moment.ui.widget.HorizontalSeekBar;
import com.dorrira.app.moment.util.DisplayUtils;
import com.dorrira.app.moment.util.MyBitmap;
import com.dorrira.app.moment.util.MyColor;
import com.dorrira.app.moment.util.MyConfig;

/**
 * home color fragment
 */
public class HColorFragment extends BaseFragment
        implements ColorPickerView.OnColorChangedListener, SeekBar.OnSeekBarChangeListener, ILightSwitchNotify {
    private static final String TAG = "HColorFragment";

    /**
     * Upper end of the brightness slider; calculateRgb divides progress by it, so a progress of 50
     * gives HSB brightness 0.5.
     */
    private static final int BRIGHTNESS_MAX = 100;
    /**
     * Preset swatches as alpha, red, green and blue rows, in the order Color.argb takes them; row
     * i belongs to the i-th swatch image, and row 3 is the one calculateRgb gives zero saturation.
     */
    private static final int[][] COLOR_TABLE = new int[][]{
            {255, 255, 0, 0},
            {255, 0, 255, 0},
            {255, 0, 0, 255},
            {255, 255, 255, 255},
            {255, 0, 255, 255},
            {255, 255, 255, 0},
            {255, 255, 0, 255}
    };

    private Context context = null;
    private ColorPickerView colorPickerView = null;
    private ICoreService coreService = null;
    private View contentView = null;
    /**
     * Filled in initView from consecutive view ids starting at home_color_01; its length ties the
     * number of swatches to COLOR_TABLE.
     */
    private ImageView[] colorImgArray = new ImageView[COLOR_TABLE.length];

    /**
     * Index of the highlighted swatch, or -1 when the colour came from the picker; it is saved and
     * restored as is.
     */
    private int active = -1;
    /**
     * Starts as row 4 of the table until restoreData or user input replaces it.
     */
    private int color = Color.argb(COLOR_TABLE[4][0], COLOR_TABLE[4][1], COLOR_TABLE[4][2], COLOR_TABLE[4][3]);
    private TextView centerTxt = null;

    private float[] hsb = new float[3], rgb = new float[3];
    private int progress = BRIGHTNESS_MAX;
    /**
     * Time of the last picker or slider change that was sent; both callbacks share it, so a change
     * of either kind within 100 ms of the other is also dropped.
     */
    private long lastChangeTime = 0;
    private Bitmap bgBmp = null;
    private HorizontalSeekBar seekBar = null;

    /**
     * Last picker touch position; -1 means none is stored, and restoreData then skips placing the
     * picker.
     */
    private float pickerX = -1, pickerY = -1;

    @Override
    public void onAttach(Context context) {
        Log.i(TAG, "onAttach");
        super.onAttach(context);
        this.context = context;
        // Throws ClassCastException if the host does not implement ICoreService.
        coreService = (ICoreService) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        contentView = inflater.inflate(R.layout.fragment_home_color, null);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    private void initView() {
        // Pads the top by the status bar height plus the title bar height, so the content starts
        // below that combined height.
        contentView.setPadding(0, DisplayUtils.getStatusBarHeight(context)
                + getResources().getDimensionPixelSize(R.dimen.title_bar_height), 0, 0);

        RelativeLayout rootLayout = (RelativeLayout) contentView.findViewById(R.id.home_color_root);
        bgBmp = MyBitmap.decode(context, R.drawable.home_color_bg);
        // The bitmap is kept in bgBmp so that onDestroy can recycle it.
        rootLayout.setBackground(new BitmapDrawable(bgBmp));
        colorPickerView = (ColorPickerView) contentView.findViewById(R.id.home_color_picker);
        colorPickerView.setColorChangedListener(this);

        for (int i = 0; i < colorImgArray.length; i++) {
            // Needs the seven swatch ids to be consecutive integers: index i maps to id
            // home_color_01 + i, and the click listener reverses this mapping.
            colorImgArray[i] = (ImageView) contentView.findViewById(R.id.home_color_01 + i);
            colorImgArray[i].setOnClickListener(colorClickListener);
        }

        centerTxt = (TextView) contentView.findViewById(R.id.home_color_center_txt);
        seekBar = (HorizontalSeekBar) contentView.findViewById(R.id.home_color_seek_bar);
        seekBar.setMax(BRIGHTNESS_MAX);
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        restoreData();
        entry();
    }

    private void restoreData() {
        HColorData hColorData = new HColorData();
        MyConfig.restoreHColorData(context, hColorData);

        pickerX = hColorData.getX();
        pickerY = hColorData.getY();
        // A stored swatch wins over a stored picker position; the picker branch runs only when no
        // swatch was saved.
        if (hColorData.getActive() != -1) {
            int index = hColorData.getActive();
            // Ignores out-of-range indices from storage and skips re-highlighting when that swatch
            // is already active.
            if (index >= 0 && index < colorImgArray.length && index != active) {
                resetActiveColor();
                color = Color.argb(COLOR_TABLE[index][0], COLOR_TABLE[index][1], COLOR_TABLE[index][2], COLOR_TABLE[index][3]);
                // String and drawable ids are also assumed consecutive from color_red and
                // home_color_sel_0, so index 2 shows the third name and the third selected image.
                centerTxt.setText(R.string.color_red + index);
                colorImgArray[index].setBackgroundResource(R.drawable.home_color_sel_0 + index);
                colorPickerView.setCenterColor(COLOR_TABLE[index][0], COLOR_TABLE[index][1], COLOR_TABLE[index][2], COLOR_TABLE[index][3]);
                active = index;
            }
        } else {
            // A position is applied only when both coordinates were stored; a stored colour of -1
            // is treated as absent, and color keeps its current value.
            if (pickerX != -1 && pickerY != -1) {
                resetActiveColor();
                colorPickerView.setInitXY(pickerX, pickerY);
                if (hColorData.getColor() != -1) {
                    color = hColorData.getColor();
                }
            }
        }

        // Restoring sends nothing to the LEDs; the devices change only on the next user action or
        // on onStatus(true).
        if (hColorData.getProgress() != -1) {
            progress = hColorData.getProgress();
            seekBar.setProgress(progress);
        }
    }

    private void saveData() {
        // All five fields are written together, and restoreData later decides whether to use
        // active or the picker position.
        HColorData hColorData = new HColorData(pickerX, pickerY, color, active, progress);
        MyConfig.saveHColorData(context, hColorData);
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
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // The guard prevents a bitmap that is already recycled from being recycled again.
        if (bgBmp != null && !bgBmp.isRecycled()) {
            bgBmp.recycle();
            bgBmp = null;
            System.gc();
        }
    }

    @Override
    public void onColorChanged(float x, float y, int color) {
        long ct = System.currentTimeMillis();
        // Drops picker updates that arrive less than 100 ms after the last sent change; for
        // example, a move at 1050 ms after one sent at 1000 ms is ignored.
        if (ct - lastChangeTime >= 100) {
            lastChangeTime = ct;
            // A picker change clears any swatch highlight, so active returns to -1 and saturation
            // follows the non-swatch path.
            resetActiveColor();
            pickerX = x;
            pickerY = y;
            this.color = color;
            setLedColor();
        }
    }

    private void resetActiveColor() {
        centerTxt.setText("");
        if (active >= 0 && active < colorImgArray.length) {
            // Swaps the swatch back to its normal drawable, again relying on consecutive ids from
            // home_color_nor_0.
            colorImgArray[active].setBackgroundResource(R.drawable.home_color_nor_0 + active);
            active = -1;
        }
    }

    /**
     * Maps the tapped view back to its table row through the id offset from home_color_01.
     */
    private View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = v.getId() - R.id.home_color_01;
            if (index >= 0 && index < colorImgArray.length) {
                if (index != active) {
                    resetActiveColor();
                    color = Color.argb(COLOR_TABLE[index][0], COLOR_TABLE[index][1], COLOR_TABLE[index][2], COLOR_TABLE[index][3]);
                    centerTxt.setText(R.string.color_red + index);
                    colorImgArray[index].setBackgroundResource(R.drawable.home_color_sel_0 + index);
                    colorPickerView.setCenterColor(COLOR_TABLE[index][0], COLOR_TABLE[index][1], COLOR_TABLE[index][2], COLOR_TABLE[index][3]);
                    active = index;
                }

                // Sent even when the swatch was already active, so tapping it again re-applies the
                // colour to the devices.
                setLedColor();
            }
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls, such as the one in restoreData, arrive with fromUser
        // false and are ignored here.
        if (fromUser) {
            long ct = System.currentTimeMillis();
            if (ct - lastChangeTime >= 100) {
                lastChangeTime = ct;
                this.progress = progress;
                setLedColor();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The final position is sent without throttling, so the value the user released at reaches
        // the LEDs even if the last drag event was dropped.
        progress = seekBar.getProgress();
        setLedColor();
    }

    /**
     * Keeps only the hue of color: saturation becomes 0 for swatch 3 and 1 otherwise, and
     * brightness comes from the slider, so any saturation or brightness in color is discarded.
     */
    private void calculateRgb() {
        MyColor.rgb2hsb(Color.red(color), Color.green(color), Color.blue(color), hsb);
        if (active == 3) {
            hsb[1] = 0.0f;
        } else {
            hsb[1] = 1.0f;
        }
        // For example, a progress of 30 gives brightness 0.3.
        hsb[2] = progress / (float) BRIGHTNESS_MAX;

        MyColor.hsb2rgb(hsb[0], hsb[1], hsb[2], rgb);
    }

    private void setLedColor() {
        // Does nothing while no service or LED manager is available.
        if (coreService != null) {
            ILedManager ledManager = coreService.getLedManager();
            if (ledManager != null) {
                calculateRgb();
                // The float rgb components are narrowed to bytes, and the last two arguments are
                // passed as fixed values on every call.
                ledManager.setColorAndWarm(LedConst.ALL_DEVICES, (byte) rgb[0], (byte) rgb[1], (byte) rgb[2], (byte) 0, (byte) 0xF0);
            }
        }
    }

    @Override
    public void onStatus(boolean isOn) {
        // When the light is switched on, the current colour is resent so the devices match the
        // screen.
        if (isOn) {
            setLedColor();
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
