package com.obvelin.huawei.platform.ui.tool;

import com.obvelin.huawei.platform.core.ToolDescriptor;
import com.obvelin.huawei.platform.ui.Messages;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

/**
 * Installs a tool package: the package page, then the licence page, whose agree box must be
 * checked before Finish. The answers are kept at Finish, so they can be read after the dialog has
 * closed.
 */
public class InstallToolWizard extends Wizard {
	private String[] installedNames;
	private InstallToolWizardPage toolPage;
	private LicenseWizardPage licensePage;
	private ToolDescriptor toolDescriptor;
	private boolean finished;
	private String installZipFile;
	private String registerCode;
	private String[] selectChips;

	public InstallToolWizard(String[] installedNames) {
		this.installedNames = installedNames;
		setWindowTitle(Messages.InstallToolWizard_0);
	}

	@Override
	public void addPages() {
		toolPage = new InstallToolWizardPage("installTool", installedNames); //$NON-NLS-1$
		licensePage = new LicenseWizardPage("license"); //$NON-NLS-1$
		addPage(toolPage);
		addPage(licensePage);
	}

	/** The licence page shows the licence of the tool read on the first page. */
	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		IWizardPage next = super.getNextPage(page);
		if (next == licensePage && licensePage.getControl() != null) {
			licensePage.refresh();
		}
		return next;
	}

	@Override
	public boolean performFinish() {
		installZipFile = toolPage.getInstallZipFile();
		registerCode = toolPage.getRegisterCode();
		selectChips = toolPage.getSelectChips();
		finished = true;
		return true;
	}

	public ToolDescriptor getToolDescriptor() {
		return toolDescriptor;
	}

	public void setToolDescriptor(ToolDescriptor toolDescriptor) {
		this.toolDescriptor = toolDescriptor;
	}

	public String getInstallZipFile() {
		return finished ? installZipFile : toolPage.getInstallZipFile();
	}

	public String getRegisterCode() {
		return finished ? registerCode : toolPage.getRegisterCode();
	}

	public String[] getSelectChips() {
		return finished ? selectChips : toolPage.getSelectChips();
	}

	/** Deletes the decrypted copies of encrypted packages. */
	public void clean() {
		toolPage.clean();
	}
}
