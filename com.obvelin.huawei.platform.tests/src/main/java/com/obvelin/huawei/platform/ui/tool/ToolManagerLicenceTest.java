/*
 * Drives the tool manager dialog against one installed sample tool to check trial counting,
 * registration, enabling, platform patching and configuration export and import. The tool is
 * installed once for the class and kept in a static field, while each test opens a fresh
 * non-blocking dialog so the test thread can keep driving it. Modal dialogs are answered by a
 * DialogScript whose steps are queued and started before the call that opens the dialog; the
 * messages it records are compared afterwards. Trial time is set through SampleToolSession, and
 * where the network clock matters, a system property points the NTP code at a loopback SNTP
 * server.
 */
package com.obvelin.huawei.platform.ui.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelin.huawei.platform.api.IDeviceManager;
import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.core.ToolDescriptor;
import com.obvelin.huawei.platform.core.internal.DeviceManager;
import com.obvelin.huawei.platform.core.internal.ToolManager;
import com.obvelin.huawei.platform.ui.DialogScript;
import com.obvelin.huawei.platform.ui.Messages;
import com.obvelin.huawei.platform.ui.PlatformUIActivator;
import com.obvelin.huawei.platform.ui.internal.AbstractUIActivator;
import com.obvelin.huawei.platform.ui.internal.BundleUtils;
import com.obvelin.huawei.platform.ui.internal.NTP;
import com.obvelin.huawei.platform.ui.internal.PatchUtils;
import com.obvelin.huawei.platform.ui.internal.RegisterUtils;
import com.obvelin.huawei.platform.ui.internal.SamplePackages;
import com.obvelin.huawei.platform.ui.internal.SampleToolSession;
import com.obvelin.huawei.platform.ui.internal.ToolUpdateUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.prefs.Preferences;

/** Registration, trial, patch and configuration jobs of the tool manager, on the sample tool. */
class ToolManagerLicenceTest {
	/**
	 * Milliseconds in a day, 86,400,000; DAY / 24 is one hour and is used to push install times
	 * just past a whole day.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * Shared by every test because it is installed once in install(); the last test reinstalls the
	 * tool and stores the new descriptor here, so later tests see that one.
	 */
	private static ToolDescriptor tool;
	/**
	 * Opened per test with blocking off, so open() returns and the test can call the dialog's
	 * methods directly.
	 */
	private ToolManagerDialog dialog;

	@BeforeAll
	static void install() throws Exception {
		tool = SampleToolSession.install(1);
	}

	@AfterAll
	static void uninstall() throws Exception {
		SampleToolSession.uninstall();
	}

	@BeforeEach
	void openToolManager() {
		dialog = new ToolManagerDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		// Without this, open() would run the event loop until the dialog closed, and the test
		// would never continue.
		dialog.setBlockOnOpen(false);
		dialog.open();
	}

	@AfterEach
	void closeToolManager() {
		dialog.close();
	}

	/** The detail field of the tool's row that starts with prefix, or null. */
	private String detail(ToolDescriptor row, String prefix) {
		// The detail panel shows whichever row is selected, so the row must be set before the
		// refresh rebuilds the fields that find() searches.
		dialog.selectedTool = row;
		dialog.refreshDetailPanel();
		Text text = DialogScript.find(dialog.getShell(), Text.class, prefix);
		return text == null ? null : text.getText();
	}

	@Test
	void registerDialogRefusesEachWrongCodeWithItsMessageAndStoresNothing() throws Exception {
		SampleToolSession.setInstallTime(System.currentTimeMillis());
		// A freshly set install time gives the full 30 trial days, which must still show after the
		// rejected attempts.
		assertEquals(Messages.ToolManagerDialog_26 + "30", detail(tool, Messages.ToolManagerDialog_26));
		String register = Messages.RegisterDialog_6;
		// One type-and-acknowledge pair per wrong code (empty, short, and a 16-character code with
		// a suffix), then the dialog is left with the RegisterDialog_7 button, so registerTool
		// returns.
		DialogScript script = new DialogScript().type(RegisterDialog.class, "", register).message("OK")
				.type(RegisterDialog.class, "AB-12", register).message("OK")
				.type(RegisterDialog.class, "0123456789ABCDEF_2", register).message("OK")
				.press(RegisterDialog.class, Messages.RegisterDialog_7).start();
		dialog.registerTool(tool);
		// Each wrong code must produce its own message, in the order typed.
		assertEquals(List.of(Messages.RegisterDialog_10, Messages.RegisterDialog_21, Messages.RegisterDialog_12), script.messages);
		assertNull(RegisterUtils.getRegisterDate(tool.getProperties()));
		assertNull(RegisterUtils.getRegisterCode(tool));
		assertEquals(Messages.ToolManagerDialog_26 + "30", detail(tool, Messages.ToolManagerDialog_26));
	}

