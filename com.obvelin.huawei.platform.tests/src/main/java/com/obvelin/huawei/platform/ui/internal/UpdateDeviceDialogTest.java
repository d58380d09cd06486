/*
 * Feeds the device import dialog a missing file, a one-field file and a valid five-chip file. For
 * the first two it expects an error box and an unchanged chip list. For the third it expects a
 * closed dialog, the stored list, a fifth chip menu item and a log entry. The finally restores the
 * saved list into the preference and rebuilds the device menu.
 */
package com.obvelin.huawei.platform.ui.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.core.internal.DeviceManager;
import com.obvelin.huawei.platform.core.log.HiLog;
import com.obvelin.huawei.platform.core.log.HiLogger;
import com.obvelin.huawei.platform.ui.Messages;
import com.obvelin.huawei.platform.ui.UITestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.jupiter.api.Test;

class UpdateDeviceDialogTest {

	@Test
	void importedChipListIsStoredInTheMenuAndLoggedABadFileChangesNothing() throws Exception {
		WorkbenchWindow window = (WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IMenuManager chipsMenu = window.getMenuBarManager().findMenuUsingPath("device/chips");
		String list = DeviceManager.getCurrentChips().toString();
		File dir = Files.createTempDirectory("chips").toFile();
		File good = new File(dir, "chips.txt");
		// Each line is name|chip|tool id. The test expects the empty third field of A100 and B200
		// to come back as sample.tool, the sample tool's build id, whose Chips property lists
		// those two chips.
		Files.writeString(good.toPath(), "chip01|A100|\nchip02|B200|\nchip03|C300|\nchip04|D400|\nchip05|E500|e.tool\n");
		File bad = new File(dir, "bad.txt");
		Files.writeString(bad.toPath(), "chip05\n");
		UpdateDeviceDialog dialog = new UpdateDeviceDialog(window.getShell());
		// Non-blocking, so the test can drive the shell from this thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
		Shell shell = dialog.getShell();
		try {
			// The valid file goes last because its OK closes the dialog.
			for (File file : new File[] { new File(dir, "missing.txt"), bad, good }) {
				ShowLogDialogTest.find(shell, Text.class).setText(file.getPath());
				// Excludes the dialog's own shell; because the shell itself is returned, a
				// non-null result means the error box appeared.
				Object[] error = ShowLogDialogTest.closeWhenShown(Messages.UpdateDeviceDialog_8, shell, s -> s);
				UITestSupport.findButton(shell, "OK").notifyListeners(SWT.Selection, new Event());
				// Lets queued events and the polling timer run before the result is checked.
				UITestSupport.spin(200);
				assertEquals(file != good, error[0] != null, file.getName());
				if (file != good) {
					assertEquals(list, DeviceManager.getCurrentChips().toString());
				}
			}
			assertTrue(shell.isDisposed());
			assertEquals("chip01|A100|sample.tool;chip02|B200|sample.tool;chip03|C300|;chip04|D400|;chip05|E500|e.tool",
					DeviceManager.getCurrentChips().toString());
			// Index 4 is the fifth chip, E500.
			IContributionItem last = chipsMenu.getItems()[4];
			assertEquals("E500", ((ActionContributionItem) last).getAction().getText());
			HiLog log = HiLogger.readLogs().get(0);
			assertEquals(List.of("chips.txt", Messages.UPDATE_DEVICE_LOG), List.of(log.getToolName(), log.getMessage()));
		} finally {
			if (!shell.isDisposed()) {
				shell.close();
			}
			PlatformCoreActivator.getDefault().getPreferenceNode("com.obvelin.huawei.platform.core", "device").put("list", list);
			MenuUtils.refreshDeviceMenu();
		}
		assertEquals(4, chipsMenu.getItems().length);
	}
}
