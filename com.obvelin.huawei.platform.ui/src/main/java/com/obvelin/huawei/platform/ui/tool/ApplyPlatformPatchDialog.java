package com.obvelin.huawei.platform.ui.tool;

import com.obvelin.huawei.platform.core.IToolManager;
import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.ui.Messages;
import com.obvelin.huawei.platform.ui.internal.ControlFactory;
import com.obvelin.huawei.platform.ui.internal.EncryptZipUtil;
import com.obvelin.huawei.platform.ui.internal.PatchUtils;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Lets the user pick a platform patch package (plain or encrypted) and installs its patch unit.
 * Closes with OK once the patch is installed.
 */
public class ApplyPlatformPatchDialog extends TitleAreaDialog {
	/** The package path; package-visible so a test can set it. */
	Text zipField;
	private Text nameField;
	private Text versionField;
	private IToolManager toolManager;
	/** The path last read, the plain package read from it and its patch unit (null if refused). */
	private String readPath;
	private String zipPath;
	private IInstallableUnit unit;

	public ApplyPlatformPatchDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		toolManager = PlatformCoreActivator.getDefault().getToolManager();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.ApplyPlatformPatch);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle(Messages.ApplyPlatformPatchDialog_0);
		setMessage(Messages.ApplyPlatformPatchDialog_1);
		Composite comp = ControlFactory.createComposite(area, 3);
		zipField = ControlFactory.createFileField(comp, Messages.ApplyPlatformPatchDialog_2,
				Messages.ApplyPlatformPatchDialog_3, SelectionListener.widgetSelectedAdapter(e -> readPackage()));
		zipField.addModifyListener(e -> readPackage());
		Group group = ControlFactory.createGroup(area, Messages.ApplyPlatformPatchDialog_4, 4);
		nameField = ControlFactory.createLabeledText(group, Messages.ApplyPlatformPatchDialog_5, SWT.BORDER, null);
		versionField = ControlFactory.createLabeledText(group, Messages.ApplyPlatformPatchDialog_6, SWT.BORDER, null);
		ControlFactory.setEditable(false, nameField, versionField);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		getButton(IDialogConstants.OK_ID).setEnabled(false);
	}

	/**
	 * Reads the package named in the path field (an encrypted one is first decrypted into the core
	 * state location's temp folder) and answers its patch unit, or null after telling why not.
	 */
	private IInstallableUnit readPackage() {
		String path = zipField.getText().trim();
		if (path.equals(readPath)) {
			return unit;
		}
		readPath = path;
		unit = null;
		nameField.setText(""); //$NON-NLS-1$
		versionField.setText(""); //$NON-NLS-1$
		File file = new File(path);
		if (!file.isFile()) {
			setErrorMessage(path.length() == 0 ? null : Messages.ApplyPlatformPatchDialog_7);
		} else {
			try {
				zipPath = path;
				if (EncryptZipUtil.isEncrypted(file)) {
					File temp = PlatformCoreActivator.getDefault().getStateLocation().append("temp").toFile(); //$NON-NLS-1$
					File plain = new File(temp, file.getName());
					if (!(temp.isDirectory() || temp.mkdirs()) || (plain.exists() && !plain.delete())
							|| !EncryptZipUtil.decryptZip(file, plain)) {
						throw new IOException(path);
					}
					zipPath = plain.getAbsolutePath();
				}
				IInstallableUnit iu = toolManager.findToolUnit(zipPath, new NullProgressMonitor());
				if (iu == null || !PatchUtils.PATCH_UNIT_ID.equals(iu.getId())) {
					setErrorMessage(Messages.Apply_Platform_Error);
				} else {
					unit = iu;
					String name = iu.getProperty(IInstallableUnit.PROP_NAME, null);
					nameField.setText(name == null ? iu.getId() : name);
					versionField.setText(iu.getVersion().toString());
					setErrorMessage(null);
				}
			} catch (Exception e) {
				setErrorMessage(Messages.ApplyPlatformPatchDialog_8);
			}
		}
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok != null) {
			ok.setEnabled(unit != null);
		}
		return unit;
	}

	/**
	 * Installs the patch unit of the chosen package and closes with OK; a refused package or a
	 * failed install keeps the dialog open with the reason shown.
	 */
	@Override
	protected void okPressed() {
		final IInstallableUnit iu = readPackage();
		if (iu == null) {
			return;
		}
		final String zip = zipPath;
		final Exception[] failure = new Exception[1];
		try {
			new ProgressMonitorDialog(getShell()).run(true, false, monitor -> {
				monitor.beginTask(Messages.ApplyPlatformPatchDialog_9, IProgressMonitor.UNKNOWN);
				try {
					toolManager.installIU(zip, iu, monitor);
				} catch (Exception e) {
					failure[0] = e;
				} finally {
					monitor.done();
				}
			});
		} catch (Exception e) {
			failure[0] = e;
		}
		EncryptZipUtil.cleanFolder(PlatformCoreActivator.getDefault().getStateLocation().append("temp").toFile()); //$NON-NLS-1$
		readPath = null;
		if (failure[0] != null) {
			setErrorMessage(Messages.ApplyPlatformPatchDialog_10 + failure[0].getMessage());
			return;
		}
		super.okPressed();
	}
}
