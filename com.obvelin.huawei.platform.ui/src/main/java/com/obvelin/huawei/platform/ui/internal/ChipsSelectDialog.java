/*
 * Shows a title-area dialog with a read-only combo of the chip names from the given Chips,
 * preselecting the DeviceManager's current device when it is listed and the first entry otherwise.
 * Pressing the only button writes a differing selection back to the DeviceManager. It also sets a
 * flag the caller reads through isDeviceChanged after the dialog closes. Failures while applying
 * the choice are logged through the core activator's logger rather than thrown.
 */
package com.obvelin.huawei.platform.ui.internal;

import com.obvelin.huawei.platform.api.chips.Chip;
import com.obvelin.huawei.platform.api.chips.Chips;
import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.core.internal.DeviceManager;
import com.obvelin.huawei.platform.ui.Messages;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ChipsSelectDialog extends TitleAreaDialog {
	private Combo combo;
	private Chips chips;
	/**
	 * Set only when the chosen device differs from the current one; stays false if the same chip
	 * is confirmed.
	 */
	private boolean deviceChanged = false;
	private DeviceManager instance;

	public ChipsSelectDialog(Shell parent, Chips chips, boolean firstLoad) {
		super(parent);
		this.chips = chips;
		this.instance = (DeviceManager) DeviceManager.getInstance();
	}
        
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.ChipsSelectDialog_0);
	}
	
	protected void setShellStyle(int newShellStyle) {
		// SWT.TITLE is added to whatever style the base class requests, so the shell keeps a title
		// bar.
		super.setShellStyle(newShellStyle | SWT.TITLE);
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		
		setTitle(Messages.ChipsSelectDialog_3);
		setMessage(Messages.ChipsSelectDialog_4);
		
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout(new GridLayout(2, false));
		Label label = new Label(container, SWT.NONE);
		label.setText(Messages.ChipsSelectDialog_1);
		
		combo = new Combo(container, SWT.READ_ONLY);
		boolean findOld = false;
		if (chips != null && chips.getChips().size() >0) {
			ArrayList<Chip> list = chips.getChips();
			String currentDevice = instance.getCurrentDevice();
			for (int i=0; i<list.size(); i++) {
				Chip chip = list.get(i);
				combo.add(chip.getName());
				// The flag stops comparing after the first matching name, so duplicate names set
				// the text once while every name is still added.
				if(!findOld){
					if (currentDevice.equals(chip.getName())) {
						combo.setText(currentDevice);
						findOld = true;
					}
				}
			}
		}
		GridData gd = new GridData();
		gd.widthHint = 120;
		combo.setLayoutData(gd);
		// If the current device is not listed, the first chip is preselected, e.g. current "X"
		// with chips A and B selects A; an empty list leaves the combo blank.
		if (!findOld && combo.getItemCount() > 0) {
			combo.select(0);
		}
		return container;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		// Only an OK button is created, so a choice applied in buttonPressed always comes from
		// that button.
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
	}

	protected void buttonPressed(int buttonId) {
		try {
					// An empty combo text leaves the device unchanged, but the dialog still
					// closes.
					if (combo.getText() != null && combo.getText().length() > 0) {
						String device = combo.getText();
						if (!instance.getCurrentDevice().equals(device)) {
							instance.setCurrentDevice(device);
							deviceChanged = true;
						}
						if(!instance.isSetPopupDevice())
							instance.updateDevicePopup(false);
					}
			// Closing happens only after the device is applied, so an exception while applying
			// leaves the dialog open and is logged below.
			super.buttonPressed(buttonId);
		} catch (Exception e) {
			PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
		}
	}

	public boolean isDeviceChanged() {
		return deviceChanged;
	}
}
