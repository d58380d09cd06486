package com.obvelin.huawei.platform.ui.internal;

import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.core.ToolDescriptor;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * Switches a tool's bundles and makes such changes effective.
 */
public class ToolUpdateUtils {
	/** Restart policies of requestRestart. */
	public static final int RESTART_NONE = 1;
	public static final int RESTART_OR_APPLY = 2;
	public static final int RESTART_ONLY = 3;

	/** Enables or disables all the tool's bundles; its perspective is closed before a disable. */
	public static void setToolEnableState(ToolDescriptor tool, boolean enabled) {
		if (!enabled) {
			BundleUtils.closeToolPerspective(tool);
		}
		String[] ids = tool.getPluginIds();
		for (int i = 0; i < ids.length; i++) {
			BundleUtils.setBundleEnabled(ids[i], enabled);
		}
	}

	/**
	 * Asks the user to restart, on the UI thread. RESTART_NONE asks nothing; on No, RESTART_OR_APPLY
	 * applies the bundle changes without a restart and RESTART_ONLY leaves them for the next start.
	 */
	public static void requestRestart(final int policy) {
		if (policy == RESTART_NONE) {
			return;
		}
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				if (MessageDialog.openQuestion(Display.getDefault().getActiveShell(), "Restart", //$NON-NLS-1$
						"The changes take effect after a restart. Restart now?")) { //$NON-NLS-1$
					PlatformUI.getWorkbench().restart();
				} else if (policy == RESTART_OR_APPLY) {
					applyProfileChanges();
				}
			}
		});
	}

	/** Refreshes the bundles whose wiring changed and resolves those that can now resolve. */
	public static void applyProfileChanges() {
		PackageAdmin packageAdmin = PlatformCoreActivator.getDefault().getPackageAdmin();
		packageAdmin.refreshPackages(null);
		packageAdmin.resolveBundles(null);
	}
}
