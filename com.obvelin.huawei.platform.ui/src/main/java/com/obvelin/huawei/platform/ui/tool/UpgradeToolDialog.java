/*
 * Shows the installed tool's details beside those of a tool package the user picks, and replaces
 * the installed tool with the picked one. Picking a zip calls refreshUpgradeInfo, which decrypts
 * encrypted packages into a temp folder under the core plugin's state location, asks the tool
 * manager for the unit inside and fills the upgrade fields. refreshUpgradeButton then compares
 * versions and qualifiers to set the button label, the status text and whether the button is
 * enabled. Pressing the button runs doUpgrade in a progress dialog: uninstall the old unit,
 * install the new one, record it, empty the temp folder, close and request a restart.
 * setNewInstalledTools must be called before an upgrade runs, since a found unit is added to that
 * list.
 */
package com.obvelin.huawei.platform.ui.tool;

import com.obvelin.huawei.platform.core.IToolManager;
import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.core.ToolDescriptor;
import com.obvelin.huawei.platform.core.internal.DeviceManager;
import com.obvelin.huawei.platform.ui.Messages;
import com.obvelin.huawei.platform.ui.internal.BundleUtils;
import com.obvelin.huawei.platform.ui.internal.ControlFactory;
import com.obvelin.huawei.platform.ui.internal.EncryptZipUtil;
import com.obvelin.huawei.platform.ui.internal.RegisterUtils;
import com.obvelin.huawei.platform.ui.internal.TestBuildUtils;
import com.obvelin.huawei.platform.ui.internal.ToolStateControlUtils;
import com.obvelin.huawei.platform.ui.internal.ToolUpdateUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class UpgradeToolDialog extends Dialog {
	private static final int LABEL_WIDTH = 100;
	private Text nameField;
	private Text versionField;
	private Text providerField;
	private Text releaseDateField;
	private Text stateField;
	private Text registerStateField;
	private Text upgradeNameField;
	private Text upgradeVersionField;
	private Text upgradeProviderField;
	private Text upgradeReleaseDateField;
	private Label statusLabel;
	private Text upgradeZipFile;
	private Button upgradeButton;
	private ToolDescriptor tool;
	private ToolDescriptor upgradeTool;
	private ToolDescriptor installedNewTool;
	/**
	 * True when the last comparison found the picked package newer, false after a downgrade
	 * result; callers read it through isUpgrade once the dialog closes.
	 */
	private boolean upgrade = false;
	private IToolManager toolManager;
	/**
	 * One-element array so the anonymous runnable can set and clear the busy flag; while it is
	 * set, a second press of the button starts nothing.
	 */
	private final boolean[] updating = new boolean[1];
	/**
	 * Path handed to the tool manager: the picked zip itself, or its decrypted copy in the temp
	 * folder; it is null after a failed pick.
	 */
	private String installZip;
	/**
	 * Supplied by the caller through setNewInstalledTools; doUpgrade appends the newly installed
	 * descriptor to it.
	 */
	private List<ToolDescriptor> newInstalledTools;

	public UpgradeToolDialog(Shell parentShell, ToolDescriptor tool) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.tool = tool;
		toolManager = PlatformCoreActivator.getDefault().getToolManager();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.UpgradeToolDialog_0);
		newShell.setSize(600, 350);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		parent.setLayoutData(data);
		upgradeButton = createButton(parent, IDialogConstants.OK_ID,
				Messages.UpgradeToolDialog_1, true);
		Button cancelButton = createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);

		GridData upgradeGD = (GridData) upgradeButton.getLayoutData();
		upgradeGD.horizontalAlignment = SWT.CENTER;
		upgradeGD.grabExcessHorizontalSpace = true;

		GridData cancelGD = (GridData) cancelButton.getLayoutData();
		cancelGD.horizontalAlignment = SWT.CENTER;
		cancelGD.grabExcessHorizontalSpace = true;
		// Stays disabled until refreshUpgradeButton finds a package it can compare against the
		// installed tool.
		upgradeButton.setEnabled(false);
	}

	@Override
	protected void okPressed() {
		// super.okPressed is not called, so the dialog stays open during the work and is closed
		// from the UI thread only after success; after a failure it stays open behind the error
		// message.
		doUpgrade();
	}

	public ToolDescriptor getNewTool() {
		return installedNewTool;
	}

	private boolean doUpgrade() {
		if (!updating[0]) {
			updating[0] = true;
			ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());
			try {
				// fork=true runs the work off the UI thread and cancelable=false offers no cancel;
				// because the work is forked, each widget call inside goes through syncExec.
				pmd.run(true, false, new IRunnableWithProgress() {

					public void run(IProgressMonitor monitor)
							throws InvocationTargetException,
							InterruptedException {
						try {
							monitor.beginTask(Messages.UpgradeToolDialog_2,
									IProgressMonitor.UNKNOWN);
							// Steps run in order: state handling for the old tool, its uninstall,
							// then install from installZip; an exception at any step skips the
							// rest and goes to the error dialog.
							ToolStateControlUtils.setAutoModifyToolState(tool,
									null);
							toolManager.uninstallIU(tool.iu,
									new NullProgressMonitor());
							toolManager.installIU(installZip, upgradeTool.iu,
									new NullProgressMonitor());
							// Looks the new unit up by id and version string; if it is not found,
							// no descriptor is recorded and getNewTool returns null, yet the
							// dialog still closes and asks for a restart.
							IInstallableUnit iu = toolManager.findInstallIU(
									upgradeTool.iu.getId(), upgradeTool.iu
											.getVersion().toString());
							if (iu != null) {
								installedNewTool = new ToolDescriptor(iu);
								newInstalledTools.add(installedNewTool);
								DeviceManager deviceManager = (DeviceManager) DeviceManager
										.getInstance();
								// Hands the new tool's build.id and Chips properties to the device
								// manager.
								deviceManager
										.combinedNewToolSuiltableChips(installedNewTool
												.getProperties().get(
														"build.id"),
												installedNewTool
														.getProperties().get(
																"Chips"));

							}
							// Empties the temp folder, which holds the decrypted copy made by
							// refreshUpgradeInfo.
							clean();
							// Set before close so the caller sees OK as the return code.
							setReturnCode(IDialogConstants.OK_ID);

							Display.getDefault().syncExec(new Runnable() {

								@Override
								public void run() {
									close();
									ToolUpdateUtils.requestRestart(ToolUpdateUtils.RESTART_ONLY);
								}

							});
						} catch (Exception e) {
							final String message = e.getMessage();
							// this runs in a forked thread, so the dialog must be opened on the UI thread
							Display.getDefault().syncExec(new Runnable() {

								@Override
								public void run() {
									MessageDialog.openError(getShell(),
											Messages.UpgradeToolDialog_7,
											message);
								}

							});
						} finally {
							// Cleared whether the work succeeded or failed, so the user can try
							// again.
							updating[0] = false;
						}

					}
				});
			} catch (Exception e) {
				// Covers the progress dialog itself failing or being interrupted, so the busy flag
				// is not left set.
				updating[0] = false;
			}
		}
		return true;
	}

	protected void clean() {
		// Same state-location temp folder that refreshUpgradeInfo creates and decrypts into.
		EncryptZipUtil.cleanFolder(PlatformCoreActivator.getDefault()
				.getStateLocation().append("temp").toFile());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite comp = (Composite) super.createDialogArea(parent);
		statusLabel = ControlFactory.createLabel(comp,
				Messages.UpgradeToolDialog_8, 1);
		statusLabel.setForeground(getShell().getDisplay().getSystemColor(
				SWT.COLOR_DARK_GREEN));
		createInstallInfoGroup(comp);
		createUpgradInfoGroup(comp);
		// Runs after both groups are built because it writes into their text fields.
		initData();
		return comp;
	}

	private void initData() {
		if (tool != null) {
			ToolDescriptor.ToolProperties props = tool.props;
			nameField.setText(trim(props.getName()));
			versionField.setText(trim(props.getVersion()));
			providerField.setText(trim(props.getProvider()));
			releaseDateField.setText(trim(props.getReleaseDate()));
			boolean enabled = BundleUtils.isToolEnabled(tool);
			stateField
					.setText(enabled ? Messages.UpgradeToolDialog_9
							: Messages.UpgradeToolDialog_10);

			// Test builds and unlimited registrations show the same text; otherwise a register
			// date means registered, and without one the remaining trial period is appended to a
			// prefix.
			if (TestBuildUtils.isTestBuild(tool.getProperties())) {
				registerStateField.setText(Messages.UpgradeToolDialog_11);
			} else if (RegisterUtils.isUnlimited(tool.getProperties())) {
				registerStateField.setText(Messages.UpgradeToolDialog_11);
			} else {
				Date register = RegisterUtils.getRegisterDate(tool
						.getProperties());
				if (register != null) {
					registerStateField.setText(Messages.UpgradeToolDialog_12);
				} else {
					String desc = Messages.UpgradeToolDialog_13
							+ RegisterUtils.getRemainingTrialPeriod(tool);
					registerStateField.setText(desc);
				}
			}

			// No package has been picked yet, so upgradeTool is null and the button is left
			// disabled.
			refreshUpgradeButton();
		}
	}

	protected void refreshUpgradeInfo(String zipFile) {
		try {
			// An empty path returns at once, but the finally block still runs
			// refreshUpgradeButton.
			if (zipFile.length() == 0) {
				return;
			}
			installZip = zipFile;
			// An encrypted zip is decrypted to temp/<same file name>; the folder is created if
			// missing and an old copy deleted first, and failing either throws an IOException with
			// the path.
			if (EncryptZipUtil.isEncrypted(new File(zipFile))) {
				IPath path = PlatformCoreActivator.getDefault()
						.getStateLocation().append("temp");
				File pathFile = new File(path.toOSString());
				if (!pathFile.exists()) {
					if (!pathFile.mkdirs()) {
						throw new IOException(pathFile.getPath());
					}
				}
				installZip = path.append(new File(zipFile).getName())
						.toOSString();
				File iZipFile = new File(installZip);
				if (iZipFile.exists()) {
					if (!iZipFile.delete()) {
						throw new IOException(installZip);
					}
				}
				EncryptZipUtil.decryptZip(new File(zipFile), iZipFile);
			}
			// Reads the tool unit from installZip; null means the zip holds no tool, which resets
			// the pick the same way as an exception.
			IInstallableUnit unit = toolManager.findToolUnit(installZip,
					new NullProgressMonitor());
			if (unit == null) {
				installZip = null;
				upgradeTool = null;
				clearInputText();
				MessageDialog.openError(getShell(),
						Messages.UpgradeToolDialog_14,
						Messages.UpgradeToolDialog_15);
			} else {
				upgradeTool = new ToolDescriptor(unit);
				ToolDescriptor.ToolProperties props = upgradeTool.props;
				upgradeNameField.setText(trim(props.getName()));
				upgradeVersionField.setText(trim(props.getVersion()));
				upgradeProviderField.setText(trim(props.getProvider()));
				upgradeReleaseDateField.setText(trim(props.getReleaseDate()));
			}
			refreshUpgradeButton();
		} catch (Exception e) {
			// Any failure, including decryption or file errors, resets the pick so the finally
			// block leaves the button disabled.
			installZip = null;
			upgradeTool = null;
			clearInputText();
			MessageDialog.openError(getShell(), Messages.UpgradeToolDialog_16,
					Messages.UpgradeToolDialog_17);
		} finally {
			refreshUpgradeButton();
		}
	}

	private void clearInputText() {
		try {
			upgradeNameField.setText("");
			upgradeVersionField.setText("");
			upgradeProviderField.setText("");
			upgradeReleaseDateField.setText("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares upgradeTool with tool: higher version offers an upgrade, lower a downgrade, equal
	 * falls through to qualifiers. Each ui helper returns the enabled state, noUpdating returns
	 * false, and with no package the button is disabled.
	 */
	private void refreshUpgradeButton() {
		boolean state = false;
		if (upgradeTool != null && upgradeButton != null) {
			// new version
			if (upgradeTool.getVersion().compareTo(tool.getVersion()) > 0) {
				state = uiUpgrade();
				// old version
			} else if (upgradeTool.getVersion().compareTo(tool.getVersion()) < 0) {
				state = uiDown();
			} else { // same version
				// For equal versions the package's release date is compared with the installed
				// tool's "version" property; if exactly one is missing the other side wins, and
				// both missing means nothing to do.
				String upgradeQualifier = upgradeTool.props.getReleaseDate();
				String oldQualifier = tool.props.getProperty("version");
				if (upgradeQualifier == null && oldQualifier == null) {
					state = noUpdating();
				} else if (upgradeQualifier == null && oldQualifier != null) {
					state = uiDown();
				} else if (upgradeQualifier != null && oldQualifier == null) {
					state = uiUpgrade();
				} else if (upgradeQualifier != null && oldQualifier != null) {

					// Only text before the first underscore is parsed, and only when the
					// underscore is not the first character; otherwise, or on a parse failure, the
					// value stays 0. Example: "123_x" against "45_y" gives 123 > 45, an upgrade;
					// "abc" counts as 0.
					long upgradeTimeLong = 0;
					long oldTimeLong = 0;
					if (upgradeQualifier.indexOf("_") > 0) {
						try {
							upgradeTimeLong = Long.parseLong(upgradeQualifier
									.split("_")[0]);
						} catch (NumberFormatException e) {

						}
					}
					if (oldQualifier.indexOf("_") > 0) {
						try {
							oldTimeLong = Long.parseLong(oldQualifier
									.split("_")[0]);
						} catch (NumberFormatException e) {

						}
					}
					// same version, new qualifier
					if (upgradeTimeLong > oldTimeLong) {
						state = uiUpgrade();
					} else if (upgradeTimeLong < oldTimeLong) {
						state = uiDown();
					} else {
						state = noUpdating();
					}

				}
			}
		}
		// Only touches the button while it exists and is not disposed.
		if (upgradeButton != null && !upgradeButton.isDisposed()) {
			upgradeButton.setEnabled(state);
		}
	}

	/**
	 * Status says there is nothing to do, the button stays disabled and the upgrade flag keeps its
	 * previous value.
	 */
	private boolean noUpdating() {
		statusLabel.setText(Messages.UpgradeToolDialog_18);
		return false;
	}

	/**
	 * This path enables the button and clears the upgrade flag.
	 */
	private boolean uiDown() {
		statusLabel.setText(Messages.UpgradeToolDialog_21);
		upgradeButton.setText(Messages.UpgradeToolDialog_22);
		upgrade = false;
		return true;
	}

	/**
	 * Sets the upgrade flag; uiDown clears it again.
	 */
	private boolean uiUpgrade() {
		statusLabel.setText(Messages.UpgradeToolDialog_19);
		upgradeButton.setText(Messages.UpgradeToolDialog_20);
		upgrade = true;
		return true;
	}

	private void createUpgradInfoGroup(Composite comp) {
		Group group = ControlFactory.createGroup(comp,
				Messages.UpgradeToolDialog_23, 4);
		Composite c = ControlFactory.createComposite(group, 3, 0,
				GridData.FILL_HORIZONTAL, 4);
		GridLayout layout = (GridLayout) c.getLayout();
		layout.marginWidth = 0;
		upgradeZipFile = ControlFactory.createFileFieldWithWidth(c,
				Messages.UpgradeToolDialog_24,
				Messages.UpgradeToolDialog_25, LABEL_WIDTH,
				new SelectionListener() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						// Each selection re-runs the whole decrypt-and-read step with the field's
						// current text.
						refreshUpgradeInfo(upgradeZipFile.getText());
					}

					@Override
					public void widgetDefaultSelected(SelectionEvent e) {
						widgetSelected(e);
					}
				});
		// Read-only, so the path cannot be typed in by hand.
		upgradeZipFile.setEditable(false);
		upgradeNameField = ControlFactory.createLabeledTextWithWidth(group,
				Messages.UpgradeToolDialog_26, SWT.BORDER, LABEL_WIDTH,
				null);
		upgradeVersionField = ControlFactory.createLabeledTextWithWidth(group,
				Messages.UpgradeToolDialog_27, SWT.BORDER, LABEL_WIDTH,
				null);
		upgradeProviderField = ControlFactory.createLabeledTextWithWidth(group,
				Messages.UpgradeToolDialog_28, SWT.BORDER, LABEL_WIDTH,
				null);
		upgradeReleaseDateField = ControlFactory.createLabeledTextWithWidth(
				group, Messages.UpgradeToolDialog_29, SWT.BORDER, LABEL_WIDTH,
				null);

		ControlFactory.setEditable(false, upgradeNameField, upgradeVersionField,
				upgradeProviderField, upgradeReleaseDateField);
	}

	private void createInstallInfoGroup(Composite comp) {
		Group group = ControlFactory.createGroup(comp,
				Messages.UpgradeToolDialog_30, 4);
		nameField = ControlFactory.createLabeledTextWithWidth(group,
				Messages.UpgradeToolDialog_31, SWT.BORDER, LABEL_WIDTH, null);
		versionField = ControlFactory.createLabeledTextWithWidth(group,
				Messages.UpgradeToolDialog_32, SWT.BORDER, LABEL_WIDTH, null);
		providerField = ControlFactory.createLabeledTextWithWidth(group,
				Messages.UpgradeToolDialog_33, SWT.BORDER, LABEL_WIDTH,
				null);
		releaseDateField = ControlFactory.createLabeledTextWithWidth(group,
				Messages.UpgradeToolDialog_34, SWT.BORDER, LABEL_WIDTH,
				null);
		stateField = ControlFactory.createLabeledTextWithWidth(group,
				Messages.UpgradeToolDialog_35, SWT.BORDER, LABEL_WIDTH,
				null);

		registerStateField = ControlFactory.createLabeledTextWithWidth(group,
				Messages.UpgradeToolDialog_36, SWT.BORDER, LABEL_WIDTH,
				null);
		ControlFactory.setEditable(false, nameField, versionField,
				providerField, releaseDateField, stateField, registerStateField);
	}

	public String trim(String str) {
		// Null becomes "N/A" so missing properties still show text; other values lose surrounding
		// whitespace.
		return str == null ? "N/A" : str.trim();
	}

	public boolean isUpgrade() {
		// Holds the result of the latest uiUpgrade or uiDown call, false if neither ran.
		return upgrade;
	}

	public void setNewInstalledTools(List<ToolDescriptor> newInstalledTools) {
		// Must be set, to a list that accepts additions, before an upgrade finds its new unit,
		// since doUpgrade appends to it.
		this.newInstalledTools = newInstalledTools;
	}
}
