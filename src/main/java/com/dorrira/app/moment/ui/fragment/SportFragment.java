/*
 * Shows a speedometer screen: while entered, it polls the GPS from the host's core service every
 * 500 ms, rotates a pointer over a dial, prints the speed in km/h and colours every LED by speed.
 * onEntry starts the GPS and the polling loop, and onExit stops both, with the isRunning flag
 * gating each poll. The host Context must implement both ICoreService and IMainActivity. Bitmaps
 * decoded in initView are held in fields and recycled in onDestroy.
 */
package com.dorrira.app.moment.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrira.app.moment.R;
import com.dorrira.app.moment.bluetooth.led.ILedManager;
import com.dorrira.app.moment.bluetooth.led.LedConst;
import com.dorrira.app.moment.gps.IGps;
import com.dorrira.app.moment.service.ICoreService;
import com.dorrira.app.moment.ui.interfaces.IMainActivity;
import com.dorrira.app.moment.util.DisplayUtils;
import com.dorrira.app.moment.util.MyBitmap;
import com.dorrira.app.moment.util.MyColor;

public class SportFragment extends BaseFragment implements View.OnClickListener {
	private final static String TAG = "SportFragment";

	private View contentView = null;
	
	private RelativeLayout gpsStateView = null;
	
	/**
	 * Created with the fragment, so it is bound to the looper of the thread that constructs it;
	 * the polling loop runs there.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Gate checked at the top of each poll; clearing it also stops a run that is already queued.
	 */
	private boolean isRunning = false;
	
	private Button gpsOpenBtn = null;
	
	private TextView gpsStateTxt = null;
	
	private ImageView sport_plate_pointer = null;
	
	private TextView speedTxt = null;
	
	private ICoreService coreService = null;
	
	private IMainActivity mainActivity = null;
	
	/**
	 * Output buffer filled by calculateRGB and read right after by the LED update, in red, green,
	 * blue order.
	 */
	private float[] rgb = new float[3];
	
	private Context context = null;
	
	private Bitmap bgBmp = null;
	
	private Bitmap plateBmp = null;
	
	private Bitmap pointerBmp = null;
	
	/**
	 * Angle the pointer was last rotated to, so each animation starts where the previous one
	 * ended.
	 */
	private float fromDegree = 0;
	
