package com.obvelin.huawei.platform.ui;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * Test helpers run on the UI thread: spin the event loop, and answer dialogs the code opens.
 */
public final class UITestSupport {

	private UITestSupport() {
	}

	/** Spins the event loop until the condition holds, failing after the timeout. */
	public static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> {
				});
				display.sleep();
			}
		}
	}

	public static void spin(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitUntil(() -> System.currentTimeMillis() >= end, millis + 1000);
	}

	/**
	 * Presses the button with this label in the next dialog shell that shows one (the dialog's
	 * own event loop runs the timer). Returns a flag set once it was pressed.
	 */
	public static boolean[] pressWhenShown(String label) {
		boolean[] pressed = new boolean[1];
		Display display = Display.getCurrent();
		Runnable poll = new Runnable() {
			int tries = 400;

			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible()) {
						Button button = findButton(shell, label);
						if (button != null) {
							pressed[0] = true;
							button.setFocus();
							button.notifyListeners(SWT.Selection, new Event());
							return;
						}
					}
				}
				if (--tries > 0) {
					display.timerExec(50, this);
				}
			}
		};
		display.timerExec(50, poll);
		return pressed;
	}

	public static Button findButton(Composite parent, String label) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button && label.equals(((Button) child).getText().replace("&", "")) && child.isEnabled()) {
				return (Button) child;
			}
			if (child instanceof Composite) {
				Button found = findButton((Composite) child, label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
