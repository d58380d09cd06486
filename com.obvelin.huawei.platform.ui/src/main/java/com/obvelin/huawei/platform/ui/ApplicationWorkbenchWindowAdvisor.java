/*
 * Sets up each workbench window before it opens: 1024×768, coolbar, menu bar, perspective bar,
 * status line and title. It also supplies the window's ApplicationActionBarAdvisor. Around the
 * opening it calls the IUIInitial service found in the activator's bundle context, so that service
 * must be registered by then.
 */
package com.obvelin.huawei.platform.ui;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.osgi.framework.BundleContext;

import ui.IUIInitial;

/**
 * Configures the window and calls the IUIInitial service before and after it opens.
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}

	public void preWindowOpen() {
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		configurer.setInitialSize(new Point(1024, 768));
		configurer.setShowCoolBar(true);
		configurer.setShowMenuBar(true);
		configurer.setShowPerspectiveBar(true);
		configurer.setShowStatusLine(true);
		configurer.setTitle("Tool Platform");
		// Called after the window settings, so the service runs once they are in place.
		uiInitial().preWindowOpen();
	}

	public void postWindowOpen() {
		uiInitial().postWindowOpen();
	}

	private static IUIInitial uiInitial() {
		BundleContext context = PlatformUIActivator.getDefault().getContext();
		// Looked up again on each call rather than kept in a field.
		return context.getService(context.getServiceReference(IUIInitial.class));
	}
}
