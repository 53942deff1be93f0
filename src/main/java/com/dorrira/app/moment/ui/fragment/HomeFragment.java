/*
 * Keeps one of three child pages in home_content, chosen by the tabs, and routes the title buttons
 * to the drawer, the camera screen and the light switch. The host serves as both IMainActivity and
 * ICoreService. The switch flips isOn locally: off writes an all-zero colour to every bulb, and on
 * asks the shown child page, if it implements ILightSwitchNotify, to resend its own setting.
 */
package com.dorrira.app.moment.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrira.app.moment.R;
import com.dorrira.app.moment.bluetooth.led.ILedManager;
import com.dorrira.app.moment.bluetooth.led.LedConst;
import com.dorrira.app.moment.camera.CameraActivity;
import com.dorrira.app.moment.service.ICoreService;
import com.dorrira.app.moment.ui.interfaces.ILightSwitchNotify;
import com.dorrira.app.moment.ui.interfaces.IMainActivity;
import com.dorrira.app.moment.util.DisplayUtils;

/**
 * The home page: a title bar with the drawer button, the colour, gradient and strobe tabs, the
 * camera button and the light switch, over the page of the chosen tab.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "HomeFragment";

    /**
     * Index i here is tab i and the argument of showPage. A new page needs its tab in initView and
     * a case in onClick.
     */
    private static final FragmentFactory.Tag[] PAGES = new FragmentFactory.Tag[]{
            FragmentFactory.Tag.HColorFragment,
            FragmentFactory.Tag.HGradientFragment,
            FragmentFactory.Tag.HStrobeFragment
    };

    private Context context = null;
    private IMainActivity mainActivity = null;
    private ICoreService coreService = null;
    private View contentView = null;
    private ImageView switchBtn = null;
    private TextView[] tabs = new TextView[PAGES.length];
    /**
     * Starts true and is never read from the bulbs, so the first tap always sends off.
     */
    private boolean isOn = true;

    @Override
    public void onAttach(Context context) {
        Log.i(TAG, "onAttach");
        super.onAttach(context);
        this.context = context;
        // Both casts throw ClassCastException unless the host implements both interfaces.
        mainActivity = (IMainActivity) context;
        coreService = (ICoreService) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        contentView = inflater.inflate(R.layout.fragment_home, null);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // initView relies on contentView, which onCreateView sets before this runs.
        initView();
    }

    private void initView() {
        RelativeLayout title = (RelativeLayout) contentView.findViewById(R.id.home_title);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(title.getLayoutParams());
        // Pushes the title bar below the status bar, as on the About screen.
        params.setMargins(0, DisplayUtils.getStatusBarHeight(context), 0, 0);
        title.setLayoutParams(params);

        contentView.findViewById(R.id.home_drawer_btn).setOnClickListener(this);
        contentView.findViewById(R.id.home_camera_btn).setOnClickListener(this);
        switchBtn = (ImageView) contentView.findViewById(R.id.home_switch_btn);
        switchBtn.setOnClickListener(this);
        tabs[0] = (TextView) contentView.findViewById(R.id.home_tab_color);
        tabs[1] = (TextView) contentView.findViewById(R.id.home_tab_gradient);
        tabs[2] = (TextView) contentView.findViewById(R.id.home_tab_strobe);
        for (TextView tab : tabs) {
            tab.setOnClickListener(this);
        }
        // Each new view starts on the colour tab.
        showPage(0);
    }

    private void showPage(int index) {
        // The child manager nests the page inside this fragment. The commit runs later on the main
        // thread, not at once.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.home_content, FragmentFactory.getInstance(PAGES[index]), PAGES[index].name())
                .commit();
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(getResources().getColor(i == index ? R.color.homeTabSelected : R.color.homeTab));
        }
    }

    /**
     * Off darkens every bulb; on lets the shown page send its colour or mode again.
     */
    private void switchLight() {
        isOn = !isOn;
        // The icon follows isOn, flipped just above, not the bulbs' actual state.
        switchBtn.setImageResource(isOn ? R.drawable.home_light_on : R.drawable.home_light_off);
        if (isOn) {
            // A page that doesn't implement ILightSwitchNotify gets no call, so nothing is sent
            // when the light is switched on while it is shown.
            Fragment page = getChildFragmentManager().findFragmentById(R.id.home_content);
            if (page instanceof ILightSwitchNotify) {
                ((ILightSwitchNotify) page).onStatus(true);
            }
        } else {
            // Without an LED manager no off command goes out, yet isOn and the icon have already
            // flipped.
            ILedManager ledManager = coreService.getLedManager();
            if (ledManager != null) {
                // Sends 56 00 00 00 00 F0 AA to every connected bulb.
                ledManager.setColorAndWarm(LedConst.ALL_DEVICES, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0xF0);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_drawer_btn:
                mainActivity.switchLeftDrawer();
                break;
            case R.id.home_camera_btn:
                startActivity(new Intent(context, CameraActivity.class));
                break;
            case R.id.home_switch_btn:
                switchLight();
                break;
            case R.id.home_tab_color:
                showPage(0);
                break;
            case R.id.home_tab_gradient:
                showPage(1);
                break;
            case R.id.home_tab_strobe:
                showPage(2);
                break;
            default:
                break;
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
