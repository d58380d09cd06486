/*
 * Runs the workbench on a new display with ApplicationWorkbenchAdvisor and turns a workbench
 * restart into the restart exit code; stop() closes the workbench on its display thread.
 */
package com.obvelin.huawei.platform.ui;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * The platform's application: runs the workbench with the platform's advisors.
 */
public class Application implements IApplication {

	public Object start(IApplicationContext context) {
		Display display = PlatformUI.createDisplay();
		try {
			int code = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
			// RETURN_RESTART answers EXIT_RESTART so the launcher starts again; any other code is
			// a normal exit.
			return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	public void stop() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		final Display display = PlatformUI.getWorkbench().getDisplay();
		// Workbench calls must run on the display's thread; the isDisposed check skips the close
		// once the display is gone.
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed()) {
					PlatformUI.getWorkbench().close();
				}
			}
		});
	}
}
