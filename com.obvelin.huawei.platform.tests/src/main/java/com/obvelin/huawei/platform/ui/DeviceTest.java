/*
 * Workbench UI tests for chip selection. They drive the device menu through its actions and check
 * the window title, the device label, the stored preferences, the tool entries in the toolbar and
 * Tools menu, and the Welcome view. They share the DeviceManager singleton and the core bundle's
 * "device" preference node, whose "list" and "current" keys hold the chip list and the chosen
 * chip. Every test that changes a chip, the list or an installed tool puts it back in a finally
 * block, so later tests start from the default state.
 */
package com.obvelin.huawei.platform.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.obvelin.huawei.platform.api.chips.Chips;
import com.obvelin.huawei.platform.core.IToolManager;
import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.core.ToolDescriptor;
import com.obvelin.huawei.platform.core.internal.DeviceManager;
import com.obvelin.huawei.platform.ui.internal.MenuUtils;
import com.obvelin.huawei.platform.ui.internal.SamplePackages;
import com.obvelin.huawei.platform.ui.internal.SampleToolSession;
import com.obvelin.huawei.platform.ui.internal.ToolStateControlUtils;
import com.obvelin.huawei.platform.ui.internal.UpdateDeviceDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.jupiter.api.Test;

class DeviceTest {
	/**
	 * Cast so the tests can call DeviceManager's own members. The first test checks that the UI
	 * activator holds this same object.
	 */
	static final DeviceManager DM = (DeviceManager) DeviceManager.getInstance();

