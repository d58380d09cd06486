/*
 * Checks the window the test application opened at startup. The active page must use the product
 * perspective and show the welcome view, and the tools, device and language menus must hold their
 * contributions. The cool bar must carry the tool_entry toolbar. The test reads the live active
 * window instead of creating one.
 */
package com.obvelin.huawei.platform.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.jupiter.api.Test;

class WorkbenchWindowTest {

	@Test
	void windowOpensWithPerspectiveWelcomeViewMenusAndToolEntryBar() {
		WorkbenchWindow window = (WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		assertEquals(Perspective.ID, page.getPerspective().getId());
		assertNotNull(page.findView(WelcomeView.ID));

		IMenuManager menuBar = window.getMenuBarManager();
		IMenuManager tools = menuBar.findMenuUsingPath("tools");
		assertNotNull(tools.find("allTools"));
		for (String id : new String[] { "com.obvelin.huawei.showToolManager", "com.obvelin.huawei.updateHitool",
				"com.obvelin.huawei.showLog" }) {
			// The id doubles as the failure message, so a failure names the contribution that is
			// absent.
			assertNotNull(tools.find(id), id);
		}
		IMenuManager device = menuBar.findMenuUsingPath("device");
		assertNotNull(device.find("com.obvelin.huawei.updateDeviceList"));
		assertNotNull(device.find("com.obvelin.huawei.currentDevice"));
		assertNotNull(menuBar.findMenuUsingPath("language"));

		IContributionItem[] items = window.getCoolBarManager2().getItems();
		// Needs both the toolbar item type and the id; a plain item with the same id would not
		// pass.
		assertTrue(Arrays.stream(items).anyMatch(i -> i instanceof ToolBarContributionItem && "tool_entry".equals(i.getId())));
	}
}
