/*
 * Installs tool packages as framework bundles and records them in a local p2 metadata repository.
 * findToolUnit unzips a package into a fresh folder, loads its repository, returns the first group
 * unit and deletes the folder. installIU refuses a duplicate tool.name, unzips again, installs
 * each required bundle jar, records the tool and its bundle units, resolves and starts the
 * bundles, then stores a first install time keyed by build.id. uninstallIU finds the bundles
 * through the record, clears their disabled state, uninstalls them, removes the units and
 * refreshes. One lazily created p2 agent serves all repositories, and both repository fields are
 * cached after first use.
 */
package com.obvelin.huawei.platform.core.internal;

import com.obvelin.huawei.platform.core.IToolManager;
import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.core.ToolDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.CollectionResult;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.osgi.service.resolver.DisabledInfo;
import org.eclipse.osgi.service.resolver.State;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.wiring.FrameworkWiring;
import org.osgi.service.prefs.Preferences;

/**
 * The tool manager. A tool package is a zip holding a p2 repository whose feature-group unit is the
 * tool and requires the tool's bundle units (plugins/&lt;id&gt;_&lt;version&gt;.jar). The installed
 * units are recorded in a p2 metadata repository in the state location ("installed"), their
 * bundles are installed into the framework. The platform unit is read from the bundle's
 * "platform/" repository.
 */
public class ToolManager implements IToolManager {
	/** The message of installIU for a tool whose name is installed already (ToolManagerDialog_4). */
	public static final String TOOL_INSTALLED = "A tool with this name is already installed."; //$NON-NLS-1$
	/**
	 * isPlatformUnit compares only this id, so a platform unit of any version matches.
	 */
	public static final String PLATFORM_ID = "com.obvelin.huawei.platform.feature.group"; //$NON-NLS-1$
	/**
	 * Group units without this property are left out by the listing and collecting methods, and
	 * installIU compares it to refuse duplicates.
	 */
	private static final String TOOL_NAME = "tool.name"; //$NON-NLS-1$
	/**
	 * location joins this prefix, id and version, e.g. "tool:com.x_1.0.0" for unit com.x at 1.0.0.
	 * uninstallIU finds the bundles by the same string, so it must stay stable while tools are
	 * installed.
	 */
	private static final String LOCATION = "tool:"; //$NON-NLS-1$
	/** The clock a tool's first install time is recorded by: the UI plug-in hands in the one its trial days are counted by. */
	public static volatile LongSupplier installClock = System::currentTimeMillis;

	private final BundleContext context;
	/**
	 * Created once by manager and used for every repository load.
	 */
	private IProvisioningAgent agent;
	private IMetadataRepository installed;
	private IMetadataRepository platform;

	public ToolManager(BundleContext context) {
		this.context = context;
	}

	/**
	 * Creates the folder if it is absent; the same name always gives the same path.
	 */
	private static File stateFolder(String name) {
		File folder = PlatformCoreActivator.getDefault().getStateLocation().append(name).toFile();
		folder.mkdirs();
		return folder;
	}

	private synchronized IMetadataRepositoryManager manager() throws ProvisionException {
		if (agent == null) {
			// Null when no p2 agent provider service is registered; that case becomes a
			// ProvisionException.
			ServiceReference<IProvisioningAgentProvider> ref = context.getServiceReference(IProvisioningAgentProvider.class);
			if (ref == null) {
				throw new ProvisionException("The p2 agent provider is not available."); //$NON-NLS-1$
			}
			// The agent keeps its own data in the "p2" state folder, apart from the record in
			// "installed".
			agent = context.getService(ref).createAgent(stateFolder("p2").toURI()); //$NON-NLS-1$
		}
		return agent.getService(IMetadataRepositoryManager.class);
	}

	/** The record of the installed units, created on first use. */
	private synchronized IMetadataRepository record() throws ProvisionException {
		if (installed == null) {
			File folder = stateFolder("installed"); //$NON-NLS-1$
			// Loads the existing record after a restart, or creates an empty simple repository the
			// first time, so installed units outlast restarts.
			installed = hasRepository(folder) ? manager().loadRepository(folder.toURI(), null)
					: manager().createRepository(folder.toURI(), "Installed tools", //$NON-NLS-1$
							IMetadataRepositoryManager.TYPE_SIMPLE_REPOSITORY, null);
		}
		return installed;
	}

