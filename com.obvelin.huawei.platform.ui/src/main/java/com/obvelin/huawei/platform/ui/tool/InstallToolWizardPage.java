/*
 * Lets the user choose a tool package archive, checks it, and fills read-only fields with the
 * tool's name, version, provider, release date and privilege type. Picking a file with the browse
 * control and typing a path both lead to checkInstallUnit. When EncryptZipUtil reports the archive
 * as encrypted, that method first writes a decrypted copy under the "temp" folder of the plugin
 * state location, then asks the tool manager for the installable unit. The resulting
 * ToolDescriptor is stored on the owning InstallToolWizard, where getSelectChips and other pages
 * read it back. The page counts as complete only while no error message is shown.
 */
package com.obvelin.huawei.platform.ui.tool;

import com.obvelin.huawei.platform.api.chips.Chip;
import com.obvelin.huawei.platform.api.chips.Chips;
import com.obvelin.huawei.platform.core.IToolManager;
import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.core.ToolDescriptor;
import com.obvelin.huawei.platform.core.internal.DeviceManager;
import com.obvelin.huawei.platform.ui.Messages;
import com.obvelin.huawei.platform.ui.internal.ControlFactory;
import com.obvelin.huawei.platform.ui.internal.EncryptZipUtil;
import com.obvelin.huawei.platform.ui.internal.RegisterUtils;
import com.obvelin.huawei.platform.ui.internal.TestBuildUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

/**
 * Tool wizard page, responsible for displaying control creation tool base information page.
 */
public class InstallToolWizardPage extends WizardPage {

    /**
     * Placeholder that trim shows for a missing property; getRegisterCode turns it back into an
     * empty string.
     */
    private static final String N_A = "N/A"; //$NON-NLS-1$

    // Base info
    private Text nameField;
    private Text versionField;
    private Text providerField;
    private Text releaseDateField;
    // Privilege (license) type
    private Text privilegeTypeField;

    /**
     * Editable only for packages with a usage limit. For test builds and unlimited packages,
     * checkInstallUnit makes it read-only and puts the placeholder in it.
     */
    private Text registerCodeField; // License Information
    private Text installZipFile;
    /**
     * Tool names compared against the loaded package's name. A match blocks the page with an
     * error.
     */
    private String[] tools;
    /**
     * Path actually handed to the tool manager: the chosen path for a plain archive, or the
     * decrypted copy's path for an encrypted one. Once a check has run, this field stays set, so
     * getInstallZipFile returns it instead of the current text.
     */
    private String tempDecryptZipFile;
    /**
     * Hidden when created; checkInstallUnit shows it only for test builds.
     */
    private Group chipGroup;
    private List chipList;
    /**
     * Constructs the tool page.
     *
     * @param pageName
     */
    protected InstallToolWizardPage(String pageName, String[] tools) {
        super(pageName);
        setTitle(Messages.InstallToolWizardPage_1);
        setDescription(Messages.InstallToolWizardPage_2);
        this.tools = tools;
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
        // validatePage returns false, so the page starts incomplete until a package passes
        // checkInstallUnit. The two null calls after it start the page with no error or message
        // text.
        setPageComplete(validatePage());
        setErrorMessage(null);
        setMessage(null);
        setControl(composite);
        Dialog.applyDialogFont(composite);
    }
    /**
     * {@inheritDoc}
     * @see org.eclipse.jface.dialogs.DialogPage#dispose()
     */
    @Override
	public void dispose() {
        super.dispose();
    }

    /**
     * Empties the same "temp" folder under the state location that checkInstallUnit writes
     * decrypted copies into.
     */
    public void clean() {
        EncryptZipUtil.cleanFolder(PlatformCoreActivator.getDefault().getStateLocation()
                .append("temp").toFile());
    }

    /**
     * Returns false, so the page is incomplete at creation; later completeness comes from
     * updatePageComplete.
     */
    private boolean validatePage() {
       return false;
    }

    /**
     * Prefers the checked path, which is the decrypted copy for an encrypted package, over the raw
     * text of the field.
     */
    public String getInstallZipFile() {
      if(tempDecryptZipFile != null) {
          return tempDecryptZipFile;
      }
      return installZipFile.getText();
    }

    /**
     * Returns "" when the field shows the placeholder, for example for an unlimited package.
     * Otherwise it returns the text as typed, without trimming.
     */
    public String getRegisterCode() {
        String text = registerCodeField.getText();
        return text.equals(N_A) ? "" : text; //$NON-NLS-1$
    }

