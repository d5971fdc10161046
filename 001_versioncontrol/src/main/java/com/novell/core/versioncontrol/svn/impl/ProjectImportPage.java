/*
 * Lists a Subversion repository as a tree, checks out one chosen project into a local directory,
 * then adds it to the workspace as a project. Text typed or browsed into the URL combo goes
 * through updateProjectList, which refreshes the TreeViewer. Its content provider calls getList,
 * which runs the client's listing in the wizard container's progress runner and turns failure
 * codes into page messages. The tree selection and the location field together decide page
 * completion. doImport checks out through ProjectImportThread inside an UpdateDialog, then creates
 * and opens each project from its checked-out .project file.
 */
package com.novell.core.versioncontrol.svn.impl;

import com.novell.core.Core;
import com.novell.core.ui.widgets.HistoryTextField;
import com.novell.core.ui.widgets.InfoWidget;
import com.novell.core.util.NLS;
import com.novell.core.versioncontrol.api.VCManager;
import com.novell.core.versioncontrol.impl.VCUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.svnclientadapter.ISVNDirEntry;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNNodeKind;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;

/**
 * The wizard page for retrieving projects from the repository.
 */
@SuppressWarnings("unchecked")
class ProjectImportPage extends WizardPage
{
    /**
     * Combo with history whose text is read by getURL on every top-level listing; it is saved to
     * history only when doImport reaches its end.
     */
    private HistoryTextField m_serverURL;

    private Text m_location;

    private Label m_locationLabel;

    private Button m_locationBrowse;

    private TreeViewer m_projectsList;

    /**
     * Set from the workspace location when the page is built; while the default-location box is
     * ticked it keeps the custom location the user had typed, so unticking can restore it.
     */
    private String m_userPath = getDefaultPathDisplayString();

    /**
     * Last URL the tree was refreshed for; starting as null means the first non-forced update
     * always refreshes.
     */
    private String m_userURL = null;

    /**
     * Written on the worker thread in getList and read on the UI thread after the container run
     * returns; getList resets it to an empty array first, so a failed listing yields no children.
     */
    private ISVNDirEntry[] m_entryTmp;

    /**
     * Error code of the last listing, 0 when no SVNClientException occurred; the worker writes it
     * and getList reads it afterwards to choose the page message.
     */
    private int m_errorCode;

    /**
     * Set only for SVNClientExceptions whose code is outside the silently reported set; non-null
     * selects the generic list-update error message.
     */
    private Exception m_error;

    /**
     * The page starts incomplete; only the tree selection listener and the location modify
     * listener set it complete again.
     */
    public ProjectImportPage()
    {
        super( "project_import_page" );
        this.setPageComplete( false );
        this.setTitle( SVNMessages.project_import_title );
        this.setDescription( SVNMessages.project_import_subtitle );
    }

