/*
 * Shows either the first-start guide or the three vertical pages, and binds CoreService so that
 * fragments reach the LED manager, music player and GPS through it. Until the binding connects,
 * the three getters return null and switchDevice does nothing. Once it connects, a handler loop
 * refreshes the drawer's device list; the loop ends while coreService is null and is removed in
 * onDestroy. onPageSelected tells every page whether it is the one shown.
 */
package com.dorrira.app.moment.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dorrira.app.moment.R;
import com.dorrira.app.moment.bluetooth.led.ILedManager;
import com.dorrira.app.moment.gps.IGps;
import com.dorrira.app.moment.music.IMusicPlayer;
import com.dorrira.app.moment.service.CoreService;
import com.dorrira.app.moment.service.ICoreService;
import com.dorrira.app.moment.ui.adapter.HorizontalPagerAdapter;
import com.dorrira.app.moment.ui.fragment.BaseFragment;
import com.dorrira.app.moment.ui.fragment.DrawerFragment;
import com.dorrira.app.moment.ui.fragment.FragmentFactory;
import com.dorrira.app.moment.ui.fragment.PagesFragment;
import com.dorrira.app.moment.ui.interfaces.IMainActivity;
import com.dorrira.app.moment.ui.widget.VerticalViewPager;
import com.dorrira.app.moment.util.MyConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher: the guide on the first start, then the scene, pages and micro pages one above
 * the other, with the device drawer on the left. It binds CoreService and hands it on to the
 * fragments.
 */
public class MainActivity extends FragmentActivity
        implements IMainActivity, ICoreService, ViewPager.OnPageChangeListener {

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; every use checks it.
     */
    private CoreService coreService = null;
    private DrawerLayout drawerLayout = null;
    private VerticalViewPager vPager = null;
    private DrawerFragment drawerFragment = null;
    private PagesFragment pagesFragment = null;
    private List<Fragment> pages = new ArrayList<>();
    /**
     * Created on the main thread, so devicesRun runs there too.
     */
    private Handler handler = new Handler();

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast needs the service to run in this process and hand back its MyBinder.
            coreService = ((CoreService.MyBinder) iBinder).getService();
            coreService.setMainActivity(MainActivity.this);
            handler.post(devicesRun);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            coreService = null;
        }
    };

    // Hands the service's device list to the drawer once a second.
    private Runnable devicesRun = new Runnable() {
        @Override
        public void run() {
            // The loop reposts itself only while the service is bound. After a disconnect it ends,
            // and a new connection starts it again.
            if (coreService != null) {
                drawerFragment.notifyDeviceListUpdate(coreService.getDevicesInfo());
                handler.postDelayed(devicesRun, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer);
        vPager = (VerticalViewPager) findViewById(R.id.main_vertical_pager);
        // The drawer is added on every start, with or without the guide.
        drawerFragment = (DrawerFragment) FragmentFactory.getInstance(FragmentFactory.Tag.DrawerFragment);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_left_drawer, drawerFragment).commit();

        // The pages are built only once the guide is done; until then vPager has no adapter and
        // pagesFragment is null.
        if (MyConfig.isGuideShown(this)) {
            initPages();
        } else {
            ViewPager guidePager = (ViewPager) findViewById(R.id.main_guide_pager);
            guidePager.setVisibility(View.VISIBLE);
            guidePager.setAdapter(new HorizontalPagerAdapter(getSupportFragmentManager(), Arrays.asList(
                    FragmentFactory.getInstance(FragmentFactory.Tag.Guide1Fragment),
                    FragmentFactory.getInstance(FragmentFactory.Tag.GuideEndFragment))));
        }

        // BIND_AUTO_CREATE creates the service if it isn't running. The connection arrives later
        // on the main thread, after onCreate has returned.
        bindService(new Intent(this, CoreService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Scene at 0, pages at 1 (where the app starts) and micro at 2.
     */
    private void initPages() {
        pagesFragment = (PagesFragment) FragmentFactory.getInstance(FragmentFactory.Tag.PagesFragment);
        pages.add(FragmentFactory.getInstance(FragmentFactory.Tag.SceneFragment));
        pages.add(pagesFragment);
        pages.add(FragmentFactory.getInstance(FragmentFactory.Tag.MicroFragment));
        // With three pages, a limit of two keeps all of them alive wherever the pager stands, so
        // swiping never destroys a page.
        vPager.setOffscreenPageLimit(2);
        vPager.setAdapter(new HorizontalPagerAdapter(getSupportFragmentManager(), pages));
        vPager.addOnPageChangeListener(this);
        vPager.setCurrentItem(1);
    }

    /**
     * Leaves the guide for the pages; later starts go straight in.
     */
    public void enter() {
        // The flag is saved first, so later starts skip the guide.
        MyConfig.setGuideShown(this);
        findViewById(R.id.main_guide_pager).setVisibility(View.GONE);
        initPages();
    }

    @Override
    protected void onDestroy() {
        // unbindService does not call onServiceDisconnected, so coreService stays set and the loop
        // would keep reposting; it is removed before unbinding.
        handler.removeCallbacks(devicesRun);
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int index) {
        // Every page must extend BaseFragment. The chosen page gets entry and every other page
        // gets exit, even one that had already left. Example: moving to 2 calls exit on 0 and 1
        // and entry on 2.
        for (int i = 0; i < pages.size(); i++) {
            BaseFragment fragment = (BaseFragment) pages.get(i);
            if (i == index) {
                fragment.entry();
            } else {
                fragment.exit();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void setCurrentHPager(int index) {
        // Needs initPages to have run, since pagesFragment is null while the guide shows.
        pagesFragment.setCurrentItem(index);
    }

    @Override
    public void setCurrentVPager(int index) {
        vPager.setCurrentItem(index);
    }

    @Override
    public void switchLeftDrawer() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    @Override
    public void reqPermission(String permission, int requestCode) {
        // Below Android M, permissions come with the install, so nothing is asked; a permission
        // already granted is not asked again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, requestCode);
        }
    }

    @Override
    public void canScrollVPager(boolean can) {
        vPager.setCanScroll(can);
    }

    @Override
    public void switchDevice(String name, boolean connect) {
        // Requests made before the service connects are dropped, not queued.
        if (coreService != null) {
            coreService.switchDevice(name, connect);
        }
    }

    @Override
    public IMusicPlayer getMusicPlayer() {
        // Returns null until the service is bound; callers check for null, as HStrobeFragment
        // does.
        return coreService == null ? null : coreService.getMusicPlayer();
    }

    @Override
    public ILedManager getLedManager() {
        return coreService == null ? null : coreService.getLedManager();
    }

    @Override
    public IGps getGps() {
        return coreService == null ? null : coreService.getGps();
    }
}
