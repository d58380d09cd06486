package com.obvelin.huawei.platform.core;

/**
 * Tells whether the licence check runs. It always does: no setting, file or date turns it off.
 */
public class StopLicenceCheck {

	public static boolean openCheck() {
		return true;
	}
}
