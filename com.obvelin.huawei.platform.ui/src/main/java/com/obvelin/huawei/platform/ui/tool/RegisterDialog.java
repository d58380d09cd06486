/*
 * Dialog for entering a registration code for one tool. A red status label is chosen from the tool
 * properties: test builds and unlimited tools get the same message and a disabled code field.
 * Tools with a register date get a second message, and all others get a third. On OK the code is
 * checked in order: empty gives an error, a failed pattern match gives a warning, and a false
 * result from RegisterUtils.registerCode gives an error. Any exception shows its message. Only
 * success shows an information box, sets OK and closes; every failure keeps the dialog open.
 */
package com.obvelin.huawei.platform.ui.tool;

import com.obvelin.huawei.platform.core.ToolDescriptor;
import com.obvelin.huawei.platform.ui.Messages;
import com.obvelin.huawei.platform.ui.internal.ControlFactory;
import com.obvelin.huawei.platform.ui.internal.RegisterUtils;
import com.obvelin.huawei.platform.ui.internal.TestBuildUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RegisterDialog extends Dialog {
    private Label registerStatus;
    private Text registerCode;
    private ToolDescriptor tool;
    /**
     * matches() requires the whole code to be one or more ASCII letters, digits or underscores;
     * "AB_12" passes and "AB-12" fails.
     */
    private Pattern pswPattern = Pattern.compile("[0-9A-Za-z_]+"); //$NON-NLS-1$

    public RegisterDialog(Shell parentShell,ToolDescriptor tool) {
        super(parentShell);
        setShellStyle(getShellStyle() | SWT.RESIZE);
        this.tool = tool;
    }

    @Override
	protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.RegisterDialog_0);
    }
    @Override
	protected Control createDialogArea(Composite parent) {
        Composite comp = (Composite) super.createDialogArea(parent);
        Display display = getShell().getDisplay();
        registerStatus = ControlFactory.createLabel(comp,Messages.RegisterDialog_1,1);
        ControlFactory.setColor(display.getSystemColor(SWT.COLOR_RED),registerStatus);
        ControlFactory.createLabel(comp,Messages.RegisterDialog_2,1);
        registerCode = ControlFactory.createLongTextField(comp,1,SWT.BORDER);
        // Relies on the text field's layout data being a GridData. The 260-pixel width hint sets
        // the field's preferred width.
        GridData layoutData = (GridData) registerCode.getLayoutData();
        layoutData.widthHint = 260;
        registerCode.setLayoutData(layoutData);
        // Must run after both widgets exist, since it writes the label and may disable the field.
        updateStatus();
        return comp;
    }
    @Override
	protected Control createContents(Composite parent) {
        Control createContents = super.createContents(parent);
        // Packing after contents exist sizes the shell to its preferred size, which includes the
        // code field's width hint.
        getShell().pack();
        return createContents;
    }

    private void updateStatus() {
        if(TestBuildUtils.isTestBuild(tool.getProperties())){
            registerStatus.setText(Messages.RegisterDialog_3);
            registerCode.setEnabled(false);
        }else if(RegisterUtils.isUnlimited(tool.getProperties())){
            registerStatus.setText(Messages.RegisterDialog_3);
            registerCode.setEnabled(false);
        }else if(RegisterUtils.getRegisterDate(tool.getProperties()) != null){
            registerStatus.setText(Messages.RegisterDialog_4);
        }else{
            registerStatus.setText(Messages.RegisterDialog_5);
        }
    }
    @Override
	protected void createButtonsForButtonBar(Composite parent) {
        // Both buttons are centered and grab extra space, so they spread evenly across the bar.
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        parent.setLayoutData(data);
        Button registerButton = createButton(parent, IDialogConstants.OK_ID,
                Messages.RegisterDialog_6, true);
        Button closeButton = createButton(parent, IDialogConstants.CANCEL_ID,
                Messages.RegisterDialog_7, false);
        GridData registerGD = (GridData) registerButton.getLayoutData();
        registerGD.horizontalAlignment = SWT.CENTER;
        registerGD.grabExcessHorizontalSpace = true;
        GridData closeGD = (GridData) closeButton.getLayoutData();
        closeGD.horizontalAlignment = SWT.CENTER;
        closeGD.grabExcessHorizontalSpace = true;
    }
    /**
     * Null clears the label instead of being passed to setText.
     */
    void setRegiserStatus(String state) {
        if (state == null) {
            registerStatus.setText(""); //$NON-NLS-1$
        } else {
            registerStatus.setText(state);
        }
    }
    @Override
	protected void okPressed() {
        try {
            String code = registerCode.getText();
            if(code == null || code.length() == 0){
                MessageDialog.openError(getShell(), Messages.RegisterDialog_9, Messages.RegisterDialog_10);
                return;
            }
            Matcher matcher = pswPattern.matcher(code);
            if(!matcher.matches()){
                MessageDialog.openWarning(getShell(), Messages.RegisterDialog_20, Messages.RegisterDialog_21);
                return;
            } else if(!process()) {
                  MessageDialog.openError(getShell(),Messages.RegisterDialog_11,Messages.RegisterDialog_12);
                  return;
            }
        } catch (Exception e) {
            MessageDialog.openError(getShell(),Messages.RegisterDialog_13,Messages.RegisterDialog_14+e.getMessage());
            return;
        }
        MessageDialog.openInformation(getShell(),Messages.RegisterDialog_15,Messages.RegisterDialog_16);
        // Reached only after every check has passed; each failure path returns before this.
        setReturnCode(OK);
        close();
    }

  /**
   * Registers the field's current text against the tool's properties and reports whether
   * RegisterUtils accepted it.
   */
  private boolean process() {
      String code = registerCode.getText();
      return RegisterUtils.registerCode(tool.getProperties(), code);
  }

}
