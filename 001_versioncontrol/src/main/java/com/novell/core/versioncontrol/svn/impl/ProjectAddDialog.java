/*
 * Shows a wizard page that either puts an unversioned Eclipse workspace project into a Subversion
 * repository or, for a project already under version control, lists its modified items so they can
 * be committed with a comment. showAddDialog builds the page, a ProjectAddWizard and a
 * ResizingWizardDialog, then opens the dialog, which leads to createControl and buildGUI. For an
 * unversioned project, each edit of the location or path fields goes through checkURL. checkURL
 * filters out empty and repeated URLs, checks local repository folders, then queues runURLCheck,
 * which lists the URL in the repository on a progress worker and turns the outcome into a state
 * code that drives the messages and page completion. okPressed and cancelPressed record the
 * outcome, which callers read back through getComment, getProject, getLocation and getReturnValue.
 */
package com.novell.core.versioncontrol.svn.impl;

import com.novell.core.CoreImages;
import com.novell.core.CorePlugin;
import com.novell.core.ui.dialogs.ResizingWizardDialog;
import com.novell.core.ui.dialogs.TurnOffYesNoDialog;
import com.novell.core.ui.layout.BorderLayout;
import com.novell.core.ui.layout.GridBagConstraints;
import com.novell.core.ui.layout.GridBagLayout;
import com.novell.core.ui.widgets.HistoryTextField;
import com.novell.core.ui.widgets.InfoWidget;
import com.novell.core.util.NLS;
import com.novell.core.versioncontrol.api.IVersionControlItem;
import com.novell.core.versioncontrol.api.VCManager;
import com.novell.core.versioncontrol.impl.VCUtils;

import java.awt.Insets;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.svnclientadapter.ISVNDirEntry;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;

class ProjectAddDialog extends WizardPage {
	/**
	 * Result codes returned by getReturnValue: okPressed picks UNVERSIONED when the location field
	 * is visible and VERSIONED otherwise, while CANCELLED is both the starting value and what
	 * cancelPressed sets.
	 */
	public static final int VERSIONED = 0;
	public static final int UNVERSIONED = 1;
	public static final int CANCELLED = -1;

	private Text m_comment;
	private TableViewer m_list;
	private HistoryTextField m_location;
	private Text m_path;
	private Button m_browse;

	private ComboViewer m_projectCombo;
	private Label m_lComment;
	private Button m_saveAll;
	private Composite m_locationComp;

	/**
	 * Modified items of a versioned project, filled by updateURLVisible and by the save-all
	 * button; the table's content provider reads this array on every refresh.
	 */
	private IVersionControlItem[] m_items;

	/**
	 * Both stay null until okPressed copies the comment text and the built URL into them.
	 */
	private String m_commentText;
	private String m_url;
	private int m_returnValue = CANCELLED;
	private Wizard m_wizard;
	/**
	 * Set by showAddDialog before the dialog opens; buildGUI and updateURLVisible call it, so the
	 * page only works when created through showAddDialog.
	 */
	private ResizingWizardDialog m_dialog;

	/**
	 * May be preset by showAddDialog; when null, buildGUI chooses one from the workspace projects.
	 */
	private IProject m_project;

	/**
	 * Grid composite that updateURLVisible lays out again after switching between the table and
	 * the location controls.
	 */
	private Composite m_parent;

	/**
	 * Created lazily by the first buildStepInfoLabel call and shared by every step heading after
	 * it.
	 */
	private Font m_bigFont;
	private Font m_bigBoldFont;

	/**
	 * State codes produced by getURLState and checkForDotProjectParent, stored in m_urlCheckState
	 * and switched on in runURLCheck; okPressed also tests for EXISTING_DIR_WITH_CONTENTS.
	 */
	private final static int PROJECT_VALID = 0;
	private final static int INVALID_URL = 1;
	private final static int EXISTING_DIR = 2;
	private final static int EXISTING_PROJECT = 3;
	private final static int EXISTING_PROJECT_PARENT = 4;
	private final static int NO_SERVER = 5;
	private final static int CANT_FIND_SERVER = 6;
	private final static int EXISTING_DIR_WITH_CONTENTS = 7;
	private final static int AUTH_CANCEL = 8;
	private static final int NO_AUTH = 9;
	private static final int NO_REPO = 10;

	/**
	 * This field is written on the worker thread in runURLCheck and read on the UI thread, both
	 * there and in okPressed.
	 */
	private int m_urlCheckState;
	/**
	 * Last URL that got past checkURL's empty-input checks; the same URL again is ignored. It is
	 * cleared after AUTH_CANCEL, after NO_AUTH and when a versioned project is shown, so the next
	 * attempt with that URL runs again.
	 */
	private String m_lastURL;