	static WorkbenchWindow window() {
		return (WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	}

	static MenuManager menu(String path) {
		return (MenuManager) window().getMenuBarManager().findMenuUsingPath(path);
	}

	/**
	 * Returns the texts of ActionContributionItems in menu order. Items of any other kind are
	 * skipped.
	 */
	static List<String> labels(IContributionManager m) {
		List<String> names = new ArrayList<String>();
		for (IContributionItem i : m.getItems()) {
			if (i instanceof ActionContributionItem) {
				names.add(((ActionContributionItem) i).getAction().getText());
			}
		}
		return names;
	}

	/** Chooses the chip in the device menu as a click on a radio entry does (old entry unchecked, new one checked). */
	static void choose(String chip) {
		for (IContributionItem i : menu("device/chips").getItems()) {
			IAction a = ((ActionContributionItem) i).getAction();
			// True only for entries whose checked state is wrong for the target chip. For example,
			// with A100 checked, choose("C300") unchecks and runs A100, then checks and runs C300,
			// just as a radio click does. Entries already in the right state are left alone.
			if (a.isChecked() != a.getText().equals(chip)) {
				a.setChecked(!a.isChecked());
				a.run();
			}
		}
		// Lets the UI updates queued by the actions run before the caller asserts.
		UITestSupport.spin(300);
	}

	@Test
	void firstStartLoadsDefaultChipsAndAsksOnce() {
		assertTrue(TestApplication.chipDialogAnswered[0]);
		assertSame(DM, PlatformUIActivator.getDefault().getDeviceManager());
		Chips chips = DeviceManager.getCurrentChips();
		// The default list shows four chips in this order. B200 suits the sample tool, and D400
		// suits no tool at all.
		assertEquals(List.of("A100", "B200", "C300", "D400"), labels(menu("device/chips")));
		assertEquals(List.of("sample.tool"), chips.getSuitableToolIDs("B200"));
		assertTrue(chips.getSuitableToolIDs("D400").isEmpty());
		assertNotNull(chips.getChip(DM.getCurrentDevice()));
		// After the single startup question, no further popup is asked for, yet the popup flag has
		// been set.
		assertFalse(DM.needPopupDevice());
		assertTrue(DM.isSetPopupDevice());
	}

	@Test
	void deviceMenuChoiceIsFollowedByTitleLabelToolbarToolsMenuAndWelcomeView() throws Exception {
		String old = DM.getCurrentDevice();
		IToolManager tm = PlatformCoreActivator.getDefault().getToolManager();
		// A sample tool is installed so that switching chips has a tool to show and hide.
		File zip = SamplePackages.tool(Files.createTempDirectory("dev").toFile(), 1, false);
		IInstallableUnit iu = tm.findToolUnit(zip.getPath(), new NullProgressMonitor());
		tm.installIU(zip.getPath(), iu, new NullProgressMonitor());
		try {
			MenuManager tools = menu("tools");
			for (String chip : new String[] { "C300", "A100" }) {
				choose(chip);
				// The sample tool does not suit C300 but does suit A100, so the loop checks hiding
				// first and then showing.
				boolean suits = !chip.equals("C300");
				assertTrue(window().getShell().getText().endsWith("-" + chip));
				assertEquals("Current device: " + chip,
						((ActionContributionItem) menu("device").find("com.obvelin.huawei.currentDevice")).getAction().getText());
				assertEquals(chip, PlatformCoreActivator.getDefault().getPreferenceNode("com.obvelin.huawei.platform.core", "device").get("current", null));
				ToolBarContributionItem bar = (ToolBarContributionItem) window().getCoolBarManager2().find("tool_entry");
				// The toolbar is updated asynchronously, so the test waits up to ten seconds for
				// the expected state.
				UITestSupport.waitUntil(() -> labels(bar.getToolBarManager()).contains(SamplePackages.TOOL_NAME) == suits, 10000);
				// The Show event runs the menu's listeners as if the user opened it, which fills
				// allTools. The Hide event afterwards closes that cycle.
				tools.getMenu().notifyListeners(SWT.Show, new Event());
				assertEquals(suits, labels((MenuManager) tools.find("allTools")).contains(SamplePackages.TOOL_NAME), chip);
				UITestSupport.waitUntil(() -> (ExternalToolsTest.find(window().getShell(), SamplePackages.TOOL_NAME) != null) == suits, 10000);
				tools.getMenu().notifyListeners(SWT.Hide, new Event());
			}
		} finally {
			// The tool's state setting is cleared before uninstalling, and the starting chip is
			// chosen again last.
			ToolStateControlUtils.setAutoModifyToolState(new ToolDescriptor(iu), null);
			tm.uninstallIU(tm.findInstallIU(iu.getId(), null), new NullProgressMonitor());
			choose(old);
		}
	}

	@Test
	void chipRulesListParsingUnknownChipToolSuitabilityAndPopupFlag() {
		// Entries are split by ';' or line breaks, with blank lines dropped. Fields are split by
		// '|', and spaces around fields and tool IDs are trimmed. A missing third field counts as
		// an empty tool list, which toString writes with a trailing '|'.
		Chips chips = Chips.parse("c1|X1|t.a, t.b\r\n\nc2 | X2 |;c3|X3");
		assertEquals("c1|X1|t.a,t.b;c2|X2|;c3|X3|", chips.toString());
		assertTrue(chips.getSuitableToolIDs("X").isEmpty());
		// Each string must make parse throw IllegalArgumentException: one field, an empty first
		// field, a blank second field, or four fields. fail is reached only if parse returns, and
		// its error is not caught here.
		for (String bad : new String[] { "c1", "|X1|t", "c1| |t", "c1|X1|t|u" }) {
			try {
				fail(Chips.parse(bad).toString());
			} catch (IllegalArgumentException e) {
			}
		}

		String list = DeviceManager.getCurrentChips().toString();
		try {
			DM.combinedNewToolSuiltableChips("t.new", "A100, D400,Z999,A10");
			DM.combinedNewTestToolSuiltableChips(new String[] { "chip03", "C300" }, "t.test");
			DM.combinedNewToolSuiltableChips("t.new", "D400");
			Chips now = DeviceManager.getCurrentChips();
			assertEquals(List.of("sample.tool", "t.new"), now.getSuitableToolIDs("A100"));
			assertEquals(List.of("sample.tool"), now.getSuitableToolIDs("B200"));
			assertEquals(List.of("t.test"), now.getSuitableToolIDs("C300"));
			assertEquals(List.of("t.new"), now.getSuitableToolIDs("D400"));

			DM.updateDevicePopup(true);
			assertTrue(DM.needPopupDevice() && DM.isSetPopupDevice());
		} finally {
			DM.updateDevicePopup(false);
			// The chip list is restored by writing the preference directly. The check after the
			// finally block shows that getCurrentChips reads it back.
			PlatformCoreActivator.getDefault().getPreferenceNode("com.obvelin.huawei.platform.core", "device").put("list", list);
		}
		assertEquals(list, DeviceManager.getCurrentChips().toString());
	}

	@Test
	void chipListImportWithoutTheCurrentChipLeavesNothingOfIt() throws Exception {
		String list = DeviceManager.getCurrentChips().toString();
		String old = DM.getCurrentDevice();
		File file = new File(SampleToolSession.tempDir(), "chips.txt");
		// Neither imported chip is A100, the chip chosen below.
		Files.writeString(file.toPath(), "z8|Zircon|;z9|Onyx|");
		SampleToolSession.install(1);
		try {
			choose("A100");
			ToolBarContributionItem bar = (ToolBarContributionItem) window().getCoolBarManager2().find("tool_entry");
			UITestSupport.waitUntil(() -> labels(bar.getToolBarManager()).contains(SamplePackages.TOOL_NAME), 10000);
			// The script is started before the action runs, because the action opens the modal
			// dialog and blocks. The script's timer types the file path and presses OK.
			new DialogScript().type(UpdateDeviceDialog.class, file.getPath(), "OK").start();
			((ActionContributionItem) menu("device").find("com.obvelin.huawei.updateDeviceList")).getAction().run();
			// Once the chosen chip leaves the list, the current device is empty. The title ends in
			// a bare "-", no chip is checked, and the sample tool disappears everywhere.
			assertEquals("", DM.getCurrentDevice());
			assertTrue(window().getShell().getText().endsWith("-"), window().getShell().getText());
			assertEquals("Current device: ",
					((ActionContributionItem) menu("device").find("com.obvelin.huawei.currentDevice")).getAction().getText());
			for (IContributionItem i : menu("device/chips").getItems()) {
				assertFalse(((ActionContributionItem) i).getAction().isChecked());
			}
			UITestSupport.waitUntil(() -> !labels(bar.getToolBarManager()).contains(SamplePackages.TOOL_NAME), 10000);
			MenuManager tools = menu("tools");
			tools.getMenu().notifyListeners(SWT.Show, new Event());
			assertFalse(labels((MenuManager) tools.find("allTools")).contains(SamplePackages.TOOL_NAME));
			tools.getMenu().notifyListeners(SWT.Hide, new Event());
			assertNull(ExternalToolsTest.find(window().getShell(), SamplePackages.TOOL_NAME));
		} finally {
			PlatformCoreActivator.getDefault().getPreferenceNode("com.obvelin.huawei.platform.core", "device").put("list", list);
			// The device menu is rebuilt from the restored list before choose(old), because choose
			// walks that menu's entries.
			MenuUtils.refreshDeviceMenu();
			choose(old);
			ToolStateControlUtils.setAutoModifyToolState(SampleToolSession.installed(), null);
			SampleToolSession.uninstall();
		}
	}
}