	@Test
	void installWizardShowsTheTrialLimit() throws Exception {
		WizardDialog wizard = new WizardDialog(dialog.getShell(), new InstallToolWizard(new String[0]));
		wizard.setBlockOnOpen(false);
		wizard.open();
		try {
			File zip = SamplePackages.tool(SampleToolSession.tempDir(), 2, false);
			DialogScript.find(wizard.getShell(), Text.class, "").setText(zip.getPath());
			String limit = Messages.InstallToolWizardPage_17 + NLS.bind(Messages.RegisterUtils_0, "30");
			assertNotNull(DialogScript.find(wizard.getShell(), Text.class, limit));
		} finally {
			wizard.close();
		}
	}

	/** A one-shot SNTP server on the loopback whose clock runs offset ahead. */
	private static DatagramSocket sntpServer(long offset) throws IOException {
		// Port 0 picks a free ephemeral port on the loopback, which callers read back with
		// getLocalPort for the server property.
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// Answers a single request and then lets the thread end; when the caller closes the
		// socket, a pending receive throws, and the catch ends the thread quietly.
		new Thread(() -> {
			try {
				DatagramPacket request = new DatagramPacket(new byte[48], 48);
				socket.receive(request);
				byte[] reply = new byte[48];
				reply[0] = 0x24; // version 4, mode 4 (server)
				// Shifts Unix time onto the NTP timescale, which counts seconds from 1900, after
				// moving the clock ahead by offset.
				long seconds = (System.currentTimeMillis() + offset) / 1000 + 2208988800L;
				for (int i = 0; i < 4; i++) {
					// Writes the seconds high byte first into both the receive and transmit
					// timestamps, leaving the fraction bytes zero; shifts run 24, 16, 8, 0.
					reply[32 + i] = reply[40 + i] = (byte) (seconds >> (24 - 8 * i));
				}
				socket.send(new DatagramPacket(reply, 48, request.getSocketAddress()));
			} catch (IOException e) {
				// closed
			}
		}).start();
		return socket;
	}

	@Test
	void trialDaysCountFromFirstInstallByNtpTimeAndUnreachableServerLeavesLocalClock() throws Exception {
		// Installed 3 days and 1 hour ago; with a 10-day NTP offset, 30 − 13.04 leaves 16.96 days,
		// shown as 17, and on the local clock, 30 − 3.04 leaves 26.96, shown as 27.
		SampleToolSession.setInstallTime(System.currentTimeMillis() - 3 * DAY - DAY / 24);
		try {
			try (DatagramSocket server = sntpServer(10 * DAY)) {
				System.setProperty(NTP.SERVER_PROPERTY, "127.0.0.1:" + server.getLocalPort());
				// The network time is taken here, so this call must follow setting the server
				// property.
				PlatformUIActivator.getDefault().preWindowOpen();
				assertEquals(Messages.ToolManagerDialog_26 + "17", detail(tool, Messages.ToolManagerDialog_26));
			}
			// the server's port is closed now
			PlatformUIActivator.getDefault().preWindowOpen();
			assertEquals(Messages.ToolManagerDialog_26 + "27", detail(tool, Messages.ToolManagerDialog_26));
		} finally {
			System.clearProperty(NTP.SERVER_PROPERTY);
			// Re-initialised after clearing the property, so the offset learned from the test
			// server does not carry into later tests.
			NTP.init();
		}
	}

	@Test
	void expiredTrialBlocksEnablingWithTheWarning() throws Exception {
		// Starts disabled, so toggleTool tries to enable it.
		ToolUpdateUtils.setToolEnableState(tool, false);
		// Thirty-one days is past the 30-day trial, so enabling is refused with the
		// RegisterUtils_1 warning and the tool stays off.
		SampleToolSession.setInstallTime(System.currentTimeMillis() - 31 * DAY);
		DialogScript script = new DialogScript().message("OK").start();
		dialog.toggleTool(tool);
		assertEquals(List.of(Messages.RegisterUtils_1), script.messages);
		assertFalse(BundleUtils.isToolEnabled(tool));

		// At 29 days the trial still runs, so the same toggle enables the tool and reports
		// ToolManagerDialog_41.
		SampleToolSession.setInstallTime(System.currentTimeMillis() - 29 * DAY);
		script = new DialogScript().message("OK").start();
		dialog.toggleTool(tool);
		assertEquals(List.of(Messages.ToolManagerDialog_41), script.messages);
		assertTrue(BundleUtils.isToolEnabled(tool));
	}

