/*
 * Static helpers that create SWT controls on a parent laid out with a GridLayout, each giving the
 * new control its GridData so callers pass only columns, spans and styles. Composites and groups
 * get GridLayouts whose columns are sized to their content. Labeled text and file fields put a
 * label in one cell and the field in the next, plus a browse button for files, so the parent needs
 * that many columns. The table helpers build either a weighted multi-column table in its own
 * holder or a one-column list over a string array.
 */
package com.obvelin.huawei.platform.ui.internal;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * Creates the controls of the dialogs and wizard pages, laid out in GridLayouts.
 */
public class ControlFactory {

	public static Composite createComposite(Composite parent, int cols) {
		// Defaults: plain style, filling horizontally, spanning one column.
		return createComposite(parent, cols, SWT.NONE, GridData.FILL_HORIZONTAL, 1);
	}

	public static Composite createComposite(Composite parent, int cols, int style, int gridDataStyle, int span) {
		Composite comp = new Composite(parent, style);
		// false: each column is sized to its content instead of all being made equal.
		comp.setLayout(new GridLayout(cols, false));
		comp.setLayoutData(gridData(gridDataStyle, span));
		return comp;
	}

	/** Like createComposite, without margins. */
	public static Composite createCompositeEx(Composite parent, int cols, int gridDataStyle, int span) {
		Composite comp = createComposite(parent, cols, SWT.NONE, gridDataStyle, span);
		// The cast holds because createComposite always sets a GridLayout.
		GridLayout layout = (GridLayout) comp.getLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		return comp;
	}

	public static Group createGroup(Composite parent, String text, int cols) {
		return createGroup(parent, text, cols, GridData.FILL_HORIZONTAL);
	}

