/*
 * Scans the updates directory under the install location for .upd files, decrypts each one into a
 * zip, and records the zip path with a ToolDescriptor built from the unit found inside it. Run it
 * first, typically on a worker thread; isOK turns true when it finishes so the waiting window can
 * close, and the installer then reads the recorded map.
 */
package com.obvelin.huawei.platform.ui.update;

import com.obvelin.huawei.platform.core.IToolManager;
import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.core.ToolDescriptor;
import com.obvelin.huawei.platform.ui.internal.EncryptZipUtil;

import java.io.File;
import java.util.HashMap;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class UpdateFileChecker implements Runnable {
	private static final String DIR_UPDATES = "updates/";
	private static final String UPDATE_EXT = ".upd";
	private static final String UPDATE_ZIP = ".zip";

	public static final UpdateFileChecker INSTANCE = new UpdateFileChecker();

	/**
	 * Keys are absolute paths of decrypted zips; values describe the tool each zip contains.
	 */
	HashMap<String, ToolDescriptor> updateFileList = new HashMap<String, ToolDescriptor>();
	protected boolean isOK = false;

	private UpdateFileChecker() {

	}

	public boolean isOK() {
		return isOK;
	}

	public HashMap<String, ToolDescriptor> getUpdateFileList() {
		return updateFileList;
	}

	@Override
	public void run() {
		// A missing directory means there is nothing to do, but isOK must still be set so the
		// waiting window can close.
		File dirUpdates = new File(Platform.getInstallLocation().getURL().getFile() + DIR_UPDATES);
		if (!dirUpdates.exists()) {
			isOK = true;
			return;
		}

		IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();
		for (File file : dirUpdates.listFiles()) {
			if (file.isDirectory() || !file.getAbsolutePath().endsWith(UPDATE_EXT))
				continue;

			// For example, updates/a.upd decrypts to updates/a.upd.zip beside it.
			File unzip = new File(file.getAbsolutePath() + UPDATE_ZIP);
			EncryptZipUtil.decryptZip(file, unzip);

			// The .upd is deleted first; if that deletion fails, the zip is not recorded.
			if (file.delete() && unzip.exists()) {

				ToolDescriptor tool = null;
				try {
					IInstallableUnit unit = toolManager.findToolUnit(unzip.getAbsolutePath(),
							new NullProgressMonitor());
					tool = new ToolDescriptor(unit);
				} catch (Exception e) {
					// A zip whose unit cannot be resolved is skipped and stays on disk unrecorded.
					continue;
				}

				updateFileList.put(unzip.getAbsolutePath(), tool);
			}
		}

		isOK = true;
	}

}
