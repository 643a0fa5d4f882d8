/*
 * Callback interface for a device upgrade: it reports progress positions, a success signal, and
 * failure with one of the codes 41 to 49 declared here.
 */
package com.cylalix.device.delegate;

public interface UpgradeListener {

	void showProgress(int position);

	void upgradeFail(int errorCode);

	void upgradeDeviceSuccess();
	
	static final int SAVE_FILE_FAIL=41;
	static final int COMPARE_PN_FAIL=42;
	static final int COMPARE_HDVER_FAIL=43;
	static final int COMPARE_VERSION_FAIL=44;
	static final int DOWNLOAD_BACKUP_AREA_FAIL=45;
	static final int DEVICE_DOWNLOAD_FAIL=46;
	static final int CLEAR_APP_FAIL=47;
	static final int EXPERIMENTAL_FAIL=48;
	static final int EXCEPTION_FAIL=49;
}
