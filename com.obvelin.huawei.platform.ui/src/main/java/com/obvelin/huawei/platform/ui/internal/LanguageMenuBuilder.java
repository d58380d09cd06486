package com.obvelin.huawei.platform.ui.internal;

import com.obvelin.huawei.platform.api.ILanguageManager;
import com.obvelin.huawei.platform.ui.Messages;
import com.obvelin.huawei.platform.ui.PlatformUIActivator;

import java.util.Locale;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Fills the language menu with English and Chinese; the language of config.ini's osgi.nl is
 * checked. Choosing the other one stores it and offers a restart.
 */
@SuppressWarnings("restriction")
public class LanguageMenuBuilder implements IMenuListener {
	private static final String EN = Locale.US.toString();
	private static final String CN = Locale.SIMPLIFIED_CHINESE.toString();

	public void menuAboutToShow(IMenuManager manager) {
		fillMenu((MenuManager) manager);
	}

	public void fillMenu(MenuManager menu) {
		menu.removeAll();
		String current = getCurrentLanguage();
		menu.add(new LanguageAction(Messages.LanguageMenuBuilder_0, EN, current));
		menu.add(new LanguageAction(Messages.LanguageMenuBuilder_2, CN, current));
	}

	/**
	 * osgi.nl of config.ini; when unset, the JVM's locale, English and Chinese variants mapped to
	 * en_US and zh_CN as the welcome view does.
	 */
	static String getCurrentLanguage() {
		String nl = IniUtils.getIniConfiguration("osgi.nl"); //$NON-NLS-1$
		if (nl.length() == 0) {
			nl = Locale.getDefault().toString();
			if (nl.startsWith("en_")) { //$NON-NLS-1$
				nl = EN;
			} else if (nl.startsWith("zh_")) { //$NON-NLS-1$
				nl = CN;
			}
		}
		return nl;
	}

	static void switchLanguage(String nl) {
		if (nl.equals(getCurrentLanguage())) {
			return;
		}
		Shell shell = Display.getDefault().getActiveShell();
		try {
			BundleContext context = PlatformUIActivator.getDefault().getContext();
			ServiceReference<ILanguageManager> reference = context.getServiceReference(ILanguageManager.class);
			try {
				context.getService(reference).setLanguage(nl);
			} finally {
				context.ungetService(reference);
			}
		} catch (Exception e) {
			MessageDialog.openError(shell, Messages.SwitchLanguageFailed, Messages.SwitchLanguageFailedInfo);
			return;
		}
		// The workbench's own (translated) restart texts.
		MessageDialog dialog = new MessageDialog(shell, WorkbenchMessages.Workbench_NeedsClose_Title, null,
				WorkbenchMessages.GlobalizationPreference_restartWidget, MessageDialog.QUESTION, 0,
				WorkbenchMessages.Workbench_RestartButton, WorkbenchMessages.Workbench_DontRestartButton);
		if (dialog.open() == 0) {
			PlatformUI.getWorkbench().restart();
		}
	}

	private static class LanguageAction extends Action {
		private String nl;

		LanguageAction(String text, String nl, String current) {
			super(text, AS_RADIO_BUTTON);
			this.nl = nl;
			setChecked(nl.equals(current));
		}

		public void run() {
			// A radio item is also run when it loses its check: only the newly checked one switches.
			if (isChecked()) {
				switchLanguage(nl);
			}
		}
	}
}
