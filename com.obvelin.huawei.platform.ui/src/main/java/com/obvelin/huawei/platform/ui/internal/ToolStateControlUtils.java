package com.obvelin.huawei.platform.ui.internal;

import com.obvelin.huawei.platform.core.IToolManager;
import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.core.ToolDescriptor;
import com.obvelin.huawei.platform.core.internal.DeviceManager;
import com.obvelin.huawei.platform.ui.PlatformUIActivator;

import java.util.List;

import org.osgi.service.prefs.Preferences;

/**
 * Keeps, per tool, the state the user set by hand and the state set automatically (chip change,
 * licence, platform state), in the preference node ("com.obvelin.huawei.platform.ui", "toolState"),
 * keys "&lt;build.id&gt;.hand" and "&lt;build.id&gt;.auto" (the tool name when there is no build.id),
 * values "true" / "false". An automatic enable never enables a tool the user disabled by hand.
 */
public class ToolStateControlUtils {
	private static final String HAND = ".hand"; //$NON-NLS-1$
	private static final String AUTO = ".auto"; //$NON-NLS-1$

	/** The platform was turned off: every installed tool is disabled. */
	public static void autoPlatformDisabledTools() {
		for (ToolDescriptor tool : getInstalledTools()) {
			autoDisable(tool);
		}
	}

	/** The licence of the tool named toolName is no longer in force: it is disabled. */
	public static void autoAuthorityDisabledTool(String toolName) {
		for (ToolDescriptor tool : getInstalledTools()) {
			if (tool.getName() != null && tool.getName().equals(toolName)) {
				autoDisable(tool);
			}
		}
	}

	/**
	 * Called for every tool with enablePass false (a tool that does not suit the chip is disabled),
	 * then for every tool with enablePass true (a tool that suits it is enabled, if nothing else keeps
	 * it off). An unknown or empty chip changes nothing.
	 */
	public static void updateToolStateForChipChange(String device, ToolDescriptor tool, boolean enablePass) {
		if (device == null || device.length() == 0) {
			return;
		}
		boolean suitable = BundleUtils.suitableForChip(tool, device);
		if (!enablePass && !suitable) {
			autoDisable(tool);
		} else if (enablePass && suitable) {
			autoEnable(tool, device);
		}
	}

	/** At window open: a tool whose stored state is disabled is disabled again. */
	public static void reDisableToolsForBundleStateRestore(ToolDescriptor tool) {
		boolean disabled = "false".equals(get(tool, HAND)) || "false".equals(get(tool, AUTO)); //$NON-NLS-1$ //$NON-NLS-2$
		if (disabled && BundleUtils.isToolEnabled(tool)) {
			ToolUpdateUtils.setToolEnableState(tool, false);
		}
	}

	/** Records the state the user chose; the caller switches the bundles. */
	public static void setHandModifyToolState(ToolDescriptor tool, boolean enabled) {
		put(tool, HAND, Boolean.valueOf(enabled));
	}

	/** Records the automatic state; null clears both stored states of the tool (uninstall, upgrade). */
	public static void setAutoModifyToolState(ToolDescriptor tool, Boolean enabled) {
		if (enabled == null) {
			put(tool, HAND, null);
		}
		put(tool, AUTO, enabled);
	}

	/** The automatic state: "" when none is stored, else "true" or "false". */
	public static String getToolStatePreferences(ToolDescriptor tool) {
		return get(tool, AUTO);
	}

	/** The platform was turned on: every tool that may run is enabled. */
	public static void autoEnableToolsForPlatform() {
		String device = DeviceManager.getInstance().getCurrentDevice();
		for (ToolDescriptor tool : getInstalledTools()) {
			autoEnable(tool, device);
		}
	}

	/** The tool was registered: it is enabled if it may run. */
	public static void autoEnableToolForAuthority(ToolDescriptor tool) {
		autoEnable(tool, DeviceManager.getInstance().getCurrentDevice());
	}

	private static void autoDisable(ToolDescriptor tool) {
		setAutoModifyToolState(tool, Boolean.FALSE);
		if (BundleUtils.isToolEnabled(tool)) {
			ToolUpdateUtils.setToolEnableState(tool, false);
		}
	}

	/**
	 * Enables the tool when the platform is on, its licence in force and it suits the chip; the
	 * bundles stay off while the user's own state is disabled.
	 */
	private static void autoEnable(ToolDescriptor tool, String device) {
		if (!PlatformStateControlUtils.isPlatformEnabled() || RegisterUtils.getExpireWarning(tool.getProperties()) != null
				|| !BundleUtils.suitableForChip(tool, device)) {
			return;
		}
		setAutoModifyToolState(tool, Boolean.TRUE);
		if (!"false".equals(get(tool, HAND)) && !BundleUtils.isToolEnabled(tool)) { //$NON-NLS-1$
			ToolUpdateUtils.setToolEnableState(tool, true);
		}
	}

	private static List<ToolDescriptor> getInstalledTools() {
		IToolManager manager = PlatformCoreActivator.getDefault().getToolManager();
		return manager.collectFeatureTools(manager.getInstalledToolIUs());
	}

	private static String key(ToolDescriptor tool) {
		String id = tool.getProperties().get("build.id"); //$NON-NLS-1$
		return id != null ? id : tool.getName();
	}

	private static String get(ToolDescriptor tool, String kind) {
		return getNode().get(key(tool) + kind, ""); //$NON-NLS-1$
	}

	private static void put(ToolDescriptor tool, String kind, Boolean value) {
		Preferences node = getNode();
		if (value == null) {
			node.remove(key(tool) + kind);
		} else {
			node.put(key(tool) + kind, value.toString());
		}
		PlatformStateControlUtils.flush(node);
	}

	private static Preferences getNode() {
		return PlatformCoreActivator.getDefault().getPreferenceNode(PlatformUIActivator.PLUGIN_ID, "toolState"); //$NON-NLS-1$
	}
}