    /**
     * Uses the same help context id that createControl registers on the parent.
     */
    public void performHelp()
    {
        PlatformUI.getWorkbench().getHelpSystem().displayHelp( "com.novell.core.versioncontrol.ProjectImportPage" );
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    public void createControl(Composite parent)
    {
        // help support
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.novell.core.versioncontrol.ProjectImportPage");

        // inherit dialog units initialization from the wizard
        initializeDialogUnits(parent);

        // define container & its layout
        final Composite workArea = new Composite(parent, SWT.NONE);
        setControl(workArea);

        workArea.setLayout(new GridLayout());
        workArea.setLayoutData(new GridData(GridData.FILL_BOTH
                                    | GridData.VERTICAL_ALIGN_FILL
                                    | GridData.GRAB_VERTICAL));

        // incorporate the sub elements
        createProjectURL(workArea);
        // The projects list must exist before the location area, because the location's modify
        // listener calls getTreeSelection, which reads m_projectsList.
        createProjectsList(workArea);
        createProjectLocation(workArea);
    }

    /**
     * Builds the server URL row: a title with an info widget, the history combo and a "..." button
     * for picking a local repository directory. Return, selection, focus loss and browsing all
     * lead to updateProjectList with refresh false.
     */
    private void createProjectURL(Composite workArea)
    {
        final Composite comp = new Composite(workArea, SWT.NONE);
        comp.setLayout(new GridLayout(2, false));
        comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Composite labelComp = new Composite(comp, SWT.NONE);
        labelComp.setLayout(new GridLayout(2, false));
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 2;
        labelComp.setLayoutData(data);

        Label title = new Label(labelComp, SWT.NONE);
        title.setText(SVNMessages.server_url);
        @SuppressWarnings("unused")
		InfoWidget infoButton = new InfoWidget(labelComp,
            SVNMessages.importurl_info_title, SVNMessages.importurl_info, false);

        m_serverURL = new HistoryTextField (comp, "com.novell.core.versioncontrol,projectimportlocation");
        m_serverURL.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        m_serverURL.getComboControl().setFocus();
        m_serverURL.getComboControl().addTraverseListener(new TraverseListener()
        {
            public void keyTraversed(TraverseEvent e)
            {
                // Return relists at once instead of waiting for focus loss.
                if (e.detail == SWT.TRAVERSE_RETURN)
                {
                    // Stops the Return traversal, so the key is not also handled by the enclosing
                    // dialog.
                    e.doit = false;
                    updateProjectList(m_serverURL.getText(), false);
                }
            }
       });

        // takes the focus on the first paint only, then removes itself
        m_serverURL.getComboControl().addPaintListener(new PaintListener()
        {
            public void paintControl(PaintEvent e)
            {
                m_serverURL.getComboControl().setFocus();
                m_serverURL.getComboControl().removePaintListener(this);
            }
        });

        // Both plain and default selection relist; updateProjectList skips the refresh when the
        // text equals the last URL, so repeated events cost nothing.
        m_serverURL.getComboControl().addSelectionListener(new SelectionListener()
        {
            public void widgetDefaultSelected(SelectionEvent e)
            {
                updateProjectList(m_serverURL.getText(), false);
            }

            public void widgetSelected(SelectionEvent e)
            {
                updateProjectList(m_serverURL.getText(), false);
            }
        });

        m_serverURL.getComboControl().addFocusListener(new FocusAdapter()
        {
            // Leaving the combo lists the typed URL; unchanged text does not trigger a new
            // listing.
            public void focusLost(FocusEvent e)
            {
                updateProjectList(m_serverURL.getText(), false);
            }
        });

        Button fileBrowse = new Button(comp, SWT.PUSH);
        fileBrowse.setText("...");
        fileBrowse.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                handleURLBrowseButtonPressed();
            }
        });
    }

    /**
     * Lets the user pick a local directory as the repository; the plain path stays in the combo
     * and getURL later turns it into a file URL.
     */
    private void handleURLBrowseButtonPressed()
    {
        DirectoryDialog dialog = new DirectoryDialog(m_serverURL.getShell());
        String dirName = m_serverURL.getText();

        if (dirName != null && dirName.trim().length() > 0)
        {
            dialog.setFilterPath(dirName);
        }

        String selectedDirectory = dialog.open();
        if(selectedDirectory != null)
        {
            m_serverURL.setText(selectedDirectory);
        }

        // Runs even when the dialog is cancelled; with refresh false the tree only reloads if the
        // combo text changed.
        updateProjectList(m_serverURL.getText(), false);
    }

    /**
     * Creates the location children.
     */
    private void createProjectLocation(Composite workArea)
    {
        // Builds a three-column row with label, text and browse button, plus a full-width checkbox
        // that switches between the workspace location and a custom one.
        final Composite projectGroup = new Composite(workArea, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        projectGroup.setLayout(layout);
        projectGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        createLocationArea(projectGroup);
        // Must follow createLocationArea because it touches the three fields created there; the
        // custom-location controls start disabled to match the ticked checkbox.
        setUserAreaEnabled(false);

        // useDefaults
        final Button useDefaultsButton = new Button(projectGroup, SWT.CHECK | SWT.RIGHT);
        useDefaultsButton.setText (SVNMessages.use_default_location);
        useDefaultsButton.setSelection(true);
        GridData buttonData = new GridData();
        buttonData.horizontalSpan = 3;
        useDefaultsButton.setLayoutData(buttonData);
        useDefaultsButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // Ticking stores the current text as the custom path before replacing it with the
                // default; unticking puts the stored path back. Either setText fires the modify
                // listener, which revalidates the page.
                boolean useDefaults = useDefaultsButton.getSelection();
                if (useDefaults)
                {
                    m_userPath = m_location.getText();
                    m_location.setText (getDefaultPathDisplayString());
                }
                else
                {
                    m_location.setText (m_userPath);
                }

                // The location controls are editable only while the default is not used.
                setUserAreaEnabled(!useDefaults);
            }
        });
    }

    /**
     * Seeds the dialog with the current location when it is not blank; a cancelled dialog leaves
     * the text unchanged.
     */
    private void handleLocationBrowseButtonPressed()
    {
        DirectoryDialog dialog = new DirectoryDialog(m_location.getShell());
        String dirName = m_location.getText();

        if (dirName != null && dirName.trim().length() > 0)
        {
            dialog.setFilterPath(dirName);
        }

        String selectedDirectory = dialog.open();
        if(selectedDirectory != null)
        {
            m_location.setText(selectedDirectory);
        }
    }

    /**
     * Workspace location as a string; used as the initial value of m_userPath and of the location
     * field, and when the default checkbox is ticked.
     */
    private String getDefaultPathDisplayString()
    {
        // workspace location
        return Platform.getLocation().append(ResourcesPlugin.getWorkspace().getRoot()
                        .getFullPath()).toString();
    }

    /**
     * Called only after createLocationArea, since it dereferences the label, text and button it
     * creates.
     */
    private void setUserAreaEnabled(boolean enabled)
    {
        m_locationLabel.setEnabled(enabled);
        m_location.setEnabled(enabled);
        m_locationBrowse.setEnabled(enabled);
    }

    /**
     * The location text is filled before its modify listener is added, so the initial default is
     * not validated and the page stays incomplete until a project is selected.
     */
    private void createLocationArea(Composite composite)
    {
        m_locationLabel = new Label(composite, SWT.NONE);
        m_locationLabel.setText(SVNMessages.location);

        m_location = new Text(composite, SWT.BORDER);
        m_location.setText(getDefaultPathDisplayString());
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 250;
        m_location.setLayoutData(data);

        m_locationBrowse = new Button(composite, SWT.PUSH);
        m_locationBrowse.setText(SVNMessages.browse);
        m_locationBrowse.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                handleLocationBrowseButtonPressed();
            }
        });
        // Each edit rechecks the typed location against the file system and recomputes page
        // completion.
        m_location.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                File f = new File ( m_location.getText());

                // The location counts as valid only when it is an existing directory; any other
                // text marks the page incomplete and shows an error. A valid one completes the
                // page only when a project is selected.
                if (f.exists() && f.isDirectory())
                {
                    setMessage(SVNMessages.project_import_subtitle, IMessageProvider.NONE);
                    setPageComplete(getTreeSelection()[0] != null);
                }
                else
                {
                    setMessage(NLS.bind(SVNMessages.directory_location_error, m_location.getText()), IMessageProvider.ERROR);
                    setPageComplete(false);
                }

            }
        });
    }

    /**
     * Returns a one-element array whose entry is the selected project leaf, or null when nothing
     * is selected or a folder is selected. Callers test index 0 for completion, and doImport
     * iterates the array.
     */
    private ProjURLStruct[] getTreeSelection()
    {
        TreeSelection selection = (TreeSelection)m_projectsList.getSelection();
        ProjURLStruct[] struct = new ProjURLStruct[1];
        struct[0] = (ProjURLStruct)selection.getFirstElement();

        if (struct[0] != null && struct[0].isDir())
        {
            struct[0] = null;
        }
        return struct;
    }

    /**
     * Creates the projects list.
     * @param workArea parent composite
     */
    private void createProjectsList(Composite workArea)
    {
        Composite comp = new Composite(workArea, SWT.NONE);
        comp.setLayout(new GridLayout());
        comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // project list label
        Label title = new Label(comp, SWT.NONE);
        title.setText (SVNMessages.projects);

        // project list
        Composite listComposite = new Composite(comp, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginWidth = 0;
        layout.makeColumnsEqualWidth = false;
        listComposite.setLayout(layout);
        listComposite.setLayoutData(new GridData(GridData.FILL_BOTH
                                    | GridData.VERTICAL_ALIGN_FILL
                                    | GridData.GRAB_VERTICAL));

        // Single-selection tree whose folders are loaded lazily by the content provider as they
        // are expanded.
        m_projectsList = new TreeViewer (listComposite, SWT.BORDER);
        GridData listData = new GridData(GridData.FILL_BOTH
                                    | GridData.VERTICAL_ALIGN_FILL
                                    | GridData.GRAB_VERTICAL);
        listData.heightHint = 200;

        m_projectsList.getControl().setLayoutData(listData);
        m_projectsList.setContentProvider(new RepositoryTreeContentProvider());
        m_projectsList.setLabelProvider(new RepositoryTreeLabelProvider());
        // Any String input works; the content provider treats a String as the repository top level
        // and reads the URL from the combo.
        m_projectsList.setInput("root");

        m_projectsList.addSelectionChangedListener(new ISelectionChangedListener()
        {
            public void selectionChanged(SelectionChangedEvent event)
            {
                // Only a project leaf, never a folder, makes the page complete.
                setPageComplete(getTreeSelection()[0] != null);
            }
        });

        m_projectsList.addDoubleClickListener(new IDoubleClickListener()
        {
            public void doubleClick(DoubleClickEvent event)
            {
                // Double-clicking a project leaf acts like Finish; the container is closed here
                // only if performFinish returns true.
                if (getTreeSelection()[0]!=null)
                {
                    // finish the wizard & close the dialog only if finished was executed successfully
                    if (getWizard().performFinish())
                    {
                        ((Dialog)getWizard().getContainer()).close();
                    }
                }
                else
                {
                    // A folder double-click toggles expansion, based on the expanded state of the
                    // first selected tree item.
                    TreeItem[] items = m_projectsList.getTree().getSelection();

                    TreeSelection selection = (TreeSelection)m_projectsList.getSelection();

                    if (items != null && items.length > 0)
                    {
                        m_projectsList.setExpandedState(selection.getFirstElement(),
                                                        !items[0].getExpanded());
                    }
                }
            }
        });

        // buttons
        createSelectionButtons(listComposite);
    }

    /**
     * True until the first getInfo call in getList returns without throwing.
     */
    private boolean m_isFirst = true;

    /**
     * Retrieve the list of ISVNDirEntry from the repository
     * @param url - The svn url path to retrieve from
     */
    private ISVNDirEntry[] getList(final SVNUrl url){
        m_entryTmp = new ISVNDirEntry[0];

        try
        {
            IRunnableWithProgress runnable = new IRunnableWithProgress()
            {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
                {
                    // The total is unknown because the listing is a single blocking call.
                    monitor.beginTask(SVNMessages.searching, IProgressMonitor.UNKNOWN);

                    // Reset on every run so that a code or error from an earlier listing does not
                    // select the message below.
                    m_errorCode = 0;
                    m_error = null;

                    try
                    {
                        if (m_isFirst)
                        {
                            // Its result is discarded; since the flag is cleared only after this
                            // returns, a throwing first call is repeated on the next listing.
                            VCManagerSVN.getClientAdapter().getInfo(url);
                            m_isFirst = false;
                        }

                        // Lists only the direct children at HEAD (recursion off); deeper levels
                        // are fetched one level per expanded node.
                        m_entryTmp = VCManagerSVN.getClientAdapter().getList(url, SVNRevision.HEAD, false);
                    }
                    catch (SVNClientException e)
                    {
                        // The code is the APR error of the javahl ClientException that causes the
                        // adapter exception; it is read on the worker thread and acted on after
                        // the run.
                        m_errorCode = ((ClientException)e.getCause()).getAprError();

                        // subversion error codes that are reported to the user without logging
                        if (m_errorCode != 175007 &&
                            m_errorCode != 160013 &&
                            m_errorCode != 175002 &&
                            m_errorCode != 170000 &&
                            m_errorCode != 200015 &&
                            m_errorCode != 210003 )
                        {
                            SVNUtils.logError(e);
                            m_error = e;
                        }
                   }
                   catch (Exception e)
                   {
                       // Other exceptions are only logged; m_errorCode stays 0 and m_error stays
                       // null, so the message chain below ends in the plain subtitle.
                       SVNUtils.logError(e);
                   }
                   monitor.done();
                }
            };

            // Forked and cancelable; the call returns only after the runnable ends, which is why
            // the shared fields can be read right after it.
            getContainer().run(true, true, runnable);

            // These three codes share the not-found warning; the codes below each get their own
            // message.
            if (m_errorCode == 175007 ||
                m_errorCode == 160013 ||
                m_errorCode == 170000)
            {
                setMessage(SVNMessages.not_found_warning, IMessageProvider.WARNING);
            }
            else if (m_errorCode == 210003)
            {
                // The client adapter is reset before the message for this code is shown.
                VCManagerSVN.resetClientAdapter();
                setMessage(NLS.bind(SVNMessages.can_not_find_server,m_serverURL.getText()), IMessageProvider.ERROR);
            }
            else if (m_errorCode == 175002)
            {
                setMessage(NLS.bind(SVNMessages.can_not_contact_server,m_serverURL.getText()), IMessageProvider.ERROR);
            }
            else if (m_errorCode == 200015)
            {
                // Cancelled realms are cleared before the cancel warning is shown.
                SVNUtils.clearCancelledRealms();
                setMessage(SVNMessages.auth_cancel, IMessageProvider.WARNING);
            }
            else if (m_errorCode == 170001)
            {
                // This code is not in the silent set, so it was also logged and stored in m_error,
                // but this branch shows its own warning instead of the generic error.
                setMessage(SVNMessages.no_auth, IMessageProvider.WARNING);
            }
            else
            {
                if (m_error != null)
                {
                    setMessage(SVNMessages.project_list_update_error, IMessageProvider.ERROR);
                }
                else
                {
                    setMessage(SVNMessages.project_import_subtitle, IMessageProvider.NONE);
                }
            }

        }
        catch (Exception e)
        {
            // Failures of the container run itself are only logged; the method still returns
            // m_entryTmp.
            SVNUtils.logError(e);
        }

        return m_entryTmp;
    }

    private boolean isDir (ISVNDirEntry entry)
    {
        if (entry.getNodeKind() == SVNNodeKind.DIR)
        {
            return true;
        }
        return false;
    }

    /**
     * Orders elements by their toString text ignoring case, e.g. "alpha" before "Beta" before
     * "gamma".
     */
    private static class ProjStructComparator<T> implements Comparator<Object>
    {
        public int compare(Object o1, Object o2)
        {
            return o1.toString().toLowerCase().compareTo(o2.toString().toLowerCase());
        }
    }

    /**
     * The tree content provider for the url tree.
     */
    private class RepositoryTreeContentProvider implements ITreeContentProvider
    {
        /**
         * Builds the children of the top level (String input) or of a folder element from one
         * repository listing. Subfolders become folder elements; a .project file turns the whole
         * result into one project leaf.
         */
        public Object[] getChildren(Object parentElement)
        {
            try
            {
                SVNUrl url = null;
                ProjURLStruct parent = null;

                if ( parentElement instanceof String)
                {
                    // getURL gives null for an invalid local path, after setting its own page
                    // message, so the top level stays empty.
                    if ((getURL() == null) || (getURL().length() == 0))
                    {
                        return new Object[0];
                    }

                    url = new SVNUrl(getURL());
                }
                else
                {
                    parent = (ProjURLStruct)parentElement;
                    url = parent.getURL();
                }

                // Each call goes to the repository; expanding a folder triggers one progress run.
                ISVNDirEntry[] entries = getList (url);

                ArrayList<ProjURLStruct> structs = new ArrayList<ProjURLStruct>();
                for (ISVNDirEntry entry : entries)
                {
                    if (isDir(entry))
                    {
                        structs.add(new ProjURLStruct(entry.getPath(), new SVNUrl(url + "/" + entry.getPath()), true, parent));
                    }
                    else
                    {
                        if (".project".equals(entry.getPath()))
                        {
                            // A folder holding .project shows a single project leaf: folders
                            // gathered before it are dropped and later entries are not read.
                            structs.clear();
                            // The leaf's URL points at the .project file itself, so doImport takes
                            // its parent to get the folder to check out; the name starts null and
                            // the label provider fills it.
                            structs.add(new ProjURLStruct(null, new SVNUrl(url + "/" + entry.getPath()), false, parent));
                            break;
                        }
                    }
                }

                // Sorting is needed only with two or more elements; the typed array lets
                // Arrays.sort work on ProjURLStruct elements.
                if (structs.size()>1)
                {
                    Object[] o = new ProjURLStruct[structs.size()];
                    structs.toArray(o);
                    Arrays.sort(o, new ProjStructComparator());
                    return o;
                }
                else
                {
                    return structs.toArray();
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                // The page shows an error naming the URL, and the tree gets no children.
                setErrorMessage(NLS.bind(SVNMessages.malformed_url_error,getURL()));
            }

            return new Object[0];
        }

        public Object getParent(Object element)
        {
            // Top-level elements were built with a null parent, so they report none.
            ProjURLStruct entryStruct = (ProjURLStruct)element;

            return entryStruct.getParent();
        }

        public boolean hasChildren(Object element)
        {
            // Only folders can expand; a project leaf never triggers a listing.
            return ((ProjURLStruct)element).isDir();
        }

        /**
         * The String input goes through the same path as a folder, reaching the top-level branch
         * of getChildren.
         */
        public Object[] getElements(Object inputElement)
        {
            return getChildren(inputElement);
        }

        public void dispose() {}

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
    }

    /**
     * The tree label provider for the url tree.
     */
    private class RepositoryTreeLabelProvider implements ILabelProvider
    {
        public Image getImage(Object element)
        {
            return ((ProjURLStruct)element).getImage();
        }

        /**
         * When the element's toString() is null, the name is looked up first with
         * SVNUtils.getProjectName on its URL in a cancelable progress run and stored with setName;
         * the label is then read again.
         */
        public String getText(final Object element)
        {
           if (element.toString() == null)
            {
                try
                {
                    getContainer().run(true, true, new IRunnableWithProgress()
                    {
                        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
                        {
                            monitor.beginTask(SVNMessages.searching, IProgressMonitor.UNKNOWN);

                            try
                            {
                                ((ProjURLStruct)element).setName(SVNUtils.getProjectName(((ProjURLStruct)element).getURL(), null));
                            }
                            catch (Exception e)
                            {
                                // A failed lookup is only logged, leaving the name unset.
                                SVNUtils.logError(e);
                            }

                            monitor.done();
                        }

                    });
                }
                catch (InvocationTargetException e)
                {
                    SVNUtils.logError(e);
                }
                catch (InterruptedException e)
                {
                    SVNUtils.logError(e);
                }

            }
            return ((ProjURLStruct)element).toString();
        }

        public void addListener(ILabelProviderListener listener) {}

        public void dispose() {}

        /**
         * Labels never depend on element properties, so property changes never ask for
         * relabelling.
         */
        public boolean isLabelProperty(Object element, String property)
        {
            return false;
        }

        public void removeListener(ILabelProviderListener listener) {}
    }

    /**
     * Adds a column beside the tree holding a Refresh button, aligned to the top.
     */
    private void createSelectionButtons(Composite listComposite)
    {
        Composite buttonsComposite = new Composite(listComposite, SWT.NULL);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        buttonsComposite.setLayout(layout);
        buttonsComposite.setLayoutData(new GridData (GridData.VERTICAL_ALIGN_BEGINNING));

        Button refresh = new Button(buttonsComposite, SWT.PUSH);
        refresh.setText(SVNMessages.refresh);
        refresh.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // Refresh passes true so the tree reloads even when the URL text is unchanged.
                updateProjectList(m_serverURL.getText(), true);
            }
        });
        setButtonLayoutData(refresh);
    }

    /**
     * Checks that a local path is an existing directory holding a repository
     * (one with conf/svnserve.conf) and updates the page message.
     * @param path The local path the user entered
     * @return true if the path holds a repository
     */
    private boolean checkFileRepositoryPath(String path)
    {
        File f;

        if ((path==null) || (path.length()==0))
        {
            // An empty path only shows the prompt; page completion is left as it was.
            setMessage(SVNMessages.repo_enter_url);
            return false;
        }

        f = new File(path);

        if (!f.exists())
        {
            setPageComplete(false);
            setMessage(NLS.bind(SVNMessages.dir_not_exist, path), IMessageProvider.ERROR);
            return false;
        }
        // A path counts as a local repository only when it holds conf/svnserve.conf, e.g.
        // /srv/repo needs /srv/repo/conf/svnserve.conf.
        f = new File (f, "conf" + File.separator + "svnserve.conf");
        if (!f.exists())
        {
            setPageComplete(false);
            setMessage(NLS.bind(SVNMessages.dir_no_repo, path), IMessageProvider.ERROR);
            return false;
        }
        // Success resets the message to the prompt; the caller still has to produce the file URL.
        setMessage(SVNMessages.repo_enter_url);
        return true;
    }

    /**
     * Returns the combo text unchanged when it contains "://"; otherwise it is treated as a local
     * repository path, checked, and returned as a file URL, or null if the check fails.
     */
    private String getURL()
    {
        String url = m_serverURL.getText();

        if (url.indexOf("://") == -1)
        {
            if (!checkFileRepositoryPath(url))
            {
                return null;
            }

            url  = "file:///" +url;
        }

        return url;
    }

    private void updateProjectList (String url, boolean refresh)
    {
        // The url argument only decides whether to refresh; the refreshed tree reads the combo
        // text again through getURL.
        if ( refresh || !url.equals (m_userURL))
        {
            m_userURL = url;

            // update the projects list
            m_projectsList.refresh();
        }
    }

    private static void doCheckout(SVNUrl url, File destination, ProjURLStruct struct) throws SVNClientException
    {
        // Recursive HEAD checkout of the project folder into destination/name, so the project name
        // must already be resolved.
        VCManagerSVN.getClientAdapter().checkout(url, new File(destination, struct.getName()), SVNRevision.HEAD, true);
    }

    /**
     * Loads the description from the .project file in the checked-out folder, creates and opens
     * the workspace project, then tells the version control manager and view about it.
     */
    private void createExistingProject (final ProjURLStruct struct, File projectDir, IProgressMonitor monitor) throws CoreException
    {
        String projectName = struct.getName();

        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IProject project = workspace.getRoot().getProject(projectName);

        IPath path = new Path (new File(projectDir, ".project").getPath());
        IProjectDescription description = workspace.loadProjectDescription(path);
        // Any location URI read from the .project file is cleared; the location is set only from
        // the checkout folder below.
        description.setLocationURI(null);
        IPath locationPath = new Path (projectDir.getPath());
        // A project directory at the default location (the workspace location plus the project
        // name) gets null. Any other keeps its own path, e.g. workspace /ws with /ws/app gives
        // null, while /ws/sub/app and /src/app stay explicit.
        if (Platform.getLocation().append(projectName).equals(locationPath))
        {
            description.setLocation(null);
        }
        else
        {
            description.setLocation(locationPath);
        }
        // Creating before opening is required; open works only on a project that exists in the
        // workspace.
        project.create(description, monitor);

        project.open(IResource.NONE, monitor);

        // Done only after the project is open, so the manager and view see an accessible project.
        VCManagerSVN.getManager().notifyNewProject(project);
        VCManagerSVN.showVersionControlView();
        VCManagerSVN.getManager().expandProject (project);
        VCManagerSVN.updateTeamDir(project);
    }

    private static boolean existsInWorkspace(String projectName)
    {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        // Checks by name only, regardless of where the existing project lives on disk.
        return workspace.getRoot().getProject(projectName).exists();
    }

    /**
     * Performs the checkouts for doImport inside an UpdateDialog and reports the outcome through
     * isFinished and getException.
     */
    private class ProjectImportThread extends WorkspaceModifyOperation implements Runnable
    {
        private SVNUrl[] m_urls;
        private ProjURLStruct[] m_structs;
        private File m_destination;
        private Exception m_exception;
        /**
         * Becomes true only when every checkout in the loop finished without an
         * SVNClientException.
         */
        private boolean m_didFinish = false;
        private UpdateDialog m_updateDialog;

        public ProjectImportThread(SVNUrl[] urls, ProjURLStruct[] structs, File destination)
        {
            m_urls = urls;
            m_structs = structs;
            m_destination = destination;
        }

        /**
         * Must be called before run, because execute calls back into this dialog on success.
         */
        private void setUpdateDialog(UpdateDialog updateDialog)
        {
            m_updateDialog = updateDialog;
        }

       /**
        * Calls execute directly with a null monitor; any exception escaping it is only printed.
        */
       public void run()
        {
            try
            {
                execute(null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        protected void execute(IProgressMonitor monitor) throws CoreException, InvocationTargetException, InterruptedException
        {
            try
            {
                for (int i = 0; i<m_structs.length; i++)
                {
                    // A name that already exists as a workspace project is not checked out again.
                    if (!existsInWorkspace(m_structs[i].getName()))
                    {
                        doCheckout (m_urls[i], m_destination, m_structs[i]);
                    }
                }

                m_didFinish = true;
                // The dialog is told the command is complete only on full success.
                m_updateDialog.commandReallyComplete();
            }
            catch (SVNClientException e)
            {
                // cancelled: remove the partial checkouts
                if (((ClientException)e.getCause()).getAprError() == 200015)
                {
                    // On this code the folder of every selected project is deleted, not just those
                    // reached; doImport has already checked that none of them existed beforehand.
                    for (int i = 0; i<m_structs.length; i++)
                    {
                        VCUtils.deleteDir(new File(m_destination, m_structs[i].getName()));
                    }
                }
                else
                {
                    SVNUtils.logError(e);
                    // Kept for doImport, which shows it in an error dialog after the update dialog
                    // returns.
                    m_exception = e;
                }
            }
        }

        public boolean isFinished()
        {
            return m_didFinish;
        }

        public Exception getException()
        {
            return m_exception;
        }
    }

    /**
     * Checks that the destination exists and that no target folder does, runs the checkouts in an
     * UpdateDialog, then creates workspace projects under a progress dialog. Returns false to keep
     * the wizard open on validation, creation or interruption failures.
     */
    boolean doImport()
    {
        // Holds one entry, the selected project leaf.
        Object[] elements = getTreeSelection();
        SVNUrl[] urls = new SVNUrl[elements.length];
        final ProjURLStruct[] structs = new ProjURLStruct[elements.length];

        final File destination = new File (m_location.getText());

        if ( !destination.exists())
        {
            // The destination must already exist; the page does not create it.
            Core.errorDlg( "File does not exist: " + destination);
            return false;
        }

        for (int i = 0; i < elements.length; i++)
        {
            structs[i] = (ProjURLStruct)elements[i];
            // The leaf URL points at .project, so its parent is the project folder to check out.
            urls[i] = ((ProjURLStruct)elements[i]).getURL().getParent();
            File f = new File(m_location.getText(), structs[i].getName());
            // Checkout would target destination/name, so an existing folder of that name stops the
            // import before anything runs.
            if (f.exists())
            {
                setMessage(NLS.bind(SVNMessages.local_already_exists, structs[i].getName(), m_location.getText()), IMessageProvider.ERROR);
                return false;
            }
        }

        ProjectImportThread thread = new ProjectImportThread (urls, structs, destination);

        UpdateDialog updateDialog = new UpdateDialog(getShell(), thread, 9999);
        // Wired before the dialog opens, since execute reports completion to it.
        thread.setUpdateDialog(updateDialog);

        // The dialog is attached to the manager's listener and to change events for the duration
        // of the checkout.
        VCManagerSVN.getManager().getListener().setDialog(updateDialog);
        VCManager.addChangeListener(updateDialog);

        updateDialog.open();
        // The change listener is removed as soon as open returns, whatever the outcome.
        VCManager.removeChangeListener(updateDialog);
        if (thread.getException() != null)
        {
            Core.errorDlg( SVNMessages.import_project_error, thread.getException());
        }

        // When the checkout did not complete, whether cancelled or failed, no projects are created
        // and true is returned.
        if (!thread.isFinished())
        {
            return true;
        }

        try
        {
            ProgressMonitorDialog dialog = new ProgressMonitorDialog(getShell());
            // Forked and cancelable; each project is created in turn, so a failure stops the
            // remaining ones.
            dialog.run(true, true, new IRunnableWithProgress()
            {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
                {
                    monitor.beginTask(SVNMessages.import_project, IProgressMonitor.UNKNOWN);

                    try
                    {
                        for (ProjURLStruct struct : structs)
                        {
                            createExistingProject (struct, new File(destination, struct.getName()), monitor);
                        }
                    }
                    catch (CoreException e)
                    {
                        SVNUtils.logError(e);
                        // Wrapping lets the CoreException reach the UI thread, where it shows an
                        // error dialog and keeps the wizard open.
                        throw new InvocationTargetException(e);
                    }
                    monitor.done();
                }
            });
        }
        catch (InvocationTargetException e)
        {
            SVNUtils.logError(e);
            MessageDialog.openError(this.getShell(),"Error",SVNMessages.import_project_error + "\n" + e.getMessage());
            return false;
        }
        catch (InterruptedException e)
        {
            // Cancelling project creation keeps the wizard open.
            return false;
        }
        catch (Exception e)
        {
            // Any other failure is only logged and the method still goes on to save history and
            // return true.
            SVNUtils.logError(e);
        }

        // The URL enters the combo history only after projects were created, or after an
        // unexpected error in that step.
        m_serverURL.saveToHistory();
        VCManagerSVN.getManager().updateActions();
        return true;
    }
}
