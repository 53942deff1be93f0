/*
 * Drives a music screen: the user picks tracks from an on-screen list or a local-music popup,
 * controls play, pause, previous, next and seeking, and sees the track's time and an animated
 * waveform. musicsInfoList holds two track lists, and the static isLocalMusic value picks which
 * one is in use: slot 0 feeds the ListView and slot 1 holds tracks handed over by addLocalMusic.
 * Playback goes through the player returned by ICoreService. A Runnable polls the player every 200
 * ms to refresh the labels and to choose the next track when one stops. Visualizer waveform
 * callbacks are reduced to 31 bands that feed MusicAFView and set the color sent to the LED
 * manager.
 */
package com.dorrira.app.moment.ui.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorrira.app.moment.R;
import com.dorrira.app.moment.bluetooth.led.ILedManager;
import com.dorrira.app.moment.bluetooth.led.LedConst;
import com.dorrira.app.moment.music.HtmlMusicActivity;
import com.dorrira.app.moment.music.IMusicPlayer;
import com.dorrira.app.moment.music.LocalMusicListActivity;
import com.dorrira.app.moment.music.MusicInfo;
import com.dorrira.app.moment.music.MusicState;
import com.dorrira.app.moment.service.ICoreService;
import com.dorrira.app.moment.ui.interfaces.IMainActivity;
import com.dorrira.app.moment.ui.widget.MusicAFView;
import com.dorrira.app.moment.util.DisplayUtils;
import com.dorrira.app.moment.util.MyColor;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener, Visualizer.OnDataCaptureListener {

	private static final String TAG = "MusicFragment";
	/**
	 * ResMusic is not read anywhere in this class.
	 */
	private static final int ResMusic = 3;
	private ICoreService coreService = null;
	private IMainActivity mainActivity = null;
	private View contentView = null;
	private TextView nameText = null;
	private TextView singerText = null;
	private Button playPauseBtn = null;
	private TextView playTimeText = null;
	private TextView totalTimeText = null;
	private SeekBar seekBar = null;
	/**
	 * Slot 0 is created empty by initMusicData and backs the adapter; slot 1 exists only after
	 * addLocalMusic has run.
	 */
	private List<List<MusicInfo>> musicsInfoList = new ArrayList<>();
	private MusicListAdapter musicListAdapter;
	private Handler handler = new Handler();
	private MusicAFView musicAFView = null;

	/**
	 * Index of the current track in the active list; -1 means none has been picked yet.
	 */
	private int curItem = -1;
	/**
	 * True while the user drags the seek bar, so the polling Runnable leaves the bar and time
	 * label alone.
	 */
	private boolean isSeeking = false;
	/**
	 * Last position the user sought to, or -1 when no seek is pending.
	 */
	private int seekValue = -1;

	/**
	 * Guards the polling loop so that only one chain of postDelayed calls runs at a time.
	 */
	private boolean isRunning = false;

	/**
	 * One averaged amplitude per display band; the count of 31 is hard-coded again in
	 * handleWaveform.
	 */
	private float[] wave = new float[31];
	/**
	 * Sized to match the 1024-sample cap in handleWaveform.
	 */
	private int[] tempArray = new int[1024];
	private int colorIndex = 0;
	private float[] rgb = new float[3];

	/**
	 * Static, so it is shared by every instance; 0 selects the on-screen list and 1 the popup
	 * list, and it is used directly as an index into musicsInfoList.
	 */
	public static int isLocalMusic = 0;
	private LocalMusicListActivity menuWindow;
	private NotificationManager manager;      //用来发送通知进行更新和取消
	private RemoteViews remoteViews;          //自定义布局显示的形式
	private ServiceReceiver receiver;

	private Context context = null;

	/**
	 * The host activity must implement both ICoreService and IMainActivity, or the casts below
	 * throw ClassCastException.
	 */
	@Override
	public void onAttach(Context context) {
		Log.i(TAG, "onAttach");
		super.onAttach(context);
		this.context = context;
		coreService = (ICoreService) context;
		mainActivity = (IMainActivity) context;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		contentView = inflater.inflate(R.layout.fragment_music, null);

		return contentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i(TAG, "onViewCreated");
		super.onViewCreated(view, savedInstanceState);

		initView();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG,"onDestroy");
		super.onDestroy();
		exit();
	}

	/**
	 * Adds slot 0 first, so a later addLocalMusic that appends places its list at index 1.
	 */
	private void initMusicData() {
		List<MusicInfo> musicList = new ArrayList<>();
		musicsInfoList.add(musicList);
		musicListAdapter = new MusicListAdapter();
	}

	/**
	 * Pushes the title bar down by the status bar height so it does not sit under the status bar,
	 * then binds every click target to onClick.
	 */
	private void initView() {
		RelativeLayout title = (RelativeLayout) contentView.findViewById(R.id.music_title);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				title.getLayoutParams());
		params.setMargins(0, DisplayUtils.getStatusBarHeight(context), 0, 0);
		title.setLayoutParams(params);

		LinearLayout returnBtn = (LinearLayout)contentView.findViewById(R.id.music_return_btn);
		returnBtn.setOnClickListener(this);

		musicAFView = (MusicAFView) contentView
				.findViewById(R.id.music_audio_display);
		nameText = (TextView) contentView.findViewById(R.id.music_name);
		singerText = (TextView) contentView.findViewById(R.id.music_singer);

		playPauseBtn = (Button) contentView.findViewById(R.id.music_play_pause);
		playPauseBtn.setOnClickListener(this);
		contentView.findViewById(R.id.music_previous).setOnClickListener(this);
		contentView.findViewById(R.id.music_next).setOnClickListener(this);
		contentView.findViewById(R.id.last_fm).setOnClickListener(this);
		contentView.findViewById(R.id.google).setOnClickListener(this);
		contentView.findViewById(R.id.apple).setOnClickListener(this);
		contentView.findViewById(R.id.molihong).setOnClickListener(this);
		contentView.findViewById(R.id.music_local).setOnClickListener(this);

		playTimeText = (TextView) contentView.findViewById(R.id.music_play_time);
		totalTimeText = (TextView) contentView.findViewById(R.id.music_total_time);
		seekBar = (SeekBar) contentView.findViewById(R.id.music_seek_bar);
		seekBar.setOnSeekBarChangeListener(new MySeekBarListener());

		ListView listView = (ListView) contentView.findViewById(R.id.music_list);
		initMusicData();
		listView.setAdapter(musicListAdapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Returns only "MM:SS": days and hours are computed only so they can be subtracted. For
	 * example, 125000 ms gives minute 2 and second 5, so "02:05"; 3725000 ms gives hour 1 and also
	 * returns "02:05".
	 */
	private String formatTime(long ms) {
		String strMinute;
		String strSecond;

		int ss = 1000;
		int mi = ss * 60;
		int hh = mi * 60;
		int dd = hh * 24;

		long day = ms / dd;
		long hour = (ms - day * dd) / hh;
		long minute = (ms - day * dd - hour * hh) / mi;
		long second = (ms - day * dd - hour * hh - minute * mi) / ss;

		if (minute < 10) {
			strMinute = "0" + minute;
		} else {
			strMinute = "" + minute;
		}

		if (second < 10) {
			strSecond = "0" + second;
		} else {
			strSecond = "" + second;
		}
		return strMinute + ":" + strSecond;
	}

	/**
	 * Handles taps on the slot 0 list and first leaves popup mode, clearing the popup's playing
	 * mark and forgetting curItem.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		///////////////////////////////////点击弹窗列表代码///////////////////////////////////
		if (isLocalMusic == 1) {
			menuWindow.markPlayState(curItem, MusicState.STATE_STOP);
			curItem = -1;
		}
		isLocalMusic = 0;
		//////////////////////////////////以上///////////////////////////////////
		if (curItem == position) {
			if (musicsInfoList.get(0).get(position).getIsRefreshUi()==1) {
				musicsInfoList.get(0).get(position).setIsRefreshUi(2);
			} else {
				musicsInfoList.get(0).get(position).setIsRefreshUi(1);
			}
			musicListAdapter.notifyDataSetChanged();
			playPauseMusic();
		} else {
			// Because isLocalMusic is now 0, startTheMusic does not call the player here; it only
			// resets the time labels and starts polling.
			startTheMusic(position);
		}

	}

	/**
	 * Wraps around: from index 0 it jumps to the last track of the active list.
	 */
	private void startPreviousMusic() {
		if (curItem - 1 >= 0) {
			startTheMusic(curItem - 1);
		} else {
			startTheMusic(musicsInfoList.get(isLocalMusic).size() - 1);
		}
	}

	/**
	 * Wraps around: after the last track it goes back to index 0.
	 */
	private void startNextMusic() {
		if (curItem + 1 < musicsInfoList.get(isLocalMusic).size()) {
			startTheMusic(curItem + 1);
		} else {
			startTheMusic(0);
		}
	}

	/**
	 * Only the popup list (slot 1) is actually sent to the player. In either case the labels are
	 * zeroed and the polling loop is started once, guarded by isRunning.
	 */
	public void startTheMusic(int position) {
		playTimeText.setText(formatTime(0));
		totalTimeText.setText(formatTime(0));
		IMusicPlayer musicPlayer = coreService.getMusicPlayer();
		if (isLocalMusic != 0) {
			curItem = position;
			if (musicPlayer != null) {
				musicPlayer.startMusic(-1, musicsInfoList.get(1).get(position).getPath(), false, this);
			}
		}
		if (!isRunning) {
			isRunning = true;
			handler.post(runnable);
		}
	}

	/**
	 * For any state other than playing or paused, such as stopped or prepared, playback restarts
	 * at curItem, or at index 0 when nothing has been picked yet.
	 */
	public void playPauseMusic() {
		IMusicPlayer musicPlayer = coreService.getMusicPlayer();
		if (musicPlayer != null) {
			switch (musicPlayer.getMusicState()) {
				case STATE_PLAYING:
					musicPlayer.pauseMusic();
					break;
				case STATE_PAUSE:
					musicPlayer.resumeMusic();
					break;
				default:
					curItem = curItem == -1 ? 0 : curItem;
					startTheMusic(curItem);
					break;
			}
		}
	}

	/**
	 * Runs on the main-thread Handler every 200 ms until isRunning is cleared, reposting itself at
	 * the end of each pass.
	 */
	private Runnable runnable = new Runnable() {
		// Counts ticks so the LED color can change every 5 ticks, which is once per second.
		long count = 0;

		@Override
		public void run() {
			if (isRunning) {
				IMusicPlayer musicPlayer = coreService.getMusicPlayer();
				if (musicPlayer != null) {
					switch (musicPlayer.getMusicState()) {
					case STATE_PLAYING:
						nameText.setText(musicsInfoList.get(isLocalMusic).get(curItem).getName());
						singerText.setText(musicsInfoList.get(isLocalMusic).get(curItem).getSinger());
						playPauseBtn.setBackgroundResource(R.drawable.music_pause);
						if (!isSeeking) {
							// After a seek, the player's position is shown only while seekValue is
							// below the duration; otherwise that tick just clears seekValue and
							// skips the refresh.
							if (seekValue != -1) {
								if (seekValue < musicPlayer.getMusicDuration()) {
									totalTimeText.setText(formatTime(musicPlayer.getMusicDuration()));
									seekBar.setMax(musicPlayer.getMusicDuration());
									int curTime = musicPlayer.getMusicCurPosition();
									seekBar.setProgress(curTime);
									playTimeText.setText(formatTime(curTime));
								} else {
									seekValue = -1;
								}
							} else {
								totalTimeText.setText(formatTime(musicPlayer.getMusicDuration()));
								seekBar.setMax(musicPlayer.getMusicDuration());
								int curTime = musicPlayer.getMusicCurPosition();
								seekBar.setProgress(curTime);
								playTimeText.setText(formatTime(curTime));
							}
						}
						break;
					case STATE_PAUSE:
						playPauseBtn.setBackgroundResource(R.drawable.music_play);
						break;
					// A stopped player means the track ended. The next track is picked by the
					// popup's play type: 1 loops the list, 2 plays through once and stops at the
					// end, 3 picks at random, and 4 repeats the current track.
					case STATE_STOP:
						if (isLocalMusic == 0){
							startNextMusic();
						} else if (menuWindow.getPlayType() == 1){                                         //列表循环
							menuWindow.markPlayState(curItem, MusicState.STATE_STOP);            //弹窗列表播放循环时，清除被停止的播放音乐
							startNextMusic();
							menuWindow.markPlayState(curItem, MusicState.STATE_PLAYING);         //弹窗列表播放循环准备开始播放下一首音乐
						}else if (menuWindow.getPlayType() == 2){
							if (curItem < musicsInfoList.get(isLocalMusic).size() - 1) {
								menuWindow.markPlayState(curItem, MusicState.STATE_STOP);
								startNextMusic();
								menuWindow.markPlayState(curItem, MusicState.STATE_PLAYING);
							} else {
								coreService.getMusicPlayer().stopMusic();
								menuWindow.markPlayState(curItem, MusicState.STATE_PAUSE);
							}
						}else if (menuWindow.getPlayType() == 3){                                          //随机播放
							Random rand = new Random();
							// nextInt(size) returns an index from 0 to size-1, and it can equal
							// curItem, so the same track may play again.
							int iRand = rand.nextInt(musicsInfoList.get(isLocalMusic).size());
							menuWindow.markPlayState(curItem, MusicState.STATE_STOP);            //弹窗列表播放循环时，清除被停止的播放音乐
							menuWindow.markPlayState(iRand, MusicState.STATE_PLAYING);           //弹窗列表随机播放准备开始播放音乐
							startTheMusic(iRand);
						}else if (menuWindow.getPlayType() == 4){
							startTheMusic(curItem);
						}
						break;
					default:
						break;
					}
				}
				// count starts at 0, so a color is chosen on the first tick and then on every
				// fifth tick; the colorIndex chosen here is read by handleWaveform.
				if (count % 5 == 0) {
					colorIndex = (int)(MyColor.MUSIC_HSB_TABLE.length * Math.random());
				}
				count++;
				handler.postDelayed(runnable, 200);
			}
		}
	};

	/**
	 * Clears the highlight on the slot 0 row, or the popup mark, and returns the labels, seek bar
	 * and button to their idle look.
	 */
	private void resetUi() {
		if (curItem != -1 && isLocalMusic == 0) {
				musicsInfoList.get(0).get(curItem).setIsRefreshUi(0);
				musicListAdapter.notifyDataSetChanged();
		}
		if (isLocalMusic == 1) {
			menuWindow.markPlayState(curItem, MusicState.STATE_STOP);
		}
		playTimeText.setText(formatTime(0));
		totalTimeText.setText(formatTime(0));
		seekBar.setProgress(0);
		playPauseBtn.setBackgroundResource(R.drawable.music_play);
	}

	private class MySeekBarListener implements SeekBar.OnSeekBarChangeListener {

		/**
		 * Updates the time label only during a user drag; progress set by the polling loop leaves
		 * it to the loop.
		 */
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (isSeeking) {
				playTimeText.setText(formatTime(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			isSeeking = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// A seek is sent only when the player is prepared, playing or paused. isSeeking is
			// cleared in every case so polling can resume.
			if (isSeeking) {
				IMusicPlayer musicPlayer = coreService.getMusicPlayer();
				if (musicPlayer != null) {
					switch (musicPlayer.getMusicState()) {
					case STATE_PREPARED:
					case STATE_PLAYING:
					case STATE_PAUSE:
						seekValue = seekBar.getProgress();
						musicPlayer.seekMusic(seekValue);
						break;
					default:
						break;
					}
				}
				isSeeking = false;
			}
		}
	}

	/**
	 * The popup is built once and then reused, so the curItem and player state passed here only
	 * take effect on the first call.
	 */
	private void showMenuWindow() {
		IMusicPlayer musicPlayer = coreService.getMusicPlayer();

		if (menuWindow == null){
			menuWindow = new LocalMusicListActivity(getActivity(), this, coreService,curItem,
					musicPlayer.getMusicState());
		}
		menuWindow.showAtLocation(contentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Previous and next first move curItem, so the track that was playing sits next to it, with
	 * wrap-around. That track's popup mark is cleared, and the new track's row gets the player's
	 * current state.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.music_previous:
			startPreviousMusic();
			if (isLocalMusic == 1) {
				IMusicPlayer musicPlayer = coreService.getMusicPlayer();
				if (curItem == musicsInfoList.get(isLocalMusic).size()-1) {
					menuWindow.markPlayState(0, MusicState.STATE_STOP);
				}else {
					menuWindow.markPlayState(curItem + 1, MusicState.STATE_STOP);
				}
				menuWindow.markPlayState(curItem, musicPlayer.getMusicState());
			}
			break;
		case R.id.music_play_pause:
			// Toggles the row icon before playPauseMusic, matching the toggle in onItemClick.
			if (curItem != -1 && isLocalMusic == 0) {
				if (musicsInfoList.get(0).get(curItem).getIsRefreshUi()==1) {
					musicsInfoList.get(0).get(curItem).setIsRefreshUi(2);
				} else {
					musicsInfoList.get(0).get(curItem).setIsRefreshUi(1);
				}
				musicListAdapter.notifyDataSetChanged();
			}
			// With no track picked, the button opens the popup instead of starting playback.
			if (curItem == -1) {
				showMenuWindow();
			} else {
				playPauseMusic();
			}
			if (isLocalMusic == 1) {
				IMusicPlayer musicPlayer = coreService.getMusicPlayer();
				menuWindow.markPlayState(curItem, musicPlayer.getMusicState());
			}
			break;
		case R.id.music_next:
			startNextMusic();
			if (isLocalMusic == 1) {
				IMusicPlayer musicPlayer = coreService.getMusicPlayer();
				if (curItem == 0) {
					menuWindow.markPlayState(musicsInfoList.get(isLocalMusic).size()-1, MusicState.STATE_STOP);
				}else {
					menuWindow.markPlayState(curItem - 1, MusicState.STATE_STOP);
				}
				menuWindow.markPlayState(curItem, musicPlayer.getMusicState());
			}
			break;
		case R.id.last_fm:
			Intent fm = new Intent(getActivity(), HtmlMusicActivity.class);
			fm.putExtra("url", "https://www.last.fm/");
			startActivity(fm);
			break;
		case R.id.google:
			Intent google = new Intent(getActivity(), HtmlMusicActivity.class);
			google.putExtra("url", "https://play.google.com/store/music");
			startActivity(google);
			break;
		case R.id.apple:
			Intent apple = new Intent(getActivity(), HtmlMusicActivity.class);
			apple.putExtra("url", "https://www.apple.com/cn/music/");
			startActivity(apple);
			break;
		case R.id.molihong:
			Intent molihong = new Intent(getActivity(), HtmlMusicActivity.class);
			molihong.putExtra("url", "https://mp3red.me/");
			startActivity(molihong);
			break;
		case R.id.music_local:
			showMenuWindow();
			break;
		// Asks the host activity to show pager page 1.
		case R.id.music_return_btn:
			mainActivity.setCurrentHPager(1);
			break;
		}
	}

	/**
	 * Stores the popup's track list in slot 1, replacing any earlier one, and makes position the
	 * current track. It does not set isLocalMusic or start playback.
	 */
	public void addLocalMusic(int position, List<MusicInfo> localMusicsInfo) {
		curItem = position;
		if (musicsInfoList.size() > 1) {
			musicsInfoList.set(1,localMusicsInfo);
		} else {
			musicsInfoList.add(localMusicsInfo);
		}
	}

	@Override
	public void onEntry() {
		Log.i(TAG, "onEntry");
	}

	/**
	 * Stops polling and playback, removes notification id 1 used by showNotification and the
	 * receiver, then resets the UI. Polling stops first, so the loop cannot repaint the labels
	 * after resetUi.
	 */
	@Override
	public void onExit() {
		Log.i(TAG, "onExit");
		isRunning = false;
		handler.removeCallbacks(runnable);
		if (remoteViews != null && manager != null) {
			manager.cancel(1);   //取消通知显示
		}
		if(receiver != null) {
			context.unregisterReceiver(receiver);
		}
		if (coreService != null) {
			IMusicPlayer musicPlayer = coreService.getMusicPlayer();
			if (musicPlayer != null) {
				musicPlayer.stopMusic();
			}
		}
		resetUi();
	}

	/**
	 * Holds row views so getView avoids repeated findViewById calls when a row is recycled.
	 */
	private class ViewItem {
		TextView order;
		ImageView horn;
		TextView name;
		TextView singer;
		ImageView state;
	}

	/**
	 * Always reads slot 0, whatever isLocalMusic says.
	 */
	private class MusicListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return musicsInfoList.get(0).size();
		}

		@Override
		public Object getItem(int position) {
			return musicsInfoList.get(0).get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * isRefreshUi selects the row style: 1 shows the horn, the selected color and a pause
		 * icon; 2 shows the horn and a play icon; any other value shows the order number and the
		 * default look.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewItem item = null;
			if (convertView == null) {
				Log.i(TAG, "position: " + position);
				
				Activity activity = MusicFragment.this.getActivity();
				if (activity != null) {
					convertView = activity.getLayoutInflater().inflate(
							R.layout.list_item_music, null);
					
					item = new ViewItem();
					
					item.order = (TextView)convertView.findViewById(R.id.music_list_item_order);
					item.horn = (ImageView)convertView.findViewById(R.id.music_list_item_horn);
					item.name = (TextView)convertView.findViewById(R.id.music_list_item_name);
					item.singer = (TextView)convertView.findViewById(R.id.music_list_item_singer);
					item.state = (ImageView)convertView.findViewById(R.id.music_list_item_state);
					
					convertView.setTag(item);
				}
			} else {
				item = (ViewItem) convertView.getTag();
			}
			if (item != null) {
				// Row numbers start at 1, so position 0 is shown as "1".
				item.order.setText((position + 1) + " ");
				item.name
						.setText(musicsInfoList.get(0).get(position).getName());
				item.singer.setText(musicsInfoList.get(0).get(position)
						.getSinger());
				item.state.setBackgroundResource(R.drawable.music_hint_play);
			}
			if (musicsInfoList.get(0).get(position).getIsRefreshUi()==1) {
				item.order.setVisibility(View.INVISIBLE);
				item.horn.setVisibility(View.VISIBLE);
				item.name.setTextColor(getResources().getColor(R.color.musicListSelected));
				item.state.setBackgroundResource(R.drawable.music_hint_pause);
			} else if (musicsInfoList.get(0).get(position).getIsRefreshUi() == 2){
				item.order.setVisibility(View.INVISIBLE);
				item.horn.setVisibility(View.VISIBLE);
				item.name.setTextColor(getResources().getColor(R.color.musicListSelected));
				item.state.setBackgroundResource(R.drawable.music_list_play);
			} else {
				item.order.setVisibility(View.VISIBLE);
				item.horn.setVisibility(View.INVISIBLE);
				item.name.setTextColor(getResources().getColor(R.color.musicName));
				item.state.setBackgroundResource(R.drawable.music_hint_play);
			}
			return convertView;
		}
	}

	@Override
	public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform,
			int samplingRate) {
		handleWaveform(waveform);
	}

	@Override
	public void onFftDataCapture(Visualizer visualizer, byte[] fft,
			int samplingRate) {
	}

	/**
	 * Shifts each signed byte by 128 into the range 0 to 255 and averages 31 equal slices after
	 * scaling by 1.2. With 1024 samples, per is 33, so samples 0 to 1022 are used. A slice of
	 * bytes that are all 0 becomes 128 each, int(153.6) gives 153, and the band value is 153.
	 */
	private void handleWaveform(byte[] waveform) {
		int size = waveform.length;
		if (size > 1024) {
			size = 1024;
		}
		int i;
		for (i = 0; i < size; i++) {
			tempArray[i] = waveform[i] + 128;
		}
		int per = size / 31;
		for (i = 0; i < 31; i++) {
			int total = 0;
			for (int j = 0; j < per; j++) {
				total += (int) (tempArray[i * per + j] * 1.2);
			}
			wave[i] = total / (float) per;
		}

		// The band mean over 255 becomes the HSB brightness: with every band at 153, the
		// brightness is 0.6. Because of the 1.2 scale, it can go above 1.
		float total = 0;
		for (i = 0; i < 31; i++) {
			total += wave[i];
		}

		// Hue and saturation come from the table row picked by the polling loop; the saturation is
		// stored in the table as a percentage.
		MyColor.hsb2rgb(MyColor.MUSIC_HSB_TABLE[colorIndex][0],(float)(MyColor.MUSIC_HSB_TABLE[colorIndex][1] / 100.0),(float)(total / 31.0 / 255.0),rgb);
		musicAFView.setWave(wave);
		ILedManager ledManager = coreService.getLedManager();
		if (ledManager != null) {
			// The float RGB values are narrowed to bytes and sent to every LED device, together
			// with the two fixed trailing values.
			ledManager.setColorAndWarm(LedConst.ALL_DEVICES, (byte)rgb[0],(byte)rgb[1],(byte)rgb[2],(byte)0,(byte)-16);
		}
	}

	private void initNotification(int position) {
		manager = (NotificationManager) context.getSystemService(Context
				.NOTIFICATION_SERVICE);
		showNotification(position,true);
	}

	/**
	 * Rebuilds the whole RemoteViews on each call and posts it under id 1, replacing the current
	 * notification. The title and singer come from slot 0.
	 */
	private void showNotification(int position,boolean isPlaying) {
		remoteViews = new RemoteViews(
				context.getPackageName(),
				R.layout.music_notification);
		remoteViews.setTextViewText(R.id.title_title,musicsInfoList.get(0).get(position).getName());
		remoteViews.setTextViewText(R.id.title_music_name,musicsInfoList.get(0).get(position).getSinger());
		if (isPlaying) {
			remoteViews.setImageViewResource(R.id.paly_pause_music,R.drawable.music_hint_pause);
		} else {
			remoteViews.setImageViewResource(R.id.paly_pause_music,R.drawable.music_hint_play);
		}

		// 为按钮注册点击事件的广播接收器
		Intent buttonPlayIntent = new Intent(
				ServiceReceiver.NOTIFICATION_ITEM_BUTTON_LAST
		);
		// All three PendingIntents share request code 0, but their actions differ, so the system
		// treats them as separate intents.
		PendingIntent pendButtonPlayIntent = PendingIntent.getBroadcast(context,0,buttonPlayIntent,0);
		remoteViews.setOnClickPendingIntent(R.id.last_music,pendButtonPlayIntent);

		buttonPlayIntent = new Intent(
				ServiceReceiver.NOTIFICATION_ITEM_BUTTON_PLAY
		);
		pendButtonPlayIntent = PendingIntent.getBroadcast(context,0,buttonPlayIntent,0);
		remoteViews.setOnClickPendingIntent(R.id.paly_pause_music,pendButtonPlayIntent);

		buttonPlayIntent = new Intent(
				ServiceReceiver.NOTIFICATION_ITEM_BUTTON_NEXT
		);
		pendButtonPlayIntent = PendingIntent.getBroadcast(context,0,buttonPlayIntent,0);
		remoteViews.setOnClickPendingIntent(R.id.next_music,pendButtonPlayIntent);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context
		);
		// An ongoing notification cannot be swiped away, so onExit removes it explicitly.
		builder.setContent(remoteViews)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setOngoing(true)
				.setTicker("music is playing");
		manager.notify(1,builder.build());
	}

	/**
	 * Maps the three notification button actions to previous, play/pause and next.
	 */
	public class ServiceReceiver extends BroadcastReceiver {

		public static final String
				NOTIFICATION_ITEM_BUTTON_LAST = "com.topoto.app.moment.ServiceReceiver.last";
		public static final String
				NOTIFICATION_ITEM_BUTTON_PLAY = "com.topoto.app.moment.ServiceReceiver.play";
		public static final String
				NOTIFICATION_ITEM_BUTTON_NEXT = "com.topoto.app.moment.ServiceReceiver.next";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(NOTIFICATION_ITEM_BUTTON_LAST)) {
				startPreviousMusic();
			} else if (action.equals(NOTIFICATION_ITEM_BUTTON_PLAY)) {
				// Before the player is toggled, the row's icon is swapped and the notification is
				// rebuilt with the matching play or pause image.
				if (curItem != -1) {
					if (musicsInfoList.get(0).get(curItem).getIsRefreshUi()==1) {
						musicsInfoList.get(0).get(curItem).setIsRefreshUi(2);
						showNotification(curItem,false);
					} else {
						musicsInfoList.get(0).get(curItem).setIsRefreshUi(1);
						showNotification(curItem,true);
					}
					musicListAdapter.notifyDataSetChanged();
				}
				playPauseMusic();
			}else if (action.equals(NOTIFICATION_ITEM_BUTTON_NEXT)) {
				startNextMusic();
			}
		}
	}
}
