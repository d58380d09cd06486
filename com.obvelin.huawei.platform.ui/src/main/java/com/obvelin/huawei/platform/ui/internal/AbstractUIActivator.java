/*
 * Serves as the base activator for the UI plug-in. On bundle start it registers the language and
 * UI-initialisation services and wires framework and device-change listeners; on bundle stop it
 * unregisters the services and closes the extension tracker. When a workbench window opens,
 * onWindowOpen tracks perspective extensions, maps each one to its tool bundle and pushes it to
 * the welcome view, then runs the window-open steps in StateListener. StateListener reacts to the
 * two disable event codes and to chip changes by recomputing tool states and putting the current
 * device into the window title.
 */
package com.obvelin.huawei.platform.ui.internal;

import com.obvelin.huawei.platform.api.IDeviceChangedListener;
import com.obvelin.huawei.platform.api.IDeviceManager;
import com.obvelin.huawei.platform.api.ILanguageManager;
import com.obvelin.huawei.platform.api.chips.Chip;
import com.obvelin.huawei.platform.core.IToolManager;
import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.core.StopLicenceCheck;
import com.obvelin.huawei.platform.core.ToolDescriptor;
import com.obvelin.huawei.platform.core.internal.DeviceManager;
import com.obvelin.huawei.platform.core.internal.PreferenceUtils;
import com.obvelin.huawei.platform.ui.PlatformUIActivator;
import com.obvelin.huawei.platform.ui.update.HiUpdateAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.dynamichelpers.ExtensionTracker;
import org.eclipse.core.runtime.dynamichelpers.IExtensionChangeHandler;
import org.eclipse.core.runtime.dynamichelpers.IExtensionTracker;
import org.eclipse.core.runtime.dynamichelpers.IFilter;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PerspectiveAdapter;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.prefs.Preferences;

import ui.IUIInitial;

/**
 * Abstract ui activator.
 */
public abstract class AbstractUIActivator extends AbstractUIPlugin implements IExtensionChangeHandler {

	/** Called through the IUIInitial service before and after the first window opens. */
	public abstract void preWindowOpen();

	public abstract void postWindowOpen();
	
	/**
	 * Framework event type that StateListener's listener matches; on this event it turns the
	 * platform state off and then disables tools through ToolStateControlUtils.
	 */
	public static final int PLATFROM_DISABLE_EVENT= -1;
	
	/**
	 * Framework event type for disabling a single tool; the tool name travels as the message of
	 * the event's throwable.
	 */
	public static final int TOOL_DISABLE_EVENT= -10;

	private ServiceRegistration<ILanguageManager> languageManager;

	private ServiceRegistration<IUIInitial> uiInitial;
	
	/**
	 * Filled in lazily by getDeviceManager and reused on every later call.
	 */
	private IDeviceManager deviceManager;
	
	/**
	 * Static so that onBundleStop can close the tracker that onWindowOpen creates; it is null
	 * until a window opens and is null again after stop.
	 */
	private static ExtensionTracker tracker;

	public BundleContext getContext() {
		return getBundle().getBundleContext();
	}

	/**
	 * Looks up the IDeviceManager OSGi service once and caches it. If the lookup yields null, the
	 * field stays null and the next call looks it up again; the assert only acts when assertions
	 * are enabled.
	 */
	public IDeviceManager getDeviceManager() {
		if (deviceManager == null) {
			ServiceReference reference= getContext().getServiceReference(IDeviceManager.class.getName());
			deviceManager= (IDeviceManager) getContext().getService(reference);
			assert deviceManager != null;
		}
		return deviceManager;
	}

	/**
	 * The registrations are kept so that onBundleStop can unregister them. StateListener needs
	 * both the core tool manager and the device manager, so they are fetched before it is called.
	 */
	protected void onBundleStart(BundleContext context){
		languageManager= context.registerService(ILanguageManager.class, new LanguageManager(), null);
		uiInitial= context.registerService(IUIInitial.class, new IUIInitialImpl(), null);

		IToolManager toolManager= PlatformCoreActivator.getDefault().getToolManager();
		IDeviceManager dm= getDeviceManager();
		StateListener.onBundleStart(context, toolManager, dm);
	}
	
	public void addExtension(IExtensionTracker tracker, IExtension extension) {
		// Change type 1 marks an added perspective extension in
		// updateWelcomeViewAfterExtensionChanged.
		updateWelcomeViewAfterExtensionChanged(extension, 1);
	}

