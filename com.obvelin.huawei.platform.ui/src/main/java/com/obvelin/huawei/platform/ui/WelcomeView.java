/*
 * Shows a scrollable welcome panel of clickable tiles for the installed tools that suit the
 * current device. There are two kinds of tile: perspective tools found through the workbench
 * perspective registry, and external executables listed by ToolsLoader. Each tile is an ImageLink
 * drawn from a ToolModel, which computeToolModel fills either from a bundle's TOOL.PNG and
 * TOOL.PROPERTIES or from an external tool's localized attributes. The view registers itself as
 * the static instance and as a device listener, and each device change reruns both refresh passes.
 * Those passes dispose tiles that no longer suit the device and add newly suited ones, keyed by
 * perspective id or by ExternalTool.
 */
package com.obvelin.huawei.platform.ui;

import com.obvelin.huawei.platform.api.IDeviceChangedListener;
import com.obvelin.huawei.platform.api.IDeviceManager;
import com.obvelin.huawei.platform.api.chips.Chip;
import com.obvelin.huawei.platform.core.IToolManager;
import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.core.ToolDescriptor;
import com.obvelin.huawei.platform.core.externaltools.ToolsLoader;
import com.obvelin.huawei.platform.core.externaltools.model.ExternalTool;
import com.obvelin.huawei.platform.core.internal.DeviceManager;
import com.obvelin.huawei.platform.ui.internal.BundleUtils;
import com.obvelin.huawei.platform.ui.internal.IniUtils;
import com.obvelin.huawei.platform.ui.internal.PerspectiveUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.internal.registry.PerspectiveDescriptor;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.Bundle;

/**
 * The restriction warning comes from the cast to the workbench's internal PerspectiveDescriptor in
 * refreshPerspectiveButton.
 */
@SuppressWarnings("restriction")
public class WelcomeView extends ViewPart implements IDeviceChangedListener {
	/**
	 * Bundle entry read by computeToolModel(Bundle) for the localized description.
	 */
	private static final String TOOL_PROPERTIES = "TOOL.PROPERTIES"; //$NON-NLS-1$

	// in English version of tool.properties
	private static final String TOOL_PROPERTIES_KEY_EN = "DESCRIPTION_EN"; //$NON-NLS-1$

	// in Chinese version of tool.properties
	private static final String TOOL_PROPERTIES_KEY_CN = "DESCRIPTION_CN"; //$NON-NLS-1$

	/**
	 * Set by each constructor call and cleared in dispose, so getInstance returns null while no
	 * view is alive and otherwise the most recently built one.
	 */
	private static WelcomeView INSTANCE = null;

	public static final String ID = "com.obvelin.huawei.platform.ui.view.welcome";

	private Composite subPanel;

	/**
	 * Map for inside Perspective
	 */
	private Map<String, Control> map = new HashMap<String, Control>();

	/**
	 * bundle name as key
	 */
	private Map<String, Image> toolImageMap = new HashMap<String, Image>();

	/**
	 * Map for external tools
	 */
	private Map<ExternalTool, Control> externalToolsMap = new HashMap<ExternalTool, Control>();

	/**
	 * external tool as key
	 */
	private Map<ExternalTool, Image> externalToolImageMap = new HashMap<ExternalTool, Image>();

	/**
	 * Locale string that picks the localized text; only en_US and zh_CN select anything, so other
	 * values leave descriptions and external tool names as empty strings.
	 */
	private String nl;

	/**
	 * Shown on a tile while its click is handled; freed in dispose.
	 */
	private Cursor wait = new Cursor(null, SWT.CURSOR_WAIT);

	/**
	 * Only the keys are used here, as perspective ids passed to refreshPerspectiveButton; the
	 * Integer values are never read in this class.
	 */
	public static final Map<String, Integer> READED_BUNDLES = new HashMap<String, Integer>();

