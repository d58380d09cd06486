package com.obvelin.huawei.platform.ui.tool;

import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.core.ToolDescriptor;
import com.obvelin.huawei.platform.core.internal.DeviceManager;
import com.obvelin.huawei.platform.ui.Messages;
import com.obvelin.huawei.platform.ui.PlatformUIActivator;
import com.obvelin.huawei.platform.ui.internal.ControlFactory;
import com.obvelin.huawei.platform.ui.internal.EncryptZipUtil;
import com.obvelin.huawei.platform.ui.internal.MenuUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Exports a tool's configuration (the instance preferences of its plug-ins) to a file and imports
 * such a file back. The file is a properties file: the key PLUGINS lists the exported plug-ins,
 * every other key is "plugin[/node...]//key". The licence records (the core's "install" and
 * "register" nodes) are neither exported nor imported: an import leaves them as they are.
 */
public class ConfigurationManagementDialog extends Dialog {
	private static final String PLUGINS = "tool.configuration.plugins"; //$NON-NLS-1$
	private static final String SEPARATOR = "//"; //$NON-NLS-1$

	private ToolDescriptor tool;
	/** Why the last export or import failed. */
	private String error;

	public ConfigurationManagementDialog(Shell parentShell, ToolDescriptor tool) {
		super(parentShell);
		this.tool = tool;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.ConfigurationManagementDialog_0);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite comp = (Composite) super.createDialogArea(parent);
		ControlFactory.createLabel(comp, Messages.ConfigurationManagementDialog_1 + tool.getName(), 1);
		Group group = ControlFactory.createGroup(comp, Messages.ConfigurationManagementDialog_2, 2, GridData.FILL_HORIZONTAL);
		ControlFactory.createLabel(group, Messages.ConfigurationManagementDialog_3, 1);
		ControlFactory.createPushButton(group, Messages.ConfigurationManagementDialog_4, GridData.HORIZONTAL_ALIGN_END,
				SelectionListener.widgetSelectedAdapter(e -> choose(true)));
		group = ControlFactory.createGroup(comp, Messages.ConfigurationManagementDialog_5, 2, GridData.FILL_HORIZONTAL);
		ControlFactory.createLabel(group, Messages.ConfigurationManagementDialog_6, 1);
		ControlFactory.createPushButton(group, Messages.ConfigurationManagementDialog_7, GridData.HORIZONTAL_ALIGN_END,
				SelectionListener.widgetSelectedAdapter(e -> choose(false)));
		return comp;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	private void choose(boolean export) {
		FileDialog dialog = new FileDialog(getShell(), export ? SWT.SAVE : SWT.OPEN);
		dialog.setFilterExtensions(new String[] { "*.properties", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
		dialog.setOverwrite(true);
		if (export) {
			dialog.setFileName(tool.getName() + ".properties"); //$NON-NLS-1$
		}
		String path = dialog.open();
		if (path == null) {
			return;
		}
		if (export ? exportConfiguration(new File(path)) : importConfiguration(new File(path))) {
			MessageDialog.openInformation(getShell(), Messages.ConfigurationManagementDialog_0,
					export ? Messages.ConfigurationManagementDialog_8 : Messages.ConfigurationManagementDialog_9);
		} else {
			MessageDialog.openError(getShell(), Messages.ConfigurationManagementDialog_10, error);
		}
	}

	/**
	 * Writes the instance preferences of the tool's plug-ins to file.
	 */
	boolean exportConfiguration(File file) {
		Properties props = new Properties();
		String[] ids = tool.getPluginIds();
		props.setProperty(PLUGINS, String.join(",", ids)); //$NON-NLS-1$
		OutputStream out = null;
		try {
			for (String id : ids) {
				collect(InstanceScope.INSTANCE.getNode(id), id, props);
			}
			out = new FileOutputStream(file);
			props.store(out, tool.getName());
		} catch (Exception e) {
			error = Messages.ConfigurationManagementDialog_11 + e.getMessage();
			return false;
		} finally {
			EncryptZipUtil.close(out);
		}
		log(Messages.CONFIGURATION_EXPORT_LOG);
		return true;
	}

	/**
	 * Replaces the instance preferences of the exported plug-ins with those in file. A file that is
	 * not an export of this tool's configuration is refused and nothing changes.
	 */
	boolean importConfiguration(File file) {
		Properties props = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			props.load(in);
		} catch (Exception e) {
			error = Messages.ConfigurationManagementDialog_12 + e.getMessage();
			return false;
		} finally {
			EncryptZipUtil.close(in);
		}
		List<String> ids = Arrays.asList(tool.getPluginIds());
		List<String> exported = new ArrayList<String>();
		boolean valid = props.getProperty(PLUGINS) != null;
		if (valid) {
			for (String id : props.getProperty(PLUGINS).split(",")) { //$NON-NLS-1$
				if (ids.contains(id)) {
					exported.add(id);
				}
			}
		}
		for (String name : props.stringPropertyNames()) {
			int index = name.indexOf(SEPARATOR);
			valid &= name.equals(PLUGINS) || (index > 0 && exported.contains(name.substring(0, index).split("/")[0])); //$NON-NLS-1$
		}
		if (!valid || exported.isEmpty()) {
			error = Messages.ConfigurationManagementDialog_13;
			return false;
		}
		try {
			for (String id : exported) {
				clear(InstanceScope.INSTANCE.getNode(id));
			}
			for (String name : props.stringPropertyNames()) {
				int index = name.indexOf(SEPARATOR);
				Preferences node = index > 0 ? InstanceScope.INSTANCE.getNode(name.substring(0, index)) : null;
				if (node != null && !isLicence(node)) {
					node.put(name.substring(index + SEPARATOR.length()), props.getProperty(name));
				}
			}
			for (String id : exported) {
				InstanceScope.INSTANCE.getNode(id).flush();
			}
		} catch (Exception e) {
			error = Messages.ConfigurationManagementDialog_14 + e.getMessage();
			return false;
		}
		if (exported.contains(PlatformCoreActivator.PLUGIN_ID)) {
			// the window, the tools and the device menu follow the imported chip list and current chip
			DeviceManager.getInstance().setCurrentDevice(DeviceManager.getInstance().getCurrentDevice());
			MenuUtils.refreshDeviceMenu();
		}
		log(Messages.CONFIGURATION_IMPORT_LOG);
		return true;
	}

	private static boolean isLicence(Preferences node) {
		String core = InstanceScope.INSTANCE.getNode(PlatformCoreActivator.PLUGIN_ID).absolutePath();
		return node.absolutePath().equals(core + "/install") || node.absolutePath().equals(core + "/register"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static void collect(Preferences node, String path, Properties props) throws BackingStoreException {
		if (isLicence(node)) {
			return;
		}
		for (String key : node.keys()) {
			props.setProperty(path + SEPARATOR + key, node.get(key, "")); //$NON-NLS-1$
		}
		for (String child : node.childrenNames()) {
			collect(node.node(child), path + "/" + child, props); //$NON-NLS-1$
		}
	}

	private static void clear(Preferences node) throws BackingStoreException {
		if (isLicence(node)) {
			return;
		}
		node.clear();
		for (String child : node.childrenNames()) {
			clear(node.node(child));
		}
	}

	private void log(String message) {
		PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logInfo(
				tool.getProperties().get("tool.name") + " : " + message); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
