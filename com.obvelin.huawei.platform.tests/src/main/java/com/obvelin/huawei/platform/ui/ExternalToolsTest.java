/*
 * Tests external tools. The first test reads a tools.xml descriptor into ExternalTool objects. The
 * second checks the Welcome view links that are shown for the current chip. That test overwrites
 * the shipped descriptor in the install location's externaltools folder, replaces the shared
 * ToolsLoader.instance, sets the default locale, and switches chips. The finally block restores
 * all of these and reopens the view.
 */
package com.obvelin.huawei.platform.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.obvelin.huawei.platform.core.externaltools.ToolsLoader;
import com.obvelin.huawei.platform.core.externaltools.model.ExternalTool;
import com.obvelin.huawei.platform.ui.internal.ShowLogDialogTest;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.junit.jupiter.api.Test;

class ExternalToolsTest {
	/**
	 * The first tool gives its fields as child elements and the second as attributes. The second
	 * lacks the Chinese description, docs and icon, and lists A1000, which must not match A100.
	 */
	static final String XML = "<externaltools><tool chip='A100,B200' nameEN='One' nameCN='Yi'><descEN>First</descEN>"
			+ "<descCN>Di yi</descCN><docEN>one/help.html</docEN><docCN>one/help_cn.html</docCN><icon>one/icon.png</icon>"
			+ "<exe>one/run.sh</exe></tool><tool chip='A1000,C300' nameEN='Two' nameCN='Er' descEN='Second' exe='two/run.sh'/>"
			+ "</externaltools>";

	/**
	 * Field order matches the expected lists in the first test.
	 */
	static List<String> fields(ExternalTool t) {
		return List.of(t.getChipName(), t.getNameENAttr(), t.getNameCNAttr(), t.getDescEN(), t.getDescCN(), t.getDocEN(),
				t.getDocCN(), t.getIconPath(), t.getExePath());
	}

	@Test
	void descriptorIsReadIntoExternalToolsWithPathsInsideTheFolder() throws Exception {
		File dir = Files.createTempDirectory("ext").toFile();
		// A folder without tools.xml yields an empty list rather than an error.
		assertTrue(new ToolsLoader(dir).getExternalTools().isEmpty());
		Files.writeString(new File(dir, "tools.xml").toPath(), XML);
		ToolsLoader loader = new ToolsLoader(dir);
		List<ExternalTool> tools = loader.getExternalTools();
		assertEquals(2, tools.size());
		assertEquals(List.of("A100,B200", "One", "Yi", "First", "Di yi", "one/help.html", "one/help_cn.html", "one/icon.png",
				"one/run.sh"), fields(tools.get(0)));
		// Fields that are absent read as empty strings.
		assertEquals(List.of("A1000,C300", "Two", "Er", "Second", "", "", "", "", "two/run.sh"), fields(tools.get(1)));
		assertEquals(new File(dir, "one/run.sh"), loader.findsubfilesInExternalFolder("one/run.sh"));
		// A relative path resolves against the folder even though no such file was written there,
		// while the empty doc path gives null.
		assertNull(loader.findsubfilesInExternalFolder(tools.get(1).getDocEN()));
	}

	static Hyperlink find(Composite c, String name) {
		for (Control child : c.getChildren()) {
			// Searches depth first and returns the first hyperlink whose text equals name, or
			// null.
			Hyperlink h = child instanceof Hyperlink && name.equals(((Hyperlink) child).getText()) ? (Hyperlink) child
					: child instanceof Composite ? find((Composite) child, name) : null;
			if (h != null) {
				return h;
			}
		}
		return null;
	}

	/**
	 * Hiding and reshowing rebuilds the view from the current loader and locale.
	 */
	static void reopenWelcomeView(IWorkbenchPage page) throws Exception {
		page.hideView(page.findView(WelcomeView.ID));
		page.showView(WelcomeView.ID);
	}

	@Test
	void welcomeViewLinksFollowTheChipStartProgramsAndWarnOfMissingOnes() throws Exception {
		File folder = new File(Platform.getInstallLocation().getURL().getFile(), "externaltools");
		File descriptor = new File(folder, "tools.xml");
		// The shipped descriptor is kept as bytes so it can be written back unchanged.
		byte[] shipped = Files.readAllBytes(descriptor.toPath());
		ToolsLoader loader = ToolsLoader.instance;
		Locale locale = Locale.getDefault();
		String chip = DeviceTest.DM.getCurrentDevice();
		IWorkbenchPage page = DeviceTest.window().getActivePage();
		Composite shell = page.getWorkbenchWindow().getShell();
		File script = new File(folder, "one/run.sh");
		File started = new File(folder, "one/started");
		try {
			Files.writeString(descriptor.toPath(), XML);
			script.getParentFile().mkdirs();
			// The script creates "started" beside itself, so that file's existence proves the link
			// launched it.
			Files.writeString(script.toPath(), "#!/bin/sh\ntouch \"$(dirname \"$0\")/started\"\n");
			script.setExecutable(true);
			Files.writeString(new File(folder, "one/help.html").toPath(), "<html>help</html>");
			ToolsLoader.instance = new ToolsLoader(null);
			// The US locale makes the view show the English names "One" and "Two".
			Locale.setDefault(Locale.US);
			reopenWelcomeView(page);

			DeviceTest.DM.setCurrentDevice("A100");
			// Only the first tool lists A100; "A1000" in the second must not count.
			assertNull(find(shell, "Two"));
			Hyperlink one = find(shell, "One");
			// In a link's row, child 2 is the icon link and child 3 is the description label.
			Control[] row = one.getParent().getChildren();
			assertTrue(row[2] instanceof ImageHyperlink);
			assertEquals("First", ((Label) row[3]).getText());
			one.notifyListeners(SWT.MouseDown, new Event());
			UITestSupport.waitUntil(started::exists, 10000);

			DeviceTest.DM.setCurrentDevice("C300");
			// Changing the chip rebuilds the list and disposes the old links.
			assertTrue(one.isDisposed());
			Hyperlink two = find(shell, "Two");
			assertFalse(two.getParent().getChildren()[2] instanceof ImageHyperlink);
			// The dialog watcher is registered before the click and stores the warning's label
			// texts in warning[0].
			Object[] warning = ShowLogDialogTest.closeWhenShown(Messages.WelcomeView_2, null, ExternalToolsTest::texts);
			two.notifyListeners(SWT.MouseDown, new Event());
			// two/run.sh was never created, so the warning names its full path after the
			// WelcomeView_3 text.
			assertTrue(String.valueOf(warning[0]).contains(Messages.WelcomeView_3 + new File(folder, "two/run.sh")));
		} finally {
			Files.write(descriptor.toPath(), shipped);
			// The empty name deletes the emptied "one" folder itself, after the files in it.
			for (String f : new String[] { "started", "help.html", "run.sh", "" }) {
				new File(script.getParentFile(), f).delete();
			}
			ToolsLoader.instance = loader;
			Locale.setDefault(locale);
			DeviceTest.DM.setCurrentDevice(chip);
			reopenWelcomeView(page);
		}
	}

	/**
	 * Joins all label texts depth first.
	 */
	static String texts(Composite c) {
		String text = "";
		for (Control child : c.getChildren()) {
			text += child instanceof Label ? ((Label) child).getText() : child instanceof Composite ? texts((Composite) child) : "";
		}
		return text;
	}
}
