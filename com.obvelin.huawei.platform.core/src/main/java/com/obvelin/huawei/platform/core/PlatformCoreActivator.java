/*
 * Sets up the core bundle's shared state when the framework starts it, and takes it down in
 * reverse order when it stops. start records the singleton and the context, opens a PackageAdmin
 * tracker, builds a BundleDisabler whose state file lies in the bundle's state location and starts
 * it, then registers the DeviceManager singleton as the IDeviceManager service. Other classes
 * reach this state through getDefault, and the tool manager is built lazily on the first request.
 */
package com.obvelin.huawei.platform.core;

import com.obvelin.huawei.platform.api.IDeviceManager;
import com.obvelin.huawei.platform.core.internal.BundleDisabler;
import com.obvelin.huawei.platform.core.internal.DeviceManager;
import com.obvelin.huawei.platform.core.internal.ToolManager;
import com.obvelin.huawei.platform.core.log.HiLogger;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.osgi.service.resolver.PlatformAdmin;
import org.eclipse.osgi.service.resolver.State;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.service.prefs.Preferences;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Activator of the core bundle: holds the tool manager, the bundle state helpers and the
 * preferences, and registers the device manager service.
 */
public class PlatformCoreActivator extends Plugin {
	public static final String PLUGIN_ID = "com.obvelin.huawei.platform.core";

	private static PlatformCoreActivator plugin;

	private BundleContext context;
	private IToolManager toolManager;
	private BundleDisabler bundleDisabler;
	private ServiceRegistration<IDeviceManager> deviceManager;
	private ServiceTracker<PackageAdmin, PackageAdmin> packageAdminTracker;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		// getDefault returns null before start and after stop, so the static helpers such as log
		// need the bundle to be active.
		plugin = this;
		this.context = context;
		packageAdminTracker = new ServiceTracker<PackageAdmin, PackageAdmin>(context, PackageAdmin.class, null);
		packageAdminTracker.open();
		// getPlatformAdmin and getState answer from the disabler, whose wrapped PlatformAdmin
		// exists only once its start has run.
		bundleDisabler = new BundleDisabler(context, getStateLocation().append("disabled.bundles").toFile());
		bundleDisabler.start();
		deviceManager = context.registerService(IDeviceManager.class, DeviceManager.getInstance(), null);
	}

	public void stop(BundleContext context) throws Exception {
		// Undoes start in reverse order: the service first, then the resolver hook, then the
		// tracker.
		deviceManager.unregister();
		bundleDisabler.stop();
		packageAdminTracker.close();
		plugin = null;
		super.stop(context);
	}

	public static PlatformCoreActivator getDefault() {
		return plugin;
	}

	public static void log(Exception e) {
		// String.valueOf turns a null exception message into the text "null".
		getDefault().getLog().log(Status.error(String.valueOf(e.getMessage()), e));
	}

	public static HiLogger getLogger(Plugin plugin) {
		return new HiLogger(plugin);
	}

	/**
	 * synchronized, so concurrent first calls build a single ToolManager.
	 */
	public synchronized IToolManager getToolManager() {
		if (toolManager == null) {
			toolManager = new ToolManager(context);
		}
		return toolManager;
	}

	public BundleContext getBundleContext() {
		return context;
	}

	public PlatformAdmin getPlatformAdmin() {
		return bundleDisabler.getPlatformAdmin();
	}

	public State getState() {
		// false asks for the framework's read-only state. Through the disabler's proxy, its
		// disabled-info methods answer from the disabled set.
		return getPlatformAdmin().getState(false);
	}

	public PackageAdmin getPackageAdmin() {
		// Null while no PackageAdmin service is registered.
		return packageAdminTracker.getService();
	}

	public Preferences getPreferenceNode(String qualifier, String node) {
		// Changes persist only when the caller flushes the node, as PreferenceUtils.flush and
		// installIU do.
		return InstanceScope.INSTANCE.getNode(qualifier).node(node);
	}
}
