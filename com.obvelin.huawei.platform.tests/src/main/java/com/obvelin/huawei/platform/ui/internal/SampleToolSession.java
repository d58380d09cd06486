package com.obvelin.huawei.platform.ui.internal;

import com.obvelin.huawei.platform.core.IToolManager;
import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.core.ToolDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.osgi.service.prefs.Preferences;

/**
 * Installs the sample tool through the core tool manager and removes it again, keeping the first
 * install time the program records as it was.
 */
public final class SampleToolSession {
	public static final String UNIT = "sample.tool.feature.group";
	private static Long installTime;

	private SampleToolSession() {
	}

	public static IToolManager manager() {
		return PlatformCoreActivator.getDefault().getToolManager();
	}

	/** Installs the sample tool in version major.0.0 from a plain package. */
	public static ToolDescriptor install(int major) throws Exception {
		if (installTime == null) {
			installTime = installNode().getLong(SamplePackages.BUILD_ID, 0);
		}
		String zip = SamplePackages.tool(tempDir(), major, false).getPath();
		manager().installIU(zip, manager().findToolUnit(zip, null), new NullProgressMonitor());
		return installed();
	}

	public static ToolDescriptor installed() {
		IInstallableUnit iu = manager().findInstallIU(UNIT, null);
		return iu == null ? null : new ToolDescriptor(iu);
	}

	/** Uninstalls the sample tool and its licence data, and restores the recorded install time. */
	public static void uninstall() throws Exception {
		ToolDescriptor tool = installed();
		if (tool != null) {
			manager().uninstallIU(tool.iu, new NullProgressMonitor());
			RegisterUtils.clearLicense(tool);
		}
		if (installTime != null) {
			setInstallTime(installTime);
			installTime = null;
		}
	}

	/** Sets the first install time (0 removes it). */
	public static void setInstallTime(long millis) throws Exception {
		if (millis == 0) {
			installNode().remove(SamplePackages.BUILD_ID);
		} else {
			installNode().putLong(SamplePackages.BUILD_ID, millis);
		}
		installNode().flush();
	}

	/** A new folder in the test run's folder (a run starts with a fresh one). */
	public static File tempDir() throws IOException {
		return Files.createTempDirectory(Path.of("").toAbsolutePath(), "tmp").toFile();
	}

	public static File installDir() {
		return new File(org.eclipse.core.runtime.Platform.getInstallLocation().getURL().getFile());
	}

	private static Preferences installNode() {
		return PlatformCoreActivator.getDefault().getPreferenceNode(PlatformCoreActivator.PLUGIN_ID, "install");
	}
}
