/*
 * Rebuilds the tool_entry toolbar of the active workbench window whenever the current device
 * changes. deviceChanged clears the toolbar, adds a button for the main platform perspective
 * first, then adds one for each other declared perspective whose plugin belongs to an installed
 * tool suited to the new chip. Perspectives of unsuited tools are closed, and if one of them is
 * active the window switches to the main perspective first. init registers the shared INSTANCE as
 * a device listener, so nothing is rebuilt before init is called.
 */
package com.obvelin.huawei.platform.ui.internal;

import com.obvelin.huawei.platform.api.IDeviceChangedListener;
import com.obvelin.huawei.platform.api.chips.Chip;
import com.obvelin.huawei.platform.core.IToolManager;
import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.core.ToolDescriptor;
import com.obvelin.huawei.platform.core.internal.DeviceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.internal.registry.PerspectiveDescriptor;

public class ToolEntryBarManager implements IDeviceChangedListener {

	/**
	 * Single shared instance; the constructor is private.
	 */
	public static final ToolEntryBarManager INSTANCE = new ToolEntryBarManager();

	private ToolEntryBarManager() {
	}

	/**
	 * Scans the installed tools and platform units and returns the first whose plugin id list
	 * contains pluginID, or null if none match. The list is collected again on each call, so
	 * deviceChanged pays that cost once per perspective.
	 */
	private ToolDescriptor findToolByPerspectivePluginID(String pluginID) {
		IToolManager m = PlatformCoreActivator.getDefault().getToolManager();
		List<ToolDescriptor> installTools = m.collectFeatureToolsAndPlatform(m.getInstalledToolAndPlatformIUs());
		if (installTools != null && installTools.size() > 0) {
			for (int i = 0; i < installTools.size(); i++) {
				ToolDescriptor toolDescriptor = installTools.get(i);
				String[] pluginIds = toolDescriptor.getPluginIds();
				List<String> list = Arrays.asList(pluginIds);
				if (list.contains(pluginID)) {
					return toolDescriptor;
				}
			}
		} else {
			return null;
		}
		return null;
	}

	public void init() {
		DeviceManager.getInstance().addDeviceChangedListener(this);
	}

	public void deviceChanged(Chip device) {
		/** Find out the toolbar. */
		IToolBarManager toolbar = null;

		// The window is cast to the internal WorkbenchWindow to reach its cool bar items; if no
		// toolbar item has the id tool_entry, the method returns without changing anything.
		WorkbenchWindow window = (WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IContributionItem[] items = window.getCoolBarManager2().getItems();
		for (IContributionItem item : items) {
			if (item instanceof ToolBarContributionItem) {
				ToolBarContributionItem tbci = (ToolBarContributionItem) item;
				if (tbci.getId().equals("tool_entry")) { //$NON-NLS-1$
					toolbar = tbci.getToolBarManager();
					break;
				}
			}
		}
		if (toolbar == null) {
			return;
		}
		// Clearing first means the buttons reflect only the latest device.
		toolbar.removeAll();

		// Collects every perspective id declared in the extension registry except the main one,
		// which is added separately so it always comes first on the bar.
		ArrayList<String> perspectivesIds = new ArrayList<String>();
		IExtensionRegistry extReg = Platform.getExtensionRegistry();
		IExtensionPoint ep = extReg.getExtensionPoint("org.eclipse.ui.perspectives"); //$NON-NLS-1$
		IExtension[] extensions = ep.getExtensions();

		for (IExtension extension : extensions) {
			IConfigurationElement[] configurationElements = extension.getConfigurationElements();

			for (IConfigurationElement element : configurationElements) {
				String perspectiveID = element.getAttribute("id"); //$NON-NLS-1$
				if (!perspectiveID.equals("com.obvelin.huawei.platform.ui.Perspective")) { //$NON-NLS-1$
					perspectivesIds.add(perspectiveID);
				}
			}
		}

		// A null device becomes an empty name, which is what suitableForChip then receives.
		String currentDevice = device == null ? "" : device.getName();
		IPerspectiveRegistry persReg = PlatformUI.getWorkbench().getPerspectiveRegistry();
		PerspectiveDescriptor perspective = (PerspectiveDescriptor) persReg.findPerspectiveWithId("com.obvelin.huawei.platform.ui.Perspective"); //$NON-NLS-1$
		ToolEntryAction action = new ToolEntryAction(perspective.getLabel(), perspective);
		// If the main perspective has no image, the method returns here, leaving the toolbar empty
		// and never calling update.
		if (!action.init()) {
			return;
		}
		ActionContributionItem tbci = new ActionContributionItem(action);
		// MODE_FORCE_TEXT shows the label next to the image.
		tbci.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		toolbar.add(tbci);

		for (String perspectiveID : perspectivesIds) {
			// Declared ids that the perspective registry does not know are skipped.
			perspective = (PerspectiveDescriptor) persReg.findPerspectiveWithId(perspectiveID);
			if (perspective != null) {
				ToolDescriptor tool = findToolByPerspectivePluginID(perspective.getPluginId());

				if (tool == null) {
					continue;
				}

				// Switching to the main perspective before closing the active unsuited one keeps
				// the window off a perspective that is about to close.
				if (!BundleUtils.suitableForChip(tool, currentDevice)) {
					if (window.getActivePage().getPerspective() == perspective) {
						try {
							PerspectiveUtil.openPerspective("com.obvelin.huawei.platform.ui.Perspective"); //$NON-NLS-1$
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					PerspectiveUtil.closePerpective(perspective.getId());
					continue;
				}

				// The button uses the tool's name rather than the perspective label.
				action = new ToolEntryAction(tool.getName(), perspective);
				if (!action.init()) {
					continue;
				}
				tbci = new ActionContributionItem(action);
				tbci.setMode(ActionContributionItem.MODE_FORCE_TEXT);
				toolbar.add(tbci);

			}
		}
		// Forces a redraw so the removed and added items appear.
		toolbar.update(true);
	}

}
