package com.obvelin.huawei.platform.core.internal;

import com.obvelin.huawei.platform.api.IDeviceChangedListener;
import com.obvelin.huawei.platform.api.IDeviceManager;
import com.obvelin.huawei.platform.api.chips.Chip;
import com.obvelin.huawei.platform.api.chips.Chips;
import com.obvelin.huawei.platform.core.PlatformCoreActivator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.service.prefs.Preferences;

/**
 * Keeps the chip list and the current device in the preference node
 * ("com.obvelin.huawei.platform.core", "device"): key "list" holds the chip list, "current" the
 * name of the current chip, "popup" whether the chip selection dialog is still to be shown.
 * <p>
 * The list's text form, used for the preference value, the core bundle's preferences.ini and
 * imported chip-list files alike: <code>id|name|build.id,build.id;id|name|build.id;...</code>
 * (chips separated by ';' or line breaks, fields by '|', the build.ids of the suitable tools by
 * ','; see {@link Chips#parse(String)}).
 */
public class DeviceManager implements IDeviceManager {
	private static final String LIST_KEY= "list";
	private static final String CURRENT_KEY= "current";
	private static final String POPUP_KEY= "popup";

	private static final DeviceManager INSTANCE= new DeviceManager();

	private final CopyOnWriteArrayList<IDeviceChangedListener> listeners= new CopyOnWriteArrayList<IDeviceChangedListener>();

	private DeviceManager() {
	}

	public static IDeviceManager getInstance() {
		return INSTANCE;
	}

	public static Chips getCurrentChips() {
		return Chips.parse(PreferenceUtils.getDeviceNode().get(LIST_KEY, ""));
	}

	public Chips initChipsData() {
		return getCurrentChips();
	}

	/** Whether the chip selection dialog is to be shown: true until updateDevicePopup(false). */
	public boolean needPopupDevice() {
		return PreferenceUtils.getDeviceNode().getBoolean(POPUP_KEY, true);
	}

	/** Whether the popup flag has been stored, i.e. the selection was answered once. */
	public boolean isSetPopupDevice() {
		return PreferenceUtils.getDeviceNode().get(POPUP_KEY, null) != null;
	}

	public void updateDevicePopup(boolean popup) {
		Preferences node= PreferenceUtils.getDeviceNode();
		node.putBoolean(POPUP_KEY, popup);
		PreferenceUtils.flush(node);
	}

	/**
	 * Replaces the chip list with the one in the file (text form above).
	 * @param keepToolIDs also keep the build.ids already recorded for a chip of the same id (tools
	 *            installed before the import stay suitable)
	 * @param notify set the current device again afterwards, so every listener hears of the new list
	 * @throws IOException when the file is missing, unreadable or holds no valid chip list; nothing
	 *             is changed then
	 */
	public void updateDevices(File file, boolean keepToolIDs, boolean notify) throws IOException {
		if (file == null || !file.isFile() || !file.canRead()) {
			throw new IOException("Cannot read chip list file: " + file);
		}
		Chips chips;
		try {
			chips= Chips.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
		if (chips.getChips().isEmpty()) {
			throw new IOException("No chip in " + file);
		}
		if (keepToolIDs) {
			Chips old= getCurrentChips();
			for (Chip chip : chips.getChips()) {
				Chip oldChip= old.getChipById(chip.getId());
				if (oldChip != null) {
					for (String buildId : oldChip.getSuitableToolIDs()) {
						chip.addSuitableToolID(buildId);
					}
				}
			}
		}
		saveChips(chips);
		if (notify) {
			setCurrentDevice(getCurrentDevice());
		}
	}

	/** Adds the tool's build.id to each listed chip named in chipNames (comma-separated). */
	public void combinedNewToolSuiltableChips(String buildId, String chipNames) {
		if (buildId == null || chipNames == null) {
			return;
		}
		Chips chips= getCurrentChips();
		for (String name : chipNames.split(",")) {
			Chip chip= chips.getChip(name.trim());
			if (chip != null) {
				chip.addSuitableToolID(buildId);
			}
		}
		saveChips(chips);
	}

	/** Adds the tool's build.id to each listed chip whose id is in chipIds. */
	public void combinedNewTestToolSuiltableChips(String[] chipIds, String buildId) {
		if (buildId == null || chipIds == null) {
			return;
		}
		Chips chips= getCurrentChips();
		for (String id : chipIds) {
			Chip chip= chips.getChipById(id);
			if (chip != null) {
				chip.addSuitableToolID(buildId);
			}
		}
		saveChips(chips);
	}

	private static void saveChips(Chips chips) {
		Preferences node= PreferenceUtils.getDeviceNode();
		node.put(LIST_KEY, chips.toString());
		PreferenceUtils.flush(node);
	}

	public String getCurrentDevice() {
		return PreferenceUtils.getDeviceNode().get(CURRENT_KEY, "");
	}

	/**
	 * Stores the chip name ("" when it is not in the list), then tells every listener with the chip
	 * of that name (null then). A failing listener is logged and the others are still told.
	 */
	public void setCurrentDevice(String chipName) {
		Chip chip= getCurrentChips().getChip(chipName);
		Preferences node= PreferenceUtils.getDeviceNode();
		node.put(CURRENT_KEY, chip == null ? "" : chipName);
		PreferenceUtils.flush(node);
		for (IDeviceChangedListener listener : listeners) {
			try {
				listener.deviceChanged(chip);
			} catch (Exception e) {
				PlatformCoreActivator.log(e);
			}
		}
	}

	public void addDeviceChangedListener(IDeviceChangedListener l) {
		listeners.addIfAbsent(l);
	}

	public void removeDeviceChangedListener(IDeviceChangedListener l) {
		listeners.remove(l);
	}
}
