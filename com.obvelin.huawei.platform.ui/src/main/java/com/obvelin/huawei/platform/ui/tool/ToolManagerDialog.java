/*
 * A resizable dialog for managing installed tools and the platform: a list of names on the left
 * and, on the right, the selected entry's details with action buttons. createDialogArea loads the
 * installed units once into installIUs and installTools, and the selection listener treats a row
 * index as a position in installTools. A selection sets selectedTool, which drives the detail
 * panel and which buttons are enabled. Each action updates the shared lists, then recolours the
 * rows and refreshes the panel; install and uninstall run as UI jobs that ask for a restart when
 * they end without cancel or error. When the shell closes, perspectives declared by tools enabled
 * in this session are added to the welcome view.
 */
package com.obvelin.huawei.platform.ui.tool;

import com.obvelin.huawei.platform.core.IToolManager;
import com.obvelin.huawei.platform.core.PlatformCoreActivator;
import com.obvelin.huawei.platform.core.ToolDescriptor;
import com.obvelin.huawei.platform.core.ToolDescriptor.PluginDetail;
import com.obvelin.huawei.platform.core.internal.DeviceManager;
import com.obvelin.huawei.platform.ui.Messages;
import com.obvelin.huawei.platform.ui.PlatformUIActivator;
import com.obvelin.huawei.platform.ui.internal.BundleUtils;
import com.obvelin.huawei.platform.ui.internal.ControlFactory;
import com.obvelin.huawei.platform.ui.internal.PatchUtils;
import com.obvelin.huawei.platform.ui.internal.PerspectiveUtil;
import com.obvelin.huawei.platform.ui.internal.PlatformStateControlUtils;
import com.obvelin.huawei.platform.ui.internal.RegisterUtils;
import com.obvelin.huawei.platform.ui.internal.TestBuildUtils;
import com.obvelin.huawei.platform.ui.internal.ToolStateControlUtils;
import com.obvelin.huawei.platform.ui.internal.ToolUpdateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.progress.UIJob;

public class ToolManagerDialog extends Dialog {

  /**
   * The descriptor picked in the table, or null after an uninstall. The detail panel shows it
   * through refreshDetailPanel, and updateButtonState dereferences it, so that method must only
   * run once a row is selected.
   */
  protected ToolDescriptor selectedTool;
  private DetalPanel detailPanel;

  private TableViewer toolListTable;
  /**
   * Installed units read in createDialogArea, before installTools is built from them. They are
   * reloaded with getInstalledToolIUs after an install or an upgrade.
   */
  private List<IInstallableUnit> installIUs;
  /**
   * Descriptors in table-row order. The list stays null until createDialogArea loads it, which is
   * why updateBundleForeground checks for null.
   */
  private List<ToolDescriptor> installTools;
  /**
   * Tools enabled through toggleTool in this session. Disabling or uninstalling removes them, and
   * the shell-close listener reads the list to update welcome-view perspectives.
   */
  private List<ToolDescriptor> activatedTools = new ArrayList<ToolDescriptor>();
  /**
   * Tools installed by the install job in this session. The list is passed to UpgradeToolDialog.
   */
  private List<ToolDescriptor> newInstalledTools = new ArrayList<ToolDescriptor>();
  private Button installNewToolBtn;
  private IToolManager toolManager;

