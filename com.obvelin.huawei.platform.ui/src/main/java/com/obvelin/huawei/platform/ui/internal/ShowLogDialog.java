/*
 * A resizable dialog that, when its area is built, fills a bordered three-column table with the
 * records returned by HiLogger.readLogs, shown through the shared list content provider and the
 * label provider for HiLog. Its one button is Close, which ends the dialog under the OK id.
 * getViewer gives access to the viewer once the area exists.
 */
package com.obvelin.huawei.platform.ui.internal;

import com.obvelin.huawei.platform.core.log.HiLog;
import com.obvelin.huawei.platform.core.log.HiLogger;
import com.obvelin.huawei.platform.ui.Messages;
import com.obvelin.huawei.platform.ui.tool.ViewerProviderFactory;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Lists the operation log, newest first: tool name, date and message.
 */
public class ShowLogDialog extends Dialog {
	private TableViewer viewer;

	public ShowLogDialog(Shell parentShell) {
		super(parentShell);
		// RESIZE is added to the default style so the user can enlarge the table beyond its size
		// hints.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.ShowLogDialog_0);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite comp = (Composite) super.createDialogArea(parent);
		Table table = new Table(comp, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 640;
		gd.heightHint = 360;
		table.setLayoutData(gd);
		String[] columns = { Messages.ShowLogDialog_1, Messages.ShowLogDialog_2, Messages.ShowLogDialog_3 };
		// The weights split the table width 1:1:2, so at the 640 pixel hint the columns get about
		// 160, 160 and 320 pixels, with the message column widest.
		int[] weights = { 25, 25, 50 };
		TableLayout layout = new TableLayout();
		for (int i = 0; i < columns.length; i++) {
			new TableColumn(table, SWT.LEFT).setText(columns[i]);
			// The true flag lets the user drag each column to a new width after the layout sets
			// it.
			layout.addColumnData(new ColumnWeightData(weights[i], true));
		}
		table.setLayout(layout);
		viewer = new TableViewer(table);
		viewer.setContentProvider(ViewerProviderFactory.getListContentProvider());
		viewer.setLabelProvider(ViewerProviderFactory.getLabelProvider(HiLog.class));
		// The logs are read once, here, so entries written while the dialog is open appear only
		// when it is opened again.
		viewer.setInput(HiLogger.readLogs());
		return comp;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only one button is made; it uses OK_ID with the Close label and is the default, so Enter
		// also closes the dialog.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	/**
	 * Package-visible; it returns null until createDialogArea has run.
	 */
	TableViewer getViewer() {
		return viewer;
	}
}
