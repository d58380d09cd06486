package com.obvelin.huawei.platform.ui.internal;

import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.ui.PlatformUIActivator;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * The enabled state of the platform, kept in the preference node
 * ("com.obvelin.huawei.platform.ui", "platform"), key "enabled". It is on until a licence event
 * turns it off.
 */
public class PlatformStateControlUtils {
	private static final String ENABLED_KEY = "enabled"; //$NON-NLS-1$

	public static boolean isPlatformEnabled() {
		return getNode().getBoolean(ENABLED_KEY, true);
	}

	public static void setPlatformState(boolean enabled) {
		Preferences node = getNode();
		node.putBoolean(ENABLED_KEY, enabled);
		flush(node);
	}

	private static Preferences getNode() {
		return PlatformCoreActivator.getDefault().getPreferenceNode(PlatformUIActivator.PLUGIN_ID, "platform"); //$NON-NLS-1$
	}

	static void flush(Preferences node) {
		try {
			node.flush();
		} catch (BackingStoreException e) {
			PlatformCoreActivator.log(e);
		}
	}
}
