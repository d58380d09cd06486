package com.obvelin.huawei.platform.core;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Installs, lists and removes the tools of the platform. A tool is the feature-group unit of a tool
 * package (a zip holding a p2 repository) together with the bundle units it requires; the platform
 * itself is a unit of the same kind.
 */
public interface IToolManager {

	/** The feature-group units of the installed tools. */
	List<IInstallableUnit> getInstalledToolIUs();

	/** The platform unit followed by the installed tools. */
	List<IInstallableUnit> getInstalledToolAndPlatformIUs();

	/** The tools among the units, the platform left out. */
	List<ToolDescriptor> collectFeatureTools(List<IInstallableUnit> ius);

	/** The tools and the platform among the units. */
	List<ToolDescriptor> collectFeatureToolsAndPlatform(List<IInstallableUnit> ius);

	/**
	 * The feature-group unit of the package, or null when it holds none. A file that is no zip
	 * throws an IOException.
	 */
	IInstallableUnit findToolUnit(String zipPath, IProgressMonitor monitor) throws IOException, ProvisionException;

	/** The installed unit (or platform unit) with this id and version (the newest if null), or null. */
	IInstallableUnit findInstallIU(String id, String version);

	/** Installs the unit read from the package and its bundles. */
	void installIU(String zipPath, IInstallableUnit iu, IProgressMonitor monitor) throws Exception;

	/** Removes the installed unit and its bundles. */
	void uninstallIU(IInstallableUnit iu, IProgressMonitor monitor) throws Exception;

	/** Whether the unit is an installed tool or the bundle unit of one. */
	boolean isToolUnit(IInstallableUnit iu);

	boolean isPlatformUnit(IInstallableUnit iu);

	String[] getToolNames(List<ToolDescriptor> tools);
}
