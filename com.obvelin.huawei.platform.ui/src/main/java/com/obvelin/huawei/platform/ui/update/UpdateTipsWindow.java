/*
 * Shows a small, centered, modal message window while the update checker or installer works,
 * closing it once that task reports it is done. The isCheck flag chooses both the message and
 * which task's isOK to poll. open blocks in its own event loop until the shell is disposed.
 */
package com.obvelin.huawei.platform.ui.update;

import com.obvelin.huawei.platform.ui.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

public class UpdateTipsWindow {
	protected boolean isCheck;
	protected Shell shell;

	public UpdateTipsWindow(boolean isCheck) {
		super();

		this.isCheck = isCheck;
	}

	public void open() {
		final Display display = Display.getDefault();
		createContents();
		shell.open();
		shell.layout();

		// isOK is polled once per pass, before each event is dispatched; once it is true, close()
		// disposes the shell and the loop ends.
		while (!shell.isDisposed()) {
			boolean isOK = false;
			if (isCheck) {
				isOK = UpdateFileChecker.INSTANCE.isOK();
			} else {
				isOK = UpdateFileInstaller.INSTANCE.isOK();
			}

			if (isOK) {
				shell.close();
			}

			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Queues the close on the UI thread, so code running on another thread can close the window.
	 */
	protected void asyncClose() {
		final Display display = Display.getDefault();
		display.asyncExec(new Runnable() {
			public void run() {
				shell.close();
			}
		});
	}

	protected void createContents() {
		shell = new Shell(SWT.TITLE | SWT.APPLICATION_MODAL);
		shell.setSize(400, 150);
		shell.setText("HiTool");
		shell.setLayout(new GridLayout(1, false));

		Monitor primary = Display.getCurrent().getPrimaryMonitor();
		Rectangle bounds = primary.getBounds();
		Rectangle rect = shell.getBounds();
		// For example, a 1920x1080 monitor at 0,0 and a 400x150 shell give x = 760 and y = 465.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);

		Label lblTips = new Label(shell, SWT.NONE);
		lblTips.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true,
				true, 1, 1));
		if (isCheck) {
			lblTips.setText(Messages.UpdateTipsWindow_0);
		} else {
			lblTips.setText(Messages.UpdateTipsWindow_1);
		}
	}

}
