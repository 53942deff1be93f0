/*
 * Lists four holiday scenes as banner rows; tapping a row opens SceneActivity with that scene's
 * SceneInfo. Each banner is decoded once per row position and cached in bmpMap, so recycled row
 * views reuse it. The cached banners and the background bitmap are recycled in onDestroy. onEntry,
 * onExit and the scroll listener only log.
 */
package com.dorrira.app.moment.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dorrira.app.moment.R;
import com.dorrira.app.moment.scene.Color;
import com.dorrira.app.moment.scene.SceneInfo;
import com.dorrira.app.moment.ui.SceneActivity;
import com.dorrira.app.moment.ui.interfaces.IMainActivity;
import com.dorrira.app.moment.util.DisplayUtils;
import com.dorrira.app.moment.util.MyBitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SceneFragment extends BaseFragment implements AdapterView.OnItemClickListener,View.OnClickListener {

    private static final String TAG = "SceneFragment";

    private Context context = null;
    private IMainActivity mainActivity = null;
    private View contentView = null;

    private Bitmap bgBmp = null;

    private SceneListAdapter sceneListAdapter = null;
    private List<SceneInfo> scenesInfo = new ArrayList<>();
    /**
     * Keyed by the row position as a string, holding one decoded banner per row; 5 is only the
     * initial capacity.
     */
    private HashMap<String,Bitmap> bmpMap = new HashMap<>(5);

    @Override
    public void onAttach(Context context) {
        Log.i(TAG,"onAttach");
        super.onAttach(context);
        this.context = context;
        this.mainActivity = (IMainActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG,"onCreateView");
        contentView = inflater.inflate(R.layout.fragment_scene,null);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(TAG,"onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    private void initView() {
        RelativeLayout rootLayout = (RelativeLayout) contentView.findViewById(R.id.scene_root);
        // Kept in a field so onDestroy can recycle it.
        bgBmp = MyBitmap.decode(context, R.drawable.scene_bg);
        rootLayout.setBackground(new BitmapDrawable(bgBmp));

        RelativeLayout sceneTitle = (RelativeLayout)contentView.findViewById(R.id.scene_title);
        // Copies the title's params and adds a top margin equal to the status bar height.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sceneTitle.getLayoutParams());
        params.setMargins(0, DisplayUtils.getStatusBarHeight(context),0,0);
        sceneTitle.setLayoutParams(params);

        LinearLayout returnBtn = (LinearLayout)contentView.findViewById(R.id.scene_return_btn);
        returnBtn.setOnClickListener(this);

        ListView sceneList = (ListView) contentView.findViewById(R.id.scene_list);
        // Must run before setAdapter, because it is what creates sceneListAdapter.
        initScenesData();
        sceneList.setAdapter(sceneListAdapter);
        sceneList.setOnItemClickListener(this);
        sceneList.setOnScrollListener(scrollListener);
    }

    private void initScenesData() {
        // Row i is the palette handed to the i-th scene added below, so rows and adds must stay in
        // the same order.
        Color[][] colors = new Color[][]{
                new Color[]{
                        new Color(0xFF, 0xff, 0x00, 0x00),
                        new Color(0xFF, 0x00, 0xff, 0x00),
                        new Color(0xFF, 0x00, 0x00, 0xff),
                        new Color(0xFF, 0x00, 0x00, 0x00),
                        new Color(0xFF, 0xff, 0xff, 0xff),
                },
                new Color[]{
                        new Color(0xFF, 0xC2, 0x45, 0xC6),
                        new Color(0xFF, 0x39, 0x61, 0xB4),
                        new Color(0xFF, 0xeb, 0xe9, 0xd6),
                        new Color(0xFF, 0x33, 0xa0, 0x96),
                        new Color(0xFF, 0x22, 0x9b, 0xda),
                        new Color(0xFF, 0x22, 0x71, 0xE7),
                        new Color(0xFF, 0xae, 0x63, 0xf1)
                },
                new Color[]{
                        new Color(0xff, 0xb4, 0x17, 0x30),
                        new Color(0xff, 0x79, 0x33, 0x11),
                        new Color(0xff, 0x92, 0x91, 0x19),
                        new Color(0xff, 0x04, 0x76, 0x10),
                        new Color(0xff, 0x0b, 0x80, 0x9a),
                        new Color(0xff, 0x06, 0x59, 0xbe),
                        new Color(0xff, 0xa5, 0x0d, 0xad)},
                new Color[]{
                        new Color(0xFF, 0x92, 0x1a, 0x74),
                        new Color(0xFF, 0x41, 0x0e, 0x60),
                        new Color(0xff, 0x5d, 0x83, 0xc9),
                        new Color(0xff, 0x35, 0x86, 0x1f),
                        new Color(0xFF, 0x7c, 0x7a, 0x27),
                        new Color(0xFF, 0xd3, 0x9e, 0x91),
                        new Color(0xFF, 0xb2, 0x59, 0xad),
                }};
        // A recreated view lists the same four scenes again.
        scenesInfo.clear();
        // Only this scene passes a second drawable; the other three pass 0 in that slot. Its sixth
        // argument is 3 * 1000 = 3000, against 300 for the others.
        scenesInfo.add(new SceneInfo(R.drawable.scene_halloween_banner, R.drawable.scene_halloween_bg, R.string.halloween, R.raw.music_halloween, colors[0], 3 * 1000, R.layout.scene_halloween));
        scenesInfo.add(new SceneInfo(R.drawable.christmas_banner, 0, R.string.christmas, R.raw.music_christmas, colors[1], 300, R.layout.scene_christmas));
        scenesInfo.add(new SceneInfo(R.drawable.new_year_banner, 0, R.string.happy_new_year, R.raw.music_happy_new_year, colors[2], 300, R.layout.scene_new_year));
        scenesInfo.add(new SceneInfo(R.drawable.valentine_day_banner, 0, R.string.valentine_day, R.raw.music_valentine_day, colors[3], 300, R.layout.scene_valentine_day));

        // The adapter reads scenesInfo directly, so its count always follows the list.
        sceneListAdapter = new SceneListAdapter();

    }

    @Override
    public void onDestroy() {
        Log.i(TAG,"onDestroy");
        super.onDestroy();
        // Each cached banner is recycled and then the map is cleared, so no recycled bitmap is
        // left behind in it.
        for (String key : bmpMap.keySet()) {
            Bitmap bmp = bmpMap.get(key);
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
        bmpMap.clear();
        if (bgBmp != null && !bgBmp.isRecycled()) {
            bgBmp.recycle();
            bgBmp = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scene_return_btn:
                mainActivity.setCurrentVPager(1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has no headers, so position indexes scenesInfo directly. putExtra accepts
        // SceneInfo only because it is Serializable or Parcelable.
        Intent intent = new Intent(context, SceneActivity.class);
        intent.putExtra("sceneInfo",scenesInfo.get(position));
        startActivity(intent);
    }

    @Override
    public void onEntry() {
        Log.i(TAG,"onEntry");
    }

    @Override
    public void onExit() {
        Log.i(TAG,"onExit");
    }


    /**
     * Assigned at field initialisation, so it already exists when initView attaches it.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            Log.i(TAG, "onScrollStateChanged scrollState: " + scrollState);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            Log.i(TAG, "onScroll firstVisibleItem: " + firstVisibleItem + ", visibleItemCount: " + visibleItemCount + ", totalItemCount: " + totalItemCount);
        }

    };

    private class SceneListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return scenesInfo.size();
        }

        @Override
        public Object getItem(int position) {
            return scenesInfo.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Holder pattern: a new row is inflated only when there is no convertView; otherwise the
         * holder is read back from the tag. If the fragment is detached, getActivity() is null,
         * nothing is inflated and null is returned. Example: row 2 decodes its banner on first
         * display under key "2", and scrolling it back later reuses that cached bitmap instead of
         * decoding again.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewItem viewItem = null;
            if (convertView == null) {
                Activity activity = getActivity();
                if (activity != null) {
                    convertView = activity.getLayoutInflater().inflate(R.layout.list_item_scene, null);
                    viewItem = new ViewItem();
                    viewItem.imageView = (ImageView) convertView.findViewById(R.id.scene_list_item_Img);
                    convertView.setTag(viewItem);
                }
            } else {
                viewItem = (ViewItem) convertView.getTag();
            }
            if (viewItem != null) {
                String key = String.valueOf(position);
                Bitmap bmp = bmpMap.get(key);
                if (bmp == null) {
                    bmp = MyBitmap.decode(context, scenesInfo.get(position).getBannerImgId());
                    bmpMap.put(key, bmp);
                }
                viewItem.imageView.setImageBitmap(bmpMap.get(key));
            }
            return convertView;
        }


        /**
         * Holds the row's image view so getView skips findViewById on recycled rows.
         */
        private class ViewItem {
            public ImageView imageView;
        }

    }


}
