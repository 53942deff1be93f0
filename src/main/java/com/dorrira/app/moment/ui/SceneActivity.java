/*
 * Shows a scene screen and drives LED lights and music from the SceneInfo passed in the
 * "sceneInfo" intent extra. onCreate reads that extra, puts the scene's own layout under the title
 * bar, and binds CoreService; once the service connects, the scene's music starts. initView starts
 * a Handler loop that sends scene colors to all LED devices. With a background image the loop
 * steps through the colors every getDuration() ms; without one it uses the color at the
 * animation's current frame. While colors, the service or the LED manager are missing, the loop
 * retries every 1000 ms. onDestroy stops the loop and the music, unbinds the service and recycles
 * the background bitmap.
 */
package com.dorrira.app.moment.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrira.app.moment.R;
import com.dorrira.app.moment.bluetooth.led.ILedManager;
import com.dorrira.app.moment.bluetooth.led.LedConst;
import com.dorrira.app.moment.music.IMusicPlayer;
import com.dorrira.app.moment.music.MusicState;
import com.dorrira.app.moment.scene.Color;
import com.dorrira.app.moment.scene.SceneInfo;
import com.dorrira.app.moment.service.CoreService;
import com.dorrira.app.moment.util.DisplayUtils;
import com.dorrira.app.moment.util.MyBitmap;

public class SceneActivity extends Activity implements View.OnClickListener, Visualizer.OnDataCaptureListener {

    private static final String TAG = "SceneActivity";

    private SceneInfo sceneInfo = null;

    private CoreService coreService = null;

    private FrameLayout rootView = null;

    /**
     * sceneInfo is set in onCreate before bindService is called, so it is available when the
     * connection callback runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            coreService = ((CoreService.MyBinder)iBinder).getService();
            if (coreService != null) {
                coreService.getMusicPlayer()
                           .startMusic(sceneInfo.getMusicId(), "", true, SceneActivity.this);
            }
        }

        @Override public void onServiceDisconnected(ComponentName componentName) {
            // Clearing coreService sends the color loop back to its 1000 ms retry and makes the
            // music icon ignore clicks.
            coreService = null;
        }
    };

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // On KitKat and later the status bar is translucent, so content draws under it; initView
        // moves the title down by the status bar height to make up for this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // sceneInfo is used straight away for the layout id, so the launching intent has to carry
        // this extra.
        sceneInfo = (SceneInfo)getIntent().getSerializableExtra("sceneInfo");
        setContentView(R.layout.activity_scene);

        View animView = getLayoutInflater().inflate(sceneInfo.getLayoutId(), null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootView = (FrameLayout)findViewById(R.id.the_scene_root);
        // Adding at index 0 puts the scene layout behind the other children of the_scene_root, so
        // the title bar stays on top.
        rootView.addView(animView, 0, params);

        initView();

        Intent intent = new Intent(this, CoreService.class);
        // Binding is asynchronous, so the music starts later in onServiceConnected and not here.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The bitmap is kept in a field so that onDestroy can recycle it.
     */
    private Bitmap bgBmp = null;
    private void initView() {
        // A background image id of 0 means there is no image; the same test picks the
        // color-cycling mode in runnable.
        if (sceneInfo.getBgImgId() != 0) {
            bgBmp = MyBitmap.decode(this, sceneInfo.getBgImgId());
            rootView.setBackground(new BitmapDrawable(bgBmp));
        }

        RelativeLayout title = (RelativeLayout)findViewById(R.id.the_scene_title);
        // The title's current params are copied so its width and height stay the same; only a top
        // margin equal to the status bar height is added.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(title.getLayoutParams());
        params.setMargins(0, DisplayUtils.getStatusBarHeight(this), 0, 0);
        title.setLayoutParams(params);

        LinearLayout returnBtn = (LinearLayout)findViewById(R.id.the_scene_return_btn);
        returnBtn.setOnClickListener(this);

        TextView titleTxt = (TextView)findViewById(R.id.the_scene_title_txt);
        titleTxt.setText(sceneInfo.getTitleStrId());

        ImageView musicIcon = (ImageView)findViewById(R.id.the_scene_music_icon);
        musicIcon.setOnClickListener(this);

        // The music icon's drawable has to be an AnimationDrawable; onClick stops and starts it so
        // that it matches the play state.
        musicAnim = (AnimationDrawable)musicIcon.getDrawable();
        musicAnim.start();

        animImg = (ImageView)findViewById(R.id.scene_anim);
        AnimationDrawable anim = (AnimationDrawable)animImg.getDrawable();
        anim.start();

        // isRunning is set before the first post so that the first run goes ahead; onDestroy
        // clears it.
        isRunning = true;
        handler.post(runnable);
    }

