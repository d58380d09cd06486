/*
 * Drives the tool manager dialog through the sample tool's life in a fixed @Order sequence whose
 * tests build on each other. The first test installs version 1, the sixth swaps versions and the
 * last removes it, with device A100, one of the tool's chips, made current beforehand. Modal
 * dialogs are driven from a display timer armed before the opening call, so the driver runs inside
 * that dialog's loop. A driver's exception is stored and rethrown after each test. Cleanup
 * uninstalls any leftover tool, restores the device and deletes the temporary files.
 */
package com.obvelin.huawei.platform.ui.tool;

import static com.obvelin.huawei.platform.ui.UITestSupport.findButton;
import static com.obvelin.huawei.platform.ui.UITestSupport.pressWhenShown;
import static com.obvelin.huawei.platform.ui.UITestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.obvelin.huawei.platform.core.IToolManager;
import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.core.ToolDescriptor;
import com.obvelin.huawei.platform.core.internal.BundleDisabler;
import com.obvelin.huawei.platform.core.internal.DeviceManager;
import com.obvelin.huawei.platform.ui.Messages;
import com.obvelin.huawei.platform.ui.Perspective;
import com.obvelin.huawei.platform.ui.UITestSupport;
import com.obvelin.huawei.platform.ui.internal.BundleUtils;
import com.obvelin.huawei.platform.ui.internal.SamplePackages;
import com.obvelin.huawei.platform.ui.internal.ToolStateControlUtils;
import com.obvelin.huawei.platform.ui.internal.ToolUpdateUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.eclipse.osgi.service.resolver.State;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The tool manager's jobs on the sample tool, in the order a user meets them: install, the list,
 * plug-in details, disable/enable, upgrade/downgrade, uninstall.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ToolManagerDialogTest {
	static final String TOOL = SamplePackages.TOOL_NAME;
	static final String FEATURE = "sample.tool.feature.group";
	/**
	 * Shared package folder for all tests, emptied and removed after the last one.
	 */
	static File dir;
	/**
	 * The device that was current before the tests, put back afterwards.
	 */
	static String chip;
	IToolManager manager = PlatformCoreActivator.getDefault().getToolManager();
	/**
	 * Set by open(); JUnit makes a new instance per test, so it stays null in tests that never
	 * open the dialog.
	 */
	ToolManagerDialog dialog;
	/**
	 * Holds an exception thrown inside a timer-driven driver, where it cannot fail the test
	 * directly.
	 */
	Throwable failure;

	@BeforeAll
	static void before() throws Exception {
		dir = Files.createTempDirectory("tools").toFile();
		chip = DeviceManager.getInstance().getCurrentDevice();
		// A100 is in the tool's Chips list, so the installed tool counts as usable for the current
		// device.
		DeviceManager.getInstance().setCurrentDevice("A100");
	}

	@AfterAll
	static void after() throws Exception {
		IToolManager manager = PlatformCoreActivator.getDefault().getToolManager();
		IInstallableUnit iu = manager.findInstallIU(FEATURE, null);
		// Uninstalls a tool left behind when a run stopped before the uninstall test.
		if (iu != null) {
			manager.uninstallIU(iu, new NullProgressMonitor());
		}
		DeviceManager.getInstance().setCurrentDevice(chip);
		File copy = PlatformCoreActivator.getDefault().getStateLocation().append("temp/stale.upd").toFile();
		// The child folder made by staleEncrypted goes first, since a folder is only deleted once
		// it is empty.
		new File(copy, "x").delete();
		copy.delete();
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			// Reverse order puts each file before its parent folder.
			files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		}
	}

	@AfterEach
	void close() throws Throwable {
		if (dialog != null) {
			dialog.close();
		}
		// Rethrown after the dialog is closed, so a driver's failure fails this test.
		if (failure != null) {
			throw failure;
		}
	}

	@Test
	@Order(1)
	void installThroughTheWizardListsTheToolAndOffersItsPerspective() throws Exception {
		File notTool = new File(dir, "other.zip");
		Files.write(notTool.toPath(), zipWithReadme());
		File plain = SamplePackages.tool(dir, 1, false);
		File encrypted = SamplePackages.tool(dir, 1, true);
		File stale = staleEncrypted();
		List<String> seen = new ArrayList<String>();
		open();
		when(WizardDialog.class, shell -> {
			WizardDialog wizard = (WizardDialog) shell.getData();
			Control page = wizard.getCurrentPage().getControl();
			Text path = widgets(page, Text.class).get(0);
			// Each file is tried in turn, and the last, the encrypted package, stays selected, so
			// the install runs from it. The missing, non-tool and stale files are expected to
			// produce page errors. The two valid packages give no error and show the tool's name
			// in the second field.
			for (File file : new File[] { new File(dir, "missing.zip"), notTool, plain, stale, encrypted }) {
				path.setText(file.getPath());
				seen.add(wizard.getCurrentPage().getErrorMessage() + "|" + widgets(page, Text.class).get(1).getText());
			}
			press(shell, "Next >");
			// findButton skips disabled buttons, so false here means Finish stays disabled until
			// the licence is accepted.
			seen.add(String.valueOf(findButton(shell, "Finish") != null));
			Control license = wizard.getCurrentPage().getControl();
			seen.add(widgets(license, Text.class).get(0).getText());
			Button agree = widgets(license, Button.class).get(0);
			// The selection is set before the synthetic event, which does not change the check box
			// itself.
			agree.setSelection(true);
			agree.notifyListeners(SWT.Selection, new Event());
			press(shell, "Finish");
		});
		// The wizard is modal, so everything inside it runs from the timer armed just above.
		dialog.installNewTool();
		// Armed after the wizard returns; waitUntil spins the loop for up to 20 s until the
		// restart question has been answered No.
		boolean[] restart = pressWhenShown("No");
		waitUntil(() -> restart[0], 20000);
		assertEquals(Arrays.asList(Messages.InstallToolWizardPage_7 + "|", Messages.InstallToolWizardPage_15 + "|", "null|" + TOOL,
				Messages.InstallToolWizardPage_18 + "|", "null|" + TOOL, "false", "Sample licence, version 1.0.0."), seen);
		assertTrue(rows().contains(TOOL));
		assertNotNull(manager.findInstallIU(FEATURE, "1.0.0"));

		// The welcome link appears asynchronously after the install, so it is polled for.
		waitUntil(() -> link() != null, 10000);
		assertNotNull(menuEntry());
		DeviceManager.getInstance().setCurrentDevice("A100");
		assertTrue(Arrays.stream(toolEntryBar().getItems()).anyMatch(i -> TOOL.equals(text(i))));
		// A mouse-down on the link is what opens the tool's perspective.
		link().notifyListeners(SWT.MouseDown, new Event());
		assertEquals(SamplePackages.PERSPECTIVE, page().getPerspective().getId());
		// Switches back to the product perspective so later steps start from it.
		page().setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(Perspective.ID));

		// C300 is not among the tool's chips A100 and B200, so toolbar entry, menu entry and link
		// all disappear, and they return once A100 is current again.
		DeviceManager.getInstance().setCurrentDevice("C300");
		assertFalse(Arrays.stream(toolEntryBar().getItems()).anyMatch(i -> TOOL.equals(text(i))));
		assertNull(menuEntry());
		waitUntil(() -> link() == null, 10000);
		DeviceManager.getInstance().setCurrentDevice("A100");
		waitUntil(() -> link() != null, 10000);
		assertNotNull(menuEntry());
		assertTrue(Arrays.stream(toolEntryBar().getItems()).anyMatch(i -> TOOL.equals(text(i))));
	}

	@Test
	@Order(2)
	void listShowsPlatformAndToolWithColoursAndDetails() throws Exception {
		open();
		assertEquals(Arrays.asList("Platform", TOOL), rows());
		// Black marks the platform row and red an enabled tool; the disable test expects gray.
		assertEquals(color(SWT.COLOR_BLACK), row(0).getForeground());
		assertEquals(color(SWT.COLOR_RED), row(1).getForeground());
		select(TOOL);
		List<Text> fields = widgets(dialog.getShell(), Text.class);
		// Fields 0 to 4 hold name, version, provider, the feature unit's version property and the
		// enabled-state text.
		assertEquals(Arrays.asList(TOOL, "1.0.0", "Sample Provider", "20261201_1", Messages.ToolManagerDialog_22),
				texts(fields.subList(0, 5)));
		assertTrue(fields.get(5).getText().startsWith(Messages.ToolManagerDialog_26));
		assertEquals("Sample licence, version 1.0.0.", fields.get(7).getText());
		select("Platform");
		assertEquals(Messages.ToolManagerDialog_24, fields.get(5).getText());
		// findButton finds only enabled buttons, so this holds whether the uninstall button is
		// missing or disabled for the platform.
		assertNull(findButton(dialog.getShell(), Messages.ToolManagerDialog_17));
	}

	@Test
	@Order(3)
	void detailsListTheToolsBundles() throws Exception {
		open();
		select(TOOL);
		List<String> cells = new ArrayList<String>();
		// Armed before the details button is pressed, since the details dialog blocks; the first
		// table row gives provider, name, version and symbolic name of the bundle unit.
		when(ToolDetialDialog.class, shell -> {
			TableItem item = widgets(shell, Table.class).get(0).getItem(0);
			for (int i = 0; i < 4; i++) {
				cells.add(item.getText(i));
			}
			press(shell, "OK");
		});
		press(dialog.getShell(), Messages.ToolManagerDialog_20);
		assertEquals(Arrays.asList("Sample Provider", "Sample Tool UI", "1.0.0", SamplePackages.BUNDLE), cells);
	}

	@Test
	@Order(4)
	void disableAndEnableWithConfirmation() throws Exception {
		open();
		select(TOOL);
		((ActionContributionItem) menuEntry()).getAction().run();
		// Running the menu entry opens the tool's perspective, so the disable below has an open
		// perspective to close.
		assertEquals(SamplePackages.PERSPECTIVE, page().getPerspective().getId());
		// The confirmation box is modal, so its OK is pressed by this timer while the disable
		// button's handler waits.
		boolean[] confirmed = pressWhenShown("OK");
		press(dialog.getShell(), Messages.ToolManagerDialog_16);
		assertTrue(confirmed[0]);
		// A disabled bundle falls back to INSTALLED; the state is polled because the change lands
		// after the handler returns.
		waitUntil(() -> bundle().getState() == Bundle.INSTALLED, 10000);
		assertEquals(color(SWT.COLOR_GRAY), row(1).getForeground());
		assertEquals(Messages.ToolManagerDialog_23, widgets(dialog.getShell(), Text.class).get(4).getText());
		assertFalse(Arrays.stream(page().getOpenPerspectives()).anyMatch(p -> p.getId().equals(SamplePackages.PERSPECTIVE)));
		waitUntil(() -> link() == null, 10000);
		assertNull(menuEntry());

		// The same button now enables the tool, again after confirmation; the red colour and the
		// enabled text return.
		confirmed = pressWhenShown("OK");
		press(dialog.getShell(), Messages.ToolManagerDialog_16);
		assertTrue(confirmed[0]);
		waitUntil(() -> link() != null, 10000);
		assertEquals(color(SWT.COLOR_RED), row(1).getForeground());
		assertEquals(Messages.ToolManagerDialog_22, widgets(dialog.getShell(), Text.class).get(4).getText());
		assertNotNull(menuEntry());
	}

	@Test
	@Order(5)
	void disabledSetSurvivesRefreshAndAutomaticEnableKeepsHandDisabledTool() throws Exception {
		// The first feature tool is the sample tool, the only one installed at this point.
		ToolDescriptor tool = manager.collectFeatureTools(manager.getInstalledToolIUs()).get(0);
		// Works without the dialog: the tool is disabled directly with the hand-modify flag false,
		// and then one of its chips is made current.
		ToolStateControlUtils.setHandModifyToolState(tool, false);
		ToolUpdateUtils.setToolEnableState(tool, false);
		waitUntil(() -> PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(SamplePackages.PERSPECTIVE) == null, 10000);
		ToolUpdateUtils.applyProfileChanges();
		DeviceManager.getInstance().setCurrentDevice("A100");
		UITestSupport.spin(1000);
		// After a second of spinning the bundle must still be INSTALLED, so selecting a matching
		// device has not re-enabled it.
		assertEquals(Bundle.INSTALLED, bundle().getState());
		assertFalse(BundleUtils.isToolEnabled(tool));
		// the next start reads the disabled set back from the state file
		BundleContext context = PlatformCoreActivator.getDefault().getBundleContext();
		BundleDisabler restarted = new BundleDisabler(context, PlatformCoreActivator.getDefault().getStateLocation()
				.append("disabled.bundles").toFile());
		// A fresh disabler on the same disabled.bundles file must report exactly one disabled
		// entry for the bundle; it is stopped in finally.
		restarted.start();
		try {
			State state = restarted.getPlatformAdmin().getState(false);
			assertEquals(1, state.getDisabledInfos(state.getBundle(bundle().getBundleId())).length);
		} finally {
			restarted.stop();
		}

		// With the flag true, making A100 current again is expected to re-enable the tool and
		// bring back its link.
		ToolStateControlUtils.setHandModifyToolState(tool, true);
		DeviceManager.getInstance().setCurrentDevice("A100");
		waitUntil(() -> bundle().getState() == Bundle.ACTIVE && link() != null, 10000);
	}

	@Test
	@Order(6)
	void upgradeAndDowngradeReplaceTheTool() throws Exception {
		open();
		select(TOOL);
		File stale = staleEncrypted();
		// Version 2 as a plain zip is the upgrade; version 1 encrypted is the downgrade back.
		for (File pkg : new File[] { SamplePackages.tool(dir, 2, false), SamplePackages.tool(dir, 1, true) }) {
			List<String> seen = new ArrayList<String>();
			when(UpgradeToolDialog.class, shell -> {
				UpgradeToolDialog upgrade = (UpgradeToolDialog) shell.getData();
				upgrade.refreshUpgradeInfo(pkg.getPath());
				// Armed between the two refresh calls. The stale package raises a message box,
				// which is answered OK. Field 7 must then be empty and the default button
				// disabled, giving the "true||false" expected below.
				boolean[] refused = pressWhenShown("OK");
				upgrade.refreshUpgradeInfo(stale.getPath());
				seen.add(refused[0] + "|" + widgets(shell, Text.class).get(7).getText() + "|" + shell.getDefaultButton().isEnabled());
				// Typing the path in field 6 and refreshing from it shows the upgrade or downgrade
				// text in the first label.
				Text path = widgets(shell, Text.class).get(6);
				path.setText(pkg.getPath());
				upgrade.refreshUpgradeInfo(path.getText());
				seen.add(widgets(shell, Label.class).get(0).getText());
				// The zip is installed with one button and the encrypted package with another.
				press(shell, pkg.getName().endsWith(".zip") ? Messages.UpgradeToolDialog_20 : Messages.UpgradeToolDialog_22);
			});
			// Both timers are armed before the upgrade button opens the modal dialog; the restart
			// question then gets No.
			boolean[] restart = pressWhenShown("No");
			press(dialog.getShell(), Messages.ToolManagerDialog_18);
			waitUntil(() -> restart[0], 20000);
			String version = pkg.getName().endsWith(".zip") ? "2.0.0" : "1.0.0";
			assertEquals(Arrays.asList("true||false", version.startsWith("2") ? Messages.UpgradeToolDialog_19 : Messages.UpgradeToolDialog_21), seen);
			assertEquals(version, manager.findInstallIU(FEATURE, null).getVersion().toString());
			assertEquals(version, widgets(dialog.getShell(), Text.class).get(1).getText());
			// The running bundle is polled until it has the new version and is ACTIVE again.
			waitUntil(() -> bundle() != null && bundle().getVersion().toString().equals(version) && bundle().getState() == Bundle.ACTIVE, 10000);
		}
		assertEquals(Arrays.asList("Platform", TOOL), rows());
	}

	@Test
	@Order(7)
	void alreadyInstalledNameIsRefused() throws Exception {
		File plain = SamplePackages.tool(dir, 1, false);
		String[] error = new String[1];
		open();
		when(WizardDialog.class, shell -> {
			WizardDialog wizard = (WizardDialog) shell.getData();
			widgets(wizard.getCurrentPage().getControl(), Text.class).get(0).setText(plain.getPath());
			// With version 1 installed, the page must show the already-installed error and stay
			// incomplete.
			error[0] = wizard.getCurrentPage().getErrorMessage() + "|" + wizard.getCurrentPage().isPageComplete();
			press(shell, "Cancel");
		});
		dialog.installNewTool();
		assertEquals(Messages.InstallToolWizardPage_01 + "|false", error[0]);
		// Going around the wizard, installIU itself must throw with ToolManagerDialog_4 as its
		// message.
		IInstallableUnit unit = manager.findToolUnit(plain.getPath(), new NullProgressMonitor());
		try {
			manager.installIU(plain.getPath(), unit, new NullProgressMonitor());
			fail("installed twice");
		} catch (Exception refused) {
			assertEquals(Messages.ToolManagerDialog_4, refused.getMessage());
		}
	}

	@Test
	@Order(8)
	void uninstallAfterConfirmation() throws Exception {
		open();
		select(TOOL);
		// Armed before the uninstall button because the native box blocks; the 1.5 s delay lets
		// the box come up before the external click runs.
		clickNativeYes(1500);
		boolean[] restart = pressWhenShown("No");
		press(dialog.getShell(), Messages.ToolManagerDialog_17);
		waitUntil(() -> restart[0], 20000);
		// Afterwards only the platform row remains, and unit, bundle, link, perspective and menu
		// entry are gone.
		assertEquals(Arrays.asList("Platform"), rows());
		assertNull(manager.findInstallIU(FEATURE, null));
		assertNull(bundle());
		waitUntil(() -> link() == null, 10000);
		assertNull(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(SamplePackages.PERSPECTIVE));
		assertNull(menuEntry());
	}

	// ---- helpers

	/** An encrypted package whose decrypted copy in the temp folder cannot be deleted: a folder that is not empty stands there. */
	private static File staleEncrypted() throws Exception {
		File stale = new File(dir, "stale.upd");
		// REPLACE_EXISTING because both the install test and the upgrade test create this file in
		// the same folder.
		Files.copy(SamplePackages.tool(dir, 1, true).toPath(), stale.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		PlatformCoreActivator.getDefault().getStateLocation().append("temp/stale.upd/x").toFile().mkdirs();
		return stale;
	}

	/**
	 * A valid zip without content.xml, used as the package that is not a tool.
	 */
	private static byte[] zipWithReadme() throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
			zip.putNextEntry(new java.util.zip.ZipEntry("readme.txt"));
			zip.write("no tool".getBytes());
		}
		return out.toByteArray();
	}

	/**
	 * Presses Yes in the native (GTK) question box: keys only reach its default button (No), so the
	 * box, the untitled dialog window, is found with xdotool and Yes, its right-most button, clicked.
	 */
	private static void clickNativeYes(int delayMillis) {
		Display.getCurrent().timerExec(delayMillis, () -> {
			try {
				// The shell loop clicks every visible SWT window with an empty title and a dialog
				// window type, 25 px left of its right edge and 18 px above its bottom: a box at
				// 100,200 sized 400x150 gets a click at 475,332. start() does not wait for the
				// command to finish.
				new ProcessBuilder("sh", "-c", "for w in $(xdotool search --onlyvisible --class SWT); do [ -z \"$(xdotool getwindowname $w)\" ]"
						+ " && xprop -id $w _NET_WM_WINDOW_TYPE | grep -q DIALOG && eval $(xdotool getwindowgeometry --shell $w)"
						+ " && xdotool mousemove $((X+WIDTH-25)) $((Y+HEIGHT-18)) click 1; done").start();
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	private void open() {
		dialog = new ToolManagerDialog(window().getShell());
		// Non-blocking, so open() returns and the test drives the dialog on this thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
	}

	private TableViewer viewer() throws Exception {
		// Reads the private viewer by its field name, so a rename in the dialog breaks these
		// helpers.
		Field field = ToolManagerDialog.class.getDeclaredField("toolListTable");
		field.setAccessible(true);
		return (TableViewer) field.get(dialog);
	}

	private void select(String name) throws Exception {
		// Selects by the displayed name, relying on the viewer's elements being equal to that
		// string.
		viewer().setSelection(new StructuredSelection(name));
	}

	private TableItem row(int i) throws Exception {
		return viewer().getTable().getItem(i);
	}

	private List<String> rows() throws Exception {
		List<String> rows = new ArrayList<String>();
		for (TableItem item : viewer().getTable().getItems()) {
			rows.add(item.getText());
		}
		return rows;
	}

	private static Color color(int id) {
		// System colours are compared by value against the row's foreground.
		return Display.getCurrent().getSystemColor(id);
	}

	private static List<String> texts(List<Text> fields) {
		List<String> texts = new ArrayList<String>();
		for (Text field : fields) {
			texts.add(field.getText());
		}
		return texts;
	}

	/** Runs the driver once a dialog of this class shows (inside its own event loop); a failure is kept for the end of the test. */
	private void when(Class<? extends Window> type, Consumer<Shell> driver) {
		Display display = Display.getCurrent();
		// 400 polls at 50 ms allow about 20 s for the dialog to appear.
		display.timerExec(50, new Runnable() {
			int tries = 400;

			public void run() {
				for (Shell shell : display.getShells()) {
					// JFace stores the Window in its shell's data, which is how the dialog's class
					// is matched.
					if (shell.isVisible() && type.isInstance(shell.getData())) {
						try {
							driver.accept(shell);
						} catch (Throwable e) {
							// Closing the dialog lets the blocked open call return, so the test
							// reaches @AfterEach, which rethrows this.
							failure = e;
							((Window) shell.getData()).close();
						}
						return;
					}
				}
				if (--tries > 0) {
					display.timerExec(50, this);
				}
			}
		});
	}

	private static void press(Shell shell, String label) {
		Button button = findButton(shell, label);
		// Also fails when the button exists but is disabled, since findButton skips those.
		assertNotNull(button, label);
		button.notifyListeners(SWT.Selection, new Event());
	}

	@SuppressWarnings("unchecked")
	static <T extends Control> List<T> widgets(Control control, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(control)) {
			found.add((T) control);
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				found.addAll(widgets(child, type));
			}
		}
		return found;
	}

	static WorkbenchWindow window() {
		return (WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	}

	static org.eclipse.ui.IWorkbenchPage page() {
		return window().getActivePage();
	}

	static Bundle bundle() {
		// Null when no bundle with the sample's symbolic name is installed.
		return Arrays.stream(PlatformCoreActivator.getDefault().getBundleContext().getBundles())
				.filter(b -> SamplePackages.BUNDLE.equals(b.getSymbolicName())).findFirst().orElse(null);
	}

	/** The tool's link on the welcome view, or null. */
	static Hyperlink link() {
		return widgets(window().getShell(), Hyperlink.class).stream().filter(l -> TOOL.equals(l.getText())).findFirst().orElse(null);
	}

	/** The tool's entry in Tools > All Tools once the tools menu shows, or null. */
	static IContributionItem menuEntry() {
		MenuManager tools = (MenuManager) window().getMenuBarManager().findMenuUsingPath("tools");
		// Show then Hide lets the menu's listeners fill its contributions, including the All Tools
		// submenu, before it is searched.
		tools.getMenu().notifyListeners(SWT.Show, new Event());
		tools.getMenu().notifyListeners(SWT.Hide, new Event());
		IMenuManager all = (IMenuManager) tools.find("allTools");
		return Arrays.stream(all.getItems()).filter(i -> TOOL.equals(text(i))).findFirst().orElse(null);
	}

	static org.eclipse.jface.action.IToolBarManager toolEntryBar() {
		return ((ToolBarContributionItem) window().getCoolBarManager2().find("tool_entry")).getToolBarManager();
	}

	static String text(IContributionItem item) {
		// Items other than actions give null, so they never match a tool name.
		return item instanceof ActionContributionItem ? ((ActionContributionItem) item).getAction().getText() : null;
	}
}
