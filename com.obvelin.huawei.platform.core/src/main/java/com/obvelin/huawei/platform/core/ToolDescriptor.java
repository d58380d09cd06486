package com.obvelin.huawei.platform.core;

import com.obvelin.huawei.platform.core.internal.ToolManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.ILicense;
import org.eclipse.equinox.p2.metadata.Version;

/**
 * A tool (or the platform) as shown to the user: its feature-group unit, the unit's properties and
 * its bundles.
 */
public class ToolDescriptor {
	public ToolProperties props;
	public IInstallableUnit iu;

	public ToolDescriptor(IInstallableUnit iu) {
		this.iu = iu;
		this.props = new ToolProperties(iu);
	}

	public String getName() {
		return props.getName();
	}

	public Version getVersion() {
		return iu.getVersion();
	}

	public Map<String, String> getProperties() {
		return props.getProperties();
	}

	public IInstallableUnit getInstallableUnit() {
		return iu;
	}

	/** The tool's bundles, in the order the unit requires them. */
	public List<PluginDetail> getPlugins() {
		ToolManager manager = (ToolManager) PlatformCoreActivator.getDefault().getToolManager();
		List<PluginDetail> plugins = new ArrayList<PluginDetail>();
		for (Iterator<IInstallableUnit> it = manager.getBundleUnits(iu).iterator(); it.hasNext();) {
			plugins.add(new PluginDetail(it.next()));
		}
		return plugins;
	}

	public String[] getPluginIds() {
		List<PluginDetail> plugins = getPlugins();
		String[] ids = new String[plugins.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = plugins.get(i).getPluginId();
		}
		return ids;
	}

	/**
	 * The properties of a tool unit: tool.name, build.id, Chips, provider, version (the release
	 * qualifier), license.type, license.trialDays.
	 */
	public static class ToolProperties {
		private final IInstallableUnit iu;
		private final Map<String, String> properties;

		public ToolProperties(IInstallableUnit iu) {
			this.iu = iu;
			this.properties = new HashMap<String, String>(iu.getProperties());
		}

		public String getName() {
			return getProperty("tool.name"); //$NON-NLS-1$
		}

		public String getVersion() {
			return iu.getVersion().toString();
		}

		public String getProvider() {
			String provider = getProperty("provider"); //$NON-NLS-1$
			return provider != null ? provider : getProperty(IInstallableUnit.PROP_PROVIDER);
		}

		/** The release qualifier, e.g. 20261201_1. */
		public String getReleaseDate() {
			return getProperty("version"); //$NON-NLS-1$
		}

		/** The licence text, "" when the unit has none. */
		public String getLicense() {
			StringBuilder text = new StringBuilder();
			for (ILicense license : iu.getLicenses(null)) {
				text.append(license.getBody());
			}
			return text.toString();
		}

		public String getProperty(String key) {
			return properties.get(key);
		}

		public Map<String, String> getProperties() {
			return properties;
		}
	}

	/** One bundle of a tool. */
	public static class PluginDetail {
		private final IInstallableUnit iu;

		public PluginDetail(IInstallableUnit iu) {
			this.iu = iu;
		}

		public String getProvider() {
			return iu.getProperty(IInstallableUnit.PROP_PROVIDER, null);
		}

		public String getPluginName() {
			return iu.getProperty(IInstallableUnit.PROP_NAME, null);
		}

		public String getVersion() {
			return iu.getVersion().toString();
		}

		public String getPluginId() {
			return iu.getId();
		}
	}
}
