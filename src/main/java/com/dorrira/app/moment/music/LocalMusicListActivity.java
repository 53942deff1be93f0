/*
 * Shows the songs returned by SearchLocalMusic.queryLocalMusic in a bottom popup list, lets the
 * user start, pause or resume a song, remove a row or clear the list, and cycles a play-type label
 * through four values. After each row tap, removal or clear, the list and chosen index go to
 * MusicFragment.addLocalMusic, while startTheMusic and playPauseMusic drive playback and the
 * static MusicFragment.isLocalMusic flag records whether a local song is chosen. Each MusicInfo
 * carries a mark: 1 for a row showing a pause icon, 2 for a play icon, 0 for a plain row. curItem
 * holds the marked index or -1.
 */
package com.dorrira.app.moment.music;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorrira.app.moment.R;
import com.dorrira.app.moment.service.ICoreService;
import com.dorrira.app.moment.ui.fragment.MusicFragment;

import java.util.ArrayList;
import java.util.List;

public class LocalMusicListActivity extends PopupWindow implements AdapterView.OnItemClickListener {

	private Activity mActivity;
	private MusicFragment musicFragment;
	private ICoreService coreService;
	private View mMenuView;
	/**
	 * Replaced by initMusicData(); this same list object is passed to MusicFragment.addLocalMusic,
	 * and rows are removed from it in place.
	 */
	private List<MusicInfo> musicsInfoList = new ArrayList<MusicInfo>();
	private MusicListAdapter musicListAdapter;
	
	/**
	 * Index of the marked row, or -1 for none; the constructor argument of the same name reaches
	 * it only through markPlayState().
	 */
	private int curItem = -1;
	/**
	 * Play type 1 to 4, starting at 1 to match the music_lib icon set in the constructor; shown
	 * through setPlayType() and returned by getPlayType().
	 */
	private int playType = 1;
	
	private ImageView music_img;
	private TextView music_img_name;
	private TextView music_total;
	private ImageView music_img_clear;
	private TextView music_clear;
	private TextView music_close;

	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.music_img:
			case R.id.music_img_name:
				// cycle through play types 1..4
				playType++;
				// Example: from type 4 the increment gives 5, which wraps back to 1.
				if (playType>4) {
					playType = 1;
				}
				setPlayType(playType);
				break;
				
			case R.id.music_img_clear:
			case R.id.music_clear:
				// Pauses playback first if it is running, then drops the current mark, empties the
				// list and leaves the fragment with no song chosen.
				if (musicsInfoList.size()>0) {
					IMusicPlayer musicPlayer = coreService.getMusicPlayer();
					//used for music play.
					if (musicPlayer.getMusicState() == MusicState.STATE_PLAYING) {
						// playPauseMusic() runs only while playing, so a paused or stopped player
						// is left as it is.
						musicFragment.playPauseMusic();
					}
					// Unmarks the chosen row before the list is emptied, since after clear() that
					// index no longer exists.
					if (curItem!=-1) {
						musicsInfoList.get(curItem).setIsRefreshUi(0);
					}
					MusicFragment.isLocalMusic = 0;
					musicsInfoList.clear();
					musicFragment.addLocalMusic(-1, musicsInfoList);
					music_total.setText(mActivity.getString(R.string.music_total,0));
					musicListAdapter.notifyDataSetChanged();
				}
				break;
				
			case R.id.music_close:
				LocalMusicListActivity.this.dismiss();
				break;