	/**
	 * Preference key whose default okPressed sets to true; it is also handed to TurnOffYesNoDialog
	 * together with the warning.
	 */
	private static final String WARN_PREF = "com.novell.core.versioncontrol.warnexistingdir";

	public ProjectAddDialog() {
		super("project_add_page");
		setDescription(SVNMessages.project_import_subtitle);
	}

	public void performHelp() {
		PlatformUI.getWorkbench().getHelpSystem().displayHelp("com.novell.core.versioncontrol.ProjectAddDialog");
	}

	/**
	 * Builds the widgets into a fill-both composite, then runs a first check on the URL made from
	 * the initial field contents.
	 */
	public void createControl(Composite parent) {
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.novell.core.versioncontrol.ProjectAddDialog");
		initializeDialogUnits(parent);
		Composite composite = new Composite(parent, SWT.NONE);
		setControl(composite);
		Control pageContainer = buildGUI(composite);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = SWT.DEFAULT;
		gd.heightHint = SWT.DEFAULT;
		pageContainer.setLayoutData(gd);
		pageContainer.setFont(parent.getFont());
		checkURL(getURL());
	}

	/**
	 * Wraps a project so the combo shows its name, since the viewer's default labels come from
	 * toString; the selection listener and okPressed unwrap it again with getProject.
	 */
	private class ProjectViewer {
		private IProject project;

		public ProjectViewer(IProject project) {
			this.project = project;
		}

		public IProject getProject() {
			return project;
		}

		@Override
		public String toString() {
			return project.getName();
		}
	}

	/**
	 * Switches the page between its two modes. A versioned project shows its modified items, hides
	 * the location controls and marks the page complete at once. An unversioned project shows the
	 * location controls, and checkURL decides whether the page is complete.
	 */
	private void updateURLVisible() {
		if (VCManager.isUnderVersionControl(m_project)) {
			m_items = VCManagerSVN.getManager().getAllModifiedItems(VCManagerSVN.getManager().getProjectItem(m_project));
			m_list.refresh();
			updateVisibility(m_list.getTable(), true);
			updateVisibility(m_locationComp, false);
			setMessage(SVNMessages.snapshot_title_short);
			setPageComplete(true);
			// The next unversioned project checks its URL again.
			m_lastURL = null;
		} else {
			updateVisibility(m_list.getTable(), false);
			updateVisibility(m_locationComp, true);
			setMessage(SVNMessages.snapshot_title);
		}
		// For a versioned project the location composite is now hidden, so this call returns
		// without doing anything.
		checkURL(getURL());

		m_parent.layout();
		// Walk up the nested containers so the whole dialog shell is repacked
		m_parent.getParent().getParent().getParent().getParent().getParent().pack(true);
		// After the relayout and pack, the dialog recomputes its bounds to fit whichever set of
		// controls is now showing.
		m_dialog.initializeBounds();
	}

	/**
	 * Setting exclude together with visibility makes the GridLayout stop reserving space for a
	 * hidden control. The control must already have GridData layout data, or the cast fails;
	 * disposed controls are skipped.
	 */
	private void updateVisibility(Control c, boolean visible) {
		if (c.isDisposed())
			return;
		GridData data = (GridData) c.getLayoutData();
		c.setVisible(visible);
		data.exclude = !visible;
	}

	/**
	 * Callers start from a two-column span with a 5-pixel top indent and then override the span,
	 * alignment or grab flags as needed.
	 */
	private GridData getGD() {
		// Creates a GridData instance used to fill and align adjacent controls
		GridData data = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
		data.horizontalAlignment = SWT.FILL;
		data.grabExcessHorizontalSpace = true;
		data.verticalIndent = 5;
		data.horizontalIndent = 0;
		return data;
	}

	/**
	 * Builds a one-row heading: the bold step label, the larger message, an optional InfoWidget
	 * when infoTitle is not null, and a spacer whose weight of 0.9 takes the spare width so the
	 * other cells stay packed to the left.
	 */
	private Composite buildStepInfoLabel(Composite parent, String step, String message, String infoTitle, String info) {
		Composite stepComp = new Composite(parent, SWT.NONE);
		GridBagLayout layout = new GridBagLayout();
		stepComp.setLayout(layout);

		Label stepLbl = new Label(stepComp, SWT.NONE);
		if (m_bigFont == null) {
			FontData[] fontDatas = stepLbl.getFont().getFontData();
			for (FontData data : fontDatas) {
				data.setHeight(12);
			}
			m_bigFont = new Font(stepLbl.getFont().getDevice(), fontDatas);

			// The same FontData array is reused, so the bold font also has the 12-point height set
			// above.
			for (FontData data : fontDatas) {
				data.setStyle(SWT.BOLD);
			}
			m_bigBoldFont = new Font(stepLbl.getFont().getDevice(), fontDatas);
		}

		stepLbl.setText(step);
		stepLbl.setFont(m_bigBoldFont);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.weighty = 0.0001;
		gbc.weightx = 0.0001;
		gbc.gridy = 0;
		gbc.gridx = 0;
		layout.setConstraints(stepLbl, gbc);

		Label stepMessage = new Label(stepComp, SWT.NONE);
		stepMessage.setText(message);
		stepMessage.setFont(m_bigFont);
		gbc.gridx++;
		layout.setConstraints(stepMessage, gbc);

		if (infoTitle != null) {
			InfoWidget infoW = new InfoWidget(stepComp, infoTitle, info, false);
			gbc.gridx++;
			layout.setConstraints(infoW, gbc);
		}

		Composite spacer = new Composite(stepComp, SWT.NONE);
		gbc.gridx++;
		gbc.weightx = 0.9;
		gbc.heightHint = 5;
		layout.setConstraints(spacer, gbc);

		return stepComp;
	}