	public WelcomeView() {
		// Registering here makes deviceChanged rerun both refresh passes whenever the selected
		// device changes.
		DeviceManager.getInstance().addDeviceChangedListener(this);
		nl = IniUtils.getIniConfiguration("osgi.nl"); //$NON-NLS-1$
		// An empty osgi.nl setting counts as unset, so the JVM default locale is used instead.
		if (nl.length() == 0) { // if it's not exist, get the system's default nl
			nl = Locale.getDefault().toString();
			// Near matches are folded to the two supported locales, e.g. en_GB becomes en_US and
			// zh_TW becomes zh_CN, while fr_FR stays as is and so selects no text.
			if (!nl.equals(Locale.US.toString()) && !nl.equals(Locale.SIMPLIFIED_CHINESE.toString())) {
				if (nl.startsWith("en_")) //$NON-NLS-1$
					nl = Locale.US.toString();
				else if (nl.startsWith("zh_")) //$NON-NLS-1$
					nl = Locale.SIMPLIFIED_CHINESE.toString();
			}
		}
		WelcomeView.registerView(this);
	}

	public static WelcomeView getInstance() {
		return INSTANCE;
	}

	public static void registerView(WelcomeView view) {
		INSTANCE = view;
	}

	public static void unregisterView() {
		INSTANCE = null;
	}