			default:
				break;
			}
		}
	};

	public LocalMusicListActivity(Activity mContext,MusicFragment musicFragment,
			ICoreService coreService,int curItem,MusicState state) {
		super(mContext);
		this.mActivity = mContext;
		this.musicFragment = musicFragment;
		this.coreService = coreService;
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.bottom_pop_dialog, null);
		
		music_img = (ImageView) mMenuView.findViewById(R.id.music_img);
		music_img.setImageResource(R.drawable.music_lib);
		music_img_name = (TextView) mMenuView.findViewById(R.id.music_img_name);
		music_total = (TextView) mMenuView.findViewById(R.id.music_total);
		music_img_clear = (ImageView) mMenuView.findViewById(R.id.music_img_clear);
		music_clear = (TextView) mMenuView.findViewById(R.id.music_clear);
		music_img.setOnClickListener(itemsOnClick);
		music_img_name.setOnClickListener(itemsOnClick);
		music_img_clear.setOnClickListener(itemsOnClick);
		music_clear.setOnClickListener(itemsOnClick);

		music_close = (TextView) mMenuView.findViewById(R.id.music_close);
		music_close.setOnClickListener(itemsOnClick);
		
		ListView musicListView = (ListView) mMenuView.findViewById(R.id.music_list);
		// Must run before setAdapter and markPlayState, since it builds both the list and the
		// adapter they use.
		initMusicData();
		musicListView.setAdapter(musicListAdapter);
		musicListView.setOnItemClickListener(this);
		
		markPlayState(curItem,state);
		// set content to be shown.
		this.setContentView(mMenuView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		// The window itself ignores outside touches; the touch listener below dismisses on a
		// release above the panel.
		this.setOutsideTouchable(false);
		// A background drawable is set because older platform versions dismiss a PopupWindow on
		// back or outside touch only when it has one.
		this.setBackgroundDrawable(new BitmapDrawable());
		
		this.setAnimationStyle(R.style.AnimBottom);
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				// Top of pop_layout within mMenuView, in the same coordinates as event.getY().
				// Example: with top 300, a release at y 120 dismisses, while a release at y 450 is
				// consumed by returning true.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						LocalMusicListActivity.this.dismiss();
						return false;
					}
				}
				return true;
			}
		});

	}

	private void initMusicData(){
		musicsInfoList = SearchLocalMusic.queryLocalMusic(mActivity);
		musicListAdapter = new MusicListAdapter();
		music_total.setText(mActivity.getString(R.string.music_total,musicsInfoList.size()));
	}

	/**
	 * Tapping another row unmarks the old one, marks the new one and calls startTheMusic();
	 * tapping the marked row flips its mark between 1 and 2 and calls playPauseMusic() instead.
	 * Example: curItem 3 with mark 1, tap 3 gives mark 2; tap 5 gives row 3 mark 0, curItem 5,
	 * mark 1, startTheMusic(5).
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Marks a local song as chosen and hands the list over with the tapped index on every tap,
		// repeats included.
		MusicFragment.isLocalMusic = 1;
		musicFragment.addLocalMusic(position,musicsInfoList);
		if (curItem!=-1) {
			if (curItem!=position) {
				musicsInfoList.get(curItem).setIsRefreshUi(0);
			}else{
				if (musicsInfoList.get(curItem).getIsRefreshUi() == 1) {
					musicsInfoList.get(curItem).setIsRefreshUi(2);
				}else {
					musicsInfoList.get(curItem).setIsRefreshUi(1);
				}
				musicFragment.playPauseMusic();
			}
		}
		if (curItem!=position) {
			curItem = position;
			// A fresh row has mark 0 and becomes 1; a row already at 1 becomes 2.
			if (musicsInfoList.get(position).getIsRefreshUi() == 1) {
				musicsInfoList.get(position).setIsRefreshUi(2);
			}else {
				musicsInfoList.get(position).setIsRefreshUi(1);
			}
			musicFragment.startTheMusic(position);
		}
		musicListAdapter.notifyDataSetChanged();
	}
	
	@SuppressWarnings("deprecation")
	private void setPlayType(int type){
		if(type==1){
			music_img.setImageResource(R.drawable.music_lib);
			music_img_name.setText(R.string.music_liebiao);
		}else if(type==2){
			music_img.setImageResource(R.drawable.music_shunx);
			music_img_name.setText(R.string.music_shunxu);
		}else if(type==3){
			music_img.setImageResource(R.drawable.music_suiji);
			music_img_name.setText(R.string.music_suji);
		}else if(type==4){
			music_img.setImageResource(R.drawable.music_danqu);
			music_img_name.setText(R.string.music_danqu);
		}
	}
	
	public int getPlayType(){
		return playType;
	}
	
	/**
	 * Applies only when MusicFragment.isLocalMusic is 1; otherwise curItem and all marks stay as
	 * they are. PLAYING gives mark 1, PAUSE mark 2, any other state 0. position must be a valid
	 * index, since List.get() throws IndexOutOfBoundsException for -1 or an index past the end.
	 */
	public void markPlayState(int position,MusicState state){
		if(MusicFragment.isLocalMusic==1){
			curItem = position;
			switch (state) {
			case STATE_PLAYING:
				musicsInfoList.get(position).setIsRefreshUi(1);
				musicListAdapter.notifyDataSetChanged();
				break;
			case STATE_PAUSE:
				musicsInfoList.get(position).setIsRefreshUi(2);
				musicListAdapter.notifyDataSetChanged();
				break;

			default:
				musicsInfoList.get(position).setIsRefreshUi(0);
				musicListAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	

	/**
	 * Reads musicsInfoList on every call, so replacing, clearing or removing from it shows up
	 * after notifyDataSetChanged().
	 */
	private class MusicListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return musicsInfoList.size();
		}

		@Override
		public Object getItem(int i) {
			return musicsInfoList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@SuppressWarnings("deprecation")
		public View getView(final int position, View view,
				ViewGroup viewGroup) {
			final ViewItem item;

			// Inflates a row only when no recycled view is given and caches its child views in the
			// tag, so recycled rows skip findViewById().
			if (view == null) {
				LayoutInflater inflater = mActivity.getLayoutInflater();
				view = inflater.inflate(R.layout.list_item_local_music, null);
				item = new ViewItem();
				item.order = (TextView) view.findViewById(R.id.music_list_item_order);
				item.horn = (ImageView) view.findViewById(R.id.music_list_item_horn);
				item.name = (TextView) view.findViewById(R.id.music_list_item_name);
				item.music_unline = (TextView) view.findViewById(R.id.music_unline);
				item.singer = (TextView) view.findViewById(R.id.music_list_item_singer);
				item.state = (ImageView) view.findViewById(R.id.music_list_item_state);
				view.setTag(item);
			} else {
				item = (ViewItem) view.getTag();
			}

			if (item != null) {
				item.order.setText((position+1)+" ");
				item.name.setText(musicsInfoList.get(position).getName());
				item.singer.setText(musicsInfoList.get(position).getSinger());
				// Reset first because a recycled view may still show another row's state icon.
				item.state.setVisibility(View.GONE);
				item.state.setImageResource(R.drawable.music_guanbi);
			}
			
			// Mark 1 shows the pause icon and mark 2 the play icon; both hide the order number,
			// show the horn and use the selected colour.
			if (musicsInfoList.get(position).getIsRefreshUi() == 1) {
				item.order.setVisibility(View.INVISIBLE);
				item.horn.setVisibility(View.VISIBLE);
				item.name.setTextColor(mActivity.getResources().getColor(R.color.musicListSelected));
				item.music_unline.setTextColor(mActivity.getResources().getColor(R.color.musicListSelected));
				item.singer.setTextColor(mActivity.getResources().getColor(R.color.musicListSelected));
				item.state.setVisibility(View.VISIBLE);
				item.state.setImageResource(R.drawable.music_hint_pause);
			}else if (musicsInfoList.get(position).getIsRefreshUi() == 2){
				item.order.setVisibility(View.INVISIBLE);
				item.horn.setVisibility(View.VISIBLE);
				item.name.setTextColor(mActivity.getResources().getColor(R.color.musicListSelected));
				item.music_unline.setTextColor(mActivity.getResources().getColor(R.color.musicListSelected));
				item.singer.setTextColor(mActivity.getResources().getColor(R.color.musicListSelected));
				item.state.setVisibility(View.VISIBLE);
				item.state.setImageResource(R.drawable.music_list_play);
			}else {
				// Every branch sets visibility, colours and icon, so no recycled row keeps a
				// previous row's look.
				item.order.setVisibility(View.VISIBLE);
				item.horn.setVisibility(View.INVISIBLE);
				item.name.setTextColor(mActivity.getResources().getColor(R.color.colorblack));
				item.music_unline.setTextColor(mActivity.getResources().getColor(R.color.colormusic));
				item.singer.setTextColor(mActivity.getResources().getColor(R.color.colormusic));
				item.state.setVisibility(View.GONE);
				item.state.setImageResource(R.drawable.music_guanbi);
			}
			
			// A new listener on each bind captures this row's final position.
			item.state.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Example of the other cases: with curItem 2, removing row 5 keeps index 2;
					// with curItem -1, any removal falls in the curItem < position branch and
					// passes -1 on.
					musicsInfoList.remove(position);
					// Removal shifts later indexes down by one. Example: with curItem 5, removing
					// row 2 moves that song to index 4. Removing the current song pauses it and
					// leaves no song chosen, as Clear does.
					if (curItem>position) {
						musicFragment.addLocalMusic(curItem-1, musicsInfoList);
						curItem = curItem-1;
					}else if (curItem<position) {
						musicFragment.addLocalMusic(curItem, musicsInfoList);
					}else {
						if (coreService.getMusicPlayer().getMusicState() == MusicState.STATE_PLAYING) {
							musicFragment.playPauseMusic();
						}
						MusicFragment.isLocalMusic = 0;
						curItem = -1;
						musicFragment.addLocalMusic(-1, musicsInfoList);
					}
					
					music_total.setText(mActivity.getString(R.string.music_total,musicsInfoList.size()));
					musicListAdapter.notifyDataSetChanged();
				}
			});
			
			return view;
		}
	}

	private class ViewItem {
		TextView order;
		ImageView horn;
		TextView name;
		TextView music_unline;
		TextView singer;
		ImageView state;
	}
}
