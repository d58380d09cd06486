/*
 * Gathers bundle-level helpers for the UI plug-in. They map perspectives to their bundles, start,
 * stop, enable and disable bundles by id or symbolic name, check whether a tool's bundle is
 * enabled or suits a chip, close a tool's perspective, and turn resolver problems into a
 * MultiStatus. Most static helpers read the resolver State and PlatformAdmin from
 * PlatformCoreActivator. The lazily created singleton instead holds its own PackageAdmin and
 * PlatformAdmin trackers, opened on the UI activator's context. Name-based calls resolve the
 * symbolic name through getBundleId and then delegate to the id-based versions. Enabling or
 * disabling edits DisabledInfo records and then refreshes the bundle's packages.
 */
package com.obvelin.huawei.platform.ui.internal;

import com.obvelin.huawei.platform.api.chips.Chips;
import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.core.ToolDescriptor;
import com.obvelin.huawei.platform.core.internal.DeviceManager;
import com.obvelin.huawei.platform.ui.Messages;
import com.obvelin.huawei.platform.ui.PlatformUIActivator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.help.internal.HelpPlugin;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.BundleSpecification;
import org.eclipse.osgi.service.resolver.DisabledInfo;
import org.eclipse.osgi.service.resolver.ImportPackageSpecification;
import org.eclipse.osgi.service.resolver.PlatformAdmin;
import org.eclipse.osgi.service.resolver.ResolverError;
import org.eclipse.osgi.service.resolver.State;
import org.eclipse.osgi.service.resolver.VersionConstraint;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.internal.registry.PerspectiveDescriptor;
import org.eclipse.ui.internal.registry.PerspectiveRegistry;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * BundleUtils creates the bundle state helper
 */
public class BundleUtils {
	/**
	 * Opened by the constructor so getPackageAdmin and getPlatformAdmin can fetch the current
	 * service; getService returns null while no such service is registered.
	 */
	private ServiceTracker packageAdminTracker;
	private ServiceTracker platformAdminTracker;
	
	/**
	 * Perspective id's and bundle id's mapping information
	 */
	public static final Map<String, String> PERS_BUNDLE_ID_MAP = new HashMap<String, String>();

	/**
	 * Find the bundle ID's with a given perspective id
	 * 
	 * @param perspectiveReg
	 * @param id
	 * @return
	 */
	public static String findBundleIDByPersID(PerspectiveRegistry perspectiveReg,String id) {
		// Looks the perspective up in the registry, then resolves its contributing plug-in id to
		// the installed Bundle and returns the numeric id as a decimal string, e.g. bundle id 42
		// gives "42"; an unknown perspective id gives null.
		PerspectiveDescriptor perspective = (PerspectiveDescriptor) perspectiveReg.findPerspectiveWithId(id);
		String bundleId = null;
		if (perspective != null) {
			Bundle bundle = Platform.getBundle(perspective.getPluginId());
			bundleId = String.valueOf(bundle.getBundleId());
		}
		return bundleId;
	}

	/**
	 * Insert a record into the mapping PERS_BUNDLE_ID_MAP
	 * 
	 * @param persID
	 * @param bundleID 
	 */
	public static synchronized void insertMapping(String persID, String bundleID) {
		// Null or empty bundle ids are ignored, so the map only receives usable ids; a repeated
		// perspective id overwrites its previous entry.
		if (bundleID != null && bundleID.length() > 0)
			PERS_BUNDLE_ID_MAP.put(persID, bundleID);

	}

	/**
	 * Created on first use by getInstance under the class lock and bound to the UI activator's
	 * BundleContext from then on.
	 */
	private static BundleUtils instance;

	private BundleUtils(BundleContext context) {
		// Both trackers are opened at once so services are available from the first call; the null
		// customizer means the tracked objects are the service objects themselves.
		packageAdminTracker = new ServiceTracker(context, PackageAdmin.class.getName(), null);
		packageAdminTracker.open();
		platformAdminTracker = new ServiceTracker(context, PlatformAdmin.class.getName(), null);
		platformAdminTracker.open();
	}

	public static synchronized BundleUtils getInstance() {
		// Requires PlatformUIActivator to be started, since its context is read on the first call;
		// later calls return the same object.
		if (instance == null) {
			instance = new BundleUtils(PlatformUIActivator.getDefault().getContext());
		}
		return instance;
	}

