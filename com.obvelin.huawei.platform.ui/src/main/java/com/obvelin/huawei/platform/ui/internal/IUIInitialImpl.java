package com.obvelin.huawei.platform.ui.internal;

import com.obvelin.huawei.platform.ui.PlatformUIActivator;

import ui.IUIInitial;

/**
 * The IUIInitial service of this plug-in: hands the window events on to the activator.
 */
public class IUIInitialImpl implements IUIInitial {

	public void preWindowOpen() {
		PlatformUIActivator.getDefault().preWindowOpen();
	}

	public void postWindowOpen() {
		PlatformUIActivator.getDefault().postWindowOpen();
	}
}