    /**
     * Create page controls.
     *
     * @param composite
     */
    private void createPageControls(Composite composite) {
        {
            Composite comp=ControlFactory.createComposite(composite, 3);
            // Browse-selection handler: an empty path is ignored. Any other path is checked at
            // once, with no existence test first.
            installZipFile = ControlFactory.createFileField(comp, Messages.InstallToolWizardPage_5,Messages.InstallToolWizardPage_6,
                    new SelectionListener(){
                public void widgetSelected(SelectionEvent e) {
                    String zipFile = installZipFile.getText();
                    if (zipFile.length() == 0) {
                        return;
                    }
                    checkInstallUnit(zipFile);
                }
                public void widgetDefaultSelected(SelectionEvent e) {
                    widgetSelected(e);
                }
           });
           // Runs on every edit. A path to a missing file shows an error and clears the fields; a
           // path to an existing file triggers a full check. Empty text returns early and leaves
           // the current error and field values in place.
           installZipFile.addModifyListener(new ModifyListener(){
              public void modifyText(ModifyEvent e) {
                  String zipFile = installZipFile.getText();
                  if (zipFile.length() == 0) {
                      return;
                  }
                  if(!new File(zipFile).exists()) {
                      setErrorMessage(Messages.InstallToolWizardPage_7);
                      clearInstallPackageInfo();
                      return;
                  }
                  checkInstallUnit(zipFile);
              }
           });
       }
        {
            // == Overview group================================
            Group group = ControlFactory.createGroup(composite,
                    Messages.InstallToolWizardPage_8, 4);

            nameField = ControlFactory.createLabeledText(group,
                    Messages.InstallToolWizardPage_9, SWT.BORDER, null);
            versionField = ControlFactory.createLabeledText(group, Messages.InstallToolWizardPage_10,
                    SWT.BORDER, null);

            providerField = ControlFactory.createLabeledText(group, Messages.InstallToolWizardPage_11,
                    SWT.BORDER, null);
            releaseDateField = ControlFactory.createLabeledText(group, Messages.InstallToolWizardPage_12,
                    SWT.BORDER, null);

            privilegeTypeField = ControlFactory.createLabeledText(group, Messages.InstallToolWizardPage_13,
                    SWT.BORDER, null);
            registerCodeField = ControlFactory.createLabeledText(group, Messages.InstallToolWizardPage_14,
                    SWT.BORDER, null);

            {
                // The chip group is a child of the page composite, not of the overview group, so
                // it appears below that group as its own section.
                chipGroup = ControlFactory.createGroup(composite, Messages.InstallToolWizardPage_3, 2);
                Label label = new Label(chipGroup, SWT.NONE);
                label.setText(Messages.InstallToolWizardPage_4);
                GridData gd = new GridData();
                gd.verticalAlignment = SWT.BEGINNING;
                label.setLayoutData(gd);
                chipList = new List(chipGroup, SWT.V_SCROLL | SWT.MULTI | SWT.BORDER);
                // The cast is needed because initChipsData is called on DeviceManager. Chip ids
                // are added in list order; a null or empty Chips result leaves the list empty.
                DeviceManager manager = (DeviceManager) DeviceManager.getInstance();
                Chips chips = manager.initChipsData();
                if(chips != null && chips.getChips().size() > 0) {
                    ArrayList<Chip> list = chips.getChips();
                    for(int i = 0; i < list.size(); i++) {
                        Chip chip = list.get(i);
                        chipList.add(chip.getId());
                    }
                }
                gd = new GridData();
                gd.widthHint = 200;
                chipList.setLayoutData(gd);
                // Stays hidden until a test-build package has been checked.
                chipGroup.setVisible(false);
            }
            // registerCodeField is left out here because its editability is set separately for
            // each package.
            ControlFactory.setEditable(false, nameField, versionField,
                    providerField, releaseDateField, privilegeTypeField);
        }


    }
    private void checkInstallUnit(String zipFile) {
        try {
          IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();
          // Starts as the chosen path and is replaced only for an encrypted archive.
          tempDecryptZipFile = zipFile;
          if(EncryptZipUtil.isEncrypted(new File(zipFile))) {
              IPath path = PlatformCoreActivator.getDefault().getStateLocation()
                      .append("temp"); //$NON-NLS-1$
              File pathFile = new File(path.toOSString());
              if (!pathFile.exists()) {
                  if (!pathFile.mkdirs()) {
                      // If the folder cannot be created, the check fails as for an unreadable
                      // package.
                      throw new IOException(pathFile.getPath());
                  }
              }
              // The copy keeps the source file name inside the temp folder, for example
              // /a/b/tool.zip becomes <state>/temp/tool.zip. Packages with the same file name
              // therefore share one slot.
              tempDecryptZipFile = path.append(new File(zipFile).getName())
                      .toOSString();
              File dZipFile = new File(tempDecryptZipFile);
              if (dZipFile.exists()) {
                  // A stale copy from an earlier check is removed first. If deletion fails, the
                  // check fails as for an unreadable package.
                  if (!dZipFile.delete()) { throw new IOException(tempDecryptZipFile); }
              }
              EncryptZipUtil.decryptZip(new File(zipFile),dZipFile);
          }
          // Looked up with a NullProgressMonitor, so no progress is reported and the lookup cannot
          // be cancelled.
          IInstallableUnit unit = toolManager.findToolUnit(tempDecryptZipFile,new NullProgressMonitor());
          if(unit == null) {
              setErrorMessage(Messages.InstallToolWizardPage_15);
              clearInstallPackageInfo();
              return;
          } else {
            ToolDescriptor toolDesc = new ToolDescriptor(unit);
            ToolDescriptor.ToolProperties props = toolDesc.props;
            nameField.setText(trim(props.getName()));
            versionField.setText(trim(props.getVersion()));
            providerField.setText(trim(props.getProvider()));
            releaseDateField.setText(trim(props.getReleaseDate()));
            // Privilege is decided in this order: test build first, then unlimited, otherwise
            // limited, with the usage limit appended to the message.
            if(TestBuildUtils.isTestBuild(toolDesc.getProperties())) {
                privilegeTypeField.setText(Messages.InstallToolWizardPage_16_1);
                ControlFactory.setEditable(false, registerCodeField);
                // trim(null) yields the "N/A" placeholder.
                registerCodeField.setText(trim(null));
            } else if(RegisterUtils.isUnlimited(props.getProperties())) {
                privilegeTypeField.setText(Messages.InstallToolWizardPage_16);
                ControlFactory.setEditable(false, registerCodeField);
                registerCodeField.setText(trim(null));
            } else {
                // For a limited package, the field becomes editable but keeps whatever text it
                // already held.
                ControlFactory.setEditable(true, registerCodeField);
                String limit = RegisterUtils.getUsageLimit(props.getProperties());
                privilegeTypeField.setText(Messages.InstallToolWizardPage_17+limit);
            }
            InstallToolWizard w = (InstallToolWizard)getWizard();
            // The descriptor is stored before the name check, so the wizard also holds it for a
            // package that is then rejected.
            w.setToolDescriptor(toolDesc);
            java.util.List<String> toolList = Arrays.asList(tools);
            // A new name sets the chip group's visibility by test-build status and clears the
            // error. A name already in tools marks the page incomplete with an error, and the
            // finally block keeps it incomplete because the error remains.
            if(!toolList.contains(toolDesc.getName())){
                if(TestBuildUtils.isTestBuild(toolDesc.getProperties())) {
                    chipGroup.setVisible(true);
                } else {
                    chipGroup.setVisible(false);
                }
                setErrorMessage(null);
            }else{
                setPageComplete(false);
                setErrorMessage(Messages.InstallToolWizardPage_01);
                return;
            }
          }
        } catch(IOException e) {
          // Failure to create the temp folder or delete a stale copy arrives here. It gets the
          // same message and cleared fields as any other exception.
          setErrorMessage(Messages.InstallToolWizardPage_18);
          clearInstallPackageInfo();
          return;
      }catch (Exception e) {
          setErrorMessage(Messages.InstallToolWizardPage_18);
          clearInstallPackageInfo();
          return;
      } finally {
          // Runs on every exit, including the early returns, so completeness always matches
          // whether an error message is showing.
          updatePageComplete();
      }
    }