	public void removeExtension(IExtension extension, Object[] objects) {
		// Change type 2 marks a removed perspective extension.
		updateWelcomeViewAfterExtensionChanged(extension, 2);
	}

	/**
	 * Collects the "id" attribute of each configuration element and hands the ids to the welcome
	 * view together with the change type. An added id is kept only when its contributor resolves
	 * to an installed tool unit, and in that case it is also mapped to the contributor id. Removed
	 * ids are passed without that check. Invalid extensions and extensions without elements return
	 * before the welcome view is called.
	 */
	private void updateWelcomeViewAfterExtensionChanged(IExtension extension, int type) {
		if (!extension.isValid()) {
			return;
		}
		IConfigurationElement[] configurationElements= extension.getConfigurationElements();
		if (configurationElements == null || configurationElements.length <= 0) {
			return;
		}
		// Keyed by perspective id, so a duplicate id within one extension gives a single entry.
		Map<String, Integer> needUpdatePerspectiveIDS= new HashMap<String, Integer>();
		IToolManager toolManager= PlatformCoreActivator.getDefault().getToolManager();
		for (IConfigurationElement configurationElement : configurationElements) {
			String perspectiveID= configurationElement.getAttribute("id");
			if(perspectiveID != null && perspectiveID.length() >0  ){
				if(type == 1) {
					try {
						if(extension.isValid()) {
							RegistryContributor contributor= (RegistryContributor) extension.getContributor();
							// If this lookup or the cast throws, the exception is logged and only
							// this element is skipped.
							if(toolManager.isToolUnit(toolManager.findInstallIU(contributor.getName(), null)) ){
								BundleUtils.insertMapping(perspectiveID, contributor.getId());
								needUpdatePerspectiveIDS.put(perspectiveID, type);
							}
						}
					} catch (Exception e) {
						PlatformCoreActivator.log(e);
					}
				} else {
					needUpdatePerspectiveIDS.put(perspectiveID, type);
				}
			}
		}
		// Called even when no element qualified; in that case the map is empty.
		PerspectiveUtil.addPerspectiveToWelcomeView(needUpdatePerspectiveIDS);
	}

	protected void onBundleStop() {
		languageManager.unregister();
		uiInitial.unregister();
		// Resetting the field lets a later onWindowOpen start with a fresh tracker.
		if (tracker != null) {
			tracker.close();
			tracker= null;
		}
	}
	
	/**
	 * The tracker only reports changes made after it is registered, so the perspectives that
	 * already exist are fed through addExtension by hand at the end. That happens after the tool
	 * entry bar and StateListener have been set up.
	 */
	protected void onWindowOpen() {
		IExtensionRegistry reg= Platform.getExtensionRegistry();
		IExtensionPoint ep= reg.getExtensionPoint("org.eclipse.ui.perspectives");
		IFilter filter= ExtensionTracker.createExtensionPointFilter(ep);
		tracker= new ExtensionTracker(reg);
		tracker.registerHandler(this, filter);
		ToolEntryBarManager.INSTANCE.init();
		StateListener.onWindowOpen();
		IExtension[] extensions= ep.getExtensions();
		for (int i= 0; i < extensions.length; i++) {
			addExtension(tracker, extensions[i]);
		}
	}

	/**
	 * State listener. 
	 */
	public static class StateListener {
		static void onBundleStart(BundleContext context, final IToolManager toolManager, final IDeviceManager dm) {
			// Runs before the listeners are added; the preference flag guards against importing a
			// second time.
			AbstractUIActivator.loadDefaultChipsListIfNeeded();
			context.addFrameworkListener(new FrameworkListener() {
				public void frameworkEvent(FrameworkEvent event) {
					if (event.getType() == AbstractUIActivator.PLATFROM_DISABLE_EVENT) {
						PlatformStateControlUtils.setPlatformState(false);
						ToolStateControlUtils.autoPlatformDisabledTools();
					} 
					else if (event.getType() == AbstractUIActivator.TOOL_DISABLE_EVENT) {
						Throwable throwable= event.getThrowable();
						String toolName= throwable.getMessage();
						ToolStateControlUtils.autoAuthorityDisabledTool(toolName);
					}
				}
			});
			
			dm.addDeviceChangedListener(new IDeviceChangedListener() {
				// Synchronized, so overlapping chip changes recompute tool states one at a time. A
				// null device is passed as an empty name. Each tool is updated with false in one
				// pass over all tools, then with true in a second pass. A failure on one tool is
				// logged and the loop continues.
				public synchronized void deviceChanged(Chip device) {
					List<ToolDescriptor> installTools = toolManager.collectFeatureTools(toolManager.getInstalledToolIUs());
					if (installTools != null && installTools.size() > 0) {
						String deviceName= "";
						if (device != null) {
							deviceName= device.getName();
						}
						for (int i = 0; i < installTools.size(); i++) {
							try {
								ToolStateControlUtils.updateToolStateForChipChange(deviceName, installTools.get(i), false);
							} catch (Exception e) {
								PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
							}
						}
						for (int i = 0; i < installTools.size(); i++) {
							try {
								ToolStateControlUtils.updateToolStateForChipChange(deviceName, installTools.get(i), true);
							} catch (Exception e) {
								PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
							}
						}
					}
					// Chip changes can arrive when there is no window yet, for example from the
					// setCurrentDevice call at bundle start. In that case the title update is
					// skipped.
					try {
						if (Workbench.getInstance() == null || PlatformUI.getWorkbench() == null
								|| PlatformUI.getWorkbench().getActiveWorkbenchWindow() == null) {
							return;
						}
						
						updateCurrentWindowTitle();
					} catch (Exception e) {
						PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
					}
				}
			});
			dm.setCurrentDevice(dm.getCurrentDevice());
		}