	public State getBundlesState() {
		// Uses the singleton's tracked PlatformAdmin and asks for the read-only state (mutable
		// flag false), whereas the static helpers use PlatformCoreActivator's PlatformAdmin.
		return getPlatformAdmin().getState(false);
	}

	/**
	 * Get the PackageAdmin instance.
	 * 
	 * @return
	 */
	public PackageAdmin getPackageAdmin() {
		// The null check covers use before the constructor has set the tracker; after that, a null
		// result means the service is currently unavailable.
		if (packageAdminTracker == null)
			return null;
		return (PackageAdmin) packageAdminTracker.getService();
	}

	/**
	 * Get the PlatformAdmin instance.
	 * 
	 * @return
	 */
	public PlatformAdmin getPlatformAdmin() {
		if (platformAdminTracker == null)
			return null;
		return (PlatformAdmin) platformAdminTracker.getService();
	}

	/**
	 * Start the bundle with a given id.
	 * 
	 * @param id
	 * @throws BundleException
	 */
	public static void startBundle(long id) throws BundleException {
		// Uses the core activator's BundleContext, not the UI one; a BundleException from start is
		// passed on to the caller.
		PlatformCoreActivator.getDefault().getBundleContext().getBundle(id).start();
	}

	/**
	 * Stop the bundle with a given id.
	 * 
	 * @param id
	 * @throws BundleException
	 */
	public static void stopBundle(long id) throws BundleException {
		PlatformCoreActivator.getDefault().getBundleContext().getBundle(id).stop();
	}

	public static void startBundle(String name) throws BundleException {
		// The name is resolved through getBundleId, which returns null for a name absent from the
		// current State, so only installed names should be passed.
		startBundle(getBundleId(name).longValue());
	}

	public static void stopBundle(String name) throws BundleException {
		stopBundle(getBundleId(name).longValue());
	}

	/**
	 * Get the bundle id with a given name
	 * 
	 * @param name
	 * @return
	 */
	public static Long getBundleId(String name) {
		BundleDescription descr = PlatformCoreActivator.getDefault().getPlatformAdmin().getState(false).getBundle(name,
				null);
		// Returns null when the current State holds no bundle of that name; the null version
		// argument places no version restriction on the lookup.
		return descr == null ? null : Long.valueOf(descr.getBundleId());
	}

	/**
	 * Check if the tooldescriptor has been enabled
	 * 
	 * @param tool
	 * @return
	 */
	public static boolean isToolEnabled(ToolDescriptor tool) {
		List<ToolDescriptor.PluginDetail> list = tool.getPlugins();
		// A tool with no plug-ins counts as enabled; otherwise only its first plug-in decides,
		// e.g. a tool listing bundles A and B is enabled exactly when A is.
		if (list.size() == 0) {
			return true;
		}
		return isBundleEnabled(list.get(0).getPluginId());
	}