	public static Group createGroup(Composite parent, String text, int cols, int gridDataStyle) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(text);
		group.setLayout(new GridLayout(cols, false));
		// No span is set here, so a group takes one column of its parent.
		group.setLayoutData(new GridData(gridDataStyle));
		return group;
	}

	public static Label createLabel(Composite parent, String text, int span) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		label.setLayoutData(gridData(GridData.FILL_HORIZONTAL, span));
		return label;
	}

	public static Text createLabeledText(Composite parent, String label, int style, ModifyListener listener) {
		// SWT.DEFAULT as width leaves the label at its natural size.
		return createLabeledTextWithWidth(parent, label, style, SWT.DEFAULT, listener);
	}

	/** width is the width of the label, so that fields below each other line up. */
	public static Text createLabeledTextWithWidth(Composite parent, String label, int style, int width, ModifyListener listener) {
		// Label and text take two adjacent cells, so the parent's GridLayout needs two columns for
		// each field on a row.
		createWidthLabel(parent, label, width);
		Text text = new Text(parent, style);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (listener != null) {
			text.addModifyListener(listener);
		}
		return text;
	}

	/** A read-only field shows several wrapped lines (licence texts). */
	public static Text createLongTextField(Composite parent, int span, int style) {
		if ((style & SWT.READ_ONLY) != 0) {
			// A read-only field is forced to be multi-line, so below it also wraps and scrolls.
			style |= SWT.MULTI;
		}
		boolean multi = (style & SWT.MULTI) != 0;
		Text text = new Text(parent, multi ? style | SWT.WRAP | SWT.V_SCROLL : style);
		// E.g. READ_ONLY gives READ_ONLY|MULTI|WRAP|V_SCROLL, FILL_BOTH and a 100-pixel height
		// hint; BORDER alone stays single-line and fills horizontally.
		GridData gd = gridData(multi ? GridData.FILL_BOTH : GridData.FILL_HORIZONTAL, span);
		if (multi) {
			gd.heightHint = 100;
		}
		text.setLayoutData(gd);
		return text;
	}

	public static Text createFileField(Composite parent, String label, String button, SelectionListener listener) {
		return createFileFieldWithWidth(parent, label, button, SWT.DEFAULT, listener);
	}

	/**
	 * A label, a path field and a browse button. A chosen file is put in the field, then the listener
	 * is told.
	 */
	public static Text createFileFieldWithWidth(Composite parent, String label, String button, int width,
			final SelectionListener listener) {
		createWidthLabel(parent, label, width);
		final Text text = new Text(parent, SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// SWT.NONE gives the button no fill, so it keeps its own width in the third cell.
		createPushButton(parent, button, SWT.NONE, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(text.getShell(), SWT.OPEN);
				// The first filter shows .zip and .upd files together; the second shows all files.
				dialog.setFilterExtensions(new String[] { "*.zip;*.upd", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
				String path = dialog.open();
				// Null means the dialog was cancelled: field and listener are left untouched.
				if (path != null) {
					text.setText(path);
					if (listener != null) {
						// The browse button's event is passed on, so the listener sees the button
						// as the event's source, not the text field.
						listener.widgetSelected(e);
					}
				}
			}
		});
		return text;
	}

	public static Button createCheckBox(Composite parent, String text) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(text);
		return button;
	}

	public static Button createPushButton(Composite parent, String text, int gridDataStyle, SelectionListener listener) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.setLayoutData(new GridData(gridDataStyle));
		if (listener != null) {
			button.addSelectionListener(listener);
		}
		return button;
	}

	public static SashForm createSashForm(Composite parent, int style) {
		SashForm sash = new SashForm(parent, style);
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));
		return sash;
	}

	/**
	 * A table with a visible header, its columns sharing the width by weight. width and height are
	 * size hints (-1 for none).
	 */
	public static TableViewer createTableViewer(Composite parent, int width, int height, int style, String[] columns,
			int[] weights) {
		// TableColumnLayout sizes the columns of the one table in its composite, so the table gets
		// its own holder composite.
		Composite holder = new Composite(parent, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_BOTH);
		// -1 is SWT.DEFAULT, which leaves the hint unset.
		gd.widthHint = width;
		gd.heightHint = height;
		holder.setLayoutData(gd);
		TableColumnLayout layout = new TableColumnLayout();
		holder.setLayout(layout);
		TableViewer viewer = new TableViewer(holder, style);
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		for (int i = 0; i < columns.length; i++) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(columns[i]);
			// weights needs at least as many entries as columns; column i gets a share weights[i]
			// of the total, e.g. weights {1, 3} give the first column a quarter of the width.
			layout.setColumnData(column, new ColumnWeightData(weights[i]));
		}
		return viewer;
	}

	/** A one-column list of the names; each row's data is its name. */
	public static TableViewer createTableViewer(Composite parent, String[] input, int width, int height, int style) {
		// Unlike the other overload, the table sits directly in parent with a border and no column
		// layout.
		TableViewer viewer = new TableViewer(parent, style | SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = width;
		gd.heightHint = height;
		viewer.getTable().setLayoutData(gd);
		// Each array element becomes a row whose label is its toString, which for a String is the
		// name itself.
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new LabelProvider());
		viewer.setInput(input);
		return viewer;
	}

	public static void setEditable(boolean editable, Text... texts) {
		for (Text text : texts) {
			text.setEditable(editable);
		}
	}

	public static void setColor(Color color, Control... controls) {
		for (Control control : controls) {
			control.setForeground(color);
		}
	}

	/** A question box with Yes and No on the active shell; open() answers SWT.YES or SWT.NO. */
	public static MessageBox createYesNoDialog(String title, String message) {
		Display display = Display.getDefault();
		Shell shell = display.getActiveShell();
		// With no active shell, such as when another application has focus, the display's first
		// shell is used; with no shells at all, shell stays null.
		if (shell == null && display.getShells().length > 0) {
			shell = display.getShells()[0];
		}
		// Only created, not opened: the caller calls open() and reads the answer.
		MessageBox box = new MessageBox(shell, SWT.YES | SWT.NO | SWT.ICON_QUESTION);
		box.setText(title);
		box.setMessage(message);
		return box;
	}

	private static GridData gridData(int gridDataStyle, int span) {
		GridData gd = new GridData(gridDataStyle);
		gd.horizontalSpan = span;
		return gd;
	}

	/**
	 * A plain GridData carrying only the width hint; SWT.DEFAULT keeps the label's natural size.
	 */
	private static Label createWidthLabel(Composite parent, String text, int width) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		GridData gd = new GridData();
		gd.widthHint = width;
		label.setLayoutData(gd);
		return label;
	}
}
