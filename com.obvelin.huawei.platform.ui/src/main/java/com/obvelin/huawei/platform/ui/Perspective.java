/*
 * Defines the starting layout of a workbench perspective: a welcome view that cannot be closed and
 * fills almost the whole page, with the editor area hidden, plus a terminal view shortcut and
 * three new-item wizard shortcuts.
 */
package com.obvelin.huawei.platform.ui;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective  implements IPerspectiveFactory{
	public static final String ID = "com.obvelin.huawei.platform.ui.Perspective";

	public Perspective() {
		super();
	}

	/**
	 * Creates the initial layout for a page.
	 */
	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(false);
		// With LEFT and 0.95, the welcome view takes 95% of the hidden editor area's space, the
		// largest ratio the layout accepts.
		layout.addView("com.obvelin.huawei.platform.ui.view.welcome",IPageLayout.LEFT, 0.95f, editorArea);
		layout.getViewLayout("com.obvelin.huawei.platform.ui.view.welcome").setCloseable(false);

		layout.addShowViewShortcut("org.eclipse.tm.terminal.view.TerminalView");
				
		layout.addNewWizardShortcut("com.obvelin.huawei.build.ui.NewBuildProjectWizard"); //$NON-NLS-1$
		layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.folder"); //$NON-NLS-1$
		layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.file"); //$NON-NLS-1$
	}
}
