/*
 * Backs up the launcher configuration file, forces osgi.nl to en_US and checks that the first
 * language entry is checked. It then selects the second entry, answers its restart prompt with the
 * don't-restart button, and checks that osgi.nl became zh_CN and the check moved. The finally
 * writes the saved bytes back, so later tests and starts keep the original language.
 */
package com.obvelin.huawei.platform.ui.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelin.huawei.platform.ui.DialogScript;
import com.obvelin.huawei.platform.ui.Messages;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.jupiter.api.Test;

@SuppressWarnings("restriction")
class LanguageMenuTest {

	/** Shows the window's language menu and answers its entries as "label:checked". */
	private static List<String> show(Menu menu) {
		// Fires Show so listeners hooked to it can bring the items up to date with the
		// configuration before their state is read.
		menu.notifyListeners(SWT.Show, new Event());
		List<String> entries = new ArrayList<String>();
		for (MenuItem item : menu.getItems()) {
			entries.add(item.getText() + ":" + item.getSelection());
		}
		return entries;
	}

	@Test
	void checkedEntryFollowsOsgiNlAndChoosingTheOtherStoresIt() throws Exception {
		File config = IniUtils.getConfigFile();
		// Read in full before any change, so the finally restores the exact original bytes.
		byte[] saved = Files.readAllBytes(config.toPath());
		MenuManager language = (MenuManager) ((WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow())
				.getMenuBarManager().findMenuUsingPath("language");
		Menu menu = language.getMenu();
		try {
			IniUtils.setIniConfiguration(config, "osgi.nl", "en_US");
			assertEquals(List.of(Messages.LanguageMenuBuilder_0 + ":true", Messages.LanguageMenuBuilder_2 + ":false"), show(menu));

			// Armed before the selection fires, because the prompt opens while the selection
			// handler runs; the mnemonic ampersand is stripped to match the plain label.
			DialogScript script = new DialogScript().press(MessageDialog.class,
					WorkbenchMessages.Workbench_DontRestartButton.replace("&", "")).start();
			MenuItem chinese = menu.getItem(1);
			// A synthetic Selection event does not check a radio item by itself, so the state is
			// set first, as a click would.
			chinese.setSelection(true);
			chinese.notifyListeners(SWT.Selection, new Event());
			assertTrue(script.done());
			assertEquals("zh_CN", IniUtils.getIniConfiguration("osgi.nl"));
			assertEquals(List.of(Messages.LanguageMenuBuilder_0 + ":false", Messages.LanguageMenuBuilder_2 + ":true"), show(menu));
		} finally {
			Files.write(config.toPath(), saved);
		}
	}
}
