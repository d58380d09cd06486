/*
 * Read-only dialog showing a tool's name, version, provider and release date, with a table of its
 * plugins, all taken from a ToolDescriptor. createDialogArea builds the overview group, then the
 * detail table, then calls initData. initData writes into both, so it must come last. The shell is
 * resizable and asks for 480 by 400 pixels, with a single centered OK button.
 */
package com.obvelin.huawei.platform.ui.tool;

import com.obvelin.huawei.platform.core.ToolDescriptor;
import com.obvelin.huawei.platform.ui.Messages;
import com.obvelin.huawei.platform.ui.internal.ControlFactory;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ToolDetialDialog extends Dialog {
    private Text nameField;
    private Text versionField;
    private Text providerField;
    private Text releaseDateField;
    private ToolDescriptor toolDesc;
    private TableViewer pluginDetailViewer;

    public ToolDetialDialog(Shell parentShell, ToolDescriptor tool) {
        super(parentShell);
        setShellStyle(getShellStyle() | SWT.RESIZE);
        this.toolDesc = tool;
    }

    @Override
	protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.ToolDetialDialog_0);
        // Requests a 480 by 400 pixel shell.
        newShell.setSize(480, 400);
    }
    @Override
	protected void createButtonsForButtonBar(Composite parent) {
       GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
       parent.setLayoutData(data);
       Button okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
       GridData okGD = (GridData)okButton.getLayoutData();
       okGD.horizontalAlignment = SWT.CENTER;
       okGD.grabExcessHorizontalSpace = true;
   }
    @Override
	protected Control createDialogArea(Composite parent) {
        Composite comp = (Composite) super.createDialogArea(parent);
        createOverviewGroup(comp);
        createDetailGroup(comp);
        // Must follow both group builders, because it writes into their fields and the viewer.
        initData();
        return comp;
    }
    private void initData() {
        ToolDescriptor.ToolProperties props = toolDesc.props;
        nameField.setText(trim(props.getName()));
        versionField.setText(trim(props.getVersion()));
        providerField.setText(trim(props.getProvider()));
        releaseDateField.setText(trim(props.getReleaseDate()));
        // The plugin list becomes the table's input; the list content provider turns it into rows.
        pluginDetailViewer.setInput(toolDesc.getPlugins());
    }
    private void createDetailGroup(Composite comp) {
        Group detailGroup=ControlFactory.createGroup(comp,Messages.ToolDetialDialog_1,1,GridData.FILL_BOTH);
        // The column-weight array and getColumnNames must stay the same length, four each.
        pluginDetailViewer =ControlFactory.createTableViewer(detailGroup, -1, -1, SWT.BORDER
                | SWT.FULL_SELECTION, getColumnNames(), new int[] {20, 30, 30, 20});
        // The label provider is chosen for PluginDetail rows, matching the elements of the plugin
        // list.
        pluginDetailViewer.setLabelProvider(ViewerProviderFactory
                .getLabelProvider(ToolDescriptor.PluginDetail.class));
        pluginDetailViewer.setContentProvider(ViewerProviderFactory.getListContentProvider());
    }
    private void createOverviewGroup(Composite comp) {
        Group group=ControlFactory.createGroup(comp, Messages.ToolDetialDialog_2,4);
        nameField = ControlFactory.createLabeledText(group, Messages.ToolDetialDialog_3,SWT.BORDER, null);
        versionField = ControlFactory.createLabeledText(group, Messages.ToolDetialDialog_4,SWT.BORDER, null);
        providerField = ControlFactory.createLabeledText(group, Messages.ToolDetialDialog_5,SWT.BORDER, null);
        releaseDateField = ControlFactory.createLabeledText(group, Messages.ToolDetialDialog_6,SWT.BORDER, null);
        // All four fields are read-only, since the dialog only displays the descriptor.
        ControlFactory.setEditable(false, nameField,versionField, providerField, releaseDateField);
    }
    private String[] getColumnNames() {
        return new String[] { Messages.ToolDetialDialog_7, Messages.ToolDetialDialog_8, Messages.ToolDetialDialog_9, Messages.ToolDetialDialog_10};
    }
    /**
     * Same rule as the install page: null becomes "N/A", and other values are trimmed.
     */
    public String trim(String value) {
        return (value == null ? "N/A" : value.trim()); //$NON-NLS-1$
    }
}
