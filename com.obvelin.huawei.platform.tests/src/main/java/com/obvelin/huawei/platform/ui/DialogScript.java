package com.obvelin.huawei.platform.ui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Answers the JFace dialogs the code under test opens, in order: each step runs once on the next
 * shown shell whose window is of the step's type (the step may itself open a nested dialog).
 */
public class DialogScript {
	private final Deque<Object[]> steps = new ArrayDeque<Object[]>();
	/** The messages of the dialogs answered by message(). */
	public final List<String> messages = new ArrayList<String>();

	public DialogScript on(Class<?> window, Consumer<Shell> step) {
		steps.add(new Object[] { window, step });
		return this;
	}

	public DialogScript press(Class<?> window, String label) {
		return on(window, shell -> press(shell, label));
	}

	/** Types text into the dialog's first text field and presses the button. */
	public DialogScript type(Class<?> window, String text, String label) {
		return on(window, shell -> {
			find(shell, Text.class, "").setText(text);
			press(shell, label);
		});
	}

	/** Records a message dialog's text and presses the button. */
	public DialogScript message(String label) {
		return on(MessageDialog.class, shell -> {
			messages.add(find(shell, Label.class, "").getText());
			press(shell, label);
		});
	}

	@SuppressWarnings("unchecked")
	public DialogScript start() {
		Display display = Display.getCurrent();
		display.timerExec(50, new Runnable() {
			int tries = 600;

			public void run() {
				for (Shell shell : display.getShells()) {
					Object[] step = steps.peek();
					if (step != null && shell.isVisible() && ((Class<?>) step[0]).isInstance(shell.getData())) {
						steps.poll();
						display.timerExec(50, this);
						((Consumer<Shell>) step[1]).accept(shell);
						return;
					}
				}
				if (!steps.isEmpty() && --tries > 0) {
					display.timerExec(50, this);
				}
			}
		});
		return this;
	}

	public boolean done() {
		return steps.isEmpty();
	}

	public static void press(Shell shell, String label) {
		UITestSupport.findButton(shell, label).notifyListeners(SWT.Selection, new Event());
	}

	/** The first text field or non-empty label of the type whose text starts with prefix, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Control> T find(Composite parent, Class<T> type, String prefix) {
		for (Control child : parent.getChildren()) {
			String text = child instanceof Text ? ((Text) child).getText() : child instanceof Label ? ((Label) child).getText() : null;
			if (type.isInstance(child) && text != null && text.startsWith(prefix) && (child instanceof Text || text.length() > 0)) {
				return (T) child;
			}
			if (child instanceof Composite) {
				T found = find((Composite) child, type, prefix);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