	/**
	 * The content sits in a ScrolledComposite with an 800x600 minimum, so scrollbars appear only
	 * when the view is smaller than that. Any exception from building the tiles is swallowed so
	 * the background still shows.
	 */
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());
		final ScrolledComposite panel = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);

		subPanel = new Composite(panel, SWT.NONE);
		panel.setContent(subPanel);
		subPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Three equal-width columns: tiles fill cells in creation order, and a disposed tile frees
		// its cell on the next layout.
		GridLayout gridLayout = new GridLayout(3, true);
		gridLayout.marginWidth = 60;
		subPanel.setLayout(gridLayout);
		panel.setExpandHorizontal(true);
		panel.setExpandVertical(true);
		panel.setMinWidth(800);
		panel.setMinHeight(600);
		subPanel.setBackgroundImage(PlatformUIActivator.getImageDescriptor("icons/welcome.bmp").createImage());
		subPanel.setBackgroundMode(SWT.INHERIT_DEFAULT);

		// The invisible label spans all three columns with a 200 pixel height hint, pushing the
		// first row of tiles down over the background image.
		Label topspace = new Label(subPanel, SWT.NONE);
		topspace.setVisible(false);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		gd.heightHint = 200;
		topspace.setLayoutData(gd);

		try {
			initButton();
		} catch (Exception e) {

		}
	}

	private void initButton() {
		refreshPerspectiveButton(READED_BUNDLES);
		refreshExternalTools();
	}

	/**
	 * Runs in two passes. It first disposes tiles whose chip list no longer names the current
	 * device, then adds tiles for matching tools not yet shown. Both strings are wrapped in commas
	 * so only whole names match: for device X1, chip list "X1,X2" gives ",X1,X2," which contains
	 * ",X1," and the tile is kept, while "X10" gives ",X10," which does not.
	 */
	public synchronized void refreshExternalTools() {
		try {
			String currentDevice = DeviceManager.getInstance().getCurrentDevice();
			currentDevice = "," + currentDevice + ","; //$NON-NLS-1$ //$NON-NLS-2$

			Set<ExternalTool> keySet = externalToolsMap.keySet();
			if (keySet != null && !keySet.isEmpty()) {
				Iterator<ExternalTool> keys = keySet.iterator();
				// Removals are gathered first because removing from externalToolsMap while
				// iterating its key set would throw ConcurrentModificationException.
				List<ExternalTool> removes = new ArrayList<ExternalTool>();
				while (keys != null && keys.hasNext()) {
					ExternalTool tool = keys.next();
					String chipName = tool.getChipName();
					chipName = "," + chipName + ","; //$NON-NLS-1$ //$NON-NLS-2$
					if (!chipName.contains(currentDevice))
						removes.add(tool);
				}
				if (removes != null && !removes.isEmpty()) {
					Iterator<ExternalTool> iterator = removes.iterator();
					while (iterator != null && iterator.hasNext()) {
						ExternalTool tool = iterator.next();
						Control remove = externalToolsMap.remove(tool);
						if (remove != null && !remove.isDisposed()) {
							remove.dispose();
						}
					}
				}
			}

			List<ExternalTool> tools = ToolsLoader.instance.getExternalTools();
			for (ExternalTool t : tools) {
				// Tools that already have a tile are skipped, so repeated refreshes do not create
				// duplicates.
				if (externalToolsMap.get(t) != null) {
					continue;
				}
				String chipName = t.getChipName();
				chipName = "," + chipName + ","; //$NON-NLS-1$ //$NON-NLS-2$
				if (chipName.contains(currentDevice)) {
					ToolModel toolModel = computeToolModel(t);
					if (toolModel != null)
						externalToolsMap.put(t, createImageLink(toolModel));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Relayout makes the remaining and new tiles reflow into the grid.
			subPanel.layout(true);
		} catch (Exception e) {
		}
	}

	/**
	 * Creating and disposing widgets must happen on the UI thread, hence syncExec, since
	 * deviceChanged may be called from another thread. A null or empty map does nothing. For each
	 * id, a tile is created once if the perspective exists and its tool suits the device;
	 * otherwise any existing tile is dropped and disposed. An exception for one id is printed and
	 * the loop moves on.
	 */
	public synchronized void refreshPerspectiveButton(final Map<String, Integer> needUpdatePerspectiveIDS) {
		if (needUpdatePerspectiveIDS != null && needUpdatePerspectiveIDS.size() > 0) {
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					IPerspectiveRegistry reg = PlatformUI.getWorkbench().getPerspectiveRegistry();
					Set<Entry<String, Integer>> entrySet = needUpdatePerspectiveIDS.entrySet();
					Iterator<Entry<String, Integer>> iterator = entrySet.iterator();
					while (iterator != null && iterator.hasNext()) {
						Entry<String, Integer> next = iterator.next();
						String id = next.getKey();

						try {
							// The cast to the internal descriptor type gives access to
							// getPluginId, which identifies the contributing bundle.
							PerspectiveDescriptor perspective = (PerspectiveDescriptor) reg
									.findPerspectiveWithId(id);
							if (perspective != null && isSuitForTool(perspective)) {
								if (map.get(id) == null) {
									Bundle bundle = Platform.getBundle(perspective.getPluginId());
									ToolModel toolModel = computeToolModel(bundle);
									// Stores the id so that clicking this tile opens this
									// perspective.
									toolModel.setToolPerspective(id);
									map.put(id, createImageLink(toolModel));
								}
							} else {
								Control remove = map.remove(id);
								if (remove != null && !remove.isDisposed()) {
									remove.dispose();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					subPanel.layout(true);
				}
			});
		}
	}

	/**
	 * The new tile becomes the last child of subPanel and so takes the next free grid cell.
	 */
	private Control createImageLink(ToolModel toolModel) {
		return new ImageLink(subPanel, SWT.NONE, toolModel);
	}

	/**
	 * Resolves a bundle entry to a local file through FileLocator.toFileURL; any exception is
	 * printed and yields null, which callers treat the same as a missing file.
	 */
	private File findFile(Bundle bundle, String path) {
		URL entry = bundle.getEntry(path);
		try {
			URL fileURL = FileLocator.toFileURL(entry);
			return new File(fileURL.getFile());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Searches the installed tool and platform descriptors in list order and returns the first
	 * whose plugin id list contains the given id, or null. The tool manager is queried again on
	 * every call.
	 */
	private ToolDescriptor findToolByPerspectivePluginID(String pluginID) {
		IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();
		List<ToolDescriptor> installTools = toolManager.collectFeatureToolsAndPlatform(toolManager
				.getInstalledToolAndPlatformIUs());
		if (installTools != null && installTools.size() > 0) {
			for (int i = 0; i < installTools.size(); i++) {
				ToolDescriptor toolDescriptor = installTools.get(i);
				String[] pluginIds = toolDescriptor.getPluginIds();
				List<String> list = Arrays.asList(pluginIds);
				if (list.contains(pluginID)) {
					return toolDescriptor;
				}
			}
		}
		return null;
	}

	/**
	 * False when no installed descriptor owns the perspective's plugin; otherwise
	 * BundleUtils.suitableForChip decides against the current device.
	 */
	private boolean isSuitForTool(PerspectiveDescriptor perspective) {
		ToolDescriptor tool = findToolByPerspectivePluginID(perspective.getPluginId());
		if (tool == null) {
			return false;
		}
		IDeviceManager dm = DeviceManager.getInstance();
		return BundleUtils.suitableForChip(tool, dm.getCurrentDevice());
	}

	/**
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	public void setFocus() {
	}

	/**
	 * The icon is cached per bundle symbolic name, and the description key follows nl
	 * (DESCRIPTION_EN for en_US, DESCRIPTION_CN for zh_CN, otherwise empty). Image, name and
	 * description are copied into the model only when an installed descriptor owns the bundle;
	 * otherwise the model keeps its default field values.
	 */
	public ToolModel computeToolModel(Bundle bundle) {
		ToolModel toolModel = new ToolModel();
		Image image = null;
		if (toolImageMap.get(bundle.getSymbolicName()) == null) {
			File imageFile = findFile(bundle, "TOOL.PNG"); //$NON-NLS-1$
			if (imageFile != null && imageFile.exists()) {
				FileInputStream input = null;
				try {
					input = new FileInputStream(imageFile);
					// The image is created on the view's display, so the cached Image belongs to
					// that display.
					image = new Image(getViewSite().getShell().getDisplay(), input);
					toolImageMap.put(bundle.getSymbolicName(), image);
				} catch (FileNotFoundException | SWTException e1) {
				} finally {
					if (input != null) {
						try {
							input.close();
						} catch (IOException e) {
						}
					}
				}
			}
		} else {
			image = toolImageMap.get(bundle.getSymbolicName());
		}
		if (image == null) {
			// The fallback is not put in toolImageMap, so a later call tries to load TOOL.PNG
			// again.
			image = PlatformUIActivator.getToolDefaultImage();
		}
		String desc = ""; //$NON-NLS-1$
		File propertiesFile = findFile(bundle, TOOL_PROPERTIES);
		if (propertiesFile != null && propertiesFile.exists()) {
			FileInputStream input = null;
			try {
				input = new FileInputStream(propertiesFile);
				Properties prop = new Properties();
				prop.load(input);
				if (nl.equals(Locale.US.toString())) {
					if (prop.getProperty(TOOL_PROPERTIES_KEY_EN) != null)
						desc = prop.getProperty(TOOL_PROPERTIES_KEY_EN);
				} else if (nl.equals(Locale.SIMPLIFIED_CHINESE.toString())) {
					if (prop.getProperty(TOOL_PROPERTIES_KEY_CN) != null)
						desc = prop.getProperty(TOOL_PROPERTIES_KEY_CN);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
					}
				}
			}
		}
		ToolDescriptor tool = findToolByPerspectivePluginID(bundle.getSymbolicName());
		if (tool != null) {
			toolModel.setImage(image);
			toolModel.setToolName(tool.getName());
			toolModel.setDescription(desc);
		}
		return toolModel;
	}

	/**
	 * Name, description and doc path come from the attributes matching nl. Any other locale, or an
	 * exception while reading them, leaves whatever was already assigned, down to empty strings.
	 * The icon is cached per ExternalTool, and the icon, exe and doc paths are all resolved
	 * through ToolsLoader.findsubfilesInExternalFolder.
	 */
	public ToolModel computeToolModel(ExternalTool tool) {
		String desc = ""; //$NON-NLS-1$
		String toolName = ""; //$NON-NLS-1$
		String doc = ""; //$NON-NLS-1$
		try {
			if (nl.equals(Locale.US.toString())) {
				desc = tool.getDescEN();
				toolName = tool.getNameENAttr();
				doc = tool.getDocEN();
			} else if (nl.equals(Locale.SIMPLIFIED_CHINESE.toString())) {
				desc = tool.getDescCN();
				toolName = tool.getNameCNAttr();
				doc = tool.getDocCN();
			}
		} catch (Exception e1) {
		}

		Image image = null;
		if (externalToolImageMap.get(tool) == null) {
			File imageFile = ToolsLoader.instance.findsubfilesInExternalFolder(tool.getIconPath());
			if (imageFile != null && imageFile.exists()) {
				FileInputStream input = null;
				try {
					input = new FileInputStream(imageFile);
					image = new Image(getViewSite().getShell().getDisplay(), input);
					externalToolImageMap.put(tool, image);
				} catch (FileNotFoundException | SWTException e) {
				} finally {
					if (input != null) {
						try {
							input.close();
						} catch (IOException e) {
						}
					}
				}
			}
		} else {
			image = externalToolImageMap.get(tool);
		}
		if (image == null) {
			image = PlatformUIActivator.getToolDefaultImage();
		}

		ToolModel toolModel = new ToolModel();
		// This flag makes ImageLink offer the help link and run the executable instead of opening
		// a perspective.
		toolModel.setExternalTool(true);
		toolModel.setImage(image);
		toolModel.setToolName(toolName);
		toolModel.setDescription(desc);

		File exeFile = ToolsLoader.instance.findsubfilesInExternalFolder(tool.getExePath());
		toolModel.setExeFile(exeFile);

		File helpdoc = ToolsLoader.instance.findsubfilesInExternalFolder(doc);
		toolModel.setDoc(helpdoc);

		return toolModel;
	}

	/**
	 * Tile laid out on a three-column grid. The icon spans two rows on the left, the first row
	 * holds the name link and a third-column cell, and the description spans two columns below.
	 * Clicks on the icon or the name are routed to the same handler.
	 */
	class ImageLink extends Composite {
		private ToolModel toolModel;

		public ImageLink(Composite parent, int style, ToolModel toolModel) {
			super(parent, style);
			this.toolModel = toolModel;
			setLayout(new GridLayout(3, false));
			setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			createControl();
		}

		private void createControl() {
			ImageHyperlink imageLabel = new ImageHyperlink(this, SWT.NONE);
			imageLabel.setHoverImage(toolModel.getImage());
			imageLabel.setImage(toolModel.getImage());
			GridData gd = new GridData();
			gd.verticalSpan = 2;
			imageLabel.setLayoutData(gd);

			Hyperlink nameLink = new Hyperlink(this, SWT.NONE);
			nameLink.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));
			// RGB 0,65,107 gives the dark blue used for the tool name link.
			nameLink.setForeground(new Color(Display.getDefault(), 0, 65, 107));
			nameLink.setFont(PlatformUIActivator.getToolFont());
			nameLink.setUnderlined(true);
			nameLink.setText(toolModel.getToolName());

			// exe doc
			if (toolModel.isExternalTool()) {
				final File doc = toolModel.getDoc();
				// The help icon appears only when the doc path resolves to an existing regular
				// file; clicking it opens the file with the program the system associates with it.
				if (doc != null && doc.exists() && doc.isFile()) {
					ImageHyperlink docLabel = new ImageHyperlink(this, SWT.NONE);
					docLabel.setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_HELP));
					docLabel.setImage(PlatformUIActivator.getImageDescriptor("icons/linkto_help.gif").createImage());
					docLabel.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseDown(MouseEvent e) {
							try {
								Program.launch(doc.getAbsolutePath());
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					});
				}
			} else {
				// Empty filler so perspective tiles use the same cell layout as external ones.
				new Label(this, SWT.NONE);
			}

			Label desc = new Label(this, SWT.NONE);
			desc.setLayoutData(new GridData(SWT.BEGINNING, SWT.BOTTOM, true, false, 2, 1));
			desc.setText(toolModel.getDescription());
			desc.setToolTipText(toolModel.getDescription());

			// Shows the wait cursor on the clicked control and restores the previous cursor in the
			// finally block. External tools run only if the executable exists; otherwise a warning
			// shows its path. Perspective tiles open their perspective through PerspectiveUtil,
			// and any exception becomes an error dialog.
			MouseAdapter adapter = new MouseAdapter() {
				public void mouseDown(MouseEvent e) {
					Cursor oldCursor = null;
					Control c = null;
					try {
						c = (Control) e.widget;
						oldCursor = c.getCursor();
						c.setCursor(wait);
						if (toolModel.isExternalTool()) {
							final File exeFile = toolModel.getExeFile();
							if (exeFile.exists()) {
								final ProgressMonitorDialog dialog = new ProgressMonitorDialog(getShell());
								// fork=true runs the launch off the UI thread and cancelable=false
								// hides the cancel button; launch errors are sent back through
								// syncExec because dialogs need the UI thread.
								dialog.run(true, false, new IRunnableWithProgress() {
									public void run(IProgressMonitor monitor) throws InvocationTargetException,
											InterruptedException {
										try {
											monitor.beginTask(Messages.WelcomeView_4 + toolModel.getToolName(),
													IProgressMonitor.UNKNOWN);
											// The array form passes the whole path as one argument
											// even if it contains spaces; exec returns once the
											// process starts and does not wait for it.
											Runtime.getRuntime().exec(new String[] { exeFile.getAbsolutePath() });
										} catch (final Exception e) {
											Display.getDefault().syncExec(new Runnable() {
												public void run() {
													MessageDialog.openError(subPanel.getShell(), Messages.WelcomeView_0,
															Messages.WelcomeView_1 + e.getMessage());
												}
											});
										} finally {
											monitor.done();
										}
									}
								});
							} else {
								MessageDialog.openWarning(getShell(), Messages.WelcomeView_2, Messages.WelcomeView_3
										+ exeFile.getAbsolutePath());
							}
						} else {
							PerspectiveUtil.openPerspectiveOnTheRight(toolModel.getToolPerspective());
						}
					} catch (Exception ex) {
						MessageDialog.openError(subPanel.getShell(), Messages.WelcomeView_0, Messages.WelcomeView_1
								+ ex.getMessage());
					} finally {
						if (oldCursor != null && c != null)
							c.setCursor(oldCursor);
					}
				}
			};
			imageLabel.addMouseListener(adapter);
			nameLink.addMouseListener(adapter);
		}
	}

	/**
	 * Plain data holder for one tile: toolPerspective is set only for perspective tiles, while
	 * exeFile and doc are set only for external ones.
	 */
	static class ToolModel {
		private Image image;
		private String toolName;
		private String description;
		private String toolPerspective;
		private boolean isExternalTool = false;
		private File doc;
		private File exeFile;

		public Image getImage() {
			return image;
		}

		public void setImage(Image image) {
			this.image = image;
		}

		public String getToolName() {
			return toolName;
		}

		public void setToolName(String toolName) {
			this.toolName = toolName;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getToolPerspective() {
			return toolPerspective;
		}

		public void setToolPerspective(String toolPerspective) {
			this.toolPerspective = toolPerspective;
		}

		public boolean isExternalTool() {
			return isExternalTool;
		}

		public void setExternalTool(boolean isExternalTool) {
			this.isExternalTool = isExternalTool;
		}

		public File getDoc() {
			return doc;
		}

		public void setDoc(File doc) {
			this.doc = doc;
		}

		public void setExeFile(File exeFile) {
			this.exeFile = exeFile;
		}

		public File getExeFile() {
			return exeFile;
		}
	}

	/**
	 * Clears the static instance and stops listening before freeing the wait cursor, then lets the
	 * superclass dispose the part.
	 */
	@Override
	public void dispose() {
		WelcomeView.unregisterView();
		DeviceManager.getInstance().removeDeviceChangedListener(this);
		wait.dispose();
		super.dispose();
	}

	/**
	 * The chip argument is not used; both passes read the current device from DeviceManager
	 * themselves.
	 */
	@Override
	public void deviceChanged(Chip chip) {
		refreshPerspectiveButton(READED_BUNDLES);
		refreshExternalTools();
	}
}
