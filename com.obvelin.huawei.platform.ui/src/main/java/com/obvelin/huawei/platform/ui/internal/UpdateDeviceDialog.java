/*
 * Lets the user type or browse for a chip-list file, then on OK checks that the path names a
 * readable file, passes it to DeviceManager.updateDevices, rebuilds the device menu and logs the
 * file name. Each failure shows an error and returns early, so the dialog stays open and the path
 * can be corrected.
 */
package com.obvelin.huawei.platform.ui.internal;

import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.core.internal.DeviceManager;
import com.obvelin.huawei.platform.ui.Messages;
import com.obvelin.huawei.platform.ui.PlatformUIActivator;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Imports a chip-list file as the new device list and rebuilds the device menu.
 */
public class UpdateDeviceDialog extends TitleAreaDialog {
	private Text pathText;

	public UpdateDeviceDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Sets the window title; the title-area text is set separately in createDialogArea.
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.UpdateDeviceDialog_0);
	}

	protected Control createDialogArea(Composite parent) {
		Composite area= (Composite) super.createDialogArea(parent);
		setTitle(Messages.UpdateDeviceDialog_1);
		setMessage(Messages.UpdateDeviceDialog_3);
		Composite container= new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Three columns hold the label, the path field and the browse button in one row.
		container.setLayout(new GridLayout(3, false));
		new Label(container, SWT.NONE).setText(Messages.UpdateDeviceDialog_5);
		pathText= new Text(container, SWT.BORDER);
		GridData gd= new GridData(GridData.FILL_HORIZONTAL);
		// The width hint sets the field's starting width; FILL_HORIZONTAL lets it grow when the
		// dialog is widened.
		gd.widthHint= 300;
		pathText.setLayoutData(gd);
		Button browse= new Button(container, SWT.PUSH);
		browse.setText(Messages.UpdateDeviceDialog_6);
		browse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog= new FileDialog(getShell(), SWT.OPEN);
				dialog.setText(Messages.UpdateDeviceDialog_7);
				// open returns null when the user cancels, and in that case the field keeps its
				// current text.
				String path= dialog.open();
				if (path != null) {
					pathText.setText(path);
				}
			}
		});
		return area;
	}

	protected void okPressed() {
		// Trimming makes a path of only spaces count as empty.
		String path= pathText.getText().trim();
		if (path.length() == 0) {
			MessageDialog.openError(getShell(), Messages.UpdateDeviceDialog_8, Messages.UpdateDeviceDialog_9);
			return;
		}
		File file= new File(path);
		// Directories, missing files and unreadable files are rejected here, before the device
		// manager reads anything; the message names the path.
		if (!file.isFile() || !file.canRead()) {
			MessageDialog.openError(getShell(), Messages.UpdateDeviceDialog_8, NLS.bind(Messages.UpdateDeviceDialog_10, path));
			return;
		}
		// The result of getInstance is cast to DeviceManager so that updateDevices can be called
		// on it.
		try {
			((DeviceManager) DeviceManager.getInstance()).updateDevices(file, true, true);
		} catch (IOException e) {
			// Only an IOException is reported here, with its message in the dialog text.
			MessageDialog.openError(getShell(), Messages.UpdateDeviceDialog_8, NLS.bind(Messages.UpdateDeviceDialog_11, e.getMessage()));
			return;
		}
		// The menu is rebuilt only after the update succeeded, so it shows the new device list.
		MenuUtils.refreshDeviceMenu();
		PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logInfo(file.getName() + " : " + Messages.UPDATE_DEVICE_LOG);
		// Runs last, so the dialog closes with OK only after every earlier step succeeded.
		super.okPressed();
	}
}
