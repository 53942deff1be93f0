/*
 * Shows a live microphone volume meter and drives the LED devices from it while this page is
 * active. onEntry starts a worker thread that samples the recorder at most about every 15 ms. Each
 * sample goes into three rotating slots, and smoothVolume picks a value from them and sends a
 * matching LED colour. The worker then posts to mHandler, which clamps the shared volume field to
 * 0..100 on the main thread and passes it to MicroAFView. onExit stops the worker; onDestroy
 * recycles the background bitmap.
 */
package com.dorrira.app.moment.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorrira.app.moment.R;
import com.dorrira.app.moment.bluetooth.led.LedConst;
import com.dorrira.app.moment.bluetooth.led.LedManager;
import com.dorrira.app.moment.ui.interfaces.IMainActivity;
import com.dorrira.app.moment.ui.widget.MicroAFView;
import com.dorrira.app.moment.util.DisplayUtils;
import com.dorrira.app.moment.util.MyAudioRecord;
import com.dorrira.app.moment.util.MyBitmap;
import com.dorrira.app.moment.util.MyColor;

public class MicroFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "MicroFragment";

    private Bitmap bgBmp = null;
    private View contentView = null;
    private IMainActivity mainActivity = null;
    private Context context = null;

    private MicroAFView microAFView = null;
    private ParseVolumeThread parseVolumeThread = null;
    /**
     * Latest reading, written by the worker thread and read on the main thread by mHandler.
     */
    private double volume = 0;
    private double firstVolume = 0;
    private double secondVolume = 0;
    private double thirdVolume = 0;
    /**
     * Names the slot the next sample is written to, cycling 1 → 2 → 3 → 1.
     */
    private int countVolume = 1;

    @Override
    public void onAttach(Context context) {
        Log.i(TAG,"onAttach");
        super.onAttach(context);
        this.context = context;
        this.mainActivity = (IMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG,"onCreateView");
        // With a null parent, the inflater does not apply the layout params of the fragment_micro
        // root against the container.
        contentView = inflater.inflate(R.layout.fragment_micro,null);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(TAG,"onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    private void initView() {
        Log.i(TAG,"initView");
        RelativeLayout root = (RelativeLayout)contentView.findViewById(R.id.micro_root);
        // Kept in a field so onDestroy can recycle it.
        bgBmp = MyBitmap.decode(context,R.drawable.micro_bg);
        root.setBackground(new BitmapDrawable(bgBmp));

        RelativeLayout title = (RelativeLayout)contentView.findViewById(R.id.micro_title);
        // Copies the title's existing params and adds a top margin equal to the status bar height,
        // so the title sits below the status bar.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(title.getLayoutParams());
        params.setMargins(0, DisplayUtils.getStatusBarHeight(context),0,0);
        title.setLayoutParams(params);

        LinearLayout returnBtn = (LinearLayout)contentView.findViewById(R.id.micro_return_btn);
        returnBtn.setOnClickListener(this);

        ImageView micro_back=(ImageView)contentView.findViewById(R.id.micro_back);
        micro_back.setOnClickListener(this);

        microAFView=(MicroAFView)contentView.findViewById(R.id.music_audio_display);
    }


    /**
     * Repeated calls while a worker exists do nothing. isRunning is set before start() so the
     * loop's first check passes.
     */
    public void startMicroMode(){
        Log.i(TAG, "startMicroMode parseVolumeThread: " + parseVolumeThread);
        if (parseVolumeThread == null){
            parseVolumeThread = new ParseVolumeThread();
            parseVolumeThread.isRunning = true;
            parseVolumeThread.start();
        }
    }

    /**
     * Clearing isRunning ends the loop after its current pass, and the worker then calls
     * stopRecord itself. Nulling the reference lets the next startMicroMode create a new thread,
     * because a finished Thread cannot be started again.
     */
    public void stopMicroMode(){
        if (parseVolumeThread != null){
            if (parseVolumeThread.isRunning){
                parseVolumeThread.isRunning = false;
            }
            if (parseVolumeThread.isAlive()){
                parseVolumeThread.interrupt();
            }
            parseVolumeThread = null;
        }
    }

    /**
     * A no-argument Handler binds to the looper of the thread that builds the fragment, so the
     * view is updated on that thread rather than on the worker.
     */
    private Handler mHandler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            try {
                if (volume < 0) {
                    volume = 0;
                }
                if (volume > 100){
                    volume = 100;
                }
                microAFView.setVolume(volume);
            } catch (Exception e) {
            }

        }
    };

    private class ParseVolumeThread extends Thread{
        /**
         * In milliseconds; the loop polls the clock and samples only once more than 15 ms have
         * passed.
         */
        private final int SAMPLE_PERIOD = 15;
        private final int COLOR_PERIOD = 4000;
        private long lastTime = 0;
        private long colorLastTime = 0;
        private int hue = 0;
        private float[] rgb = new float[3];

        private MyAudioRecord myAudioRecord = new MyAudioRecord();
        private volatile boolean isRunning = false;

        @Override
        public void run() {
            try{
                while (isRunning){
                    long ct = System.currentTimeMillis();
                    // Hue steps 60, 120, … 300, 0 and holds each value for just over 4 s. Because
                    // colorLastTime starts at 0, the first pass moves hue straight to 60.
                    if (ct - colorLastTime > COLOR_PERIOD){
                        hue += 60;
                        if (hue >= 360){
                            hue = 0;
                        }
                        colorLastTime = ct;
                    }
                    if (ct - lastTime > SAMPLE_PERIOD){
                        lastTime = ct;
                        myAudioRecord.startRecord();
                        volume = myAudioRecord.parseVolume();
                        //依次记录最新连续三次的值
                        if (countVolume == 1) {
                            firstVolume = volume;
                            countVolume++;
                        }else if (countVolume == 2) {
                            secondVolume = volume;
                            countVolume++;
                        }else if (countVolume == 3){
                            thirdVolume = volume;
                            countVolume = 1;
                        }
                        // When smoothVolume returns early, volume keeps the raw sample and the LEDs
                        // are not updated, but the view is still redrawn with it.
                        smoothVolume();
                        mHandler.sendEmptyMessage(1);
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Runs whether the loop ended normally or by an exception.
            myAudioRecord.stopRecord();
            isRunning = false;
        }


        /**
         * Until all three slots are filled, the empty slots hold 0. So a first sample of 60 gives
         * min 0 < 45 and volume 0, while 85 gives volume 85 because the max check wins. Example
         * with slots 50, 52, 55: max 55, min 50, spread 5, strictly rising, so volume becomes 55.
         * With slots 50, 58, 52 the result is 50. The comparison uses slot order, which matches
         * arrival order only right after slot 3 is written.
         */
        private void smoothVolume() {
            double maxVolume = Math.max(Math.max(firstVolume,secondVolume),thirdVolume);
            double minVolume = Math.min(Math.min(firstVolume,secondVolume),thirdVolume);
            if (maxVolume >= 80){
                volume = maxVolume;
            } else if (minVolume < 45) {
                volume = minVolume;
            } else {
                if (maxVolume - minVolume > 10){
                    return;
                } else {
                    if (firstVolume < secondVolume && secondVolume < thirdVolume){
                        volume = thirdVolume;
                    } else {
                        volume = minVolume;
                    }
                }
            }
            setLedRgb(volume);
        }

        /**
         * 根据音量大小设置RGB
         * 低于45关灯，不低于80为红色，其余按档位设置hsb的B
         * @param volume 音量
         */
        private void setLedRgb(double volume) {
            // Worked bands: 50 → 0.1 + 5/50 = 0.2; 57 → 0.3 + 2/50 = 0.34; 62 → 0.54; 72 → 1.0.
            // The band below 55 climbs from 0.1 to just under 0.3. The narrower bands climb only
            // 0.1 each, so brightness steps from about 0.4 to 0.5 at 60 and from about 0.6 to 0.7
            // at 65.
            if (volume < 45){
                LedManager.getInstance(getActivity()).setColorAndWarm(LedConst.ALL_DEVICES, (byte) 0,(byte) 0,(byte) 0,(byte) 0,(byte) -16);
                return;
            }
            if (volume >= 80){
                // (byte) 255 is -1 in Java, which keeps the bit pattern 0xFF.
                LedManager.getInstance(getActivity()).setColorAndWarm(LedConst.ALL_DEVICES, (byte) 255,(byte) 0,(byte) 0,(byte) 0,(byte) -16);
                return;
            }
            double brightness = 0;
            if (volume < 55){
                brightness = 0.1 + ((volume - 45) / 50);
            } else if (volume < 60){
                brightness = 0.3 + ((volume - 55) / 50);
            } else if (volume < 65){
                brightness = 0.5 + ((volume - 60) / 50);
            } else if (volume < 70){
                brightness = 0.7 + ((volume - 65) / 50);
            } else {
                brightness = 1.0;
            }
            // Writes the colour into the reused rgb array, so no array is allocated per sample.
            MyColor.hsb2rgb(hue,1.0f,(float)brightness,rgb);
            LedManager.getInstance(getActivity()).setColorAndWarm(LedConst.ALL_DEVICES, (byte) rgb[0],(byte) rgb[1],(byte) rgb[2],(byte) 0,(byte) -16);
        }
    }

    @Override
    public void onStart() {
        Log.i(TAG,"onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i(TAG,"onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG,"onDestroy");
        super.onDestroy();
        exit();
        // The check keeps the bitmap from being recycled twice.
        if (bgBmp != null && !bgBmp.isRecycled()) {
            bgBmp.recycle();
            bgBmp = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Both the return button and the back icon switch the activity's pager to page 1.
        switch (v.getId()) {
            case R.id.micro_return_btn:
            case R.id.micro_back:
                mainActivity.setCurrentVPager(1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onEntry() {
        Log.i(TAG,"onEntry");
        // Sampling and LED output run only between onEntry and onExit.
        startMicroMode();
    }

    @Override
    public void onExit() {
        Log.i(TAG,"onExit");
        stopMicroMode();
    }

}