	/** The platform's own repository, shipped in the core bundle's "platform/" folder. */
	private synchronized IMetadataRepository platform() throws ProvisionException {
		if (platform == null) {
			try {
				// toFileURL gives a real file path even when the bundle is a jar, which
				// loadRepository needs.
				File folder = new File(FileLocator.toFileURL(context.getBundle().getEntry("platform/")).getPath()); //$NON-NLS-1$
				platform = manager().loadRepository(folder.toURI(), null);
			} catch (IOException e) {
				// Any I/O failure surfaces as a ProvisionException that carries only its message.
				throw new ProvisionException(e.getMessage());
			}
		}
		return platform;
	}

	private IQueryable<IInstallableUnit> units(boolean withPlatform) {
		try {
			// The compound view lets findInstallIU see the platform unit as well as the recorded
			// tools.
			return withPlatform ? QueryUtil.compoundQueryable(record(), platform()) : record();
		} catch (ProvisionException e) {
			PlatformCoreActivator.log(e);
			// After a failure, which is logged, callers get an empty result, so the listing
			// methods answer empty lists instead of throwing.
			return new CollectionResult<IInstallableUnit>(Collections.<IInstallableUnit> emptyList());
		}
	}

	private static boolean hasRepository(File folder) {
		// A folder counts as a repository when any of these index files exists; otherwise no load
		// is tried.
		return new File(folder, "content.xml").exists() || new File(folder, "content.jar").exists() //$NON-NLS-1$ //$NON-NLS-2$
				|| new File(folder, "content.xml.xz").exists(); //$NON-NLS-1$
	}

	/** Loads the repository of an unzipped package without keeping it known to the manager; null when there is none. */
	private IMetadataRepository load(File folder) throws ProvisionException {
		if (!hasRepository(folder)) {
			return null;
		}
		try {
			return manager().loadRepository(folder.toURI(), null);
		} finally {
			// The removal sits in finally, so a package's temporary folder is no longer known to
			// the manager once load ends, even when loading fails.
			manager().removeRepository(folder.toURI());
		}
	}

