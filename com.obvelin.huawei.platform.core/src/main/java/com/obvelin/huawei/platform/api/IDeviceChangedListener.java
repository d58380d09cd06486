package com.obvelin.huawei.platform.api;

import com.obvelin.huawei.platform.api.chips.Chip;

/**
 * Hears of a change of the current device. The chip is null when the current device is not in the
 * chip list.
 */
public interface IDeviceChangedListener {
	void deviceChanged(Chip device);
}