	@Test
	void storedRegisterDateWithInvalidCodeDisablesToolAtWindowOpen() throws Exception {
		// Writes the licence record straight into the core preference node, keyed by the sample's
		// build id, bypassing the register dialog's code check.
		Preferences register = PlatformCoreActivator.getDefault().getPreferenceNode(PlatformCoreActivator.PLUGIN_ID, "register");
		register.putLong(SamplePackages.BUILD_ID + ".date", System.currentTimeMillis());
		register.put(SamplePackages.BUILD_ID + ".code", "0123456789ABCDEF");
		try {
			// The stored date alone is enough for the row to show the ToolManagerDialog_58 field.
			assertNotNull(detail(tool, Messages.ToolManagerDialog_58));
			// The check is private and static, so it is reached by reflection and invoked with a
			// null receiver on the installed feature tools.
			Method check = AbstractUIActivator.StateListener.class.getDeclaredMethod("checkBundleRegData", List.class);
			check.setAccessible(true);
			check.invoke(null, SampleToolSession.manager().collectFeatureTools(SampleToolSession.manager().getInstalledToolIUs()));
			assertFalse(BundleUtils.isToolEnabled(tool));
		} finally {
			// Removes the record and re-enables the tool so later tests start from an enabled,
			// unregistered tool.
			RegisterUtils.clearLicense(tool);
			ToolUpdateUtils.setToolEnableState(tool, true);
		}
	}

	@Test
	void platformPatchFromThePlatformRowShowsItsVersion() throws Exception {
		File dir = SampleToolSession.tempDir();
		File patch = SamplePackages.patch(dir);
		File notPatch = SamplePackages.tool(dir, 1, false);
		ToolDescriptor platform = platform();
		List<String> errors = new ArrayList<String>();
		// Inside the patch dialog a non-patch zip is typed first to capture the error it causes,
		// then the real patch, then OK.
		DialogScript script = new DialogScript().on(ApplyPlatformPatchDialog.class, shell -> {
			ApplyPlatformPatchDialog patchDialog = (ApplyPlatformPatchDialog) shell.getData();
			patchDialog.zipField.setText(notPatch.getPath());
			errors.add(patchDialog.getErrorMessage());
			patchDialog.zipField.setText(patch.getPath());
			DialogScript.press(shell, "OK");
		}).start();
		// The platform must start unpatched, or the later patched check would prove nothing.
		assertFalse(PatchUtils.isPlatformPatched());
		dialog.upgradeTool(platform);
		try {
			assertTrue(script.done());
			assertEquals(List.of(Messages.Apply_Platform_Error), errors);
			assertTrue(PatchUtils.isPlatformPatched());
			// The platform row's detail must carry the patch version in the form
			// name-[Patch_Version1.0.1].
			assertNotNull(detail(platform, platform.getName() + "-[" + Messages.Patch_Version + "1.0.1]"));
		} finally {
			// Uninstalls the patch unit so the platform is unpatched for other tests.
			SampleToolSession.manager().uninstallIU(SampleToolSession.manager().findInstallIU(SamplePackages.PATCH_UNIT, null),
					new NullProgressMonitor());
		}
	}

	@Test
	void configurationExportThenImportRestoresAPreferenceAndAForeignFileIsRefused() throws Exception {
		Preferences prefs = InstanceScope.INSTANCE.getNode(SamplePackages.BUNDLE);
		File dir = SampleToolSession.tempDir();
		File export = new File(dir, "sample.properties");
		File foreign = new File(dir, "foreign.properties");
		// Holds a key this tool would accept, but comes from outside the tool's export, so
		// importing it must fail and leave the value unchanged.
		Files.writeString(foreign.toPath(), "colour=blue\n");
		prefs.put("colour", "red");
		List<Object> seen = new ArrayList<Object>();
		try {
			inConfigurationDialog(tool, config -> {
				seen.add(config.exportConfiguration(export));
				prefs.put("colour", "green");
				seen.add(config.importConfiguration(foreign));
				seen.add(prefs.get("colour", null));
				seen.add(config.importConfiguration(export));
				seen.add(prefs.get("colour", null));
			});
			// Export succeeds, the foreign import fails and keeps green, and re-importing the
			// export brings red back.
			assertEquals(List.of(true, false, "green", true, "red"), seen);
		} finally {
			prefs.remove("colour");
			// Flushed so the removal is persisted and does not leak into later runs.
			prefs.flush();
		}
	}

