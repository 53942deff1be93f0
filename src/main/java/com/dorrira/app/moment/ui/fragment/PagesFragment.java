/*
 * Hosts a three-page horizontal pager of child fragments: music at 0, home at 1 and sport at 2,
 * opening on page 1. Each page selection calls entry() on the selected child and exit() on the
 * others. It also tells the main activity that its own pager may scroll only while page 1 is
 * showing. onEntry replays the selection for the current page. onExit passes -1, so every child
 * exits and the activity's scroll flag is left unchanged.
 */
package com.dorrira.app.moment.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrira.app.moment.R;
import com.dorrira.app.moment.ui.adapter.HorizontalPagerAdapter;
import com.dorrira.app.moment.ui.interfaces.IMainActivity;
import com.dorrira.app.moment.ui.widget.HorizontalViewPager;

import java.util.ArrayList;
import java.util.List;

public class PagesFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    private static final String TAG = "PagesFragment";

    private View contentView = null;
    private HorizontalViewPager hViewPager = null;
    private HorizontalPagerAdapter adapter = null;
    private IMainActivity mainActivity = null;

    /**
     * List index equals pager position; onPageSelected relies on this to pick which child enters.
     */
    private List<Fragment> fragments = new ArrayList<Fragment>();

    @Override
    public void onAttach(Context context) {
        Log.i(TAG,"onAttach");
        super.onAttach(context);
        this.mainActivity = (IMainActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG,"onCreateView");
        contentView = inflater.inflate(R.layout.fragment_pages,null);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(TAG,"onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    private void initView() {
        hViewPager = (HorizontalViewPager) contentView.findViewById(R.id.horizontal_pager);

        // Reuses a page the child FragmentManager already holds under the adapter's tag for that
        // position, so a recreated pager does not get a second instance. The list is built anew
        // and the add order must match positions 0, 1, 2.
        fragments.clear();
        String tag = HorizontalPagerAdapter.makeFragmentName(R.id.horizontal_pager, 0);
        Fragment fragment = FragmentFactory.getFragmentByTag(getChildFragmentManager(), tag);
        if(fragment == null) {
            fragment = FragmentFactory.getInstance(FragmentFactory.Tag.MusicFragment);
        }
        fragments.add(fragment);

        tag = HorizontalPagerAdapter.makeFragmentName(R.id.horizontal_pager, 1);
        fragment = FragmentFactory.getFragmentByTag(getChildFragmentManager(), tag);
        if(fragment == null) {
            fragment = FragmentFactory.getInstance(FragmentFactory.Tag.HomeFragment);
        }
        fragments.add(fragment);

        tag=HorizontalPagerAdapter.makeFragmentName(R.id.horizontal_pager, 2);
        fragment = FragmentFactory.getFragmentByTag(getChildFragmentManager(), tag);
        if(fragment == null) {
            fragment = FragmentFactory.getInstance(FragmentFactory.Tag.SportFragment);
        }
        fragments.add(fragment);


        adapter = new HorizontalPagerAdapter(getChildFragmentManager(), fragments);
        // With three pages, keeping two off-screen pages on each side keeps all three child
        // fragments created.
        hViewPager.setOffscreenPageLimit(2);
        hViewPager.setAdapter(adapter);
        hViewPager.setOnPageChangeListener(this);
        hViewPager.setCurrentItem(1);
        // Matches the rule in onPageSelected for the initial page 1.
        mainActivity.canScrollVPager(true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int index) {
        for (int i = 0; i < fragments.size(); ++i) {
            // Every child must be a BaseFragment, otherwise this cast throws.
            BaseFragment fragment = (BaseFragment) fragments.get(i);
            if(fragment != null) {
                if(i == index) {
                    fragment.entry();
                } else {
                    fragment.exit();
                }
            }
        }
        // -1 comes from onExit and skips the scroll flag, so leaving this fragment does not change
        // whether the outer pager can scroll.
        if(index != -1){
            if(index == 1){
                mainActivity.canScrollVPager(true);
            } else {
                mainActivity.canScrollVPager(false);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onDestroy() {
        Log.i(TAG,"onDestroy");
        super.onDestroy();
    }

    @Override
    public void onEntry() {
        Log.i(TAG,"onEntry");
        if(hViewPager != null) {
            onPageSelected(hViewPager.getCurrentItem());
        }
    }

    @Override
    public void onExit() {
        Log.i(TAG,"onExit");
        onPageSelected(-1);
    }

    @Override
    public int getCurrentItem() {
        // Returns -1 before the view is created.
        return hViewPager != null ? hViewPager.getCurrentItem() : -1;
    }

    @Override
    public void setCurrentItem(int item) {
        if(hViewPager != null) {
            hViewPager.setCurrentItem(item);
        }
    }

}