		/**
		 * The registration check on installed tools runs only when StopLicenceCheck.openCheck() is
		 * true. If the chip dialog reports a device change, the device menu is refreshed;
		 * otherwise the current device is applied again. After that come the perspective listener,
		 * the title, re-disabling restored tools and the update agent.
		 */
		static void onWindowOpen() {
			IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();
			if (StopLicenceCheck.openCheck()) {
				List<ToolDescriptor> installTools = toolManager.collectFeatureTools(toolManager.getInstalledToolIUs());
				checkBundleRegData(installTools);
			}
			if (showSelectChipDialog()) {
				try {
					MenuUtils.refreshDeviceMenu();
				} catch (Exception e) {
					PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
				}
			} else {
				IDeviceManager deviceManager= DeviceManager.getInstance();
				deviceManager.setCurrentDevice(deviceManager.getCurrentDevice());
			}
			// When a perspective closes, the page switches to the first perspective shortcut, if
			// there is one.
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().addPerspectiveListener(new PerspectiveAdapter() {
				@Override
				public void perspectiveClosed(IWorkbenchPage page,
						IPerspectiveDescriptor perspective) {
					super.perspectiveClosed(page, perspective);
					IPerspectiveDescriptor somePerspective=PerspectiveUtil.findFirstPerspectiveShortcut();
					if(somePerspective!=null){
						page.setPerspective(somePerspective);
					}
				}
			});
			updateCurrentWindowTitle();
			List<ToolDescriptor> installTools= toolManager.collectFeatureTools(toolManager.getInstalledToolIUs());
			if (installTools != null && installTools.size() > 0) {
				for (int i= 0; i < installTools.size(); i++) {
					ToolStateControlUtils.reDisableToolsForBundleStateRestore(installTools.get(i));
				}
			}
			HiUpdateAgent.INSTANCE.runHiUpdate(true);
		}

		/**
		 * Replaces the text after the last '-' with the current device. For example, with current
		 * device D, "A-B-C" becomes "A-B-D". A title with no '-' or with '-' only at index 0 gets
		 * "-D" appended, so "-x" becomes "-x-D". An empty or null title is left unchanged.
		 */
		private static void updateCurrentWindowTitle() {
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			String currentTitle =  shell.getText();
			IDeviceManager dm = PlatformUIActivator.getDefault().getDeviceManager();
			if (currentTitle != null && currentTitle.length() > 0) {
				if (currentTitle.indexOf("-") > 0) {
					String substring = currentTitle.substring(0, currentTitle.lastIndexOf("-"));
					shell.setText(substring + "-" + dm.getCurrentDevice());
				} else {
					shell.setText(currentTitle + "-" + dm.getCurrentDevice());
				}
			}
		}

		/**
		 * Skips test builds, unlimited registrations and tools without a register date. Any other
		 * tool whose register code fails validation is disabled.
		 */
		private static void checkBundleRegData(List<ToolDescriptor> installTools) {
			if (installTools == null || installTools.size() <= 0) {
				return;
			}
			for (int i= 0; i < installTools.size(); i++) {
				ToolDescriptor tool= installTools.get(i);
				if (TestBuildUtils.isTestBuild(tool.getProperties())) {
					continue;
				}
				if (RegisterUtils.isUnlimited(tool.getProperties())) {
					continue;
				}
				if (RegisterUtils.getRegisterDate(tool.getProperties()) == null) {
					continue;
				}
				String code= RegisterUtils.getRegisterCode(tool);
				if (!RegisterUtils.isValidRegisterCode(tool, code)) {
					ToolUpdateUtils.setToolEnableState(tool, false);
				}
			}
		}