	private static File unzip(String zipPath) throws IOException {
		// nanoTime gives each call a new folder name under the "unzip" state folder.
		File folder = new File(stateFolder("unzip"), Long.toString(System.nanoTime())); //$NON-NLS-1$
		try (ZipFile zip = new ZipFile(zipPath)) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				File file = new File(folder, entry.getName());
				// Rejects entries that resolve outside the folder, such as "../x". The added
				// separator also stops a sibling: with folder ".../unzip/123", an entry resolving
				// to ".../unzip/1234/a" would pass a plain startsWith check.
				if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
					throw new IOException("Bad zip entry " + entry.getName()); //$NON-NLS-1$
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// A zip need not list directory entries before the files in them, so the
					// parents are made here.
					file.getParentFile().mkdirs();
					try (InputStream in = zip.getInputStream(entry)) {
						// Without a replace option Files.copy throws when the file exists, so a
						// duplicated entry fails the unzip.
						Files.copy(in, file.toPath());
					}
				}
			}
		} catch (IOException e) {
			// A partly extracted folder is removed before the error is rethrown.
			delete(folder);
			throw e;
		}
		return folder;
	}

	private static void delete(File file) {
		// listFiles is null for a plain file, which ends the recursion; failed deletes go
		// unreported.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	private static boolean isBundle(IInstallableUnit iu) {
		for (IProvidedCapability capability : iu.getProvidedCapabilities()) {
			// A unit is a bundle when it provides a capability in the osgi.bundle namespace;
			// feature units do not.
			if ("osgi.bundle".equals(capability.getNamespace())) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	/** The bundle units among the units that satisfy the tool's requirements, in requirement order. */
	private static List<IInstallableUnit> bundleUnits(IInstallableUnit tool, IQueryable<IInstallableUnit> units) {
		// Takes all units once instead of querying again for each requirement.
		Set<IInstallableUnit> all = units.query(QueryUtil.createIUAnyQuery(), null).toUnmodifiableSet();
		List<IInstallableUnit> bundles = new ArrayList<IInstallableUnit>();
		for (IRequirement requirement : tool.getRequirements()) {
			for (IInstallableUnit iu : all) {
				// The contains check lists a unit that satisfies several requirements once, at the
				// place of the first one.
				if (isBundle(iu) && iu.satisfies(requirement) && !bundles.contains(iu)) {
					bundles.add(iu);
				}
			}
		}
		return bundles;
	}

	/** The bundle units of an installed tool, or of the platform. */
	public List<IInstallableUnit> getBundleUnits(IInstallableUnit tool) {
		try {
			// Platform bundles are matched in the platform repository, tool bundles in the record.
			return bundleUnits(tool, isPlatformUnit(tool) ? platform() : record());
		} catch (ProvisionException e) {
			PlatformCoreActivator.log(e);
			return new ArrayList<IInstallableUnit>();
		}
	}

	private static String location(IInstallableUnit bundle) {
		return LOCATION + bundle.getId() + '_' + bundle.getVersion();
	}

	private FrameworkWiring wiring() {
		// The system bundle adapts to FrameworkWiring for resolve and refresh.
		return context.getBundle(Constants.SYSTEM_BUNDLE_LOCATION).adapt(FrameworkWiring.class);
	}

	public List<IInstallableUnit> getInstalledToolIUs() {
		List<IInstallableUnit> tools = new ArrayList<IInstallableUnit>();
		for (IInstallableUnit iu : units(false).query(QueryUtil.createIUGroupQuery(), null)) {
			if (iu.getProperty(TOOL_NAME) != null) {
				tools.add(iu);
			}
		}
		Collections.sort(tools, new Comparator<IInstallableUnit>() {
			public int compare(IInstallableUnit a, IInstallableUnit b) {
				// String.compareTo sorts case-sensitively, so "Zeta" comes before "alpha".
				return a.getProperty(TOOL_NAME).compareTo(b.getProperty(TOOL_NAME));
			}
		});
		return tools;
	}

	public List<IInstallableUnit> getInstalledToolAndPlatformIUs() {
		List<IInstallableUnit> ius = new ArrayList<IInstallableUnit>();
		// A null version picks the newest platform unit across record and platform repository;
		// without one the list holds only tools.
		IInstallableUnit platformUnit = findInstallIU(PLATFORM_ID, null);
		if (platformUnit != null) {
			ius.add(platformUnit);
		}
		ius.addAll(getInstalledToolIUs());
		return ius;
	}

	public List<ToolDescriptor> collectFeatureTools(List<IInstallableUnit> ius) {
		List<ToolDescriptor> tools = new ArrayList<ToolDescriptor>();
		for (IInstallableUnit iu : ius) {
			// The platform is left out by id even when it carries tool.name.
			if (iu != null && iu.getProperty(TOOL_NAME) != null && !isPlatformUnit(iu)) {
				tools.add(new ToolDescriptor(iu));
			}
		}
		return tools;
	}

	public List<ToolDescriptor> collectFeatureToolsAndPlatform(List<IInstallableUnit> ius) {
		List<ToolDescriptor> tools = new ArrayList<ToolDescriptor>();
		for (IInstallableUnit iu : ius) {
			if (iu != null && iu.getProperty(TOOL_NAME) != null) {
				tools.add(new ToolDescriptor(iu));
			}
		}
		return tools;
	}

	public IInstallableUnit findToolUnit(String zipPath, IProgressMonitor monitor) throws IOException, ProvisionException {
		File folder = unzip(zipPath);
		try {
			IMetadataRepository repository = load(folder);
			if (repository == null) {
				return null;
			}
			Iterator<IInstallableUnit> it = repository.query(QueryUtil.createIUGroupQuery(), monitor).iterator();
			// Only the first group unit the query yields is returned.
			return it.hasNext() ? it.next() : null;
		} finally {
			delete(folder);
		}
	}

	public IInstallableUnit findInstallIU(String id, String version) {
		IQuery<IInstallableUnit> query = version == null ? QueryUtil.createLatestQuery(QueryUtil.createIUQuery(id))
				: QueryUtil.createIUQuery(id, Version.create(version));
		Iterator<IInstallableUnit> it = units(true).query(query, null).iterator();
		return it.hasNext() ? it.next() : null;
	}

	public void installIU(String zipPath, IInstallableUnit iu, IProgressMonitor monitor) throws Exception {
		String name = iu.getProperty(TOOL_NAME);
		if (name != null) {
			// The check compares tool.name only, so another version of an installed tool is
			// refused too; a unit without tool.name skips it.
			for (IInstallableUnit tool : getInstalledToolIUs()) {
				if (name.equals(tool.getProperty(TOOL_NAME))) {
					throw new Exception(TOOL_INSTALLED);
				}
			}
		}
		// Unzipped again because findToolUnit deletes its copy; iu is expected to come from this
		// same package.
		File folder = unzip(zipPath);
		try {
			IMetadataRepository repository = load(folder);
			if (repository == null) {
				throw new IOException("No p2 repository in " + zipPath); //$NON-NLS-1$
			}
			// Bundles are matched in the package's repository, as they are not recorded yet.
			List<IInstallableUnit> units = bundleUnits(iu, repository);
			List<Bundle> bundles = new ArrayList<Bundle>();
			for (IInstallableUnit unit : units) {
				// the framework keeps its own copy of the jar, and the bundle across restarts
				File jar = new File(folder, "plugins/" + unit.getId() + '_' + unit.getVersion() + ".jar"); //$NON-NLS-1$ //$NON-NLS-2$
				// The jar path follows the plugins/<id>_<version>.jar layout; a missing jar ends
				// the install with FileNotFoundException.
				try (InputStream in = new FileInputStream(jar)) {
					bundles.add(context.installBundle(location(unit), in));
				}
			}
			// Put first so the record takes the tool together with its bundles; uninstallIU finds
			// them through the same record.
			units.add(0, iu);
			record().addInstallableUnits(units);
			// Resolves before starting; bundles the disabler's hook filters out stay unresolved.
			wiring().resolveBundles(bundles);
			for (Bundle bundle : bundles) {
				// Fragments are skipped since they cannot be started. START_ACTIVATION_POLICY
				// honours a lazy activation header, and a failed start is logged while the other
				// bundles are still started.
				if (bundle.getHeaders("").get(Constants.FRAGMENT_HOST) == null) { //$NON-NLS-1$
					try {
						bundle.start(Bundle.START_ACTIVATION_POLICY);
					} catch (BundleException e) {
						PlatformCoreActivator.log(e);
					}
				}
			}
		} finally {
			delete(folder);
		}
		String buildId = iu.getProperty("build.id"); //$NON-NLS-1$
		if (buildId != null) {
			Preferences node = PlatformCoreActivator.getDefault().getPreferenceNode(PlatformCoreActivator.PLUGIN_ID, "install"); //$NON-NLS-1$
			// The time is stored only at the first install of a build.id: installed at 1000 and
			// reinstalled at 5000, the entry stays 1000. uninstallIU leaves it in place.
			if (node.get(buildId, null) == null) {
				node.putLong(buildId, installClock.getAsLong());
				node.flush();
			}
		}
	}

	public void uninstallIU(IInstallableUnit iu, IProgressMonitor monitor) throws Exception {
		IMetadataRepository record = record();
		List<IInstallableUnit> units = bundleUnits(iu, record);
		List<Bundle> bundles = new ArrayList<Bundle>();
		// This state comes through the disabler's proxy, so getDisabledInfos answers from the
		// disabled set.
		State state = PlatformCoreActivator.getDefault().getState();
		for (IInstallableUnit unit : units) {
			// Looked up by the location installIU used; a unit with no such bundle is still
			// removed from the record.
			Bundle bundle = context.getBundle(location(unit));
			if (bundle != null) {
				// a reinstalled tool starts enabled
				for (DisabledInfo info : state.getDisabledInfos(state.getBundle(bundle.getBundleId()))) {
					// Through the wrapped admin this drops the name from the disabled set and
					// rewrites its state file.
					PlatformCoreActivator.getDefault().getPlatformAdmin().removeDisabledInfo(info);
				}
				bundle.uninstall();
				bundles.add(bundle);
			}
		}
		units.add(0, iu);
		record.removeInstallableUnits(units);
		if (!bundles.isEmpty()) {
			// The refresh lets the framework drop the uninstalled bundles' wiring and rewire the
			// bundles that used them.
			wiring().refreshBundles(bundles);
		}
	}

	public boolean isToolUnit(IInstallableUnit iu) {
		if (iu == null) {
			return false;
		}
		for (IInstallableUnit tool : getInstalledToolIUs()) {
			// Each call lists the tools again and queries the record for each tool's bundles.
			if (tool.equals(iu) || getBundleUnits(tool).contains(iu)) {
				return true;
			}
		}
		return false;
	}

	public boolean isPlatformUnit(IInstallableUnit iu) {
		return iu != null && PLATFORM_ID.equals(iu.getId());
	}

	public String[] getToolNames(List<ToolDescriptor> tools) {
		String[] names = new String[tools.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = tools.get(i).getName();
		}
		return names;
	}
}
