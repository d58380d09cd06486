/*
 * Wizard page that shows a tool's license text read-only, with an agreement check box below it.
 * The page is complete exactly while the box is checked: the selection listener and validatePage
 * both read it through isAgreed. refresh fills the text from the descriptor that the install page
 * stores on InstallToolWizard, so the text stays empty until a package has been checked.
 */
package com.obvelin.huawei.platform.ui.tool;

import com.obvelin.huawei.platform.core.ToolDescriptor;
import com.obvelin.huawei.platform.ui.Messages;
import com.obvelin.huawei.platform.ui.internal.ControlFactory;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Tool wizard page, responsible for displaying control creation tool base information page.
 */
public class LicenseWizardPage extends WizardPage {

    private Text licenseText;
    private Button agreeButton;
    /**
     * Constructs the tool page.
     *
     * @param pageName
     */
    protected LicenseWizardPage(String pageName) {
        super(pageName);
        setTitle(Messages.LicenseWizardPage_0);
        setDescription(Messages.LicenseWizardPage_1);
    }
    /**
     * @param parent
     * {@inheritDoc}
     * @see org.eclipse.jface.wizard.IWizardPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        initializeDialogUnits(parent);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(GridData.FILL_BOTH
                | GridData.HORIZONTAL_ALIGN_FILL));
        createPageControls(composite);
        // Completeness starts from the check box's current state.
        setPageComplete(validatePage());
        setErrorMessage(null);
        setMessage(null);
        setControl(composite);
        Dialog.applyDialogFont(composite);
    }

    /**
     * Create page controls.
     */
    private void createPageControls(Composite composite) {
        ControlFactory.createLabel(composite, Messages.LicenseWizardPage_2, 1);
        licenseText = ControlFactory.createLongTextField(composite, 1, SWT.BORDER | SWT.READ_ONLY);

        agreeButton = ControlFactory.createCheckBox(composite,Messages.LicenseWizardPage_3);
        // Each toggle recomputes completeness; default selection does nothing.
        agreeButton.addSelectionListener(new SelectionListener(){

            public void widgetDefaultSelected(SelectionEvent e) {

            }
            public void widgetSelected(SelectionEvent e) {
                updatePageComplete();
            }

        });
    }

    private boolean validatePage() {
        return isAgreed();
    }
    public void setLicense(String license) {
        licenseText.setText(license);
    }

    public boolean isAgreed() {
        return agreeButton.getSelection();
    }

    public void updatePageComplete() {
        setPageComplete(validatePage());
    }
    /**
     * Leaves the text unchanged while the wizard holds no descriptor.
     */
    public void refresh() {
        InstallToolWizard w = (InstallToolWizard)getWizard();
        ToolDescriptor toolDesc = w.getToolDescriptor();
        if(toolDesc != null) {
            licenseText.setText(toolDesc.props.getLicense());
        }
    }

}