		private static boolean showSelectChipDialog() {
			// The one-element array carries the dialog's result out of the Runnable; it stays
			// false when no dialog is shown or an exception occurs.
			final boolean[] isDeviceChanged= new boolean[1];
			final Display display= Display.getDefault();
			DeviceManager instance= (DeviceManager) DeviceManager.getInstance();
			try {
				if (instance.needPopupDevice() && PlatformStateControlUtils.isPlatformEnabled()) {
					// syncExec blocks until the dialog closes, so the result is set before it is
					// returned.
					display.syncExec(new Runnable() {
						@Override
						public void run() {
							ChipsSelectDialog chipsSelectDialog= new ChipsSelectDialog(display.getActiveShell(), DeviceManager.getCurrentChips(), false);
							chipsSelectDialog.open();
							isDeviceChanged[0] = chipsSelectDialog.isDeviceChanged() ;
						}
					});
				}
			} catch (Exception e) {
				PlatformCoreActivator.log(e);
			}
			return isDeviceChanged[0];
		}

		/**
		 * Imports the bundled "chips" file into the device manager if it has not been imported
		 * yet. The imported flag is set even when the file does not exist. Returns true once the
		 * flag is set, and false when it was already imported or URL resolution threw.
		 */
		private static boolean firstLoadDefaultChips() {
			boolean alsoImported= PreferenceUtils.isAlsoImportedChipListFile();
			if (!alsoImported) {
				URL chips= PlatformCoreActivator.getDefault().find(new Path("chips"));
				try {
					URL resolve= FileLocator.toFileURL(chips);
					if (resolve != null) {
						String file = resolve.getFile();
						File chipList= new File(file);
						if(chipList.exists()){
							try {
								DeviceManager instance = (DeviceManager)DeviceManager.getInstance();
								instance.updateDevices(chipList, false,false);
							} catch (Exception e) {
								PlatformCoreActivator.log(e);
							}
						}
					}
					PreferenceUtils.updateAlsoImportedChipListFile(true);
					return true;
				} catch (IOException e) {
					PlatformCoreActivator.log(e);
					return false;
				}
			}
			return false;
		}
	}

	/**
	 * Because initializeDefaultPreferences handles its own exceptions, the imported flag is set
	 * here even when copying the list failed.
	 */
	private static void loadDefaultChipsListIfNeeded() {
		boolean alsoImported= PreferenceUtils.isAlsoImportedChipListFile();
		if (!alsoImported) {
			try {
				initializeDefaultPreferences();
				PreferenceUtils.updateAlsoImportedChipListFile(true);
			} catch (Exception e) {
				PlatformCoreActivator.log(e);
			}
		}
	}

	/**
	 * Reads the "list" key from preferences.ini in the core bundle and writes it to the core
	 * plug-in's "device" preference node. The node is flushed so the value is persisted. Any
	 * failure, including a null file from resolveFile, is printed and swallowed.
	 */
	private static void initializeDefaultPreferences() {
		InputStream stream= null;
		try {
			URL fileUrl= PlatformCoreActivator.getDefault().getBundle().getEntry("preferences.ini");
			File resolveFile = resolveFile(fileUrl);
			Properties properties = new Properties();
			stream = new FileInputStream(resolveFile);
			properties.load(stream);
			String listValue = properties.getProperty("list");
			Preferences preferenceNode = PlatformCoreActivator.getDefault().getPreferenceNode("com.obvelin.huawei.platform.core","device");
			preferenceNode.put("list", listValue);
			preferenceNode.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					// A failure to close is ignored because the preference has already been
					// written or the error has already been reported.
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Resolves a bundle URL to a local file.
	 */
	private static File resolveFile(URL url) {
		File source = null;
		try {
			// The URI form is tried first; if it throws, for example when the URL holds unescaped
			// spaces, the raw path from getFile is used instead. If both fail, the method returns
			// null.
			source = new File(FileLocator.toFileURL(url).toURI());
		} catch (Exception e) {
			try {
				source = new File(FileLocator.toFileURL(url).getFile());
			} catch (IOException e1) {
			}
		}
		return source;
	}
}
