/*
 * Receives firmware upgrade callbacks for a DeviceApi, logging each progress percentage under that
 * api's log tag; the success and failure callbacks do nothing.
 */
package com.cylalix.tymposapi;

import android.util.Log;

import com.cylalix.device.delegate.UpgradeListener;

class DeviceUpgradeListener implements UpgradeListener{
	final DeviceApi deviceApi;

	DeviceUpgradeListener(DeviceApi deviceApi){
		this.deviceApi = deviceApi;
	}

	@Override
	public void showProgress(int percent)
	{
		Log.d(deviceApi.logTag, "progress is " + percent);
	}

	@Override
	public void upgradeDeviceSuccess()
	{

	}

	@Override
	public void upgradeFail(int errorCode)
	{

	}


}