    private ImageView animImg = null;
    private Handler handler = new Handler();
    private boolean isRunning = false;
    // 按场景颜色驱动灯光: 有背景图时依次轮换颜色, 否则跟随动画当前帧取色
    private Runnable runnable = new Runnable() {
        // index lives in the Runnable itself, so it is kept between runs and wraps around the
        // colors array.
        int index = 0;
        @Override public void run() {
            if (!isRunning) {
                return;
            }
            Color[] colors = sceneInfo.getColors();
            // The loop polls every 1000 ms until the scene has colors and the service is bound.
            if (colors == null || colors.length <= 0 || coreService == null) {
                handler.postDelayed(runnable, 1000);
                return;
            }
            ILedManager ledManager = coreService.getLedManager();
            if (ledManager != null) {
                if (sceneInfo.getBgImgId() != 0) {
                    Color color = colors[index];
                    // Each 0–255 channel is narrowed to a byte, so 255 is sent as the bit pattern
                    // of (byte)-1.
                    ledManager.setColorAndWarm(LedConst.ALL_DEVICES, (byte)color.getRed(), (byte)color.getGreen(), (byte)color.getBlue(), (byte)0x00, (byte)0xF0);
                    // The same color, with its alpha, tints the animation image, so the screen
                    // matches the lights.
                    animImg.setBackgroundColor(android.graphics.Color.argb(color.getAlpha(), color.getRed(), color.getGreen(), color.getBlue()));
                    handler.postDelayed(runnable, sceneInfo.getDuration());
                    // With 3 colors, successive runs use index 0, 1, 2, 0, 1, …
                    index++;
                    if (index >= colors.length) {
                        index = 0;
                    }
                } else {
                    int frameIndex = getCurrentFrame((AnimationDrawable)animImg.getDrawable());
                    // Frames past the end of the colors array reuse the last color: with 5 frames
                    // and 3 colors, frames 3 and 4 both use colors[2].
                    if (frameIndex >= colors.length) {
                        frameIndex = colors.length - 1;
                    }
                    Color color = colors[frameIndex];
                    ledManager.setColorAndWarm(LedConst.ALL_DEVICES, (byte)color.getRed(), (byte)color.getGreen(), (byte)color.getBlue(), (byte)0x00, (byte)0xF0);
                    // The frame is sampled every getDuration() ms; this is not tied to the moments
                    // when the animation changes frame.
                    handler.postDelayed(runnable, sceneInfo.getDuration());
                }
            } else {
                handler.postDelayed(runnable, 1000);
            }
        }
    };

    @Override protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Reads the resource ids in R.array.valentine_day; an entry that is not a resource gives -1.
     * The TypedArray is recycled once it has been copied.
     */
    private int[] getRes() {
        TypedArray typedArray = getResources().obtainTypedArray(R.array.valentine_day);
        int len = typedArray.length();
        int[] resId = new int[len];
        for (int i = 0; i < len; i++) {
            resId[i] = typedArray.getResourceId(i, -1);
        }
        typedArray.recycle();
        return resId;
    }

    /**
     * Finds the current frame by comparing references against each frame, and returns -1 when
     * there is no current drawable or none of the frames matches.
     */
    private int getCurrentFrame(AnimationDrawable animation) {
        Drawable cur = animation.getCurrent();
        int index = -1;
        if(cur == null) return -1;
        for(int i = 0; i < animation.getNumberOfFrames(); i++) {
            if(animation.getFrame(i) == cur) {
                index = i;
                break;
            }
        }
        return index;
    }

    private AnimationDrawable musicAnim = null;

    /**
     * The return button closes the screen. The music icon pauses when the music is playing and
     * resumes when it is paused; in any other music state it does nothing.
     */
    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.the_scene_return_btn :
                finish();
                break;
            case R.id.the_scene_music_icon :
                if (coreService != null) {
                    IMusicPlayer musicPlayer = coreService.getMusicPlayer();
                    if (musicPlayer != null && musicPlayer.getMusicState() == MusicState.STATE_PLAYING) {
                        musicPlayer.pauseMusic();
                        musicAnim.stop();
                    } else if (musicPlayer != null && musicPlayer.getMusicState() == MusicState.STATE_PAUSE) {
                        musicPlayer.resumeMusic();
                        musicAnim.start();
                    }
                }
                break;
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag and removing queued callbacks together stop the LED loop, even for a
        // run that has already been taken off the queue.
        isRunning = false;
        handler.removeCallbacks(runnable);
        if (coreService != null) {
            // The music is stopped only if the service is still connected.
            coreService.getMusicPlayer().stopMusic();
        }
        unbindService(serviceConnection);
        // The isRecycled check stops a second recycle, and nulling the field lets the bitmap's
        // memory be released.
        if (bgBmp != null && !bgBmp.isRecycled()) {
            bgBmp.recycle();
            bgBmp = null;
        }
        System.gc();
    }

    @Override public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int i) {

    }

    @Override public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int i) {

    }
}
