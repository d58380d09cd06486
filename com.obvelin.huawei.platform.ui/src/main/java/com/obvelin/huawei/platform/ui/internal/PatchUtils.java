/*
 * Tells whether the platform patch unit is installed by asking the core tool manager for its
 * installable unit; any exception counts as not patched.
 */
package com.obvelin.huawei.platform.ui.internal;

import com.obvelin.huawei.platform.core.PlatformCoreActivator;

public class PatchUtils {
	/** The unit a platform patch package holds. */
	public static final String PATCH_UNIT_ID = "com.obvelin.huawei.platform.update.feature.feature.group"; //$NON-NLS-1$

	public static boolean isPlatformPatched() {
		try {
			return PlatformCoreActivator.getDefault().getToolManager().findInstallIU(PATCH_UNIT_ID, null) != null;
		} catch (Exception e) {
			return false;
		}
	}
}
