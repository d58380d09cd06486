/*
 * Fills a submenu, found by id in the menu being shown, with one action for each installed tool
 * that is enabled, suits the current device and declares at least one perspective; each action
 * opens that perspective on the right. The constructor registers for device changes, and a change
 * reruns the fill against the last menu shown, so nothing is rebuilt until the menu has been shown
 * once.
 */
package com.obvelin.huawei.platform.ui.internal;

import com.obvelin.huawei.platform.api.IDeviceChangedListener;
import com.obvelin.huawei.platform.api.IDeviceManager;
import com.obvelin.huawei.platform.api.chips.Chip;
import com.obvelin.huawei.platform.core.IToolManager;
import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.core.ToolDescriptor;
import com.obvelin.huawei.platform.core.internal.DeviceManager;
import com.obvelin.huawei.platform.ui.Messages;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class ToolMenuBuilder implements IMenuListener, IDeviceChangedListener {
	private String subMenuManagerID;
	private IMenuManager menuManager;

	public ToolMenuBuilder(String subMenuManagerID) {
		this.subMenuManagerID = subMenuManagerID;
		DeviceManager.getInstance().addDeviceChangedListener(this);
	}

	public void menuAboutToShow(IMenuManager manager) {
		this.menuManager = manager;
		// The submenu is cleared and rebuilt on every show, and the item found under this id must
		// be a MenuManager.
		MenuManager allToolsMenu = (MenuManager) manager.find(subMenuManagerID);
		allToolsMenu.removeAll();
		IDeviceManager dm = DeviceManager.getInstance();
		String currentDevice = dm.getCurrentDevice();
		Map<String, IExtension> reg = PerspectiveUtil.loadPerspectiveRegistry();

		IToolManager m = PlatformCoreActivator.getDefault().getToolManager();
		List<IInstallableUnit> installIUs = m.getInstalledToolIUs();
		List<ToolDescriptor> installTools = m.collectFeatureTools(installIUs);
		for (final ToolDescriptor t : installTools) {
			if (!BundleUtils.isToolEnabled(t) || !BundleUtils.suitableForChip(t, currentDevice)) {
				continue;
			}
			List<String> ids = PerspectiveUtil.finPerspectiveDeclareIds(t, reg);
			if (ids.size() == 0) {
				continue;
			}
			// Only the first declared perspective id is used.
			final String id = ids.get(0);
			Action action = new Action(t.getName()) {
				public void run() {
					try {
						PerspectiveUtil.openPerspectiveOnTheRight(id);
					} catch (Exception e) {
						// A failure to open is shown as an error dialog with the id appended to
						// the message.
						MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.ToolMenuBuilder_0, Messages.ToolMenuBuilder_1 + id);
					}
				}
			};
			// The enabled state is read when the menu is built and refreshed only on the next show
			// or device change.
			action.setEnabled(PlatformStateControlUtils.isPlatformEnabled());
			allToolsMenu.add(action);
		}
	}

	public void deviceChanged(Chip device) {
		// menuManager stays null until the menu has been shown once.
		if (menuManager != null) {
			menuAboutToShow(menuManager);
		}
	}

}
