package com.obvelin.huawei.platform.ui.internal;

import com.obvelin.huawei.platform.api.chips.Chip;
import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.core.ToolDescriptor;
import com.obvelin.huawei.platform.core.internal.DeviceManager;
import com.obvelin.huawei.platform.ui.Messages;
import com.obvelin.huawei.platform.ui.WelcomeView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.internal.registry.PerspectiveDescriptor;
import org.eclipse.ui.internal.registry.PerspectiveRegistry;
import org.osgi.framework.Bundle;

/**
 * Opens, closes and lists the tools' perspectives and feeds the welcome view. The UI work runs on
 * the UI thread.
 */
public class PerspectiveUtil {
	private static final String PERSPECTIVES = "org.eclipse.ui.perspectives"; //$NON-NLS-1$

	private interface UIWork {
		void run() throws WorkbenchException;
	}

	/**
	 * Records the ids (1 added, 2 removed) and updates the welcome view's links, on the UI thread:
	 * the view's refresh holds the view's lock while it waits for the UI thread, so a refresh from
	 * another thread (extension events) would deadlock with a chip change on the UI thread.
	 */
	public static void addPerspectiveToWelcomeView(final Map<String, Integer> ids) {
		WelcomeView.READED_BUNDLES.putAll(ids);
		if (PlatformUI.isWorkbenchRunning()) {
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
				public void run() {
					syncPerspectiveRegistry(ids.keySet());
					WelcomeView view = WelcomeView.getInstance();
					if (view != null) {
						view.refreshPerspectiveButton(ids);
					}
					// the tool_entry bar is built from the registry on a chip change, which may come
					// before the bundles of a tool it enabled have resolved: it is built again now
					Chip chip = DeviceManager.getCurrentChips().getChip(DeviceManager.getInstance().getCurrentDevice());
					if (!ids.isEmpty() && chip != null && PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null) {
						ToolEntryBarManager.INSTANCE.deviceChanged(chip);
					}
				}
			});
		}
	}

	/**
	 * This workbench's perspective registry reads the perspective extensions once, at start, and
	 * ignores later changes: the perspective of a tool installed, enabled or disabled since is
	 * added to it or dropped from it here, as the extension registry now has it.
	 */
	@SuppressWarnings("unchecked")
	private static void syncPerspectiveRegistry(Collection<String> ids) {
		Map<String, IConfigurationElement> declared = new HashMap<String, IConfigurationElement>();
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(PERSPECTIVES)) {
			declared.put(element.getAttribute("id"), element); //$NON-NLS-1$
		}
		try {
			Field field = PerspectiveRegistry.class.getDeclaredField("descriptors"); //$NON-NLS-1$
			field.setAccessible(true);
			Map<String, PerspectiveDescriptor> descriptors = (Map<String, PerspectiveDescriptor>) field
					.get(PlatformUI.getWorkbench().getPerspectiveRegistry());
			Constructor<PerspectiveDescriptor> create = PerspectiveDescriptor.class.getDeclaredConstructor(String.class,
					IConfigurationElement.class);
			create.setAccessible(true);
			for (String id : ids) {
				IConfigurationElement element = declared.get(id);
				PerspectiveDescriptor old = descriptors.get(id);
				if (element == null) {
					descriptors.remove(id);
				} else if (old == null || !element.equals(old.getConfigElement())) {
					// new, or declared again since (a bundle disabled and enabled): the old element is gone
					descriptors.put(id, create.newInstance(id, element));
				}
			}
		} catch (ReflectiveOperationException e) {
			PlatformCoreActivator.log(e);
		}
	}

	/** The first perspective open in the active page, or null. */
	public static IPerspectiveDescriptor findFirstPerspectiveShortcut() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		if (page == null || page.getOpenPerspectives().length == 0) {
			return null;
		}
		return page.getOpenPerspectives()[0];
	}

	/** The perspective extensions, keyed by the "Bundle-Name" header of their contributing bundle. */
	public static Map<String, IExtension> loadPerspectiveRegistry() {
		Map<String, IExtension> map = new LinkedHashMap<String, IExtension>();
		IExtension[] extensions = Platform.getExtensionRegistry().getExtensionPoint(PERSPECTIVES).getExtensions();
		for (IExtension extension : extensions) {
			Bundle bundle = Platform.getBundle(extension.getContributor().getName());
			if (bundle != null) {
				map.put(bundle.getHeaders().get("Bundle-Name"), extension); //$NON-NLS-1$
			}
		}
		return map;
	}

	/** The perspective ids declared by the extensions the tool's plug-ins contribute. */
	public static List<String> finPerspectiveDeclareIds(ToolDescriptor tool, Map<String, IExtension> registry) {
		List<String> plugins = Arrays.asList(tool.getPluginIds());
		List<String> ids = new ArrayList<String>();
		for (IExtension extension : registry.values()) {
			if (extension.isValid() && plugins.contains(extension.getContributor().getName())) {
				ids.addAll(finPerspectiveDeclareIds(extension));
			}
		}
		return ids;
	}

	/** The perspective ids the extension declares. */
	public static List<String> finPerspectiveDeclareIds(IExtension extension) {
		List<String> ids = new ArrayList<String>();
		if (!extension.isValid()) {
			return ids;
		}
		for (IConfigurationElement element : extension.getConfigurationElements()) {
			String id = element.getAttribute("id"); //$NON-NLS-1$
			if ("perspective".equals(element.getName()) && id != null) { //$NON-NLS-1$
				ids.add(id);
			}
		}
		return ids;
	}

	/** Shows the perspective in the active window. */
	public static void openPerspective(final String id) throws WorkbenchException {
		runInUI(new UIWork() {
			public void run() throws WorkbenchException {
				IWorkbench workbench = PlatformUI.getWorkbench();
				workbench.showPerspective(id, activeWindow(workbench));
			}
		});
	}

	/** Shows the perspective in the active page, its switcher entry on the right of the open ones. */
	public static void openPerspectiveOnTheRight(final String id) throws WorkbenchException {
		runInUI(new UIWork() {
			public void run() throws WorkbenchException {
				IWorkbench workbench = PlatformUI.getWorkbench();
				IPerspectiveDescriptor perspective = workbench.getPerspectiveRegistry().findPerspectiveWithId(id);
				if (perspective == null) {
					throw new WorkbenchException(Messages.PerspectiveUtil_2);
				}
				IWorkbenchWindow window = activeWindow(workbench);
				if (window.getActivePage() == null) {
					workbench.showPerspective(id, window);
				} else {
					window.getActivePage().setPerspective(perspective);
				}
			}
		});
	}

	/** Closes the perspective in the active page if it is open there. */
	public static void closePerpective(final String id) {
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		try {
			runInUI(new UIWork() {
				public void run() throws WorkbenchException {
					IWorkbenchPage page = activeWindow(PlatformUI.getWorkbench()).getActivePage();
					IPerspectiveDescriptor[] open = page == null ? new IPerspectiveDescriptor[0] : page.getOpenPerspectives();
					for (IPerspectiveDescriptor perspective : open) {
						if (perspective.getId().equals(id)) {
							page.closePerspective(perspective, true, false);
						}
					}
				}
			});
		} catch (WorkbenchException e) {
			// no window: nothing is open
		}
	}

	/** Takes the tool's perspectives off the welcome view and closes them. */
	public static void removePerspectiveShortcut(ToolDescriptor tool) {
		List<String> ids = finPerspectiveDeclareIds(tool, loadPerspectiveRegistry());
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (String id : ids) {
			map.put(id, 2);
		}
		addPerspectiveToWelcomeView(map);
		for (String id : ids) {
			closePerpective(id);
		}
	}

	private static IWorkbenchWindow activeWindow(IWorkbench workbench) throws WorkbenchException {
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		if (window == null && workbench.getWorkbenchWindowCount() > 0) {
			window = workbench.getWorkbenchWindows()[0];
		}
		if (window == null) {
			throw new WorkbenchException(Messages.PerspectiveUtil_2);
		}
		return window;
	}

	private static void runInUI(final UIWork work) throws WorkbenchException {
		if (Display.getCurrent() != null) {
			work.run();
			return;
		}
		final WorkbenchException[] error = new WorkbenchException[1];
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					work.run();
				} catch (WorkbenchException e) {
					error[0] = e;
				}
			}
		});
		if (error[0] != null) {
			throw error[0];
		}
	}
}
