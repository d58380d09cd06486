package com.obvelin.huawei.platform.core.internal;

import com.obvelin.huawei.platform.core.PlatformCoreActivator;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Access to the device preference node ("com.obvelin.huawei.platform.core", "device").
 */
public class PreferenceUtils {
	private static final String IMPORTED_KEY= "imported";

	/** Whether the default chip list has already been copied into the device node. */
	public static boolean isAlsoImportedChipListFile() {
		return getDeviceNode().getBoolean(IMPORTED_KEY, false);
	}

	public static void updateAlsoImportedChipListFile(boolean imported) {
		Preferences node= getDeviceNode();
		node.putBoolean(IMPORTED_KEY, imported);
		flush(node);
	}

	static Preferences getDeviceNode() {
		return PlatformCoreActivator.getDefault().getPreferenceNode(PlatformCoreActivator.PLUGIN_ID, "device");
	}

	static void flush(Preferences node) {
		try {
			node.flush();
		} catch (BackingStoreException e) {
			PlatformCoreActivator.log(e);
		}
	}
}