    /**
     * Clears the six text fields only. Chip group visibility and the wizard's stored descriptor
     * are left unchanged.
     */
    private void clearInstallPackageInfo() {
        nameField.setText(""); //$NON-NLS-1$
        versionField.setText(""); //$NON-NLS-1$
        providerField.setText(""); //$NON-NLS-1$
        releaseDateField.setText(""); //$NON-NLS-1$
        privilegeTypeField.setText(""); //$NON-NLS-1$
        registerCodeField.setText(""); //$NON-NLS-1$
    }

    /**
     * Null becomes the "N/A" placeholder; other values lose surrounding whitespace, for example "
     * 1.0 " becomes "1.0".
     */
    public String trim(String value) {
      return (value == null ? N_A : value.trim());
    }

    public void updatePageComplete() {
        setPageComplete(getErrorMessage() == null);
    }
    /**
     * Needs a descriptor already stored on the wizard by a successful lookup. Returns the selected
     * chip ids for a test build and null otherwise.
     */
    public String[] getSelectChips(){
        InstallToolWizard w = (InstallToolWizard)getWizard();
        ToolDescriptor toolDesc = w.getToolDescriptor();
        if(TestBuildUtils.isTestBuild(toolDesc.getProperties())){
            return chipList.getSelection();
        }
        return null;
    }
}
