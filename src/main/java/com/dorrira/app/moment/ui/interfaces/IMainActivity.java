/*
 * Declares what a host activity offers its fragments: moving horizontal and vertical pagers,
 * toggling a left drawer, requesting permissions, allowing vertical scrolling and switching
 * devices by name.
 */
package com.dorrira.app.moment.ui.interfaces;

public interface IMainActivity {
	
	/**
	 * Request codes, one per permission, numbered 1 to 14 with no duplicates; pass one as the
	 * requestCode of reqPermission.
	 */
	public final static int PERMISSION_REQUEST_BLUETOOTH = 1;
	
	public final static int PERMISSION_REQUEST_BLUETOOTH_ADMIN = 2;
	
	public final static int PERMISSION_REQUEST_RECORD_AUDIO = 3;
	
	public final static int PERMISSION_REQUEST_ACCESS_COARSE_LOCATION = 4;
    
    public final static int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 5;
    
    public final static int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 6;
    
    public final static int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 7;
    
    public final static int PERMISSION_REQUEST_CAMERA = 8;
    
    public final static int PERMISSION_REQUEST_MOUNT_UNMOUNT_FILESYSTEMS = 9;
    
    public final static int PERMISSION_REQUEST_INTERNET = 10;
    
    public final static int PERMISSION_REQUEST_ACCESS_WIFI_STATE = 11;
    
    public final static int PERMISSION_REQUEST_CHANGE_WIFI_STATE = 12;
    
    public final static int PERMISSION_REQUEST_CHANGE_NETWORK_STATE = 13;
    
    public final static int PERMISSION_REQUEST_ACCESS_NETWORK_STATE = 14;
	
	/**
	 * SportFragment calls this with index 1 from its return button.
	 */
	public void setCurrentHPager(int index);
	
	public void setCurrentVPager(int index);
	
	public void switchLeftDrawer();
	
	public void reqPermission(String permission,int requestCode);
	
	public void canScrollVPager(boolean can);
	
	public void switchDevice(String name,boolean connect);
	
}
