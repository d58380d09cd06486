/*
 * Writes an info entry and an error entry through the platform logger. It checks that they read
 * back newest first with tool name and message split apart, reach the Eclipse log with matching
 * severities, and fill the Show Log table. Moving the log file away must then leave both the
 * reader and the dialog empty. Modal dialogs are handled by arming a display timer before the call
 * that opens them, so the timer fires inside the dialog's own event loop.
 */
package com.obvelin.huawei.platform.ui.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.core.log.HiLog;
import com.obvelin.huawei.platform.core.log.HiLogger;
import com.obvelin.huawei.platform.ui.Messages;
import com.obvelin.huawei.platform.ui.PlatformUIActivator;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.jupiter.api.Test;

public class ShowLogDialogTest {

	/** Once a shell with this title (other than not) shows, applies f to it, keeps the result in [0] and closes it. */
	public static Object[] closeWhenShown(String title, Shell not, Function<Shell, Object> f) {
		// Filled from the timer callback; it stays null if no matching shell appears before the
		// tries run out.
		Object[] result = new Object[1];
		Display display = Display.getCurrent();
		display.timerExec(50, new Runnable() {
			// 200 polls at 50 ms give about ten seconds; after a match no new timer is queued.
			int tries = 200;

			public void run() {
				for (Shell s : display.getShells()) {
					if (s != not && s.isVisible() && title.equals(s.getText())) {
						// f runs before close so it can still read the shell's widgets.
						result[0] = f.apply(s);
						s.close();
						return;
					}
				}
				if (--tries > 0) {
					display.timerExec(50, this);
				}
			}
		});
		return result;
	}

	/** The first control of this type under c. */
	public static <T> T find(Composite c, Class<T> type) {
		for (Control child : c.getChildren()) {
			// Searches depth first in child order; a match is returned without looking inside it.
			T t = type.isInstance(child) ? type.cast(child) : child instanceof Composite ? find((Composite) child, type) : null;
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** Runs Show Log from the Tools menu; answers the rows of its table. */
	static List<List<String>> showLog() {
		WorkbenchWindow window = (WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// Armed before the action runs, since the action blocks in the dialog; when it returns,
		// the timer has read the table and closed the dialog.
		Object[] rows = closeWhenShown(Messages.ShowLogDialog_0, null, s -> {
			List<List<String>> list = new ArrayList<List<String>>();
			for (TableItem item : find(s, Table.class).getItems()) {
				// Columns 0 to 2 hold tool name, date and message, in the order the assertions
				// below compare them.
				list.add(List.of(item.getText(0), item.getText(1), item.getText(2)));
			}
			return list;
		});
		((ActionContributionItem) window.getMenuBarManager().findMenuUsingPath("tools").find("com.obvelin.huawei.showLog")).getAction().run();
		// Null here means the dialog never showed within the polling time.
		assertNotNull(rows[0]);
		return (List<List<String>>) rows[0];
	}

	@Test
	void loggedEntriesAreKeptAndShownNewestFirst() throws Exception {
		List<IStatus> eclipseLog = new ArrayList<IStatus>();
		ILogListener listener = (status, plugin) -> eclipseLog.add(status);
		HiLogger logger = PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault());
		// A per-run stamp keeps these entries distinct from any already in the log.
		String stamp = String.valueOf(System.nanoTime());
		long now = System.currentTimeMillis();
		Platform.addLogListener(listener);
		try {
			// The text before " : " becomes the tool name, so this entry reads back as tool "Log
			// Tool" with message "installed <stamp>".
			logger.logInfo("Log Tool : installed " + stamp);
			logger.logError("Log Tool : failed\t" + stamp, new IOException("disk"));
		} finally {
			Platform.removeLogListener(listener);
		}
		List<HiLog> logs = HiLogger.readLogs();
		assertEquals(List.of("Log Tool", "failed\t" + stamp, "Log Tool", "installed " + stamp),
				List.of(logs.get(0).getToolName(), logs.get(0).getMessage(), logs.get(1).getToolName(), logs.get(1).getMessage()));
		// The stored date must parse in this pattern and lie within a minute of the write.
		long written = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(logs.get(0).getDate()).getTime();
		assertTrue(Math.abs(written - now) < 60000, logs.get(0).getDate());
		assertEquals(List.of(IStatus.INFO, IStatus.ERROR), eclipseLog.stream().map(IStatus::getSeverity).toList());
		assertTrue(eclipseLog.get(1).getMessage().contains(stamp));

		List<List<String>> rows = showLog();
		assertEquals(logs.size(), rows.size());
		assertEquals(List.of("Log Tool", logs.get(0).getDate(), "failed\t" + stamp), rows.get(0));

		File file = PlatformCoreActivator.getDefault().getStateLocation().append("operation.log").toFile();
		File moved = new File(file.getPath() + ".moved");
		// The log is renamed rather than deleted, so the finally can put it back for later tests.
		assertTrue(file.renameTo(moved));
		try {
			assertTrue(HiLogger.readLogs().isEmpty());
			assertTrue(showLog().isEmpty());
		} finally {
			moved.renameTo(file);
		}
	}
}
