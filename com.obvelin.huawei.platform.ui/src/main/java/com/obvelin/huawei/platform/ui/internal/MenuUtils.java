package com.obvelin.huawei.platform.ui.internal;

import com.obvelin.huawei.platform.api.IDeviceManager;
import com.obvelin.huawei.platform.api.chips.Chip;
import com.obvelin.huawei.platform.core.internal.DeviceManager;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Display;

/**
 * Builds the device menu: one radio entry per chip, the current one checked.
 */
public class MenuUtils {
	/** The menu last filled, rebuilt by refreshDeviceMenu. */
	private static MenuManager deviceMenu;

	private static IDeviceManager deviceManager;

	public static void fillDeviceList(MenuManager menu, final IDeviceManager dm) {
		deviceMenu= menu;
		deviceManager= dm;
		menu.removeAll();
		String current= dm.getCurrentDevice();
		for (final Chip chip : DeviceManager.getCurrentChips().getChips()) {
			Action action= new Action(chip.getName(), IAction.AS_RADIO_BUTTON) {
				public void run() {
					// Radio items also run when they are unchecked; only the chosen one sets the device.
					if (isChecked()) {
						dm.setCurrentDevice(chip.getName());
					}
				}
			};
			action.setChecked(chip.getName().equals(current));
			menu.add(action);
		}
		menu.update(true);
	}

	public static void refreshDeviceMenu() {
		if (deviceMenu == null) {
			return;
		}
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				fillDeviceList(deviceMenu, deviceManager);
			}
		});
	}
}