	/**
	 * Lays out the location composite in nine rows: step 1 heading, explanation, repository label,
	 * location field with a local-folder button, step 2 heading, explanation, project label, path
	 * field with the repository browse button, and step 3 heading. The browse buttons sit in
	 * column 1 with a tiny weight, so the fields take the width.
	 */
	private Composite buildLocation(Composite parent) {
		m_locationComp = new Composite(parent, SWT.NONE);
		GridBagLayout layout = new GridBagLayout();
		m_locationComp.setLayout(layout);

		Composite step1Comp = buildStepInfoLabel(m_locationComp, SVNMessages.step1_1, SVNMessages.step1_2,
				SVNMessages.step1_info_title, SVNMessages.step1_info);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(3, 0, 0, 5);
		gbc.weighty = 0.0001;
		gbc.weightx = 0.9;

		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.gridheight = 1;
		gbc.widthHint = 150;
		gbc.gridwidth = 2;
		layout.setConstraints(step1Comp, gbc);

		Label step1Expl = new Label(m_locationComp, SWT.NONE);
		step1Expl.setText(SVNMessages.step1_expl);
		gbc.gridy++;
		gbc.insets = new Insets(1, 0, 5, 5);
		gbc.widthHint = SWT.DEFAULT;
		gbc.gridx = 0;
		layout.setConstraints(step1Expl, gbc);

		Label locationLbl = new Label(m_locationComp, SWT.NONE);
		locationLbl.setText(SVNMessages.repo_location);
		gbc.gridy++;
		gbc.insets = new Insets(5, 0, 5, 5);
		layout.setConstraints(locationLbl, gbc);

		m_location = new HistoryTextField(m_locationComp, "com.novell.core.versioncontrol.serverlocation");
		// Gives the location combo the initial keyboard focus.
		m_location.getComboControl().setFocus();

		gbc.gridy++;
		gbc.insets = new Insets(1, 0, 5, 5);
		gbc.gridwidth = 1;
		layout.setConstraints(m_location, gbc);
		m_location.getComboControl().addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				checkURL(getURL());
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				checkURL(getURL());
			}
		});
		m_location.getComboControl().addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				// Setting doit to false stops Return from reaching the dialog's default button,
				// and the URL is checked instead.
				if (e.detail == SWT.TRAVERSE_RETURN) {
					e.doit = false;
					checkURL(getURL());
				}
			}
		});
		m_location.getComboControl().addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				checkURL(getURL());
			}
		});

		Button fileBrowse = new Button(m_locationComp, SWT.PUSH);
		fileBrowse.setText("...");
		fileBrowse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				handleLocationBrowseButtonPressed();
			}
		});
		gbc.gridx++;
		gbc.weightx = 0.0001;
		layout.setConstraints(fileBrowse, gbc);

		/////////// Step 2
		Composite step2Comp = buildStepInfoLabel(m_locationComp, SVNMessages.step2_1, SVNMessages.step2_2,
				SVNMessages.step2_info_title, SVNMessages.step2_info);

		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.gridy++;
		gbc.weightx = 0.9;
		gbc.widthHint = 150;
		gbc.insets = new Insets(15, 0, 0, 5);
		layout.setConstraints(step2Comp, gbc);

		Label step2Expl = new Label(m_locationComp, SWT.NONE);
		step2Expl.setText(SVNMessages.step2_expl);
		gbc.insets = new Insets(1, 0, 5, 5);
		gbc.gridy++;
		gbc.widthHint = SWT.DEFAULT;
		gbc.insets = new Insets(3, 0, 5, 5);
		layout.setConstraints(step2Expl, gbc);

		Label projectLbl = new Label(m_locationComp, SWT.NONE);
		projectLbl.setText(SVNMessages.proj_location);
		gbc.gridy++;
		gbc.insets = new Insets(5, 0, 5, 5);
		layout.setConstraints(projectLbl, gbc);

		m_path = new Text(m_locationComp, SWT.SINGLE | SWT.BORDER);
		gbc.gridy++;
		gbc.gridwidth = 1;
		gbc.insets = new Insets(1, 0, 5, 5);
		layout.setConstraints(m_path, gbc);
		m_path.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				checkURL(getURL());
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				checkURL(getURL());
			}
		});
		m_path.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				if (e.detail == SWT.TRAVERSE_RETURN) {
					e.doit = false;
					checkURL(getURL());
				}
			}
		});
		m_path.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				checkURL(getURL());
			}
		});

		m_browse = new Button(m_locationComp, SWT.PUSH);
		m_browse.setText("...");
		m_browse.addSelectionListener(new BrowseSelectionListener());
		gbc.gridx++;
		gbc.weightx = 0.0001;
		layout.setConstraints(m_browse, gbc);

		// Stays disabled until checkFileRepositoryPath accepts the location.
		m_browse.setEnabled(false);

		// Step 3
		Composite step3Comp = buildStepInfoLabel(m_locationComp, SVNMessages.step3_1, SVNMessages.step3_2, null, null);

		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.gridy++;
		gbc.weightx = 0.9;
		gbc.insets = new Insets(15, 0, 0, 5);
		layout.setConstraints(step3Comp, gbc);

		return m_locationComp;
	}

	private class BrowseSelectionListener implements SelectionListener {
		public void widgetDefaultSelected(SelectionEvent e) {
			doBrowse();
		}

		public void widgetSelected(SelectionEvent e) {
			doBrowse();
		}

		private void doBrowse() {
			// Captured before browsing because getPath and getFullHost need the text as typed for
			// file URLs.
			final String location = m_location.getText();
			String url = RepositoryBrowser.show(getShell(), getURL());
			if (url != null) {
				try {
					SVNUrl sURL = new SVNUrl(url);
					// The project comes from the combo's current selection rather than from
					// m_project.
					IProject project = ((ProjectViewer) m_projectCombo
							.getElementAt(m_projectCombo.getCombo().getSelectionIndex())).getProject();

					if (url.endsWith(project.getName())) {
						m_location.setText(getFullHost(sURL, location));
						m_path.setText(getPath(sURL, location));
					} else {
						m_location.setText(getFullHost(sURL, location));
						m_path.setText(getPath(sURL.appendPath(project.getName()), location));
					}
				} catch (MalformedURLException e) {
					SVNUtils.logError(e);
				}
				checkURL(getURL());
			}
		}
	}

	private String getPath(SVNUrl url, String location) {
		StringBuffer sb = new StringBuffer();

		if (url.getProtocol().equals("file")) {
			String sURL = url.toString();
			if (location.startsWith("file:///")) {
				return sURL.substring(location.length() + 1);
			} else {
				return sURL.substring(location.length() + 8);
			}
		} else {
			for (String s : url.getPathSegments()) {
				sb.append("/" + s);
			}
			return sb.toString().substring(1);
		}
	}

	private String getFullHost(SVNUrl url, String location) {
		StringBuffer sb = new StringBuffer();

		if (url.getProtocol().equals("file")) {
			return location;
		} else {
			sb.append(url.getProtocol());
			sb.append("://");
			sb.append(url.getHost());

			if (url.getPort() != SVNUrl.getDefaultPort(url.getProtocol())) {
				sb.append(":");
				sb.append(url.getPort());
			}
			return sb.toString();
		}
	}

	/**
	 * Starts the folder chooser at the current location when that text is not blank. The check
	 * runs even after a cancel, but an unchanged URL then stops at checkURL's repeat test.
	 */
	private void handleLocationBrowseButtonPressed() {
		DirectoryDialog dialog = new DirectoryDialog(m_location.getShell());
		String dirName = m_location.getText();
		if (dirName != null && dirName.trim().length() > 0) {
			dialog.setFilterPath(dirName);
		}

		String selectedDirectory = dialog.open();
		if (selectedDirectory != null) // not cancelled
		{
			m_location.setText(selectedDirectory);
		}
		checkURL(getURL());
	}

	/**
	 * Builds a three-column grid in the centre of a border layout. If a project was preset, or the
	 * workspace has exactly one project, the chooser row is hidden. With several projects, the
	 * current project is used, or the first one if there is no current project. The location
	 * composite, table and comment field are added below the chooser row, and then
	 * updateURLVisible picks the mode.
	 */
	private Composite buildGUI(Composite parent) {
		setMessage(SVNMessages.snapshot_title);
		BorderLayout bl = new BorderLayout();
		parent.setLayout(bl);

		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(3, false));
		bl.addLayoutComponent(c, "Center");

		Label lProject = new Label(c, SWT.NONE);
		lProject.setText(SVNMessages.project_select);
		GridData data = getGD();
		data.horizontalSpan = 1;
		data.grabExcessHorizontalSpace = false;
		lProject.setLayoutData(data);

		m_projectCombo = new ComboViewer(c, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		m_projectCombo.getCombo().setVisibleItemCount(15);
		data = getGD();
		data.horizontalAlignment = GridData.HORIZONTAL_ALIGN_BEGINNING;
		data.grabExcessHorizontalSpace = false;
		data.widthHint = 100;
		data.horizontalSpan = 1;
		m_projectCombo.getCombo().setLayoutData(data);

		final IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();

		m_saveAll = new Button(c, SWT.PUSH);
		m_saveAll.setText(SVNMessages.saveall);
		data = getGD();
		data.horizontalAlignment = GridData.HORIZONTAL_ALIGN_BEGINNING;
		data.grabExcessHorizontalSpace = false;
		data.horizontalSpan = 1;
		m_saveAll.setLayoutData(data);

		m_saveAll.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				doSave();
			}

			public void widgetSelected(SelectionEvent e) {
				doSave();
			}

			// Saves all open editors (with confirmation, since true is passed), then reloads the
			// modified items so that files just saved show up in the table.
			private void doSave() {
				IWorkbench workbench = PlatformUI.getWorkbench();
				IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
				IWorkbenchPage page = window.getActivePage();
				if (page != null) {
					page.saveAllEditors(true);
					m_items = VCManagerSVN.getManager().getAllModifiedItems(
							VCManagerSVN.getManager().getProjectItem(m_project));
					m_list.refresh();
				}
			}
		});

		if (m_project != null) {
			updateVisibility(lProject, false);
			updateVisibility(m_projectCombo.getCombo(), false);
			updateVisibility(m_saveAll, false);
		} else if (projects.length == 1) {
			m_project = projects[0];
			updateVisibility(lProject, false);
			updateVisibility(m_projectCombo.getCombo(), false);
			updateVisibility(m_saveAll, false);
		} else if (projects.length > 1) {
			m_project = VCUtils.getCurrentProject();
			if (m_project == null) {
				m_project = projects[0];
			}
		}

		setTitle(m_project.getName());
		m_dialog.setTitleImage(CoreImages.getImage("icons/project.gif"));

		// Every workspace project is added, and the entry that is the same object as m_project
		// becomes the initial selection.
		for (IProject project : projects) {
			ProjectViewer pv = new ProjectViewer(project);
			m_projectCombo.add(pv);

			if (project == m_project) {
				m_projectCombo.setSelection(new StructuredSelection(pv));
			}
		}

		m_projectCombo.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Changing the project updates the title and may switch between versioned and
				// unversioned mode.
				m_project = ((ProjectViewer) ((IStructuredSelection) m_projectCombo.getSelection()).getFirstElement())
						.getProject();
				setTitle(m_project.getName());
				updateURLVisible();
				checkURL(getURL());
			}
		});

		// Must be set before updateURLVisible runs, since that method lays out m_parent.
		m_parent = c;
		data = getGD();
		data.horizontalSpan = 3;
		buildLocation(c).setLayoutData(data);
		createViewer(c);
		data = getGD();
		data.horizontalSpan = 3;
		data.heightHint = 150;
		m_list.getTable().setLayoutData(data);

		m_lComment = new Label(c, SWT.NONE);
		m_lComment.setText(SVNMessages.project_comment);
		data = getGD();
		m_lComment.setLayoutData(data);

		m_comment = new Text(c, SWT.MULTI | SWT.WRAP | SWT.BORDER);
		data = getGD();
		data.grabExcessVerticalSpace = true;
		data.horizontalSpan = 3;
		data.verticalAlignment = SWT.FILL;
		data.horizontalIndent = 3;
		data.heightHint = 150;
		m_comment.setLayoutData(data);

		// Runs only after the location composite, table and m_dialog exist, because
		// updateURLVisible uses all three.
		updateURLVisible();

		// An unversioned project starts with the page incomplete; only a successful URL check in
		// runURLCheck sets it complete.
		if (projects.length >= 1 && !VCManagerSVN.isUnderVersionControl(m_project)) {
			setPageComplete(false);
		}

		return c;
	}

	/**
	 * Gives every column the item's icon and display name, so each row shows the same text in each
	 * cell.
	 */
	private static class ItemLabelProvider extends LabelProvider implements ITableLabelProvider {
		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}

		@Override
		public Image getImage(Object element) {
			return ((IVersionControlItem) element).getIcon();
		}

		@Override
		public String getText(Object element) {
			return ((IVersionControlItem) element).getDisplayName();
		}

		public final Image getColumnImage(Object element, int columnIndex) {
			return getImage(element);
		}

		public final String getColumnText(Object element, int columnIndex) {
			return getText(element);
		}
	}

	/**
	 * Ignores the viewer input and returns m_items, or an empty array while it is null, so refresh
	 * alone picks up a new item list.
	 */
	private class ItemContentProvider implements IStructuredContentProvider {
		public void dispose() {
		}

		public Object[] getElements(Object element) {
			if (m_items == null) {
				return new Object[] {};
			}
			return m_items;
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	private void createViewer(Composite parent) {
		m_list = new TableViewer(parent, SWT.SINGLE | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		m_list.getTable().setFont(parent.getFont());

		// Any selection is cleared at once, which keeps the table display-only.
		m_list.getTable().addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				m_list.getTable().deselectAll();
			}

			public void widgetSelected(SelectionEvent e) {
				m_list.getTable().deselectAll();
			}
		});

		m_list.setLabelProvider(new ItemLabelProvider());
		m_list.setContentProvider(new ItemContentProvider());
		m_list.setInput("root"); // This doesn't really do anything, we could
		// pass anything in
	}

	/**
	 * Checks that a local repository location exists and contains a
	 * repository configuration file.
	 * 
	 * @return true if the location is not local or is a valid local repository
	 */
	private boolean checkFileRepositoryPath() {
		if (m_location.getText().indexOf("://") == -1 || m_location.getText().startsWith("file:///")) {
			String path = m_location.getText();
			if (path.startsWith("file:///")) {
				path = path.substring(7);
			}
			File f = new File(path);
			if (!f.exists()) {
				setPageComplete(false);
				setErrorMessage(NLS.bind(SVNMessages.dir_not_exist, path));
				m_browse.setEnabled(false);
				return false;
			}
			// A folder counts as a repository only if it has conf/svnserve.conf.
			f = new File(f, "conf" + File.separator + "svnserve.conf");
			if (!f.exists()) {
				setPageComplete(false);
				setErrorMessage(NLS.bind(SVNMessages.dir_no_repo, path));
				m_browse.setEnabled(false);
				return false;
			}
		}
		m_browse.setEnabled(true);
		return true;
	}

	/**
	 * Applies cheap checks in order: hidden location controls (versioned mode) do nothing, blank
	 * input marks the page incomplete, and a repeat of m_lastURL is ignored. Local paths must also
	 * pass checkFileRepositoryPath. Only then is the repository query queued.
	 */
	private void checkURL(final String url) {
		if (!m_locationComp.isVisible()) {
			return;
		}

		if (url == null || url.length() == 0 || url.equals("file:///") || m_location.getText().trim().length() == 0) {
			setPageComplete(false);
			return;
		}

		if (url.equals(m_lastURL)) {
			return;
		}
		// Recorded before the local-folder check, so a failed local path is not checked again
		// until the URL text changes.
		m_lastURL = url;

		if (!checkFileRepositoryPath()) {
			setPageComplete(false);
			return;
		}

		if (m_location.getText().trim().length() == 0 && m_path.getText().trim().length() == 0) {
			setPageComplete(false);
			return;
		}

		// asyncExec runs the query on a later turn of the UI event loop, after the listener that
		// triggered it has returned.
		m_location.getDisplay().asyncExec(new Runnable() {
			public void run() {
				runURLCheck(url);
			}
		});
	}

	/**
	 * Runs the repository queries in the wizard container with fork and cancel both true, so the
	 * listing happens on a worker thread under a progress monitor. The switch then runs on the UI
	 * thread. If run throws, the switch is skipped and the earlier messages stay as they were.
	 */
	private void runURLCheck(final String url) {
		try {
			getContainer().run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask(SVNMessages.searching, IProgressMonitor.UNKNOWN);
					m_urlCheckState = getURLState(url);
					// Parent folders are only searched when the URL itself could not be listed. A
					// result of -1 leaves PROJECT_VALID in place.
					if (m_urlCheckState == PROJECT_VALID) {
						int projectCheckVal = checkForDotProjectParent(url);
						if (projectCheckVal != -1) {
							m_urlCheckState = projectCheckVal;
						}
					}
				}
			});

			switch (m_urlCheckState) {
			case PROJECT_VALID:
				setErrorMessage(null);
				setMessage(SVNMessages.snapshot_title);
				setPageComplete(true);
				break;
			case INVALID_URL:
				setErrorMessage(NLS.bind(SVNMessages.malformed_url_error, url));
				m_browse.setEnabled(false);
				setPageComplete(false);
				break;
			case EXISTING_DIR:
				// An existing folder with a blank path means the location itself was hit, which
				// keeps the page incomplete. With a path, an empty folder is accepted with an
				// information note.
				if (m_path.getText().trim().length() == 0) {
					setErrorMessage(null);
					setMessage(SVNMessages.snapshot_title);
					setPageComplete(false);
				} else {
					setErrorMessage(null);
					setMessage(SVNMessages.empty_project_dir_exists_warning, IMessageProvider.INFORMATION);
					setPageComplete(true);
				}
				break;
			case EXISTING_PROJECT:
				setErrorMessage(SVNMessages.project_exists_error);
				setPageComplete(false);
				break;
			case EXISTING_PROJECT_PARENT:
				setErrorMessage(SVNMessages.project_exists_parent_error);
				setPageComplete(false);
				break;
			case NO_SERVER:
				setErrorMessage(NLS.bind(SVNMessages.can_not_contact_server, url));
				m_browse.setEnabled(false);
				setPageComplete(false);
				break;
			case CANT_FIND_SERVER:
				setErrorMessage(NLS.bind(SVNMessages.can_not_find_server, url));
				setPageComplete(false);
				m_browse.setEnabled(false);
				break;
			case EXISTING_DIR_WITH_CONTENTS:
				if (m_path.getText().trim().length() == 0) {
					setErrorMessage(null);
					setMessage(SVNMessages.snapshot_title);
					setPageComplete(false);
				} else {
					setErrorMessage(null);
					setMessage(SVNMessages.project_dir_exists_warning, IMessageProvider.WARNING);
					setPageComplete(true);
				}
				break;
			// The cancelled realms and m_lastURL are cleared, so trying the same URL again asks
			// for credentials again instead of being skipped.
			case AUTH_CANCEL:
				m_lastURL = null;
				SVNUtils.clearCancelledRealms();
				setMessage(SVNMessages.auth_cancel, IMessageProvider.WARNING);
				m_browse.setEnabled(false);
				setPageComplete(false);
				break;
			case NO_AUTH:
				m_lastURL = null;
				setMessage(SVNMessages.no_auth, IMessageProvider.WARNING);
				m_browse.setEnabled(false);
				setPageComplete(false);
				break;
			case NO_REPO:
				setMessage(SVNMessages.no_repo, IMessageProvider.ERROR);
				m_browse.setEnabled(false);
				setPageComplete(false);
				break;
			}

		} catch (InvocationTargetException e) {
			SVNUtils.logError(e);
		} catch (InterruptedException e) {
			SVNUtils.logError(e);
		}
	}

	private String getURL() {
		StringBuffer sb = new StringBuffer();
		String location = m_location.getText();
		String path = m_path.getText();

		if (location.indexOf("://") == -1) {
			// Assume we are a file URL
			sb.append("file:///" + location);
		} else {
			sb.append(location);
		}

		if (!location.endsWith("\\") && !location.endsWith("/")) {
			sb.append("/");
		}

		if (path.startsWith("/"))
			sb.append(path.substring(1));
		else
			sb.append(path);

		return sb.toString();
	}

	/**
	 * Uses the same rule as getURL(): text without "://" is parsed as a file URL.
	 */
	private static SVNUrl getURL(String url) throws MalformedURLException {
		if (url.indexOf("://") == -1) {
			// Assume we are a file URL
			return new SVNUrl("file:///" + url);
		} else {
			return new SVNUrl(url);
		}
	}

	/**
	 * The domain of this method is an SVN URI that we know does not currently
	 * exist as a directory in the SVN repository pointed to (or specified) by
	 * it. Checks whether one of the two parent directories already contains
	 * an Eclipse project.
	 * 
	 * @param url
	 * @return EXISTING_PROJECT_PARENT if a parent contains a project,
	 *         INVALID_URL if the URL is malformed, -1 otherwise
	 */
	private int checkForDotProjectParent(String url) {
		try {
			SVNUrl sURL = getURL(url);

			// Check up to two parent directories
			for (int i = 0; i < 2; i++) {
				sURL = sURL.getParent();
				if (sURL == null) {
					return -1;
				}
				ISVNDirEntry[] entries = VCManagerSVN.getClientAdapter().getList(sURL, SVNRevision.HEAD, false);
				for (ISVNDirEntry entry : entries) {
					if (entry.getPath().endsWith(".project")) {
						return EXISTING_PROJECT_PARENT;
					}
				}
			}
			return -1;
		} catch (MalformedURLException e) {
			return INVALID_URL;
		} catch (SVNClientException e) {
			// A client error while listing a parent is treated the same as finding no project
			// there.
			return -1;
		}
	}

	/**
	 * A successful listing means the URL already exists. It returns EXISTING_PROJECT if any entry
	 * ends in .project, EXISTING_DIR_WITH_CONTENTS if there are other entries, and EXISTING_DIR if
	 * the folder is empty. On a client error, the APR code of the cause picks the state; codes
	 * 175007 and 160013 are the only failures that count as PROJECT_VALID. Any other failure is
	 * logged and reported as INVALID_URL.
	 */
	private int getURLState(String url) {
		try {
			ISVNDirEntry[] entries = VCManagerSVN.getClientAdapter().getList(getURL(url), SVNRevision.HEAD, false);
			for (ISVNDirEntry entry : entries) {
				if (entry.getPath().endsWith(".project")) {
					return EXISTING_PROJECT;
				}
			}

			if (entries.length > 0) {
				return EXISTING_DIR_WITH_CONTENTS;
			}
			return EXISTING_DIR;
		} catch (MalformedURLException e) {
			return INVALID_URL;
		} catch (SVNClientException e) {
			// syncExec blocks this worker until the UI thread has reset the client adapter and
			// fetched a new one, before the error code is examined.
			m_location.getDisplay().syncExec(new Runnable() {
				public void run() {
					VCManagerSVN.resetClientAdapter();
					VCManagerSVN.getClientAdapter();
				}
			});
			if (((ClientException) e.getCause()).getAprError() == 175007
					|| ((ClientException) e.getCause()).getAprError() == 160013) {
				return PROJECT_VALID;
			}

			if (((ClientException) e.getCause()).getAprError() == 175002) {
				return NO_SERVER;
			}

			if (((ClientException) e.getCause()).getAprError() == 200015) {
				// Authentication cancelled by user.
				return AUTH_CANCEL;
			}

			if (((ClientException) e.getCause()).getAprError() == 170001) {
				// Authentication forbidden
				return NO_AUTH;
			}

			if (((ClientException) e.getCause()).getAprError() == 210005) {
				// Not a repository at location: http://localhost/svns/
				return NO_REPO;
			}

			if (((ClientException) e.getCause()).getAprError() == 210003) {
				// unknown host localhosta
				return CANT_FIND_SERVER;
			}

			SVNUtils.logError(e);
			return INVALID_URL;
		} catch (Exception e) {
			SVNUtils.logError(e);
			return INVALID_URL;
		}
	}

	/**
	 * Returns false, keeping the dialog open, when the last check found a non-empty folder, the
	 * warning preference is on, and the user gives any answer other than 0. Otherwise it saves the
	 * location history and records the comment, the return kind (from whether the location field
	 * is visible), the project and the built URL.
	 */
	@SuppressWarnings("nls")
	boolean okPressed() {
		IPreferenceStore store = CorePlugin.getInstance().getPreferenceStore();
		store.setDefault(WARN_PREF, true);

		if (store.getBoolean(WARN_PREF)) {
			if (m_urlCheckState == EXISTING_DIR_WITH_CONTENTS) {
				TurnOffYesNoDialog dialog = new TurnOffYesNoDialog(SVNMessages.project_dir_exists_warning_full_title,
						SVNMessages.project_dir_exists_warning_full, WARN_PREF,
						SVNMessages.project_dir_exists_warning_full_prompt, true);
				int result = dialog.show();
				if (result != 0) {
					return false;
				}
			}
		}

		m_location.saveToHistory();

		m_commentText = m_comment.getText();
		if (m_location.isVisible()) {
			m_returnValue = UNVERSIONED;
		} else {
			m_returnValue = VERSIONED;
		}

		// The project is read from the combo only when the chooser is visible; otherwise the
		// preset or automatically chosen m_project stays.
		if (m_projectCombo.getCombo().isVisible()) {
			m_project = ((ProjectViewer) m_projectCombo
					.getElementAt(m_projectCombo.getCombo().getSelectionIndex())).getProject();
		}

		m_url = getURL();

		return true;
	}

	/**
	 * Records CANCELLED after saving the location history, which okPressed also saves on success.
	 */
	void cancelPressed() {
		m_location.saveToHistory(); // Want to do this anyway
		m_returnValue = CANCELLED;
	}

	public String getComment() {
		return m_commentText;
	}

	public IProject getProject() {
		return m_project;
	}

	public String getLocation() {
		return m_url;
	}

	public int getReturnValue() {
		return m_returnValue;
	}

	/**
	 * Order matters: the wizard, project and m_dialog are all set on the page before open, because
	 * building the page's controls reads m_project and m_dialog. Callers read the results from the
	 * returned page through its getters.
	 */
	public static ProjectAddDialog showAddDialog(Shell shell, IProject project) {
		ProjectAddDialog page = new ProjectAddDialog();
		page.m_wizard = new ProjectAddWizard(page);
		page.m_project = project;
		page.m_wizard.setWindowTitle(SVNMessages.snapshot_dialog_title);
		page.m_wizard.setNeedsProgressMonitor(true);

		ResizingWizardDialog dialog = new ResizingWizardDialog(shell, page.m_wizard) {
			@Override
			protected void createButtonsForButtonBar(Composite parent) {
				super.createButtonsForButtonBar(parent);
				// The Finish button keeps its behaviour but is relabelled with the standard OK
				// label.
				getButton(IDialogConstants.FINISH_ID).setText(IDialogConstants.OK_LABEL);
			}
		};

		page.m_dialog = dialog;
		dialog.open();
		return page;
	}
}