	/** Runs the step in the Configuration... dialog of the tool manager's row, then closes it. */
	private void inConfigurationDialog(ToolDescriptor row, Consumer<ConfigurationManagementDialog> step) {
		// Queued before the dialog opens because configurationManagement blocks until the handler
		// presses Close.
		new DialogScript().on(ConfigurationManagementDialog.class, shell -> {
			step.accept((ConfigurationManagementDialog) shell.getData());
			DialogScript.press(shell, "Close");
		}).start();
		dialog.configurationManagement(row);
	}

	@Test
	void platformConfigurationLeavesTheLicenceRecordsOutOfExportAndImport() throws Exception {
		SampleToolSession.setInstallTime(System.currentTimeMillis() - 3 * DAY - DAY / 24);
		File export = new File(SampleToolSession.tempDir(), "platform.properties");
		List<Object> seen = new ArrayList<Object>();
		inConfigurationDialog(platform(), config -> seen.add(config.exportConfiguration(export)));
		String exported = Files.readString(export.toPath());
		String core = PlatformCoreActivator.PLUGIN_ID;
		// Appends an install-time and a register-date record under the core plugin's paths, to
		// prove that import ignores them even when present.
		Files.writeString(export.toPath(), exported + core + "/install//" + SamplePackages.BUILD_ID + "=" + System.currentTimeMillis() + "\n"
				+ core + "/register//" + SamplePackages.BUILD_ID + ".date=1\n");
		inConfigurationDialog(platform(), config -> seen.add(config.importConfiguration(export)));
		assertEquals(List.of(true, true), seen);
		assertFalse(exported.contains(core + "/install/") || exported.contains(core + "/register/"), exported);
		// Still 27 days, from the install 3 days and 1 hour ago; taking the appended install time
		// of now would have shown 30.
		assertEquals(Messages.ToolManagerDialog_26 + "27", detail(tool, Messages.ToolManagerDialog_26));
		assertNull(RegisterUtils.getRegisterDate(tool.getProperties()));
	}

	@Test
	void platformConfigurationImportIsFollowedByTheTitleAndToolStatesOfItsCurrentChip() throws Exception {
		IDeviceManager devices = DeviceManager.getInstance();
		String old = devices.getCurrentDevice();
		File export = new File(SampleToolSession.tempDir(), "platform.properties");
		List<Object> seen = new ArrayList<Object>();
		try {
			// Resets the trial so the tool's enabled state depends only on the chip.
			SampleToolSession.setInstallTime(System.currentTimeMillis());
			devices.setCurrentDevice("A100");
			inConfigurationDialog(platform(), config -> seen.add(config.exportConfiguration(export)));
			devices.setCurrentDevice("C300");
			// Switching to C300 disables the sample tool, so the later enabled check shows the
			// import restored the chip's tool state.
			assertFalse(BundleUtils.isToolEnabled(tool));
			inConfigurationDialog(platform(), config -> seen.add(config.importConfiguration(export)));
			assertEquals(List.of(true, true), seen);
			assertEquals("A100", devices.getCurrentDevice());
			// After import the workbench title must end with the restored chip name.
			assertTrue(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getText().endsWith("-A100"));
			assertTrue(BundleUtils.isToolEnabled(tool));
		} finally {
			// Restores the chip that was current before the test for the other tests.
			devices.setCurrentDevice(old);
		}
	}

	@Test
	void firstInstallTimeIsTakenFromTheNtpClockTheTrialIsCountedBy() throws Exception {
		// A clock 40 days ahead would expire a 30-day trial if the install time came from the
		// local clock, so a full 30 days proves both the install time and the count come from NTP.
		try (DatagramSocket server = sntpServer(40 * DAY)) {
			System.setProperty(NTP.SERVER_PROPERTY, "127.0.0.1:" + server.getLocalPort());
			PlatformUIActivator.getDefault().preWindowOpen();
			// Clears the stored install time so the reinstall below records a new first install.
			SampleToolSession.setInstallTime(0);
			SampleToolSession.manager().uninstallIU(tool.iu, new NullProgressMonitor());
			tool = SampleToolSession.install(1);
			assertEquals(Messages.ToolManagerDialog_26 + "30", detail(tool, Messages.ToolManagerDialog_26));
		} finally {
			System.clearProperty(NTP.SERVER_PROPERTY);
			NTP.init();
		}
	}

	private static ToolDescriptor platform() {
		// Built fresh on each call from the platform's installable unit, so it reflects patches
		// applied since.
		return new ToolDescriptor(SampleToolSession.manager().findInstallIU(ToolManager.PLATFORM_ID, null));
	}
}
