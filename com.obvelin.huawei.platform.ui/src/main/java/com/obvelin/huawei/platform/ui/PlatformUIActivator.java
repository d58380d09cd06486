package com.obvelin.huawei.platform.ui;

import com.obvelin.huawei.platform.api.IDeviceChangedListener;
import com.obvelin.huawei.platform.api.IDeviceManager;
import com.obvelin.huawei.platform.api.chips.Chip;
import com.obvelin.huawei.platform.core.StopLicenceCheck;
import com.obvelin.huawei.platform.ui.internal.AbstractUIActivator;
import com.obvelin.huawei.platform.ui.internal.LanguageMenuBuilder;
import com.obvelin.huawei.platform.ui.internal.MenuUtils;
import com.obvelin.huawei.platform.ui.internal.NTP;
import com.obvelin.huawei.platform.ui.internal.PlatformStateControlUtils;
import com.obvelin.huawei.platform.ui.internal.ShowLogDialog;
import com.obvelin.huawei.platform.ui.internal.ToolMenuBuilder;
import com.obvelin.huawei.platform.ui.internal.UpdateDeviceDialog;
import com.obvelin.huawei.platform.ui.tool.ToolManagerDialog;
import com.obvelin.huawei.platform.ui.update.HiUpdateAgent;
import com.obvelin.huawei.platform.ui.update.UpdateFileChecker;
import com.obvelin.huawei.platform.ui.update.UpdateFileInstaller;
import com.obvelin.huawei.platform.ui.update.UpdateTipsWindow;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Acts as this bundle's OSGi activator and as a factory for menu actions and listeners used by the
 * workbench window. start and stop set and clear a static instance that getDefault returns, around
 * the base class's own start and stop. Each create method builds a JFace Action whose run opens a
 * dialog or starts an update, and gives it a fixed ID. preWindowOpen may call NTP.init before the
 * window opens. postWindowOpen installs pending update files and restarts if any exist, then
 * removes some preference pages.
 */
public class PlatformUIActivator extends AbstractUIActivator {
	public final static String PLUGIN_ID = "com.obvelin.huawei.platform.ui";

	/**
	 * getDefault returns null until registerActivator runs in start, and again once stop begins.
	 */
	private static PlatformUIActivator plugin;
	/**
	 * Both are static and shared by all callers; getToolFont and getToolDefaultImage create them
	 * on first use, not in start.
	 */
	private static Font font;
	private static Image image;
	
	public static final String TOOL_PNG = "TOOL.PNG";

	public PlatformUIActivator() {
		super();
	}

	/**
	 * super.start runs first, so the base activator is ready before this instance is published;
	 * onBundleStart then runs with getDefault already returning this object.
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		registerActivator(this);

		onBundleStart(context);
	}

	/**
	 * The instance is cleared before super.stop and onBundleStop run, so code reached from them
	 * sees getDefault return null.
	 */
	public void stop(BundleContext context) throws Exception {
		unregisterActivator();
		super.stop(context);
		
		onBundleStop();
	}

	static private void registerActivator(PlatformUIActivator activator) {
		plugin = activator;
	}

	static private void unregisterActivator() {
		plugin = null;
	}

	public static PlatformUIActivator getDefault() {
		return plugin;
	}

	/**
	 * The captured shell is the parent for a new dialog created on every run.
	 */
	public Action createShowLogAction(String title, final Shell shell) {
		Action action = new Action(title) {
			public void run() {
				ShowLogDialog dialog = new ShowLogDialog(shell);
				dialog.open();
			}

		};
		action.setId("com.obvelin.huawei.showLog");
		return action;
	}

	public Action createUpdateDeviceAction(String title, final Shell shell) {
		Action action = new Action(title) {
			public void run() {
				UpdateDeviceDialog dialog = new UpdateDeviceDialog(shell);
				dialog.open();
			}

		};
		action.setId("com.obvelin.huawei.updateDeviceList");
		return action;
	}

	public Action createShowToolAction(String title, final Shell shell) {
		Action action = new Action(title) {
			public void run() {
				ToolManagerDialog dialog = new ToolManagerDialog(shell);
				dialog.open();
			}

		};
		action.setId("com.obvelin.huawei.showToolManager");
		return action;
	}