	@Override
	public void onAttach(Context context) {
		Log.i(TAG,"onAttach");
		super.onAttach(context);
		this.context = context;
		// Both casts throw ClassCastException unless the host activity implements ICoreService and
		// IMainActivity.
		coreService = (ICoreService)context;
		mainActivity = (IMainActivity)context;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG,"onCreateView");
		contentView = inflater.inflate(R.layout.fragment_sport,null);
		return contentView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i(TAG,"onViewCreated");
		super.onViewCreated(view, savedInstanceState);
		initView();
	}
	
	private void initView(){
		Log.i(TAG,"initView");
		
		RelativeLayout title = (RelativeLayout)contentView.findViewById(R.id.sport_title);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(title.getLayoutParams());
		// Pushes the title down by the status bar height.
		params.setMargins(0,DisplayUtils.getStatusBarHeight(context),0, 0);
		title.setLayoutParams(params);
		
		RelativeLayout rootLayout = (RelativeLayout)contentView.findViewById(R.id.sport_root);
		// Decoded bitmaps are kept in fields so onDestroy can recycle them.
		bgBmp =	MyBitmap.decode(context, R.drawable.home_color_bg);
	    rootLayout.setBackground(new BitmapDrawable(bgBmp));
	    
	    LinearLayout returnBtn = (LinearLayout)contentView.findViewById(R.id.sport_return_btn);
	    returnBtn.setOnClickListener(this);
	    
	    gpsStateView = (RelativeLayout)contentView.findViewById(R.id.sport_gps_state);
	    gpsStateTxt = (TextView)contentView.findViewById(R.id.sport_gps_state_txt);
	    gpsOpenBtn = (Button)contentView.findViewById(R.id.sport_gps_open_btn);
	    gpsOpenBtn.setOnClickListener(this);
	    
	    ImageView plateImg = (ImageView)contentView.findViewById(R.id.sport_plate);
	    plateBmp =	MyBitmap.decode(context, R.drawable.gps_pan);
	    plateImg.setBackground(new BitmapDrawable(plateBmp));
	    
	    sport_plate_pointer = (ImageView)contentView.findViewById(R.id.sport_plate_pointer);
	    pointerBmp =	MyBitmap.decode(context, R.drawable.gps_pan_pointer);
	    sport_plate_pointer.setBackground(new BitmapDrawable(pointerBmp));
	    speedTxt = (TextView)contentView.findViewById(R.id.sport_speed);
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG,"onDestroy");
		super.onDestroy();
		exit();
		// Each bitmap is recycled once and nulled; the isRecycled check skips one already freed.
		if(pointerBmp != null && !pointerBmp.isRecycled()){
			pointerBmp.recycle();
			pointerBmp = null;
		}
		
		if(plateBmp != null && !plateBmp.isRecycled()){
			plateBmp.recycle();
			plateBmp = null;
		}
		
		if(bgBmp != null && !bgBmp.isRecycled()){
			bgBmp.recycle();
			bgBmp = null;
		}
	}
	
	public void onEntry(){
		Log.i(TAG,"onEntry");
		if(coreService != null){
			IGps gps = coreService.getGps();
			if(gps != null){
				gps.start();
			}	
		}
		// Removing first means repeated onEntry calls never leave two loops posting at once.
		handler.removeCallbacks(runnable);
		isRunning = true;
		handler.post(runnable);
	}
	
	public void onExit(){
		Log.i(TAG,"onExit");
		if(coreService != null){
			IGps gps = coreService.getGps();
			if(gps != null){
				gps.stop();
			}		
		}
		isRunning = false;
		handler.removeCallbacks(runnable);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.sport_return_btn:
			// Moves the host's horizontal pager to page 1.
			mainActivity.setCurrentHPager(1);
			break;
		case R.id.sport_gps_open_btn:
			// Opens the system location settings so the user can turn location on.
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(intent);
			break;
		}
		
	}
	
	/**
	 * Polling loop that re-posts itself every 500 ms while isRunning holds, and keeps rescheduling
	 * even when no GPS object is available.
	 */
	private Runnable runnable =  new Runnable(){
		long count = 0;
		public void run() {
			if(isRunning){
				float speed = 0;
				IGps gps = coreService.getGps();
				if(gps != null){
					// Only STATE_AVAILABLE reads a speed; every other state leaves it at 0, so the
					// pointer falls back to zero and the LEDs drop to the lowest brightness.
					switch(gps.getGpsState()){
					case STATE_DISABLED:
						gpsStateTxt.setText(R.string.not_gps_hint);
						gpsOpenBtn.setVisibility(View.VISIBLE);
						gpsStateView.setVisibility(View.VISIBLE);
						break;
					case STATE_ENABLED:
						gpsStateView.setVisibility(View.INVISIBLE);
						break;
					case STATE_TEMP_UNAVAILABLE:
					case STATE_OUT_OF_SERVICE:
						gpsStateTxt.setText(R.string.gps_weak);
						gpsOpenBtn.setVisibility(View.INVISIBLE);
						gpsStateView.setVisibility(View.VISIBLE);
						break;
					case STATE_AVAILABLE:
						gpsStateView.setVisibility(View.INVISIBLE);
						// Multiplied by 3.6, the factor from metres per second to km/h, matching
						// the label.
						speed = gps.getSpeed()*3.6f;
						break;
					}
					
					// Clamped to 0..240 so the dial angle and colour bands stay in range.
					if(speed < 0){
						speed = 0;
					}else if(speed > 240){
						speed = 240; 
					}
					
					// 1.2 degrees per km/h: 100 km/h turns the pointer 120 degrees, and 240 km/h
					// turns it 288.
					float toDegree = (float)(speed*1.2);
					setRotate(fromDegree,toDegree); 
					fromDegree = toDegree;
					
					speedTxt.setText((int)speed+" km/h");
					
					if(coreService != null){
						ILedManager ledManager = coreService.getLedManager();
						if(ledManager != null){
							calculateRGB(speed);
							// Colour channels are cast from float to byte; the last two arguments
							// are fixed.
							ledManager.setColorAndWarm(LedConst.ALL_DEVICES, (byte)rgb[0], (byte)rgb[1], (byte)rgb[2], (byte)0, (byte)0xF0);
						}
					}
				}
				count++;
				// Half-second period, so the 200 ms animation ends before the next tick.
				handler.postDelayed(runnable,500);
			}
		}			
	};
	
	/**
	 * Maps speed to a hue band with full saturation; brightness ramps from 0 to 1 across each band
	 * and restarts at the next, e.g. 50 km/h gives hue 142 and brightness (50-30)/40 = 0.5.
	 */
	private void calculateRGB(float speed){
		float h,s,b;
		s = 1.0f;
		if(speed <= 0){
			h = 0;
			b = 0; 
		}else if(speed <= 30){
			h = 210;
			b = speed/30.0f; 
		}else if(speed <= 70){
			h = 142; 
			b = (speed-30)/40.0f;
		}else if(speed <= 100){
			h = 128; 
			b = (speed-70)/30.0f;
		}else if(speed <= 140){
			h = 20; 
			b = (speed-100)/40.0f;
		}else if(speed <= 160){
			h = 8; 
			b = (speed-140)/20.0f;
		}else if(speed <= 240){
			h = 0; 
			b = (speed-160)/80.0f;
		}else{
			h = 0; 
			b = 1;
		}
		// Floor on brightness: at 35 km/h b is (35-30)/40 = 0.125, raised to 0.3; speed 0 also
		// ends at 0.3.
		if(b < 0.3f){
			b = 0.3f;
		}
		MyColor.hsb2rgb(h, s, b, rgb);
	}
	
	/**
	 * Skips equal angles so a steady speed does not restart the animation; fill-after keeps the
	 * pointer at the end angle between ticks.
	 */
	private void setRotate(float fromDegrees,float toDegrees){ 
		if(fromDegrees!=toDegrees){
		    RotateAnimation rotate = new RotateAnimation(fromDegrees,toDegrees,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		    LinearInterpolator lin = new LinearInterpolator();
		    rotate.setDuration(200);
		    rotate.setInterpolator(lin);
		    rotate.setRepeatCount(0);
		    rotate.setFillAfter(true);
		    sport_plate_pointer.setAnimation(rotate);
		    sport_plate_pointer.startAnimation(rotate);
		}
	}
}
