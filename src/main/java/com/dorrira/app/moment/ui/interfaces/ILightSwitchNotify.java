/*
 * Callback that receives an on or off status as a boolean.
 */
package com.dorrira.app.moment.ui.interfaces;

public interface ILightSwitchNotify {

	public void onStatus(boolean isOn);
	
}