	public Action showCurrentDeviceAction(final String title) {
		final IDeviceManager m = getDeviceManager();
		// The first label uses string concatenation, so it shows the current device's toString, or
		// the text null when there is none. Later updates from the listener use Chip.getName, or
		// an empty string for a null device.
		final Action action = new Action(title + m.getCurrentDevice()) {
		};
		action.setId("com.obvelin.huawei.currentDevice");

		IDeviceChangedListener listener = new IDeviceChangedListener() {
			public void deviceChanged(Chip device) {
				String deviceName = "";
				if (device != null)
					deviceName = device.getName();

				action.setText(title + deviceName);
			}
		};

		m.addDeviceChangedListener(listener);

		return action;
	}

	public Action updateHiToolAction(String title) {
		Action action = new Action(title) {
			public void run() {
				HiUpdateAgent.INSTANCE.runHiUpdate(false);
			}
		};

		action.setId("com.obvelin.huawei.updateHitool");
		return action;
	}

	public void addToolMenuListener(MenuManager toolMenu) {
		// The builder acts through menuAboutToShow each time the menu opens; nothing is added to
		// the menu here.
		IMenuListener listener = new ToolMenuBuilder("allTools");
		toolMenu.addMenuListener(listener);
	}
	
	public void addLanguageMenuListener(MenuManager languageMenu){
		LanguageMenuBuilder builder = new LanguageMenuBuilder();
		languageMenu.addMenuListener(builder);
		// fillMenu runs once right away, so the menu has items before it is first shown, in
		// addition to the listener calls made each time it opens.
		builder.fillMenu(languageMenu);
	}

	public void createDeviceMenuList(MenuManager newMenu) {
		IDeviceManager m = getDeviceManager();
		MenuUtils.fillDeviceList(newMenu, m);
	}

	@Override
	public void postWindowOpen() {
		// Look for pending update files; if any exist, install them and restart the workbench
		Thread thread = new Thread(UpdateFileChecker.INSTANCE);
		// The checker runs on its own thread while the tips window opens, and its file list is
		// read only after open returns.
		thread.start();

		UpdateTipsWindow tipsWindow = new UpdateTipsWindow(true);
		tipsWindow.open();
		// Any pending file leads to an installer thread, a second tips window built with false,
		// and a workbench restart; with an empty list none of these happen.
		if (UpdateFileChecker.INSTANCE.getUpdateFileList().size() > 0) {
			Thread fileInstaller = new Thread(UpdateFileInstaller.INSTANCE);
			fileInstaller.start();
			
			tipsWindow = new UpdateTipsWindow(false);
			tipsWindow.open();
			
			PlatformUI.getWorkbench().restart();
		}
		
		PreferenceManager pm = PlatformUI.getWorkbench()
		.getPreferenceManager();
		// Pages are removed by ID; remove returns null without error when no page has that ID.
		pm.remove("org.eclipse.tm.terminal.TerminalPreferencePage");
		pm.remove("org.eclipse.equinox.internal.p2.ui.sdk.ProvisioningPreferencePage");
		pm.remove("org.eclipse.help.ui.browsersPreferencePage");
		pm.remove("org.eclipse.ui.preferencePages.Workbench");
		
		onWindowOpen();
	}
	

	@Override
	public void preWindowOpen() {
		// NTP.init is called only when openCheck returns true.
		if(StopLicenceCheck.openCheck()){
			NTP.init();
		}
	}

	public IMenuListener createMenuStateListener(final Action action) {
		return new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				// Enablement is recomputed each time the menu opens, so the action follows the
				// platform state at that moment rather than at creation.
				action.setEnabled(PlatformStateControlUtils
						.isPlatformEnabled());
			}
		};
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		// Resolves the path inside this bundle; imageDescriptorFromPlugin returns null when the
		// file is not found.
		return AbstractUIPlugin.imageDescriptorFromPlugin(PlatformUIActivator.PLUGIN_ID, path);
	}
	
	public static Font getToolFont() {
		if(font == null){
			// Builds 15-point bold Arial on the default display once; every later call returns the
			// same Font.
			font = new Font(Display.getDefault(), "Arial", 15, SWT.BOLD);
		}
		return font;
	}
	
	public static Image getToolDefaultImage() {
		if(image == null){
			// Loads icons/TOOL.PNG from this bundle on the first call and returns that same Image
			// afterwards.
			image = PlatformUIActivator.getImageDescriptor("icons/" + PlatformUIActivator.TOOL_PNG).createImage(); 
		}
		return image;
	}

}
