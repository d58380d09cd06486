/*
 * Builds the menu bar's Tools, Device and Language menus from actions and menu listeners that
 * PlatformUIActivator creates, and adds a tool_entry toolbar to the coolbar. The workbench calls
 * makeActions before it fills the bars, so the window stored there supplies the shell each dialog
 * action gets.
 */
package com.obvelin.huawei.platform.ui;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * Builds the tools, device and language menus and the "tool_entry" coolbar item from the
 * activator's menu methods.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {
	/**
	 * Set in makeActions; fillMenuBar reads its shell, so it relies on makeActions having run
	 * first.
	 */
	private IWorkbenchWindow window;

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	protected void makeActions(IWorkbenchWindow window) {
		this.window = window;
	}

	protected void fillMenuBar(IMenuManager menuBar) {
		PlatformUIActivator activator = PlatformUIActivator.getDefault();
		Shell shell = window.getShell();

		MenuManager toolsMenu = new MenuManager("&Tools", "tools");
		toolsMenu.add(new MenuManager("All Tools", "allTools"));
		toolsMenu.add(new Separator());
		toolsMenu.add(activator.createShowToolAction("Tool Manager...", shell));
		Action update = activator.updateHiToolAction("Check for Updates");
		toolsMenu.add(update);
		toolsMenu.add(activator.createShowLogAction("Show Log...", shell));
		// Registered before the state listener, so on each show the activator's listener runs
		// ahead of the one for the update action.
		activator.addToolMenuListener(toolsMenu);
		// The listener is handed the same update action added above and runs each time the Tools
		// menu is about to show.
		toolsMenu.addMenuListener(activator.createMenuStateListener(update));

		MenuManager deviceMenu = new MenuManager("&Device", "device");
		MenuManager chipsMenu = new MenuManager("Select Device", "chips");
		// The activator puts the device entries into the submenu before it is attached to the
		// Device menu.
		activator.createDeviceMenuList(chipsMenu);
		deviceMenu.add(chipsMenu);
		Action updateDevices = activator.createUpdateDeviceAction("Update Device List...", shell);
		deviceMenu.add(updateDevices);
		deviceMenu.add(new Separator());
		deviceMenu.add(activator.showCurrentDeviceAction("Current device: "));
		// As with Tools, the listener receives the update-devices action and runs whenever the
		// Device menu is about to show.
		deviceMenu.addMenuListener(activator.createMenuStateListener(updateDevices));

		MenuManager languageMenu = new MenuManager("&Language", "language");
		// No item is added to this menu here, only the activator's listener.
		activator.addLanguageMenuListener(languageMenu);

		menuBar.add(toolsMenu);
		menuBar.add(deviceMenu);
		menuBar.add(languageMenu);
	}

	protected void fillCoolBar(ICoolBarManager coolBar) {
		// Starts as an empty flat toolbar, with text to the right of images, registered in the
		// coolbar under the id tool_entry.
		coolBar.add(new ToolBarContributionItem(new ToolBarManager(SWT.FLAT | SWT.RIGHT), "tool_entry"));
	}
}