  public ToolManagerDialog(Shell parentShell) {
    super(parentShell);
    setShellStyle(getShellStyle() | SWT.RESIZE);
    // The tool manager comes from the core activator once and serves every load, install,
    // uninstall and platform-unit check in the dialog.
    toolManager = PlatformCoreActivator.getDefault().getToolManager();
  }

  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText(Messages.ToolManagerDialog_0);
    newShell.setSize(800, 600);
    // Nothing happens on close unless a tool was enabled here. For each enabled tool, only the
    // first perspective id it declares is kept, and the map merges duplicates. For example, tool A
    // declaring [p1, p2] and tool B declaring nothing give {p1=1}.
    newShell.addShellListener(new ShellAdapter() {
      public void shellClosed(ShellEvent e) {
        if (activatedTools.size() > 0) {
          Map<String, IExtension> reg = PerspectiveUtil.loadPerspectiveRegistry();
          Map<String, Integer> needUpdatePerspectiveIDS = new HashMap<String, Integer>();
          for (ToolDescriptor t : activatedTools) {
            List<String> ids = PerspectiveUtil.finPerspectiveDeclareIds(t, reg);
            if (ids.size() == 0) {
              continue;
            }
            String id = ids.get(0);
            needUpdatePerspectiveIDS.put(id, 1);

          }
          PerspectiveUtil.addPerspectiveToWelcomeView(needUpdatePerspectiveIDS);
        } else {
          return;
        }

      }

    });
  }

  /**
   * Returning null means the dialog has no OK/Cancel bar, so it is closed through the shell.
   */
  protected Control createButtonBar(Composite parent) {
    return null;
  }

  /**
   * Left empty because no button bar is created.
   */
  protected void createButtonsForButtonBar(Composite parent) {

  }

  @Override
  protected Control createDialogArea(Composite parent) {
    // The dialog-area composite from JFace uses a GridLayout, so the cast holds; its vertical
    // margin is set to zero.
    Composite comp = (Composite) super.createDialogArea(parent);
    GridLayout layout = (GridLayout) comp.getLayout();
    layout.marginHeight = 0;
    SashForm sash = ControlFactory.createSashForm(comp, SWT.HORIZONTAL | SWT.SMOOTH);

    // The lists must be loaded before createMasterPanel runs, because getTableInput and
    // updateBundleForeground both read installTools.
    installIUs = toolManager.getInstalledToolAndPlatformIUs();
    installTools = toolManager.collectFeatureToolsAndPlatform(installIUs);
    createMasterPanel(sash);
    createDetailPanel(sash);
    // Weights 1:2 give the list a third of the width and the details two thirds.
    sash.setWeights(new int[] { 1, 2 });
    return comp;
  }

  private void createDetailPanel(SashForm sash) {
    detailPanel = new DetalPanel(sash, SWT.NONE);
  }

  private void createMasterPanel(SashForm sash) {
    Composite comp = ControlFactory.createCompositeEx(sash, 1, GridData.FILL_BOTH, 1);
    ControlFactory.createLabel(comp, Messages.ToolManagerDialog_1, 1);
    String[] input = getTableInput();
    // SWT.SINGLE keeps the selection to one row, so getSelectionIndex names the single chosen
    // tool.
    toolListTable = ControlFactory.createTableViewer(comp, input, -1, -1, SWT.SINGLE | SWT.FULL_SELECTION);
    toolListTable.addSelectionChangedListener(new ISelectionChangedListener() {

      public void selectionChanged(SelectionChangedEvent event) {
        ISelection sel = event.getSelection();
        if (sel instanceof IStructuredSelection) {
          int index = toolListTable.getTable().getSelectionIndex();
          // The index is -1 when the selection is cleared, and anything past installTools' end is
          // ignored instead of throwing.
          if (index < 0 || index >= installTools.size()) {
            return;
          }
          selectedTool = installTools.get(index);
          refreshDetailPanel();
          updateButtonState();
        }
      }

    });

    // Rows are coloured as soon as the table exists, so disabled and unregistered entries show
    // before any action.
    updateBundleForeground();

    installNewToolBtn = ControlFactory.createPushButton(comp, Messages.ToolManagerDialog_2, GridData.FILL_HORIZONTAL, new SelectionAdapter() {

      public void widgetSelected(SelectionEvent e) {
        installNewTool();
      }
    });
    // The button's GridData comes from ControlFactory; only the height hint is changed, to 40
    // pixels, and the data is set back.
    GridData layoutData = (GridData) installNewToolBtn.getLayoutData();
    layoutData.heightHint = 40;
    installNewToolBtn.setLayoutData(layoutData);

    // Starts disabled when the platform is off. updateButtonState enables it again on a later
    // selection if the platform is enabled by then.
    if (!PlatformStateControlUtils.isPlatformEnabled()) {
      installNewToolBtn.setEnabled(false);
    }
  }

  private String[] getTableInput() {
    // Turns the current installTools into display names. The result feeds the table and the
    // install wizard's constructor.
    return toolManager.getToolNames(installTools);
  }

  protected void installNewTool() {
    // The wizard collects the tool, zip path, chips and registration code. Nothing is installed
    // unless the wizard finishes with OK.
    final InstallToolWizard wizard = new InstallToolWizard(getTableInput());
    WizardDialog dialog = new WizardDialog(getShell(), wizard);
    if (dialog.open() != Window.OK) {
      return;
    }

    UIJob job = new UIJob("installing") {

      public IStatus runInUIThread(IProgressMonitor monitor) {
        ToolDescriptor toolDesc = wizard.getToolDescriptor();
        String str = Messages.ToolManagerDialog_3 + toolDesc.getName() + " " + toolDesc.getVersion();
        monitor.beginTask(str, 100);
        String url = wizard.getInstallZipFile();
        ToolDescriptor desc = null;
        try {
          // The install gets a NullProgressMonitor, so the job's monitor shows only the task name
          // set by beginTask.
          toolManager.installIU(url, toolDesc.iu, new NullProgressMonitor());
          installIUs = toolManager.getInstalledToolIUs();

          // The installed unit is looked up by id and version to build a fresh descriptor. That
          // descriptor is appended, so the new tool becomes the last row once the table is
          // rebuilt.
          IInstallableUnit installIU = toolManager.findInstallIU(toolDesc.iu.getId(), toolDesc.iu.getVersion().toString());
          desc = new ToolDescriptor(installIU);
          installTools.add(desc);

          Table table = toolListTable.getTable();

          //Add test chips list
          DeviceManager deviceManager = (DeviceManager) DeviceManager.getInstance();
          // Reads the build.id and Chips properties of the new descriptor and passes them to the
          // device manager.
          deviceManager.combinedNewToolSuiltableChips(desc.getProperties().get("build.id"), desc.getProperties().get(
                  "Chips"));
          String[] selectChips = wizard.getSelectChips();
          // Selected test chips are optional; a null or empty array skips this step.
          if (selectChips != null && selectChips.length > 0) {
            // Configure the testing chips
            deviceManager.combinedNewTestToolSuiltableChips(selectChips, desc.getProperties().get("build.id"));
          }
          // Redraw is off while all rows are removed and refilled from installTools, and the rows
          // are recoloured before redraw is turned back on.
          table.setRedraw(false);
          table.removeAll();
          toolListTable.add(getTableInput());
          updateBundleForeground();
          table.setRedraw(true);
          wizard.clean();
        } catch (Exception e) {
          // One exception message is mapped to a fixed error text, and any other message is shown
          // as it is. CANCEL_STATUS stops the done listener from asking for a restart.
          if (Messages.ToolManagerDialog_4.equals(e.getMessage())) {
            MessageDialog.openError(getShell(), Messages.ToolManagerDialog_5, Messages.InstallToolWizardPage_01);
          } else {
            MessageDialog.openError(getShell(), Messages.ToolManagerDialog_5, e.getMessage());
          }
          return Status.CANCEL_STATUS;
        }

        String code = wizard.getRegisterCode();
        // A registration code is checked only when one was entered. If it is rejected, the job
        // returns CANCEL_STATUS, so the tool stays listed but is not added to newInstalledTools
        // and no restart is requested.
        if (code != null && code.length() > 0 && !RegisterUtils.registerCode(desc.getProperties(), code)) {
          MessageDialog.openError(getShell(), Messages.ToolManagerDialog_6, Messages.ToolManagerDialog_7);
          return Status.CANCEL_STATUS;
        }
        newInstalledTools.add(desc);
        PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault())
            .logInfo(desc.getProperties().get("tool.name") + " : " + Messages.INSTALL_NEWTOOL_LOG);

        return Status.OK_STATUS;
      }

    };
    // A restart is requested only when the job result is neither CANCEL nor ERROR.
    job.addJobChangeListener(new JobChangeAdapter() {

      @Override
      public void done(IJobChangeEvent event) {
        int severity = event.getResult().getSeverity();
        if (severity != IStatus.CANCEL && severity != IStatus.ERROR) {
          ToolUpdateUtils.requestRestart(ToolUpdateUtils.RESTART_ONLY);
        }
      }
    });
    // As a system job it is not shown in the standard progress UI.
    job.setSystem(true);
    job.schedule();
  }

  /**
   * Read-only detail fields on top and a two-column button grid below. setInput stores the shown
   * tool, and each button passes that tool to the outer dialog's action method, which reports an
   * error when it is null.
   */
  class DetalPanel extends Composite {

    private ToolDescriptor tool;
    private Text nameField;
    private Text versionField;
    private Text providerField;
    private Text releaseDateField;
    private Text stateField;
    private Text registerStateField;
    private Text registerDateField;
    private Text licenseField;
    private Button enableDisableBtn; // 启用/停用
    private Button unistallBtn; // 卸载
    private Button upgradeDegradeBtn; // 升级／降级
    private Button configManagementBtn; // 配置管理
    private Button showPluginDetailBtn; // 显示插件详细
    private Button registToolBtn; // 注册工具

    public DetalPanel(Composite parent, int style) {
      super(parent, style);
      // The argument is handed on, but createControl builds every child on this panel itself.
      createControl(parent);
    }

    protected void createControl(Composite parent) {
      GridLayout gridLayout = new GridLayout();
      gridLayout.marginTop = 20;
      gridLayout.marginBottom = 0;
      this.setLayout(gridLayout);

      SashForm sash = ControlFactory.createSashForm(this, SWT.VERTICAL | SWT.SMOOTH);

      Composite top = new Composite(sash, SWT.NONE);
      top.setLayout(new GridLayout(2, false));

      nameField = ControlFactory.createLabeledText(top, Messages.ToolManagerDialog_8, SWT.READ_ONLY, null);
      versionField = ControlFactory.createLabeledText(top, Messages.ToolManagerDialog_9, SWT.READ_ONLY, null);
      providerField = ControlFactory.createLabeledText(top, Messages.ToolManagerDialog_10, SWT.READ_ONLY, null);
      releaseDateField = ControlFactory.createLabeledText(top, Messages.ToolManagerDialog_11, SWT.READ_ONLY, null);
      stateField = ControlFactory.createLabeledText(top, Messages.ToolManagerDialog_12, SWT.READ_ONLY, null);
      registerStateField = ControlFactory.createLabeledText(top, Messages.ToolManagerDialog_13, SWT.READ_ONLY, null);
      registerDateField = ControlFactory.createLabeledText(top, Messages.ToolManagerDialog_14, SWT.READ_ONLY, null);
      ControlFactory.createLabel(top, Messages.ToolManagerDialog_15, 2);
      licenseField = ControlFactory.createLongTextField(top, 2, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI);

      Composite comp = ControlFactory.createComposite(sash, 2);
      // Two equal columns put the six buttons in three rows.
      GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(true).applyTo(comp);
      createButtons(comp);

      // All six buttons start disabled when the platform is off; updateButtonState decides their
      // state once a row is selected.
      if (!PlatformStateControlUtils.isPlatformEnabled()) {
        setButtonState(false);
      }
      // 80:20 gives most of the height to the detail fields.
      sash.setWeights(new int[] { 80, 20 });
      ControlFactory.setEditable(false, nameField, versionField, providerField, releaseDateField, stateField, registerStateField,
          registerDateField);
    }

    private void createButtons(Composite comp) {
      enableDisableBtn = ControlFactory.createPushButton(comp, Messages.ToolManagerDialog_16, GridData.FILL_BOTH, new SelectionAdapter() {

        public void widgetSelected(SelectionEvent e) {
          toggleTool(tool);
        }
      });
      unistallBtn = ControlFactory.createPushButton(comp, Messages.ToolManagerDialog_17, GridData.FILL_BOTH, new SelectionAdapter() {

        public void widgetSelected(SelectionEvent e) {
          uninstallTool(tool);
        }
      });
      upgradeDegradeBtn = ControlFactory.createPushButton(comp, Messages.ToolManagerDialog_18, GridData.FILL_BOTH, new SelectionAdapter() {

        public void widgetSelected(SelectionEvent e) {
          upgradeTool(tool);
        }
      });
      configManagementBtn = ControlFactory.createPushButton(comp, Messages.ToolManagerDialog_19, GridData.FILL_BOTH, new SelectionAdapter() {

        public void widgetSelected(SelectionEvent e) {
          configurationManagement(tool);
        }
      });
      showPluginDetailBtn = ControlFactory.createPushButton(comp, Messages.ToolManagerDialog_20, GridData.FILL_BOTH, new SelectionAdapter() {

        public void widgetSelected(SelectionEvent e) {
          showToolDetail(tool);
        }
      });
      registToolBtn = ControlFactory.createPushButton(comp, Messages.ToolManagerDialog_21, GridData.FILL_BOTH, new SelectionAdapter() {

        public void widgetSelected(SelectionEvent e) {
          registerTool(tool);
        }
      });

    }

    /**
     * A null tool clears every field to an empty string. Otherwise missing values show as N/A
     * through trim, and the name may get the patch version appended.
     */
    public void setInput(ToolDescriptor tool) {
      this.tool = tool;
      if (tool != null) {
        ToolDescriptor.ToolProperties info = tool.props;

        String name = trim(info.getName());

        // Only the platform unit on a patched platform gets the patch suffix. For example, name X
        // with patch unit version 1.2 becomes X-[ followed by the Patch_Version text, 1.2 and ].
        if (PatchUtils.isPlatformPatched()) {
          IInstallableUnit installableUnit = tool.getInstallableUnit();
          boolean platformUnit = toolManager.isPlatformUnit(installableUnit);
          if (platformUnit) {
            try {
              IInstallableUnit patchUnit = toolManager.findInstallIU("com.obvelin.huawei.platform.update.feature.feature.group", null);
              if (patchUnit != null) {

                name += "-[" + Messages.Patch_Version + patchUnit.getVersion() + "]";
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

        }
        // Stops before writing any field if the widgets are gone, since this can be reached from a
        // UI job. Only nameField is checked.
        if (nameField.isDisposed() == true) {
          return;
        }
        nameField.setText(name);
        versionField.setText(trim(info.getVersion()));
        providerField.setText(trim(info.getProvider()));
        releaseDateField.setText(trim(info.getReleaseDate()));
        stateField.setText(BundleUtils.isToolEnabled(tool) ? Messages.ToolManagerDialog_22 : Messages.ToolManagerDialog_23);
        // The order decides the shown state: a test build first, then unlimited, then a stored
        // registration date (valid or invalid code), and otherwise the remaining trial period.
        if (TestBuildUtils.isTestBuild(tool.getProperties())) {
          registerStateField.setText(Messages.ToolManagerDialog_24_1);
          registerDateField.setText(trim(null));
        } else if (RegisterUtils.isUnlimited(tool.getProperties())) {
          registerStateField.setText(Messages.ToolManagerDialog_24);
          registerDateField.setText(trim(null));
        } else {
          Date d = RegisterUtils.getRegisterDate(tool.getProperties());
          if (d != null) {
            String code = RegisterUtils.getRegisterCode(tool.getProperties());
            if (!RegisterUtils.isValidRegisterCode(tool.getProperties(), code)) {
              registerStateField.setText(Messages.ToolManagerDialog_58);
            } else {
              registerStateField.setText(Messages.ToolManagerDialog_25);
            }
            registerDateField.setText(d.toLocaleString());
          } else {
            // With no registration date, the text is the message followed by the remaining trial
            // period, and the date field shows N/A.
            registerStateField.setText(Messages.ToolManagerDialog_26 + RegisterUtils.getRemainingTrialPeriod(tool));
            registerDateField.setText(trim(null));
          }
        }
        licenseField.setText(trim(info.getLicense()));
      } else {
        nameField.setText(""); //$NON-NLS-1$
        versionField.setText(""); //$NON-NLS-1$
        providerField.setText(""); //$NON-NLS-1$
        releaseDateField.setText(""); //$NON-NLS-1$
        stateField.setText(""); //$NON-NLS-1$
        registerStateField.setText(""); //$NON-NLS-1$
        registerDateField.setText(""); //$NON-NLS-1$
        licenseField.setText(""); //$NON-NLS-1$
      }
    }

    public String trim(String str) {
      // Null becomes N/A; any other value loses leading and trailing whitespace.
      return (str == null ? "N/A" : str.trim()); //$NON-NLS-1$
    }

    public Button getEnableDisableBtn() {
      return enableDisableBtn;
    }

    public Button getUnistallBtn() {
      return unistallBtn;
    }

    public Button getUpgradeDegradeBtn() {
      return upgradeDegradeBtn;
    }

    public Button getConfigManagementBtn() {
      return configManagementBtn;
    }

    public Button getShowPluginDetailBtn() {
      return showPluginDetailBtn;
    }

    public Button getRegistToolBtn() {
      return registToolBtn;
    }

    public void setButtonState(boolean state) {
      // Sets the same enabled state on all six action buttons.
      getEnableDisableBtn().setEnabled(state);
      getUnistallBtn().setEnabled(state);
      getUpgradeDegradeBtn().setEnabled(state);
      getConfigManagementBtn().setEnabled(state);
      getShowPluginDetailBtn().setEnabled(state);
      getRegistToolBtn().setEnabled(state);
    }
  }



  protected void toggleTool(ToolDescriptor tool) {
    if (tool == null) {
      MessageDialog.openError(getShell(), Messages.ToolManagerDialog_36, Messages.ToolManagerDialog_37);
      return;
    }
    List<PluginDetail> list = tool.getPlugins();
    // A tool without plugins has no bundles to switch, so the method returns silently.
    if (list.size() == 0) {
      return;
    }

    boolean originalEnabled = BundleUtils.isToolEnabled(tool);
    // Only enabling checks for an expiry warning; disabling always goes ahead.
    if (!originalEnabled) {
      String expireWarning = RegisterUtils.getExpireWarning(tool.getProperties());
      if (expireWarning != null) {
        MessageDialog.openError(getShell(), Messages.ToolManagerDialog_38, expireWarning);
        return;
      }
    }

    String message = originalEnabled ? Messages.ToolManagerDialog_40 : Messages.ToolManagerDialog_41;
    boolean confirm = MessageDialog.openConfirm(getShell(), Messages.ToolManagerDialog_42, message);
    if (confirm) {
      // Disabling closes the tool's perspective, removes its shortcut and records a manual false
      // state. Enabling only records a manual true state.
      if (originalEnabled) {
        BundleUtils.closeToolPerspective(tool);
        PerspectiveUtil.removePerspectiveShortcut(tool);
        ToolStateControlUtils.setHandModifyToolState(tool, false);
      } else {
        ToolStateControlUtils.setHandModifyToolState(tool, true);
      }

      // Every plugin bundle is set to the opposite of the tool's state before the confirm dialog.
      for (PluginDetail p : list) {
        BundleUtils.setBundleEnabled(p.getPluginId(), !originalEnabled);
      }
      updateBundleForeground();

      // activatedTools follows the new state without duplicates, so the close listener only
      // handles tools left enabled.
      if (originalEnabled) {
        if (activatedTools.contains(tool)) {
          activatedTools.remove(tool);
        }
        PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logInfo(
          tool.getProperties().get("tool.name") + " : " + Messages.DISABLE_TOOL_LOG);
      } else {
        if (!activatedTools.contains(tool)) {
          activatedTools.add(tool);
        }
        PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logInfo(
          tool.getProperties().get("tool.name") + " : " + Messages.ENABLE_TOOL_LOG);
      }
      refreshDetailPanel();
    }
  }

  protected void uninstallTool(ToolDescriptor tool) {
    if (tool == null) {
      MessageDialog.openError(getShell(), Messages.ToolManagerDialog_43, Messages.ToolManagerDialog_44);
      return;
    }
    MessageBox dialog = ControlFactory.createYesNoDialog(Messages.ToolManagerDialog_45, Messages.ToolManagerDialog_46 + tool.getName()
        + "?"); //$NON-NLS-1$
    int res = dialog.open();
    if (res == SWT.YES) {
      // The uninstall runs in the UI thread because it also removes the table row and refreshes
      // the panel.
      UIJob job = new UIJob("uninstalling") { //$NON-NLS-1$

        public IStatus runInUIThread(IProgressMonitor monitor) {
          String toolName = tool.getProperties().get("tool.name");
          try {
            ToolStateControlUtils.setAutoModifyToolState(tool, null);
            // disable the tool's plugins
            List<PluginDetail> list = tool.getPlugins();
            for (PluginDetail p : list) {
              BundleUtils.setBundleEnabled(p.getPluginId(), false);
            }

            toolManager.uninstallIU(tool.iu, monitor);
            ToolUpdateUtils.applyProfileChanges();
            RegisterUtils.clearLicense(tool);

            // The row index is taken before the descriptor is removed, so the table row and the
            // list entry removed are the same position.
            int index = installTools.indexOf(tool);
            toolListTable.getTable().remove(index);
            installTools.remove(tool);
            activatedTools.remove(tool);
            // Clearing the selection makes refreshDetailPanel blank every field.
            selectedTool = null;
            refreshDetailPanel();
            PerspectiveUtil.removePerspectiveShortcut(tool);

          } catch (Exception e) {
            // Any failure shows its message and returns CANCEL_STATUS, so no restart is requested
            // and the success log line is skipped.
            MessageDialog.openError(getShell(), Messages.ToolManagerDialog_49, e.getMessage());
            return Status.CANCEL_STATUS;
          }
          PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logInfo(toolName + " : " + Messages.UNINSTALL_TOOL_LOG);
          return Status.OK_STATUS;
        }
      };
      job.addJobChangeListener(new JobChangeAdapter() {

        @Override
        public void done(IJobChangeEvent event) {
          int severity = event.getResult().getSeverity();
          // As for install, a restart is requested only when the job did not end with CANCEL or
          // ERROR.
          if (severity != IStatus.CANCEL && severity != IStatus.ERROR) {
            ToolUpdateUtils.requestRestart(ToolUpdateUtils.RESTART_ONLY);
          }
        }
      });
      job.setSystem(true);
      job.schedule();
    }
  }

  protected void upgradeTool(ToolDescriptor tool) {
    if (tool == null) {
      MessageDialog.openError(getShell(), Messages.ToolManagerDialog_50, Messages.ToolManagerDialog_51);
      return;
    }
    IInstallableUnit installableUnit = tool.getInstallableUnit();
    boolean platformUnit = toolManager.isPlatformUnit(installableUnit);
    // Ordinary tools go through UpgradeToolDialog; the platform unit gets ApplyPlatformPatchDialog
    // instead.
    if (!platformUnit) {
      UpgradeToolDialog dialog = new UpgradeToolDialog(getShell(), tool);
      dialog.setNewInstalledTools(newInstalledTools);
      if (dialog.open() == Window.OK) {
        ToolDescriptor newTool = dialog.getNewTool();
        // The new descriptor replaces the old one in the same slot, which keeps the list aligned
        // with the table rows.
        int index = installTools.indexOf(tool);
        installTools.set(index, newTool);
        installIUs = toolManager.getInstalledToolIUs();
        this.selectedTool = newTool;

        // The log text depends on whether the dialog reports an upgrade or a downgrade.
        if (dialog.isUpgrade()) {
          PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logInfo(
            tool.getProperties().get("tool.name") + " : " + Messages.UPGRADE_TOOL_LOG);
        } else {
          PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logInfo(
            tool.getProperties().get("tool.name") + " : " + Messages.DEGRADE_TOOL_LOG);

        }

        refreshDetailPanel();
      }
    } else {
      ApplyPlatformPatchDialog dialog = new ApplyPlatformPatchDialog(getShell());
      // After a patch is applied, refreshing the panel lets setInput append the new patch version
      // to the platform's name.
      if (dialog.open() == Window.OK) {
        PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logInfo(
          tool.getProperties().get("tool.name") + " : " + Messages.Apply_Platform_Patch);
        refreshDetailPanel();
      }
    }
  }

  protected void configurationManagement(ToolDescriptor tool) {
    // As in the other actions, a null tool only gets an error dialog.
    if (tool == null) {
      MessageDialog.openError(getShell(), Messages.ToolManagerDialog_52, Messages.ToolManagerDialog_53);
      return;
    }

    ConfigurationManagementDialog dialog = new ConfigurationManagementDialog(getShell(), tool);
    dialog.open();
  }

  protected void showToolDetail(ToolDescriptor tool) {
    // Opens the detail dialog for the tool; a null tool gets an error instead.
    if (tool == null) {
      MessageDialog.openError(getShell(), Messages.ToolManagerDialog_54, Messages.ToolManagerDialog_55);
      return;
    }
    ToolDetialDialog dialog = new ToolDetialDialog(getShell(), tool);
    dialog.open();

  }

  protected void registerTool(ToolDescriptor tool) {
    if (tool == null) {
      MessageDialog.openError(getShell(), Messages.ToolManagerDialog_56, Messages.ToolManagerDialog_57);
      return;
    }
    RegisterDialog dialog = new RegisterDialog(getShell(), tool);
    // Registering the platform unit turns the platform on and auto-enables tools, then resets the
    // buttons. Other tools are auto-enabled for their own authority.
    if (dialog.open() == Window.OK) {
      IInstallableUnit installableUnit = tool.getInstallableUnit();
      if (toolManager.isPlatformUnit(installableUnit)) {
        PlatformStateControlUtils.setPlatformState(true);
        ToolStateControlUtils.autoEnableToolsForPlatform();
        updateButtonState();
      } else {
        ToolStateControlUtils.autoEnableToolForAuthority(tool);
      }
      refreshDetailPanel();
      updateBundleForeground();
      PlatformCoreActivator.getLogger(PlatformUIActivator.getDefault()).logInfo(
        tool.getProperties().get("tool.name") + " : " + Messages.REGIST_TOOL_LOG);
    }
  }


  protected void refreshDetailPanel() {
    detailPanel.setInput(selectedTool);
  }

  /**
   * update plugin foreground color on table
   */
  protected void updateBundleForeground() {
    // A platform unit counts as disabled when the platform is off, and any other tool when its
    // bundles are not enabled. An enabled tool counts as unregistered when it is not registered,
    // not a test build and not unlimited.
    List<String> disabledToolName = new ArrayList<String>();
    List<String> unRegisterToolName = new ArrayList<String>();
    // installTools is null until createDialogArea loads it, and then both lists stay empty.
    if (installTools != null && installTools.size() > 0) {
      for (int i = 0; i < installTools.size(); i++) {
        boolean enabled = true;
        if (toolManager.isPlatformUnit(installTools.get(i).getInstallableUnit())) {
          if (!PlatformStateControlUtils.isPlatformEnabled()) {
            disabledToolName.add(installTools.get(i).getName());
            enabled = false;
          }
        } else if (!BundleUtils.isToolEnabled(installTools.get(i))) {
          disabledToolName.add(installTools.get(i).getName());
          enabled = false;
        }
        if (enabled && !BundleUtils.isToolRegistered(installTools.get(i)) && !TestBuildUtils.isTestBuild(installTools.get(i).getProperties())
            && !RegisterUtils.isUnlimited(installTools.get(i).getProperties())) {
          unRegisterToolName.add(installTools.get(i).getName());
        }
      }
    }

    for (int i = 0; i < toolListTable.getTable().getItemCount(); i++) {
      TableItem item = toolListTable.getTable().getItem(i);
      // Rows are matched by the name stored as item data, so tools sharing a name share a colour,
      // and rows without data are skipped.
      String name = (String) item.getData();
      if (name == null) {
        continue;
      }
      // Gray wins over red, and an entry in neither list is black. For example, an enabled,
      // unregistered, non-test tool shows red.
      if (disabledToolName.contains(name)) {
        item.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_GRAY));
      } else if (unRegisterToolName.contains(name)) {
        item.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
      } else {
        item.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_BLACK));
      }
    }
  }

  private void updateButtonState() {
    // selectedTool must be non-null here; the selection listener and registerTool are the callers.
    IInstallableUnit installableUnit = selectedTool.getInstallableUnit();
    boolean platformUnit = toolManager.isPlatformUnit(installableUnit);

    if (PlatformStateControlUtils.isPlatformEnabled()) {
      installNewToolBtn.setEnabled(true);
      // With the platform on, the platform unit cannot be toggled or uninstalled and its upgrade
      // button gets a different label. Other tools get all buttons and the normal label.
      if (platformUnit) {
        detailPanel.getEnableDisableBtn().setEnabled(false);
        detailPanel.getUnistallBtn().setEnabled(false);
        detailPanel.getUpgradeDegradeBtn().setText(Messages.ToolManagerDialog_18_1);
        detailPanel.getUpgradeDegradeBtn().setEnabled(true);
        detailPanel.getConfigManagementBtn().setEnabled(true);
        detailPanel.getShowPluginDetailBtn().setEnabled(true);

        detailPanel.getRegistToolBtn().setEnabled(true);
      } else {
        detailPanel.setButtonState(true);
        detailPanel.getUpgradeDegradeBtn().setText(Messages.ToolManagerDialog_18);
      }
      // a tool whose stored state is disabled and which is not enabled cannot be enabled here
      String toolStatePreferences = ToolStateControlUtils.getToolStatePreferences(selectedTool);
      // An empty preference means no stored state. Boolean.valueOf treats any value other than
      // true, in any case, as false.
      if (toolStatePreferences.length() > 0) {
        Boolean state = Boolean.valueOf(toolStatePreferences);
        if (!state) {
          boolean enabled = BundleUtils.isToolEnabled(selectedTool);
          if (!enabled) {
            detailPanel.getEnableDisableBtn().setEnabled(false);
          }
        }
      }
    } else {
      installNewToolBtn.setEnabled(false);
      if (platformUnit) {
        detailPanel.getEnableDisableBtn().setEnabled(false);
        detailPanel.getUnistallBtn().setEnabled(false);
        detailPanel.getUpgradeDegradeBtn().setEnabled(false);
        detailPanel.getConfigManagementBtn().setEnabled(false);
        detailPanel.getShowPluginDetailBtn().setEnabled(false);
        // With the platform off, only the platform unit's register button stays enabled, so
        // registering can turn the platform back on.
        detailPanel.getRegistToolBtn().setEnabled(true);
      } else {
        detailPanel.setButtonState(false);
      }
    }
  }
}
