/*
 * Drawer panel that shows the device list and lets the user choose which devices to connect. The
 * host activity has to implement IMainActivity; it pushes device lists in through
 * notifyDeviceListUpdate. DeviceListAdapter merges each list into its own copy by name and reports
 * whether anything changed; only then is the list redrawn and resized to at most three rows high.
 * Tapping a connected device removes it from MyConfig and asks the host to disconnect it. Tapping
 * any other device adds it and asks the host to connect it. Two more items open the usage guide
 * page and the about page.
 */
package com.dorrira.app.moment.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrira.app.moment.R;
import com.dorrira.app.moment.ui.AboutActivity;
import com.dorrira.app.moment.ui.ConductActivity;
import com.dorrira.app.moment.ui.interfaces.IMainActivity;
import com.dorrira.app.moment.ui.model.DeviceInfo;
import com.dorrira.app.moment.util.DisplayUtils;
import com.dorrira.app.moment.util.MyConfig;

import java.util.ArrayList;
import java.util.List;

// 抽屉Fragment, 显示设备列表, 选择需要连接的设备, 点击打开使用说明和关于页面
public class DrawerFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = "DrawerFragment";

    private Context context = null;

    private IMainActivity mainActivity = null;
    // 布局
    private View contentView = null;
    private ListView listView = null;

    private DeviceListAdapter adapter = new DeviceListAdapter();

    @Override public void onAttach(Context context) {
        Log.i(TAG, "onAttach");
        super.onAttach(context);
        this.context = context;
        // This cast throws a ClassCastException if the host activity does not implement
        // IMainActivity.
        mainActivity = (IMainActivity)context;
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        // The view is inflated with no parent, so the layout_* attributes on the XML root are not
        // applied.
        contentView = inflater.inflate(R.layout.fragment_drawer, null);
        return contentView;
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        // initView needs both contentView from onCreateView and context from onAttach, and both
        // are set by this point.
        initView();
    }

    private void initView() {
        RelativeLayout layout = (RelativeLayout) contentView.findViewById(R.id.drawer_icon_item);
        // The existing params are copied so the item keeps its size; only a top margin the height
        // of the status bar is added.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layout.getLayoutParams());
        params.setMargins(0, DisplayUtils.getStatusBarHeight(context), 0, 0);
        layout.setLayoutParams(params);

        listView = (ListView)contentView.findViewById(R.id.drawer_my_device_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        contentView.findViewById(R.id.drawer_about).setOnClickListener(this);

        contentView.findViewById(R.id.drawer_conduct_item).setOnClickListener(this);
    }

    @Override public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    public void notifyDeviceListUpdate(List<DeviceInfo> deviceList) {
        // Nothing is resized or redrawn unless the merge found a change, so the same list can be
        // pushed again at little cost. listView must already exist, which means onViewCreated has
        // to have run.
        if (adapter.setDeviceList(deviceList)) {
            Log.i(TAG, "notifyDeviceListUpdate");
            // 调整listView的大小, 并更新显示
            resetListViewSize();
            adapter.notifyDataSetChanged();
        }
    }

    // 重新设置ListView的大小
    private void resetListViewSize () {
        // Example: with a row height of 48 px, 5 devices give 144 px (a scrolling list), 2 give 96
        // px and 0 give 0.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // 最多显示三个的高度, 超过三个允许显示滚动条
        if (adapter.deviceList.size() > 3) {
            params.height = this.getResources().getDimensionPixelSize(R.dimen.drawer_item_height) * 3;
        } else {
            params.height = this.getResources().getDimensionPixelSize(R.dimen.drawer_item_height) * adapter.deviceList.size();
        }
        listView.setLayoutParams(params);
    }

    // listView item被点击时
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view != null) {
            DeviceListAdapter.ViewItem item = (DeviceListAdapter.ViewItem)view.getTag();
            if (item != null) {
                DeviceInfo deviceInfo = adapter.deviceList.get(position);
                // A connected device is forgotten and disconnected; a device in any other state,
                // including a forbidden one, is saved and connected. Only the row's text color is
                // changed here; getView works it out again from the state when it next draws the
                // row.
                if (deviceInfo.getState() == DeviceInfo.State.STATE_CONNECTED) {
                    MyConfig.delDevice(context, deviceInfo.getName());
                    mainActivity.switchDevice(deviceInfo.getName(), false);
                    // 设置状态为不选灯(不连接)
                    item.nameTxt.setTextColor(getResources().getColor(R.color.drawerForbidDeviceName));
                } else {
                    MyConfig.addDevice(context, deviceInfo.getName());
                    mainActivity.switchDevice(deviceInfo.getName(), true);
                    // 设置状态为选灯(连接)
                    item.nameTxt.setTextColor(getResources().getColor(R.color.drawerDeviceName));
                    // 删除掉正好不连接不扫描的设备
                    if (deviceInfo.getState() == DeviceInfo.State.STATE_FORBID_CONNECT_AND_NOT_SCAN) {
                        // The row is removed only from this local copy; the next setDeviceList
                        // adds it back if the incoming list still holds that name.
                        adapter.deviceList.remove(position);
                        // 调整listView的大小, 并更新显示
                        resetListViewSize();
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.drawer_conduct_item :
                startActivity(new Intent(context, ConductActivity.class));
                break;
            case R.id.drawer_about :
                startActivity(new Intent(context, AboutActivity.class));
                break;
            default :
                break;
        }
    }

    @Override public void onEntry() {
        Log.i(TAG, "onEntry");
    }

    @Override public void onExit() {
        Log.i(TAG, "onExit");
    }

    private class DeviceListAdapter extends BaseAdapter {
        // 设备列表保存
        private List<DeviceInfo> deviceList = new ArrayList<>();

        // 根据传进来的新设备列表, 更改保存的设备列表
        boolean setDeviceList(List<DeviceInfo> deviceList) {
            // Two passes. The first drops stored devices whose names are not in the new list. The
            // second updates the state of matching devices and appends new ones. Example: stored
            // [A connected, B] and incoming [B connected, C] give [B connected, C] and return
            // true. A null name never matches, so such an entry is added again each time and
            // dropped on the next call. A name repeated in the incoming list ends up as only one
            // entry.
            boolean isChange = false;
            // delete device
            // 把传进来的设备和保存的设备进行匹配, 如果传进来的没有这个设备, 则从列表删除
            for (int i = 0; i < this.deviceList.size(); i++) {
                DeviceInfo myItem = this.deviceList.get(i);
                int j = 0;
                for (j = 0; j < deviceList.size(); j++) {
                    DeviceInfo deviceInfo = deviceList.get(j);
                    if (myItem.getName() != null && myItem.getName().equals(deviceInfo.getName())) {
                        break;
                    }
                }
                if (j >= deviceList.size()) {
                    this.deviceList.remove(i);
                    // Stepping i back makes up for remove(i) moving the next element into slot i,
                    // so no element is skipped.
                    i--;
                    isChange = true;
                }
            }
            // add-device
            // 传进来的列表里有新设备则加入, 已有设备则同步状态
            for (int i = 0; i < deviceList.size(); i++) {
                DeviceInfo deviceInfo = deviceList.get(i);
                int j = 0;
                for (j = 0; j < this.deviceList.size(); j++) {
                    DeviceInfo myItem = this.deviceList.get(j);
                    if (deviceInfo.getName() != null && deviceInfo.getName().equals(myItem.getName())) {
                        if (deviceInfo.getState() != myItem.getState()) {
                            myItem.setState(deviceInfo.getState());
                            isChange = true;
                        }
                        break;
                    }
                }
                // The inner loop ran to the end without a match, so this is a new device and a
                // copy of it is appended.
                if (j >= this.deviceList.size()) {
                    this.deviceList.add(new DeviceInfo(deviceInfo.getName(), deviceInfo.getState()));
                    isChange = true;
                }
            }

            return isChange;
        }

        @Override public int getCount() {
            return deviceList == null ? 0 : deviceList.size();
        }

        @Override public Object getItem(int i) {
            return deviceList == null ? null : deviceList.get(i);
        }

        @Override public long getItemId(int i) {
            return i;
        }

        /**
         * This is the view-holder pattern: recycled rows bring their ViewItem with them as the
         * tag. A new row is inflated only while the fragment is attached to an activity.
         */
        @Override public View getView(int i, View view, ViewGroup viewGroup) {
            ViewItem item = null;
            if (view == null) {
                Activity activity = DrawerFragment.this.getActivity();
                if (activity != null) {
                    view = activity.getLayoutInflater().inflate(R.layout.list_item_device, null);
                    item = new ViewItem();
                    item.nameTxt = (TextView)view.findViewById(R.id.device_list_item_name);
                    item.stateImg = (ImageView)view.findViewById(R.id.device_list_item_state);
                    view.setTag(item);
                }
            } else {
                item = (ViewItem)view.getTag();
            }
            if (item != null) {
                item.nameTxt.setText(deviceList.get(i).getName());
                // Both forbidden states are drawn in the forbidden color, and the state icon is
                // shown only for a connected device.
                if (deviceList.get(i).getState() == DeviceInfo.State.STATE_FORBID_CONNECT || deviceList.get(i).getState() == DeviceInfo.State.STATE_FORBID_CONNECT_AND_NOT_SCAN) {
                    item.nameTxt.setTextColor(DrawerFragment.this.getResources().getColor(R.color.drawerForbidDeviceName));
                } else {
                    item.nameTxt.setTextColor(DrawerFragment.this.getResources().getColor(R.color.drawerDeviceName));
                }
                if (deviceList.get(i).getState() == DeviceInfo.State.STATE_CONNECTED) {
                    item.stateImg.setVisibility(View.VISIBLE);
                } else {
                    item.stateImg.setVisibility(View.INVISIBLE);
                }
            }
            return view;
        }

        /**
         * Holds a row's child views so that getView does not look them up again on each bind.
         */
        private class ViewItem {
            private TextView nameTxt;
            private ImageView stateImg;
        }
    }
}
