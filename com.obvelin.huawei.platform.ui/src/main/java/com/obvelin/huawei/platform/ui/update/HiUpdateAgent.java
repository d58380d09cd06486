/*
 * Builds a command line for an external updater program and launches it, drawing on an ini file in
 * the install location, the current locale, the installed tools and an optional resources version.
 * runHiUpdate reads the product name, asks getCurrentLocale for a language code and
 * getResourceVersion for an optional trailing token, then starts the process. If the ini file, the
 * product option or a supported locale is missing, it returns false without launching anything.
 */
package com.obvelin.huawei.platform.ui.update;

import com.obvelin.huawei.platform.core.IToolManager;
import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.core.ToolDescriptor;
import com.obvelin.huawei.platform.ui.internal.IniUtils;
import com.obvelin.huawei.platform.ui.internal.OptionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.ui.WorkbenchEncoding;

@SuppressWarnings("restriction")
public class HiUpdateAgent {
	private static final String CFG_FILE = "HiUpdater.ini";
	private static final String RES_VER_FILE = "Resources/about me.txt";
	private static final String CFG_GROUP = "Options";
	private static final String CFG_KEY = "Product";
	private static final String SIGN_TAB = "\t";
	private static final String SIGN_SPACE = " ";
	private static final String SIGN_EMPTY = "";
	private static final String RES_VER_HEAD = "version:V";
	private static final String RES_VER_CMD = "Resources:";
	private static final String SILENT = "/S ";

	public static final HiUpdateAgent INSTANCE = new HiUpdateAgent();

	private HiUpdateAgent() {
	}

	/**
	 * Uses the osgi.nl setting, or the JVM default when that setting is empty; only en_US and
	 * zh_CN map to the shared Locale constants, and anything else yields Locale.getDefault().
	 */
	private Locale getCurrentLocale() {
		String nl = IniUtils.getIniConfiguration("osgi.nl"); //$NON-NLS-1$
		if (nl.length() == 0) {
			nl = Locale.getDefault().toString();
		}

		if (nl.equals(Locale.US.toString())) {
			return Locale.US;
		} else if (nl.equals(Locale.SIMPLIFIED_CHINESE.toString())) {
			return Locale.SIMPLIFIED_CHINESE;
		}
		return Locale.getDefault();
	}

	/**
	 * Returns the text after the version prefix on the first matching line, or null when the file
	 * is absent, no line matches, or reading fails.
	 */
	private String getResourceVersion() {
		File resVerFile = new File(Platform.getInstallLocation().getURL().getFile() + RES_VER_FILE);
		if (!resVerFile.exists())
			return null;

		BufferedReader reader = null;
		FileInputStream stream = null;

		try {
			stream = new FileInputStream(resVerFile);
			reader = new BufferedReader(new InputStreamReader(stream, WorkbenchEncoding
					.getWorkbenchDefaultEncoding()));

			String line = null;
			while ((line = reader.readLine()) != null) {
				// Every space and tab is removed, including those inside the value: "version: V1.0
				// 2" becomes "version:V1.02", which yields "1.02"; the prefix match is
				// case-sensitive.
				line = line.replace(SIGN_SPACE, SIGN_EMPTY).replace(SIGN_TAB, SIGN_EMPTY);

				if (line.startsWith(RES_VER_HEAD))
					return line.substring(RES_VER_HEAD.length());
			}

		} catch (IOException e) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * Produces a command such as "HiUpdater.exe en HiTool P1 /S toolA:1.0 toolB:2.1
	 * Resources:3.0"; the silent flag and the Resources token are optional.
	 */
	public boolean runHiUpdate(boolean silent) {

		File iniFile = new File(Platform.getInstallLocation().getURL().getFile() + CFG_FILE);
		if (!iniFile.exists())
			return false;

		OptionManager manager = new OptionManager(iniFile);
		manager.readFile();

		// Read Product name
		String product = manager.getOption(CFG_GROUP, CFG_KEY);
		if (product == null)
			return false;

		StringBuilder sbCmd = new StringBuilder();
		sbCmd.append("HiUpdater.exe "); //$NON-NLS-1$

		// Append lang
		Locale locale = getCurrentLocale();
		// Identity comparison is enough here because getCurrentLocale returns the constants
		// themselves for the two supported languages.
		if (locale == Locale.US)
			sbCmd.append("en "); //$NON-NLS-1$
		else if (locale == Locale.SIMPLIFIED_CHINESE)
			sbCmd.append("cn "); //$NON-NLS-1$
		else
			return false;

		// Append product
		sbCmd.append("HiTool "); //$NON-NLS-1$
		sbCmd.append(product);
		sbCmd.append(SIGN_SPACE);

		if (silent) {
			sbCmd.append(SILENT);
		}

		// Append current Tool
		IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();
		List<IInstallableUnit> installIUs = PlatformCoreActivator.getDefault().getToolManager()
				.getInstalledToolAndPlatformIUs();
		List<ToolDescriptor> listTools = toolManager.collectFeatureToolsAndPlatform(installIUs);
		// Each installed tool and the platform is appended as name:version, followed by a space.
		for (ToolDescriptor tool : listTools) {
			sbCmd.append(tool.getName());
			sbCmd.append(":"); //$NON-NLS-1$
			sbCmd.append(tool.getVersion());
			sbCmd.append(SIGN_SPACE);
		}

		// If have resource version
		String resVer = getResourceVersion();
		if (resVer != null) {
			sbCmd.append(RES_VER_CMD);
			sbCmd.append(resVer);
		}

		Runtime runtime = Runtime.getRuntime();
		try {
			// Runtime.exec(String) splits the command on whitespace, so a product or tool name
			// containing spaces becomes several arguments; the call does not wait, so true means
			// only that the process started.
			runtime.exec(sbCmd.toString());
		} catch (IOException e) {
			return false;
		}

		return true;
	}

}
