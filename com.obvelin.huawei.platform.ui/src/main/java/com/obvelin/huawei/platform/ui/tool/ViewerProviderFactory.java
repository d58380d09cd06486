/*
 * Supplies JFace table providers: one shared content provider that turns a List input into rows,
 * and label providers chosen by element class that map column indexes to getters. getLabelProvider
 * matches the class exactly and returns null for any other class; both label providers return no
 * images and null text for columns they do not cover.
 */
package com.obvelin.huawei.platform.ui.tool;

import com.obvelin.huawei.platform.core.ToolDescriptor;
import com.obvelin.huawei.platform.core.log.HiLog;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class ViewerProviderFactory {

	static class ListContentProvider implements IStructuredContentProvider {

		@SuppressWarnings("rawtypes")
		public Object[] getElements(Object input) {
			// Any other input, including null, yields an empty array, so the viewer shows no rows.
			if (input instanceof List) {
				return ((List) input).toArray();
			}
			return new Object[0];
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

	}

	/**
	 * Base giving no images and null text; the providers built in getLabelProvider override
	 * getColumnText.
	 */
	static class TableLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			return null;
		}

	}

	/**
	 * Holds no state, so one instance is shared by every caller.
	 */
	static ListContentProvider listContentProvider = new ListContentProvider();

	public static ListContentProvider getListContentProvider() {
		return listContentProvider;
	}

	@SuppressWarnings("rawtypes")
	public static ITableLabelProvider getLabelProvider(Class c) {
		// Identity comparison, so a subclass of HiLog gets no provider; its columns are tool name,
		// date and message.
		if (c == HiLog.class) {
			return new TableLabelProvider() {
				@Override
				public String getColumnText(Object element, int columnIndex) {
					HiLog log = (HiLog) element;
					switch (columnIndex) {
					case 0:
						return log.getToolName();
					case 1:
						return log.getDate();
					case 2:
						return log.getMessage();
					}
					return null;
				}
			};
		} else if (c == ToolDescriptor.PluginDetail.class) {
			return new TableLabelProvider() {
				@Override
				public String getColumnText(Object element, int columnIndex) {
					ToolDescriptor.PluginDetail p = (ToolDescriptor.PluginDetail) element;
					switch (columnIndex) {
					case 0:
						return p.getProvider();
					case 1:
						return p.getPluginName();
					case 2:
						return p.getVersion();
					case 3:
						return p.getPluginId();
					default:
						break;
					}

					return null;
				}
			};
		}
		return null;
	}
}