	public static boolean isToolRegistered(ToolDescriptor tool) {
		// A tool counts as registered whenever RegisterUtils finds a register date in its
		// properties; the date value itself is not checked.
		Date registerDate = RegisterUtils.getRegisterDate(tool.getProperties());
		if (registerDate != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Check if the bundle with a given name is enabled.
	 * 
	 * @param name
	 * @return
	 */
	public static boolean isBundleEnabled(String name) {
		State state = PlatformCoreActivator.getDefault().getPlatformAdmin().getState(false);
		BundleDescription descr = state.getBundle(name, null);
		// An unknown name yields false; a known one is checked through its Bundle, so the id-based
		// overload decides.
		if (descr != null) {
			return isBundleEnabled(descr.getBundle());
		}
		return false;
	}

	/**
	 * Check if the bundle is enabled.
	 * 
	 * @param bundle
	 * @return
	 */
	public static boolean isBundleEnabled(Bundle bundle) {
		PlatformAdmin platformAdmin = PlatformCoreActivator.getDefault().getPlatformAdmin();
		State state = platformAdmin.getState(false);
		// Enabled means the resolver State holds no DisabledInfo for the bundle's description; a
		// null state or null bundle yields false.
		if (state != null && bundle != null) {
			BundleDescription description = state.getBundle(bundle.getBundleId());
			if (state.getDisabledInfos(description).length == 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Enable the bundle named with name.
	 * 
	 * @param name
	 * @param enabled
	 */
	public static void setBundleEnabled(String name, boolean enabled) {
		// Names unknown to the current State are ignored without error.
		Long bundleId = getBundleId(name);
		if (bundleId != null) {
			setBundleEnabled(bundleId.longValue(), enabled);
		}
	}

	/**
	 * Enable the bundle wit a given bundle id.
	 * 
	 * @param id
	 * @param enabled
	 */
	public static void setBundleEnabled(long id, boolean enabled) {
		State state = PlatformCoreActivator.getDefault().getState();
		BundleDescription desc = state.getBundle(id);
		// A bundle id absent from the core activator's State leaves everything unchanged.
		if (desc == null) {
			return;
		}
		if (enabled) {
			// Enabling removes every DisabledInfo recorded for the bundle, whichever policy added
			// it.
			DisabledInfo[] infos = state.getDisabledInfos(desc);
			if (infos != null) {
				for (int i = 0; i < infos.length; i++) {
					PlatformAdmin platformAdmin = PlatformCoreActivator.getDefault().getPlatformAdmin();
					platformAdmin.removeDisabledInfo(infos[i]);
				}
			}
		} else {
			// Disabling adds a DisabledInfo with a fixed policy name and message, which makes the
			// resolver treat the bundle as disabled.
			DisabledInfo info = new DisabledInfo("org.eclipse.pde.ui", "Disabled via PDE", desc); //$NON-NLS-1$//$NON-NLS-2$
			PlatformAdmin platformAdmin = PlatformCoreActivator.getDefault().getPlatformAdmin();
			platformAdmin.addDisabledInfo(info);
		}
		Bundle b = PlatformCoreActivator.getDefault().getBundleContext().getBundle(id);
		PackageAdmin packageAdmin = PlatformCoreActivator.getDefault().getPackageAdmin();
		// Refreshing the bundle's packages makes the framework re-resolve it, so the enable or
		// disable takes effect; PackageAdmin performs this refresh asynchronously.
		packageAdmin.refreshPackages(new Bundle[] { b });
		try {
			// The help table-of-contents cache is cleared so help from the bundle is rebuilt;
			// failures here are ignored because the state change has already been made.
			HelpPlugin.getTocManager().clearCache();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Close the perspective with a given tool.
	 * @param tool
	 */
	public synchronized static void closeToolPerspective(ToolDescriptor tool) {
		 // Loads the perspective registry afresh, finds the perspective ids the tool declares and
		 // closes only the first; a tool declaring none changes nothing.
		 Map<String,IExtension> reg = PerspectiveUtil.loadPerspectiveRegistry();
		List<String> ids = PerspectiveUtil.finPerspectiveDeclareIds(tool, reg);
		if (ids.size() == 0)
			return;
		String id = ids.get(0);
		
		PerspectiveUtil.closePerpective(id);
	}
	
	public synchronized static void closeToolPerspective(Map<String,IExtension> perspectiveRegistry, Plugin plugin){
			// The map is looked up by the plug-in's Bundle-Name header value, so it must be keyed
			// the same way; no entry or no declared id means nothing is closed.
			IExtension ext = perspectiveRegistry.get(plugin.getBundle().getHeaders().get("Bundle-Name"));
			if(ext==null)return;
			List<String> ids = PerspectiveUtil.finPerspectiveDeclareIds(ext);
			if (ids.isEmpty())
				return;
			String id = ids.get(0);
			PerspectiveUtil.closePerpective(id);
	}


	public MultiStatus diagnoseBundleStatus(long id) {
		PlatformAdmin platformAdmin = PlatformCoreActivator.getDefault().getPlatformAdmin();
		State state = platformAdmin.getState(false);

		BundleDescription desc = state.getBundle(id);
		// Unsatisfied constraints come from the state helper and resolver errors from the State,
		// both for the same bundle description.
		VersionConstraint[] unsatisfied = platformAdmin.getStateHelper().getUnsatisfiedConstraints(desc);
		ResolverError[] resolverErrors = platformAdmin.getState(false).getResolverErrors(desc);
		// The parent starts at INFO severity; MultiStatus raises it to the highest child severity,
		// so any added problem makes the result WARNING.
		MultiStatus problems = new MultiStatus("com.obvelin.huawei.platform.core", IStatus.INFO, Messages.BundleUtils_0,
				null);
		for (int i = 0; i < resolverErrors.length; i++) {
			// Errors of the four missing-dependency types are skipped, since those cases are also
			// reported by the unsatisfied-constraint loop below; e.g. a MISSING_IMPORT_PACKAGE
			// error ANDed with this mask is non-zero and dropped.
			if ((resolverErrors[i].getType() & (ResolverError.MISSING_FRAGMENT_HOST | ResolverError.MISSING_GENERIC_CAPABILITY
					| ResolverError.MISSING_IMPORT_PACKAGE | ResolverError.MISSING_REQUIRE_BUNDLE)) == 0) {
				IStatus status = new Status(IStatus.WARNING, "com.obvelin.huawei.platform.core", resolverErrors[i].toString());
				problems.add(status);
			}
		}
		for (int i = 0; i < unsatisfied.length; i++) {
			IStatus status = new Status(IStatus.WARNING, "com.obvelin.huawei.platform.core", MessageHelper
					.getResolutionFailureMessage(unsatisfied[i]));
			problems.add(status);
		}
		return problems;
	}

	/**
	 * Builds one readable message per unsatisfied constraint, choosing the message text by
	 * constraint kind.
	 */
	static class MessageHelper {

		public static String getResolutionFailureMessage(VersionConstraint unsatisfied) {
			// Only unresolved constraints are accepted; a resolved one throws
			// IllegalArgumentException.
			if (unsatisfied.isResolved()) {
				throw new IllegalArgumentException();
			}
			if (unsatisfied instanceof ImportPackageSpecification) {
				return NLS.bind(Messages.BundleUtils_1, toString(unsatisfied));
			} else if (unsatisfied instanceof BundleSpecification) {
				// Optional and mandatory required bundles get separate messages; any kind other
				// than package imports and required bundles falls to the last message.
				if (((BundleSpecification) unsatisfied).isOptional()) {
					return NLS.bind(Messages.BundleUtils_2, toString(unsatisfied));
				}
				return NLS.bind(Messages.BundleUtils_3, toString(unsatisfied));
			} else {
				return NLS.bind(Messages.BundleUtils_4, toString(unsatisfied));
			}
		}

		private static String toString(VersionConstraint constraint) {
			// Formats the constraint as name_range, e.g. org.foo with range [1.0.0,2.0.0) becomes
			// "org.foo_[1.0.0,2.0.0)"; without a range only the name is returned.
			VersionRange versionRange = constraint.getVersionRange();
			if (versionRange == null) {
				return constraint.getName();
			}
			StringBuilder output = new StringBuilder(String.valueOf(constraint.getName()));
			output.append('_');
			output.append(versionRange);
			return output.toString();
		}
	}

	/**
	 * Retrieve the bundle object with a given symbolic name.
	 * 
	 * @param symbolicName
	 * @return
	 */
	public Bundle getBundle(String symbolicName) {
		PackageAdmin packageAdmin = getPackageAdmin();
		if (packageAdmin == null)
			return null;
		// Asks for every installed version with that symbolic name; a null result means none is
		// installed.
		Bundle[] bundles = packageAdmin.getBundles(symbolicName, null);
		if (bundles == null)
			return null;
		// Returns null when the service is missing, no bundle matches or every match is
		// uninstalled.
		for (int i = 0; i < bundles.length; i++) {
			// Return the first bundle that is not uninstalled
			if ((bundles[i].getState() & Bundle.UNINSTALLED) == 0) {
				return bundles[i];
			}
		}
		return null;
	}
	
	public static boolean suitableForChip(ToolDescriptor tool,String chip){
		Chips chips= DeviceManager.getCurrentChips();
		ArrayList<String> suitableToolIDs = chips.getSuitableToolIDs(chip);
		// True only when the current chips list at least one suitable tool id for the chip and
		// that list contains the tool's build.id property.
		if(suitableToolIDs!=null && suitableToolIDs.size()>0 && suitableToolIDs.contains(tool.getProperties().get("build.id")))
			return true;
		return false;
	}
}
