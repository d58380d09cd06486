/*
 * Replaces installed tools with the versions recorded by UpdateFileChecker, so it must run after
 * the checker has finished. For each recorded zip, it finds the installed tool with the same name,
 * uninstalls it, installs the new unit from the zip, and passes the new tool's build.id and Chips
 * properties to DeviceManager. The zip is deleted whatever the outcome, and isOK signals
 * completion to UpdateTipsWindow.
 */
package com.obvelin.huawei.platform.ui.update;

import com.obvelin.huawei.platform.core.IToolManager;
import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.core.ToolDescriptor;
import com.obvelin.huawei.platform.core.internal.DeviceManager;
import com.obvelin.huawei.platform.ui.internal.ToolStateControlUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class UpdateFileInstaller implements Runnable {
	public static final UpdateFileInstaller INSTANCE = new UpdateFileInstaller();

	protected boolean isOK = false;

	private UpdateFileInstaller() {

	}

	public boolean isOK() {
		return isOK;
	}

	@Override
	public void run() {
		IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();

		HashMap<String, ToolDescriptor> updateList = UpdateFileChecker.INSTANCE.getUpdateFileList();
		// Iterates the checker's shared map in place; entries are not removed after processing.
		for (Map.Entry<String, ToolDescriptor> entry : updateList.entrySet()) {
			String newToolPath = entry.getKey();
			File toolFile = new File(newToolPath);
			if (!toolFile.exists())
				continue;

			ToolDescriptor newTool = entry.getValue();
			ToolDescriptor oldTool = null;

			// The installed list is re-read for each entry, so it reflects uninstalls and installs
			// made earlier in this loop.
			List<IInstallableUnit> installIUs = PlatformCoreActivator.getDefault().getToolManager()
					.getInstalledToolAndPlatformIUs();
			List<ToolDescriptor> listTools = toolManager.collectFeatureToolsAndPlatform(installIUs);
			for (ToolDescriptor tool : listTools) {
				// If several installed tools share the name, the last one in the list is the one
				// replaced.
				if (tool.getName().equals(newTool.getName())) {
					oldTool = tool;
				}
			}

			// If same tool not installed, delete
			if (oldTool == null) {
				if (!toolFile.delete()) {
					System.out.print("Delete temp file failed.");
				}
				continue;
			}

			boolean uninstallOK = false;
			try {
				// If same tool uninstall failed, delete
				ToolStateControlUtils.setAutoModifyToolState(oldTool, null);
				toolManager.uninstallIU(oldTool.iu, new NullProgressMonitor());
				uninstallOK = true;
			} catch (Exception e) {
			}
			if (!uninstallOK) {
				if (!toolFile.delete()) {
					System.out.print("Delete temp file failed.");
				}
				continue;
			}

			boolean installOK = false;
			try {
				// Install new tool
				toolManager.installIU(newToolPath, newTool.iu, new NullProgressMonitor());

				// Confirms the install by id and version; if no unit is found, the install still
				// counts as successful, but no chip data is registered.
				IInstallableUnit iu = toolManager.findInstallIU(newTool.iu.getId(), newTool.iu.getVersion().toString());
				if (iu != null) {
					ToolDescriptor installedTool = new ToolDescriptor(iu);
					DeviceManager deviceManager = (DeviceManager) DeviceManager.getInstance();
					deviceManager.combinedNewToolSuiltableChips(
							installedTool.getProperties().get("build.id"),
							installedTool.getProperties().get("Chips"));
				}
				installOK = true;
			} catch (Exception e) {
				PlatformCoreActivator.log(e);
			}
			if (!installOK) {
				if (!toolFile.delete()) {
					System.out.print("Delete temp file failed.");
				}
				continue;
			}

			if (!toolFile.delete()) {
				System.out.print("Delete temp file failed.");
			}
		}

		// Set even when individual entries failed, since it marks only that the pass has finished.
		isOK = true;
	}

}
