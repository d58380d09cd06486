package com.obvelin.huawei.platform.api;

/**
 * Holds the current device (a chip name, "" when none) and tells listeners when it is set.
 */
public interface IDeviceManager {
	String getCurrentDevice();

	void setCurrentDevice(String chipName);

	void addDeviceChangedListener(IDeviceChangedListener l);

	void removeDeviceChangedListener(IDeviceChangedListener l);
}
