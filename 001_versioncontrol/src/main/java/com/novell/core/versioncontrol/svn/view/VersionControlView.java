package com.novell.core.versioncontrol.svn.view;

import com.novell.core.Core;
import com.novell.core.CoreCursors;
import com.novell.core.CoreImages;
import com.novell.core.ui.MessageLinkDialog;
import com.novell.core.util.NLS;
import com.novell.core.versioncontrol.Activator;
import com.novell.core.versioncontrol.api.IVersionControlChangeListener;
import com.novell.core.versioncontrol.api.IVersionControlItem;
import com.novell.core.versioncontrol.api.IVersionControlViewSelectionListener;
import com.novell.core.versioncontrol.api.VCManager;
import com.novell.core.versioncontrol.impl.IVersionControlView;
import com.novell.core.versioncontrol.impl.IVersionControlWindowContrib;
import com.novell.core.versioncontrol.impl.ProjectItem;
import com.novell.core.versioncontrol.impl.VCUtils;
import com.novell.core.versioncontrol.svn.compare.SVNCompareNavigator;
import com.novell.core.versioncontrol.svn.impl.SVNUtils;
import com.novell.core.versioncontrol.svn.impl.VCManagerSVN;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.part.ViewPart;
import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNUrl;

/**
 * The version control view shows the state of SVN projects and their contained items. Users can
 * interact with the SVN projects through this view
 */
@SuppressWarnings("restriction")
public final class VersionControlView extends ViewPart implements IResourceChangeListener,
    IVersionControlView, IVersionControlChangeListener
{
  // All of the widgets associated with this view
  private Tree                                     m_tree;

  // Used to show and label all of the tree data
  private VersionControlViewContentProvider        m_contentProvider;

  // Used to update the tree in the background
  private StatusThread                             m_statusThread;

  // Used to schedule the thread
  private Timer                                    m_timer;

  /**
   * Path key to expanded flag, read from the state file and applied when the tree is first built;
   * null when nothing was saved.
   */
  private HashMap<String, Boolean>                 m_expandedState;

  /**
   * Saved selection as toString paths from the top level down; null when nothing was saved.
   */
  private ArrayList<ArrayList<String>>             m_selectedPaths;

  /**
   * Resources whose labels need refreshing. Filled by callbacks and consumed by updateTreeItem,
   * which removes each entry that matches an item.
   */
  private ArrayList<IResource>                     m_changedResources        = new ArrayList<IResource>();

  /**
   * Resources touched by update and merge callbacks.
   */
  private ArrayList<IResource>                     m_changedFromUpdate       = new ArrayList<IResource>();

  // Used for our fonts
  private Font                                     m_boldFont                = null;

  private Font                                     m_normalFont              = null;

  // Are we updating/showing status data
  private boolean                                  m_isStatusStarted         = false;

  /**
   * Set by fileDeleted so that updateCompleted rebuilds the tree instead of only refreshing
   * labels.
   */
  private boolean                                  m_shouldRefreshFromUpdate = false;
  /**
   * true polls at m_pollingInterval; false runs the status thread once after each start.
   */
  boolean                                          m_scheduleViewRefresh     = false;
  // Default widths for the columns
  private int[]                                    m_colWidths               = {200, 50, 100, 200};

  // When these projects get expanded...
  ArrayList<IProject>                              m_projectsToExpand        = new ArrayList<IProject>();

  // Default items to be filtered out
  IVersionControlItem[]                            m_filteredItems           = new IVersionControlItem[0];

  // Tracks the status of projects so we can set the window message accordingly
  private HashMap<IProject, Integer>               m_projectStatus           = new HashMap<IProject, Integer>();

  // Static variables used for the status of the project
  private static final Integer                     UP_TO_DATE                = 0;

  private static final Integer                     OUT_OF_DATE               = 1;

  /**
   * The numeric order UP_TO_DATE < OUT_OF_DATE < CONFLICTS is relied on: project status only
   * rises, and updateStatus takes the maximum.
   */
  private static final Integer                     CONFLICTS                 = 2;
  
  /**
   * Display names compared ignoring case in updateTreeItem when deciding whether a change belongs
   * to an item.
   */
  public static final String VC_ITEM_IDENTITY_MANAGER = "IdentityManager";
  public static final String VC_ITEM_MODELER_WS       = "Modeler Workspace";
  /**
   * Compared against a changed resource's file extension.
   */
  public static final String VC_ITEM_MODELER_DIAGRAM_EXT = "ModelerNodes_";
  public static final String VC_TYPE_COREMODEL          = "CORE_MODEL_DATA_TYPE";
  public static final String VC_TYPE_IDVAULT            = "CORE_MODEL_DATA_TYPE.IdentityVault";

  private ViewRefreshAction                        m_viewRefreshAction;

  // change listener for server realm changes, used for reconnect actions
  IPropertyChangeListener m_propChangeListener = null;

  /**
   * Milliseconds between polling runs, written by the constructor and the preference listener.
   */
  volatile long                                    m_pollingInterval;
  /**
   * Operation passed to updateStarted, 0 when no update is running; resourceChanged checks it.
   */
  private int                                      m_updateOperation         = 0;

  /**
   * Listen for preference changes.
   */
  private final org.eclipse.core.runtime.Preferences.IPropertyChangeListener m_prefListener =
                                                                                new org.eclipse.core.runtime.Preferences.IPropertyChangeListener() {
                                                                                  @Override
                                                                                  public void
                                                                                      propertyChange(
                                                                                          org.eclipse.core.runtime.Preferences.PropertyChangeEvent event) {
                                                                                    if ("com.novell.core.versioncontrol.pollingInterval"
                                                                                            .equals(event.getProperty())) {
                                                                                      int value =
                                                                                          getIntPreference("com.novell.core.versioncontrol.pollingInterval");
                                                                                      // 0 falls back to 5 minutes, the same rule as the
                                                                                      // constructor.
                                                                                      if (value == 0) {
                                                                                        value = 5;
                                                                                      }
                                                                                      m_pollingInterval =
                                                                                          value * 60
                                                                                              * 1000;
                                                                                    }
                                                                                    if ("com.novell.core.versioncontrol.schedulepolling"
                                                                                            .equals(event.getProperty())) {
                                                                                      m_scheduleViewRefresh =
                                                                                          getVCViewSchedulePreference("com.novell.core.versioncontrol.schedulepolling");
                                                                                    }
                                                                                    // Rescheduling runs on any preference change, not
                                                                                    // only on the two keys above. A TimerTask is scheduled
                                                                                    // once, so a started status thread is restarted.
                                                                                    if (m_isStatusStarted) {
                                                                                      stopUpdateThread();
                                                                                      startUpdateThread();
                                                                                    }
                                                                                  }
                                                                                };
  /**
   * Joins the path segments of expanded-state keys.
   */
  private static final String                      TREE_PATH_SEPARATOR = "^";
  /**
   * Constructor.
   */
  public VersionControlView()
  {
    // The view has been created so tell VCManager
    VCManagerSVN.getManager().setVersionControlView(this);
    // Registration happens in the constructor, before createPartControl creates m_tree; dispose
    // removes the change listener again.
    VCManager.addChangeListener(this);
    Activator.getDefault().getPluginPreferences().addPropertyChangeListener(m_prefListener);

    // Get the interval that we use for updating the view.
    int value = getIntPreference("com.novell.core.versioncontrol.pollingInterval");

    // A stored 0, which is also what getInt yields for an unset key, means the 5 minute default.
    // Minutes are turned into milliseconds in int arithmetic before widening to long: 5 gives
    // 300000, and values above 35791 wrap around.
    if (value == 0)
    {
      value = 5;
    }

    // Store as milliseconds
    m_pollingInterval = value * 60 * 1000;

    m_scheduleViewRefresh = getVCViewSchedulePreference("com.novell.core.versioncontrol.schedulepolling");
  }

  /**
   * FETCH INT VALUE for auto refresh interval
   * 
   * @param prefKey
   * @return intValue of the int Preference pref key
   */
  synchronized private int getIntPreference(String prefKey)
  {
    return Activator.getDefault().getPluginPreferences().getInt(prefKey);
  }

  /**
   * get boolean value for the auto refresh property
   * 
   * @param prefKey
   * @return boolean value of the property
   */
  synchronized private boolean getVCViewSchedulePreference(String prefKey)
  {
    return Activator.getDefault().getPluginPreferences()
        .getBoolean("com.novell.core.versioncontrol.schedulepolling");
  }

  /**
   * Passing the focus request to the tree viewer
   */
  public void setFocus()
  {
    m_tree.setFocus();
  }

  /**
   * This method is a part of the listeners
   */
  public void selectionChanged(IWorkbenchPart part, ISelection selection)
  {
    System.out.println("selectionChanged(" + part + ", " + selection + ")");
  }

  /**
   * Called by interface but no current need for handling
   */
  public void fileAdded(File file)
  {
  }

  /**
   * When one of our files gets deleted, lets refresh our status values
   */
  public void fileDeleted(File file)
  {
    // A file has been deleted so lets refresh
    m_shouldRefreshFromUpdate = true;
  }

  /**
   * When a file has been reverted
   */
  public void fileReverted(File file)
  {
    m_changedResources.add(VCUtils.getResource(file));
  }

  /**
   * Called by interface but no current need for handling
   */
  public void fileRestored(File file)
  {

  }

  public void itemRestored(IVersionControlItem item) {
  }

  /**
   * Remembers the resource of a file changed by an update
   */
  public void fileUpdated(File file)
  {
    IResource resource = VCUtils.getResource(file);
    // Kept only when the file maps to a workspace resource.
    if (resource != null)
    {
      m_changedFromUpdate.add(resource);
    }
  }

  /**
   * Remembers the resource of a file changed by a merge
   * 
   * @param file
   */
  public void fileMerged(File file)
  {
    IResource resource = VCUtils.getResource(file);
    if (resource != null)
    {
      m_changedFromUpdate.add(resource);
    }
  }

  /**
   * When a project has been unversioned
   * 
   * @param project
   */
  public void projectUnversioned(IProject project)
  {
    // lets refresh the view on unversioning any project
    refresh();
  }

  /**
   * Called by interface but no current need for handling
   * Method triggered when revert is started on the resource
   * @param files
   */
  public void revertStarted(File... files) {
  }

  /**
   * Method triggered when revert has completed
   * 
   * @param files
   */
  public void revertCompleted(File... files)
  {
    // Since we've Reverted, there is nothing to do accept change the status of ALL projects to UP_TO_DATE
    m_projectStatus.clear();
    // We only show status for projects under version control so use this to populate map
    IProject[] fProjects = VCManagerSVN.getManager().getProjectList();
    // After a revert every versioned project is reported as UP_TO_DATE.
    for (IProject lProject : fProjects)
      m_projectStatus.put(lProject, UP_TO_DATE);

    // Lets update the status for the items that have been updated.
    updateStatus();
  }

  /**
   * Method triggered when Update is started on the resource
   * @param operation
   * @param files
   */
  public void updateStarted(int operation, File... files) {
	  m_updateOperation   = operation;
  }
  
	private void updateChangedItems(final boolean updateData, final TreeItem[] parentItems) {
		// Does nothing when no resources are queued or the tree is gone. syncExec makes a caller
		// on another thread wait until the labels are refreshed.
		if (m_changedResources.size() > 0 && m_tree != null && !m_tree.isDisposed()) {
			m_tree.getDisplay().syncExec(new Runnable() {
				public void run() {
					Core.getActiveShell().setCursor(CoreCursors.Wait);
					try {
						refreshLabels(false, updateData, parentItems);
						// The queue is emptied only after a successful refresh; after an exception
						// the remaining entries stay for the next call.
						m_changedResources.clear();
					} catch (Exception e) {
						SVNUtils.logError(e);
						e.printStackTrace();
					} finally {
						Core.getActiveShell().setCursor(CoreCursors.Arrow);
					}
				}
			});
		}
	}

  /**
   * Method triggered when an update has completed.
   * 
   * @param operation
   * @param files
   */
  public void updateCompleted(int operation, File... files)
  {
	// Reset first, so the operation check in resourceChanged sees 0 from here on.
	m_updateOperation   = 0;

    // Are we supposed to do anything special for updates
    if (!Activator.getDefault().getPluginPreferences().getBoolean("com.novell.core.versioncontrol.projectUpdate"))
    {
      // get selected items
      TreeItem[] items = m_tree.getSelection();

      // refresh selected items
      m_changedResources.clear();

      // check if we have set this flag
      if (m_shouldRefreshFromUpdate)
      {
        // Set by fileDeleted during the update, since a deletion needs the tree rebuilt rather
        // than only the labels.
        m_shouldRefreshFromUpdate = false;

        // This is the most efficient way to do this
        refreshChildren();

        for (File file : files)
        {
          m_changedResources.add(VCUtils.getResource(file));
        }

        // update visual labels for changed items
        updateChangedItems(true, items);
      }
      else
      
    	  addChangedResources(false, true, items, VCUtils.getResources(files));
        

      // lets clear path cache as results might have changed
      m_projectStatus.clear();
      // We only show status for projects under version control so use this to populate map
      IProject[] fProjects = VCManagerSVN.getManager().getProjectList();
      // Afterwards every versioned project is reported as UP_TO_DATE.
      for (IProject lProject : fProjects)
        m_projectStatus.put(lProject, UP_TO_DATE);

      // Lets update the status for the items that have been updated.
      updateStatus();
    }
  }

  /**
   * Clears the cached data of the items to be updated.
   * 
   * @param operation
   * @param items
   */
  public boolean preUpdate(int operation, IVersionControlItem[] items)
  {
    // clear the cache of items to be updated
    for (IVersionControlItem item : items)
    {
      // Cached data for the items about to be updated is dropped; this view always answers true.
      m_statusThread.clearData(item);
    }

    return true;
  }

  /**
   * Called by interface but no current need for handling.
   */
  public void projectImported(IProject project)
  {
  }

  /**
   * Updates the labels of the checked in items.
   * 
   * @param items
   */
  public void postCheckin(IVersionControlItem[] items)
  {
    // get selected items
    TreeItem[] tItems = m_tree.getSelection();

    // refresh selected items
    m_changedResources.clear();

    // Every resource of every checked-in item is queued; updateData true reloads the status cache
    // for them.
    for (IVersionControlItem item : items)
    {
      for (IResource resource : item.getResources())
      {
        m_changedResources.add(resource);
      }
    }

    // update visual labels for changed items
    // we need to update the item data as this has changed
    updateChangedItems(true, tItems);

    // A full tree rebuild follows the label update.
    refresh();
  }

  /**
   * Called by interface but no current need for handling.
   */
  public boolean preCheckin(IVersionControlItem[] items)
  {
    return true;
  }

  /**
   * The snapshot created.
   * Called by interface but no current need for handling.
   */
  public void snapshotCreated(IProject project)
  {
  }

  /**
   * Refresh the Resources
   * 
   * @param resources are the List of resources to be refreshed
   */
  public void refresh(IResource... resources)
  {
    addChangedResources(resources);
  }

  /**
   * Called by interface to add to the list of resources that have changed.
   */
  public void addChangedResources(IResource... resources)
  {
    addChangedResources(false, false, null, resources);
  }

  /**
   * null before the tree is created and after it is disposed.
   */
  public Display getDisplay()
  {
    if (m_tree != null && !m_tree.isDisposed())
    {
      return m_tree.getDisplay();
    }
    else
    {
      return null;
    }
  }

  public void addChangedResources(boolean threadUpdate, boolean updateData, TreeItem[] parentItems, IResource... resources) {
    for (IResource r : resources) {
      m_changedResources.add(r);
    }

    // update visual labels for changed items
    updateChangedItems(updateData, parentItems);
  }

  /**
   * Refreshes the tree when the projects have changed.
   */
  public void projectChanged()
  {
    // Sched this on the UI thread
    if (m_tree != null && !m_tree.isDisposed())
    {
      // syncExec blocks the caller until the rebuild has finished on the UI thread.
      m_tree.getDisplay().syncExec(new Runnable()
      {
        public void run()
        {
          refreshChildren();
        }
      });
    }
  }

  /**
   * This will check for .project file changes in this delta: adds, moves and removes.
   */
  private boolean hasProjectChange(IResourceDelta rootDelta)
  {
    // The ArrayList that will hold the files that have changed
    final ArrayList<IResource> fileChanged = new ArrayList<IResource>();
    IResourceDelta[] children = rootDelta.getAffectedChildren();
    IWorkspace workspace = ResourcesPlugin.getWorkspace();

    // We want to check each project
    if (children.length == 0 && workspace.getRoot() == children[0].getResource().getParent())
    {
      return true;
    }

    // We want to go through each piece of the changed delta
    IResourceDeltaVisitor visitor = new IResourceDeltaVisitor()
    {
      public boolean visit(IResourceDelta delta)
      {
        // ignore all .svn resources
        if (VCUtils.isSVNInternal(delta.getResource()))
        {
          return true;
        }

        // Only consider Adds, Moves and Removes here
        if (delta.getKind() != IResourceDelta.ADDED && delta.getKind() != IResourceDelta.REMOVED
            && delta.getKind() != IResourceDelta.MOVED_FROM)
        {
          return true;
        }

        // Check to see if the file is the .project file
        if (delta.getResource().getName().equals(".project"))
        {
          // Only additions, moves and removals of a .project file count; changes to its content do
          // not.
          fileChanged.add(delta.getResource());
        }

        return true;
      }
    };

    try
    {
      // A failure while visiting is logged, and whatever was collected so far decides the result.
      rootDelta.accept(visitor);
    }
    catch (CoreException e)
    {
      SVNUtils.logError(e);
    }

    // Did we find a Project file that has a meaningful change?
    if (fileChanged.size() > 0)
    {
      return true;
    }

    return false;
  }

  /**
   * 
   * This is a callback when one of our files changes. The files can be .project or some other changes;
   * .svn files are ignored.
   * 
   */
  public void resourceChanged(IResourceChangeEvent event)
  {
    IResourceDelta rootDelta = event.getDelta();

    // Events before the status thread starts or after it stops are ignored, and so are deltas
    // touching no versioned project.
    if (!m_isStatusStarted || !VCManagerSVN.isAnyProjectUnderVersionControl(rootDelta))
    {
      // Ok -- we are not yet ready or interested
      return;
    }

    // Project changes take priority: the project list is rebuilt, the tree is refreshed, and no
    // per-file handling follows for this event.
    if (event.getSource() instanceof IWorkspace && hasProjectChange(rootDelta))
    {
      // A project has changed, so we must tell VCManager to refresh its project list;
      // the tree is refreshed on the UI thread
      VCManagerSVN.getManager().refreshProjectRoots();
      if (m_tree != null && !m_tree.isDisposed())
      {
        // asyncExec, unlike the syncExec calls below, so this listener does not wait for the
        // rebuild.
        m_tree.getDisplay().asyncExec(new Runnable()
        {
          public void run()
          {
            refreshChildren();
          }
        });
      }

      return;
    }

    // The ArrayList that will hold the files whose content has changed
    final ArrayList<IResource> contentChanged = new ArrayList<IResource>();

    // The ArrayList that will hold files that have been ADDED or moved
    final ArrayList<IResource> fileChanged = new ArrayList<IResource>();

    // The ArrayList that will hold files that have been DELETED
    final ArrayList<IResource> filesDeleted = new ArrayList<IResource>();

    // We want to go through each piece of the changed delta
    IResourceDeltaVisitor visitor = new IResourceDeltaVisitor()
    {
      public boolean visit(IResourceDelta delta)
      {
        // ignore all .svn resources
        if (VCUtils.isSVNInternal(delta.getResource()))
        {
          return true;
        }

        // We only operate when a local file operation has occurred
        if (delta.getKind() == IResourceDelta.ADDED || delta.getKind() == IResourceDelta.MOVED_FROM)
        {
          // something was added
          fileChanged.add(delta.getResource());

          return true;
        }
        else if (delta.getKind() == IResourceDelta.REMOVED)
        {
          // Something was deleted....
          filesDeleted.add(delta.getResource());

          return true;
        }
        else if ((delta.getFlags() & IResourceDelta.CONTENT) == 0)
        {
          return true;
        }
        else if (delta.getKind() == IResourceDelta.CHANGED)
        {
          // a content change has occurred on the delta
          contentChanged.add(delta.getResource());
        }

        return true;
      }
    };

    try
    {
      rootDelta.accept(visitor);
    }
    catch (CoreException e)
    {
      SVNUtils.logError(e);
    }

    // resources have been added
    if (fileChanged.size() > 0)
    {
      // refresh tree items for changes to resources
      if (m_tree != null && !m_tree.isDisposed())
      {
        // Only one category is handled per event, in the order added or moved, removed, content
        // changed. An event with both additions and deletions takes only this branch.
        m_tree.getDisplay().syncExec(new Runnable()
        {
          public void run()
          {
            // both of these updates need to happen in this order on the UI thread
            // update visual labels for changed items. we need to update the item
            // data as this has changed.
            refreshChildren();

            m_changedResources.clear();
            m_changedResources.addAll(fileChanged);
            updateChangedItems(true, null);

            // The first pass consumes the entries it matches, and updateChangedItems then clears
            // the list. So the list is filled again for a second, label-only pass, which leaves
            // the fonts bold. This pass is skipped while updateStarted has recorded operation 12.
            if (m_updateOperation != UPDATE_TO_LATEST) {
				m_changedResources.clear();
				m_changedResources.addAll(fileChanged);
				updateChangedItems(false, null);
			}
          }
        });
      }

      // we have already processed this event
      return;
    }

    // resources have been deleted
    if (filesDeleted.size() > 0)
    {
      // refresh tree items for changes to resources
      if (m_tree != null && !m_tree.isDisposed())
      {
        m_tree.getDisplay().syncExec(new Runnable()
        {
          public void run()
          {
            // clear the list of changed resources
            m_changedResources.clear();
            m_changedResources.addAll(filesDeleted);

            // update visual labels for changed items. we need to update the item
            // data as this has changed.
            updateChangedItems(true, null);
            // Here labels are updated before the tree is rebuilt, the reverse of the add case.
            refreshChildren();
          }
        });
      }

      // we have already processed this event
      return;
    }

    // files other than .svn files have changed
    if (!contentChanged.isEmpty())
    {
      // update visual labels for changed items since this is not an
      // add or delete event.
      m_changedResources.clear();
      m_changedResources.addAll(contentChanged);
      // Content-only changes refresh labels without rebuilding the tree; updateChangedItems
      // switches to the UI thread itself.
      updateChangedItems(false, null);
    }
  }

  /**
   * Remembers the project to be expanded the next time the tree is loaded.
   */
  public void expandProject(IProject project)
  {
    m_projectsToExpand.add(project);
  }

  /**
   * Expands the projects remembered by expandProject.
   */
  private void doExpandProject()
  {
    for (IProject project : m_projectsToExpand)
    {
      /* fill in the server data...and the actual status values */
      VCManagerSVN.updateTeamDir(project.getFile(".project").getParent());

      for (TreeItem projectItem : m_tree.getItems())
      {
        // Projects are matched by the top-level item's text against the project name.
        if (projectItem.getText().equals(project.getName()))
        {
          loadItemChildren(projectItem);
          TreeItem item = projectItem;

          do
          {
            loadItemChildren(item);
            item.setExpanded(true);
            TreeItem[] children = item.getItems();

            // Walking continues while a level has exactly one child, so a project with singly
            // nested folders opens down to the first level offering a choice.
            if (children == null || children.length != 1)
            {
              break;
            }

            item = children[0];
          }
          while (true);
        }
      }
    }

    // Each queued project is expanded once; clearing stops later refreshes from expanding it
    // again.
    m_projectsToExpand.clear();
  }

  /**
   * Builds a HashMap (used for saving expandedState) with the path for each
   * expanded item in the tree.
   * 
   */
  private HashMap<String, Boolean> buildExpandedMap(TreeItem items[])
  {
    HashMap<String, Boolean> expandedState = new HashMap<String, Boolean>();

    for (TreeItem item : items)
    {
      // Only expanded items are stored, but the recursion below also descends into collapsed
      // items. So an expanded item under a collapsed parent is remembered too.
      if (item.getExpanded())
      {
        IVersionControlItem vItem = (IVersionControlItem) item.getData(TREE_ITEM_ITEM);
        StringBuffer sb = new StringBuffer();
        TreeItem parent = item.getParentItem();

        // build up the names of the TreeItems to get the path
        while (parent != null)
        {
          // Keys are the '^'-joined column-0 texts of the ancestors, then '^' and the item's
          // display name. A top-level P gives "^P" and its child src gives "^P^src".
          // restoreExpandedState builds the same shape, so a match needs each ancestor's column-0
          // text to equal its display name; a " (Locked)" suffix breaks matching for that subtree.
          sb.insert(0, TREE_PATH_SEPARATOR+parent.getText(0) + "");
          parent = parent.getParentItem();
        }

        sb.append(TREE_PATH_SEPARATOR);
        // add the complete path to the HashMap
        expandedState.put(sb + vItem.getDisplayName(), item.getExpanded());
      }

      // check sub tree items
      expandedState.putAll(buildExpandedMap(item.getItems()));
    }

    return expandedState;
  }

  /**
   * Restores the expanded states of items in the tree based on the expandedState
   * HashMap.
   */
  private void restoreExpandedState(HashMap<String, Boolean> map, TreeItem[] items)
  {
    restoreExpandedState(map, items, "");
  }

  /**
   * Restores the expanded states of items in the tree based on the expandedState
   * HashMap.
   */
  private void restoreExpandedState(HashMap<String, Boolean> map, TreeItem items[], String path)
  {
    for (TreeItem item : items)
    {
      boolean expanded = false;
      String itemPath =
                        path + TREE_PATH_SEPARATOR
                            + ((IVersionControlItem) item.getData(TREE_ITEM_ITEM)).getDisplayName();

      // get the value from the stored values
      if (map.containsKey(itemPath))
      {
        expanded = map.get(itemPath).booleanValue();
      }

      if (expanded)
      {
        // Run the item expansion routine before setting the items to expanded.
        handleItemExpanded(item);
        // handleItemExpanded loads this item's grandchildren first, so its children have their own
        // items when the recursion restores them. Deeper levels are therefore restored before this
        // item is expanded.
        restoreExpandedState(map, item.getItems(), path + TREE_PATH_SEPARATOR + item.getText(0));
        
        // We need to set some selection (it can be anything) to have the Left key work to move
        // into the expanded items of the tree.
        // If the tree item is selected and a childItem exists then lets set the selection to the
        // first item if present.
        if (item.getItemCount() > 0 && (Core.isLinux() || Core.isMac()))
        {
          m_tree.setSelection(item.getItem(0));
        }
        
      }
      
      // Needs to be called outside of if expanded statement in order to have the right arrow work
      // and make sure to not check if getItemCount = 0
      if (item.getItemCount() > 0)
      {
        // setExpanded only acts on an item with children. Calling it with false on every such item
        // keeps items missing from the map collapsed.
        item.setExpanded(expanded);
      }
      
    }
  }

  /**
   * Used to parse and build the TreeExpandedState string from the current expanded state of the tree
   * 
   * @return string with the description of every expanded state (used to save expandedState)
   */
  private String getTreeExpandedState()
  {
    HashMap<String, Boolean> expandedState = buildExpandedMap(m_tree.getItems());

    // re-create the expandedState string from the HashMap
    StringBuffer sb = new StringBuffer();
    for (String s : expandedState.keySet())
    {
      // Pairs are written as "key=value,", for example "^P=true,^P^src=true,". doRestoreState
      // splits on ',' and then on the first '=' with no escaping, so a name containing ',' or '='
      // is split at that character.
      sb.append(s + "=" + expandedState.get(s) + ",");
    }
    return sb.toString();
  }

  /**
   * Used to find a specific item (i.e. selection) in a specific tree item location (i.e. expanded item)
   * 
   * @param itemData
   * @param items
   * @return TreeItem that exactly matches the itemData
   */
  private TreeItem findItemRecursive(String itemData, TreeItem[] items)
  {
    for (TreeItem item : items)
    {
      if (item.getData(TREE_ITEM_ITEM).toString().equals(itemData))
      {
        return item;
      }
      TreeItem childItem = findItemRecursive(itemData, item.getItems());
      if (childItem != null)
      {
        return childItem;
      }
    }
    return null;
  }

  /**
   * Generates a string for all the selected items
   * 
   * @return inefficient but simple string of all of the paths. ";" separates items and "," separates
   *         paths
   */
  private String getSelectedPaths()
  {
    TreeItem[] items = m_tree.getSelection();
    StringBuffer sb = new StringBuffer();

    for (TreeItem item : items)
    {
      TreeItem curItem = item;
      StringBuffer path = new StringBuffer();

      // Generate the path for each selected item
      do
      {
        // Each selected item becomes its chain of toString values from the top down, each followed
        // by ',', and the chain ends with ';'. Selecting src under P gives "P,src,;".
        path.insert(0, curItem.getData(TREE_ITEM_ITEM).toString() + ",");
        curItem = curItem.getParentItem();
      }
      while (curItem != null);
      sb.append(path + ";");
    }

    return sb.toString();
  }

  /**
   * This will always retrieve the Server information. This means that everything will be redrawn
   */
  protected void refreshChildren()
  {
    if (m_tree.isDisposed())
    {
      return;
    }

    // Since this is a full refresh, reset all of our project values
    m_projectStatus.clear();
    // We only show status for projects under version control so use this to populate map
    IProject[] fProjects = VCManagerSVN.getManager().getProjectList();
    for (IProject lProject : fProjects)
      m_projectStatus.put(lProject, UP_TO_DATE);

    TreeItem[] items = m_tree.getSelection();
    ArrayList<ArrayList<String>> selectedPaths = new ArrayList<ArrayList<String>>();

    for (TreeItem item : items)
    {
      ArrayList<String> path = new ArrayList<String>();
      TreeItem curItem = item;

      // Generate the path for each selected item
      do
      {
        // Each path holds item toString values from the top level down, so it can be matched again
        // after the tree is rebuilt.
        path.add(0, curItem.getData(TREE_ITEM_ITEM).toString());
        curItem = curItem.getParentItem();
      }
      while (curItem != null);
      selectedPaths.add(path);
    }

    // remember current expand state
    HashMap<String, Boolean> expandedState = buildExpandedMap(m_tree.getItems());
    String topItem = null;
    try
    {
      // The top item is kept to restore the scroll position. With no top item the catch leaves
      // topItem null, and findItemRecursive then finds nothing.
      topItem = m_tree.getTopItem().getData(TREE_ITEM_ITEM).toString();
    }
    catch (Exception e)
    {
      // nothing to do, there might not be a top item so just continue
    }

    // Selection paths, expanded state and top item were captured above because removeAll disposes
    // every TreeItem. Expansion is restored before the selection so that deeper selected items
    // exist again when restoreSelection walks down to them.
    m_tree.removeAll();

    // load data into tree
    loadRootTreeData(m_tree);

    // restore expanded state
    restoreExpandedState(expandedState, m_tree.getItems());

    // restore selection
    restoreSelection(selectedPaths);

    // expand projects after the tree is updated
    doExpandProject();

    // null when the old top item is gone, leaving the scroll position as the reload left it.
    TreeItem newTopItem = findItemRecursive(topItem, m_tree.getItems());
    if (newTopItem != null)
    {
      m_tree.setTopItem(newTopItem);
    }

    // Lets update the status for the items that have been updated.
    updateStatus();
  }

  private void restoreSelection(ArrayList<ArrayList<String>> selectedPaths)
  {
    if (selectedPaths == null)
    {
      return;
    }
    ArrayList<TreeItem> newSelection = new ArrayList<TreeItem>();
    for (ArrayList<String> path : selectedPaths)
    {
      Iterator<String> iter = path.iterator();
      TreeItem tItem = null;
      while (iter.hasNext())
      {
        String vItem = iter.next();
        // The first element is looked up among the top-level items and each later one among the
        // previous match's children. A path whose first element is gone is dropped.
        if (tItem == null)
        {
          // Let's examine the top level
          int index = findItem(vItem, m_tree.getItems());
          if (index != -1)
          {
            tItem = m_tree.getItem(index);
          }
          else
          {
            break;
          }
        }
        else
        {
          int index = findItem(vItem, tItem.getItems());
          if (index != -1)
          {
            tItem = tItem.getItem(index);
          }
          else
          {
            // the path no longer exists so nothing is selected for it
            tItem = null;
            break;
          }
        }
      }
      // figure out which item is actually selected
      if (tItem != null)
      {
        newSelection.add(tItem);
      }
    }
    // Paths that no longer resolve are left out; an empty list clears the selection.
    m_tree.setSelection(newSelection.toArray(new TreeItem[newSelection.size()]));
  }

  private int findItem(String vItem, TreeItem[] tItems)
  {
    for (int i = 0; i < tItems.length; i++)
    {
      if (vItem.equals(tItems[i].getData(TREE_ITEM_ITEM).toString()))
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Projects found deleted, mapped to -1 until the user answers, then to the
   * DeletedProjectPromptDialog result.
   */
  private HashMap<IProject, Integer> m_deletedProjects      = new HashMap<IProject, Integer>();
  private ServersRefreshAction       m_serverRefreshAction;
  private static final String        TREE_ITEM_ITEM         = "VC_TREE_ITEM_ITEM";
  /**
   * Project whose prompt is currently showing, so it is not prompted again meanwhile.
   */
  private IProject                   m_currentDeletedProject;
  /**
   * Event codes passed to notifyListeners.
   */
  private static final int           EXPAND                 = 0;
  private static final int           COLLAPSE               = 1;
  private static final int           SELECT                 = 2;
  private static final int           DOUBLE                 = 3;
  private static final String        VC_VIEW_STATE          = "VCViewState";
  private static final String        SELECTED_PATH_KEY      = "SELECTED_PATH_KEY";
  private static final String        EXPANDED_PATH_KEY      = "EXPANDED_PATH_KEY";
  private static final String        COLUMN_KEY             = "COLUMN_KEY";
  /**
   * File holding selection, expansion and column widths.
   */
  private static final String        VC_VIEW_STATE_FILE     = "VCViewState.xml";

  /**
   * Refreshes the tree labels based on updating the data (i.e. for checkins) or the (random svn activity)
   * <parameter> param: updateData
   * True: Data changes (for use with checkins)
   * False: Label changes only (SVN project activity, images only)
   * </parameter>
   */
  protected void refreshLabels(boolean threadUpdate, boolean updateData, TreeItem[] parentItems)
  {
    if (!m_tree.isDisposed())
    {
      // Without explicit parents, only top-level items whose project matches a changed resource
      // are refreshed. If none match, updateItemLabels gets an empty array and falls back to all
      // top-level items.
      if (parentItems == null)
      {
        // We are looking at the top level items and need to handle
        // them differently.
        List<TreeItem> tItems = new ArrayList<TreeItem>();

        for (TreeItem tItem : m_tree.getItems())
        {
          IVersionControlItem rootItem = (IVersionControlItem) tItem.getData(TREE_ITEM_ITEM);
          for (IResource rootResource : rootItem.getResources())
          {
            for (IResource resource : m_changedResources)
            {
              // A failure while comparing projects, such as a resource without a project, only
              // skips that pair.
              try
              {
                if (rootResource.getProject().equals(resource.getProject()))
                {
                  if (!tItems.contains(tItem))
                  {
                    tItems.add(tItem);
                  }
                }
              }
              catch (Exception e)
              {

              }
            }
          }
        }

        updateItemLabels(tItems.toArray(new TreeItem[tItems.size()]), threadUpdate, updateData);
      }
      else
      {
        updateItemLabels(parentItems, threadUpdate, updateData);
      }

      updateStatus();

      // Projects marked as deleted during the label update are handled only after every label has
      // been refreshed.
      if (m_deletedProjects.size() > 0)
      {
        // The keys are copied first because handleProjectDelete puts into and removes from
        // m_deletedProjects during this loop.
        IProject[] projects = new IProject[m_deletedProjects.keySet().size()];
        m_deletedProjects.keySet().toArray(projects);
        for (IProject project : projects)
        {
          handleProjectDelete(project);
        }

        ArrayList<IProject> projectsToUnversion = new ArrayList<IProject>();
        ArrayList<IProject> projectsToDelete = new ArrayList<IProject>();
        for (IProject project : m_deletedProjects.keySet())
        {
          // Entries with any other value, such as the -1 placeholder, go into neither list and are
          // dropped by the clear below.
          if (m_deletedProjects.get(project).equals(DeletedProjectPromptDialog.KEEP_LOCAL))
          {
            projectsToUnversion.add(project);
          }
          else if (m_deletedProjects.get(project).equals(DeletedProjectPromptDialog.DELETE_LOCAL))
          {
            projectsToDelete.add(project);
          }
        }
        m_deletedProjects.clear();

        // Unversioning and local deletion run only after the map is cleared; afterwards the
        // project roots and the manager are refreshed.
        VCManagerSVN.unversion(projectsToUnversion.toArray(new IProject[projectsToUnversion.size()]));
        VCManagerSVN.deleteLocalProject(projectsToDelete.toArray(new IProject[projectsToDelete.size()]));
        VCManagerSVN.getManager().refreshProjectRoots();
        VCManagerSVN.refresh();
      }
    }
  }

  /**
   * Selects the tree item showing the given item.
   */
  public void selectItem(IVersionControlItem vItem)
  {
    TreeItem tItem = getTreeItem(vItem, m_tree.getItems());

    if (tItem != null)
    {
      TreeItem[] items = new TreeItem[1];
      items[0] = tItem;
      m_tree.setSelection(items);
      m_tree.showSelection();
    }
  }

  /**
   * Recursively finds the desired item in the Tree.
   */
  private TreeItem getTreeItem(IVersionControlItem vItem, TreeItem[] items)
  {
    // Matching is by identity, not equals, so only the exact instance stored in the tree is found.
    for (TreeItem tItem : items)
    {
      // Do they contain the same object?
      if (tItem.getData(TREE_ITEM_ITEM) == vItem)
      {
        return tItem;
      }
    }

    // Unloaded levels are loaded on demand, so searching for an absent item can load the whole
    // tree.
    for (TreeItem parentItem : items)
    {
      // Make sure our parent item has children
      if (parentItem.getItemCount() == 0)
      {
        loadItemChildren(parentItem);
      }

      TreeItem tItem = getTreeItem(vItem, parentItem.getItems());

      // Did we find it?
      if (tItem != null)
      {
        return tItem;
      }
    }

    return null;
  }

  /**
   * Create the SVN version control TreeViewer - including all widgets, listeners and others
   */
  public void createPartControl(Composite parent)
  {
    // Create a listener for notifications
    ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_BUILD);

    // Order matters in this method. The status thread must exist before loadRootTreeData, because
    // loading children calls into m_statusThread. m_expandedState, m_selectedPaths and m_colWidths
    // were already filled by init through doRestoreState, so they can be applied once the tree
    // exists.
    getSite().getPage().addPartListener(m_partListener);

    // Create the data provider
    m_contentProvider = new VersionControlViewContentProvider();

    // Create the tree itself
    m_tree = createTree(parent);

    // Make sure the client adapter is initialized
    VCManagerSVN.getClientAdapter();

    // Start the update thread
    startUpdateThread();

    // Create and populate the root tree data.
    loadRootTreeData(m_tree);
    // Restore our expanded states
    if (m_expandedState != null && !m_expandedState.isEmpty())
    {
      restoreExpandedState(m_expandedState, m_tree.getItems());
    }

    restoreSelection(m_selectedPaths);

    // Expand projects on startup
    doExpandProject();

    // Make ourself known to the outside world
    m_tree.addSelectionListener(new SelectionListener()
    {
      public void widgetSelected(SelectionEvent e)
      {
        // A selection has been made.
        handleSelectEvent(e);
      }

      public void widgetDefaultSelected(SelectionEvent e)
      {
        // A selection has been made.
        handleSelectEvent(e);
      }

      private void handleSelectEvent(SelectionEvent e)
      {
        // Tell the world about our change.
        for (TreeItem item : ((Tree) e.widget).getSelection())
        {
          notifyListeners((IVersionControlItem) item.getData(TREE_ITEM_ITEM), SELECT);
        }
      }
    });

    Listener listener = new Listener()
    {
      public void handleEvent(Event event)
      {
        IVersionControlItem item =
            (IVersionControlItem) ((TreeItem) event.item).getData(TREE_ITEM_ITEM);

        // What type of event is it?
        if (event.type == SWT.Expand)
        {
          notifyListeners(item, EXPAND);
        }
        else if (event.type == SWT.Collapse)
        {
          notifyListeners(item, COLLAPSE);
        }
      }
    };

    // Add the listeners so that we can help manage tree events
    m_tree.addListener(SWT.Expand, listener);
    m_tree.addListener(SWT.Collapse, listener);

    m_tree.addMouseListener(new MouseListener()
    {
      public void mouseDoubleClick(MouseEvent e)
      {
        for (TreeItem tItem : m_tree.getSelection())
        {
          IVersionControlItem vItem = (IVersionControlItem) tItem.getData(TREE_ITEM_ITEM);
          notifyListeners(vItem, DOUBLE);
        }
      }

      public void mouseDown(MouseEvent e)
      {
      }

      public void mouseUp(MouseEvent e)
      {
      }
    });

    m_tree.addMouseTrackListener(new MouseTrackAdapter()
    {
      public void mouseHover(MouseEvent e)
      {
        updateTooltipText(e);
      }
    });

    // Create the right click menu option selections
    m_tree.setMenu(createPopup());

    // Add a dispose listener so we can remove the listeners
    // that have been added on this tree.
    m_tree.addDisposeListener(new DisposeListener()
    {
      public void widgetDisposed(DisposeEvent e)
      {
        removeTreeListeners();
      }
    });

    // Grab the action bars.
    IActionBars bars = getViewSite().getActionBars();

    // Grab the title bar.
    IToolBarManager manager = bars.getToolBarManager();

    // add the FilterAction to the toolbar
    manager.add(new ViewFilterAction(this));

    // ViewRefreshAction is enable and disable by this class.
    m_viewRefreshAction = new ViewRefreshAction(this);
    manager.add(m_viewRefreshAction);

    // Create and enable the expand button
    manager.add(new ViewExpandAction(this));

    // Create and enable the collapse button
    manager.add(new ViewCollapseAction(this));

    /*
     * listen for the server realms change for reconnection
     */
    SVNUtils.addRealmPropertyChangeListener(m_propChangeListener =
        new IPropertyChangeListener()
    {

      @Override
      public void propertyChange(PropertyChangeEvent event)
      {
        // The reconnect button is added on the first realm change only; later changes just enable
        // it again.
        if (m_serverRefreshAction == null)
        {
          m_serverRefreshAction = new ServersRefreshAction(VersionControlView.this);

          // Grab the action bars.
          IActionBars bars2 = getViewSite().getActionBars();

          // Grab the title bar.
          IToolBarManager manager2 = bars2.getToolBarManager();

          // Add the server refresh button
          manager2.add(m_serverRefreshAction);
          manager2.update(true);
        }
        else
        {
          m_serverRefreshAction.setEnabled(true);
        }
      }
    });

    // Since this is a full resource change refresh, reset all of our project values
    m_projectStatus.clear();
    // We only show status for projects under version control so use this to populate map
    IProject[] fProjects = VCManagerSVN.getManager().getProjectList();
    for (IProject lProject : fProjects)
      m_projectStatus.put(lProject, UP_TO_DATE);

    // Lets update the status for the items that have been updated.
    updateStatus();
  }

  /**
   * Clear the cancelled realms so the servers can be contacted again
   */
  protected void doServerReconnect()
  {
    SVNUtils.clearCancelledRealms();
    // Assumes a realm change has already created m_serverRefreshAction.
    m_serverRefreshAction.setEnabled(false);
  }

  /**
   * Handles creation of the tree widget.
   */
  private Tree createTree(Composite parent)
  {
    // SWT.MULTI allows several selected items, though most menu actions use only the first.
    Tree tree = new Tree(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
    tree.setHeaderVisible(true);

    TreeColumn column = new TreeColumn(tree, SWT.LEFT);
    column.setText(ViewMessages.object);
    // Widths come from m_colWidths, which doRestoreState may have replaced with saved values.
    column.setWidth(m_colWidths[0]);

    column = new TreeColumn(tree, SWT.LEFT);
    column.setText(ViewMessages.col_status);
    column.setWidth(m_colWidths[1]);

    column = new TreeColumn(tree, SWT.LEFT);
    column.setText(ViewMessages.date);
    column.setWidth(m_colWidths[2]);

    column = new TreeColumn(tree, SWT.LEFT);
    column.setText(ViewMessages.user);
    column.setWidth(m_colWidths[3]);

    tree.addListener(SWT.Expand, new Listener()
    {
      public void handleEvent(Event event)
      {
        // Lets check and see if any projects need updating.
        handleItemExpanded((TreeItem) event.item);
        if(((TreeItem) event.item).getText().equalsIgnoreCase(VC_ITEM_MODELER_WS))
        {
        	handleItemExpanded((TreeItem) event.item);
        }
      }
    });
    return tree;
  }

  /**
   * When an item in the tree has been expanded, load the children of its children.
   */
  private void handleItemExpanded(TreeItem parentItem)
  {
    // Loading one level ahead gives each visible child its own items, so expand arrows appear only
    // where children exist.
    for (TreeItem item : parentItem.getItems())
    {
      loadItemChildren(item);
    }
  }

  /**
   * Returns the first layer of items.
   */
  public IVersionControlItem[] getRootItems()
  {
    return m_contentProvider.getChildren(VersionControlViewContentProvider.ROOT_ITEM);
  }

  /**
   * Takes a list of items to be filtered out of the View. Assumes that each IVersionControlItem
   * has a valid getResources() array.
   */
  public void setFilters(IVersionControlItem[] items)
  {
    // The same array instance counts as unchanged and causes no refresh.
    if (items == m_filteredItems)
    {
      return;
    }

    m_filteredItems = items;
    refresh();
  }

  /**
   * Returns the list of filtered items.
   */
  public IVersionControlItem[] getFilters()
  {
    return m_filteredItems;
  }

  /**
   * Determines if a specific item should be filtered out the Tree.
   */
  private boolean isFiltered(IVersionControlItem item)
  {
    for (IVersionControlItem filter : m_filteredItems)
    {
      // Only the first resource of each side is compared, so every filter and every item must have
      // at least one resource.
      if (filter.getResources()[0].equals(item.getResources()[0]))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Fills in all of the root items into the starting space.
   */
  private void loadRootTreeData(Tree tree)
  {
    IVersionControlItem[] items = m_contentProvider.getChildren(VersionControlViewContentProvider.ROOT_ITEM);

    for (IVersionControlItem vItem : items)
    {
      // Filtered items get no TreeItem at all; only top-level items are filtered.
      if (!isFiltered(vItem))
      {
        TreeItem tItem = new TreeItem(tree, SWT.NONE);
        updateTreeItem(tItem, vItem);
        // Every top-level item gets its children at once, so each shows an expand arrow when it
        // has children.
        loadItemChildren(tItem);
      }
    }
  }

  /**
   * Updates all of the children's labels and fonts recursively.
   */
  private void updateItemLabels(TreeItem[] items, boolean threadUpdate, boolean updateData)
  {
    // A null or empty array means all top-level items.
    if (items == null || items.length == 0)
    {
      items = m_tree.getItems();
    }

    for (TreeItem item : items)
    {
      // Stops at the first disposed item, leaving the rest of this level as it is.
      if (item.isDisposed())
      {
        return;
      }

      IVersionControlItem vItem = (IVersionControlItem) item.getData(TREE_ITEM_ITEM);

      updateTreeItem(item, vItem, true, threadUpdate, updateData);

      if (item.getItemCount() > 0)
      {
        updateItemLabels(item.getItems(), threadUpdate, updateData);
      }
    }
  }

  /**
   * Handles the loading of the item's children into the appropriate location.
   */
  private void loadItemChildren(TreeItem parentItem)
  {
    if (parentItem.isDisposed())
    {
      return;
    }

    // The wait cursor is reset in the finally block, on the early returns as well.
    Core.getActiveShell().setCursor(CoreCursors.Wait);

    try
    {
      IVersionControlItem parentVCItem = (IVersionControlItem) parentItem.getData(TREE_ITEM_ITEM);

      // This code is here to verify that we updating the expand item.
      m_statusThread.doGetLocalData(parentVCItem);
      m_statusThread.doGetServerData(parentVCItem, new TreeItem[] {parentItem}, false);

      // The local and server data above are refreshed on every call, but child TreeItems are
      // created only on the first load.
      if (parentItem.getItemCount() > 0)
      {
        // Stop the sequence here becuase we have already been expanded
        return;
      }

      if (!m_contentProvider.hasChildren(parentItem.getData(TREE_ITEM_ITEM)))
      {
        Core.getActiveShell().setCursor(CoreCursors.Arrow);

        return;
      }

      // By making it here we have expanded the tree item for the first time.
      for (IVersionControlItem vItem : m_contentProvider.getChildren(parentVCItem))
      {
        TreeItem tItem = new TreeItem(parentItem, SWT.NONE);
        updateTreeItem(tItem, vItem);
      }
    }
    catch (Exception e)
    {
      SVNUtils.logError(e);
      e.printStackTrace();
    }
    finally
    {
      Core.getActiveShell().setCursor(CoreCursors.Arrow);
    }
  }

  /**
   * Returns the image for an item; the base image is currently used undecorated.
   */
  private Image createImage(Display display, Image baseImage, ItemDataStruct struct)
  {
    return baseImage;
  }

  /**
   * Retrieves a bold instance for use with changed values.
   */
  private Font getBoldFont(TreeItem item)
  {
    // Both fonts are derived from the first item asked for and then shared by every item of this
    // view.
    if (m_boldFont == null)
    {
      m_boldFont = getFont(item, SWT.BOLD);
    }

    return m_boldFont;
  }

  /**
   * Retrieves a normal instance for use with unchanged values.
   */
  private Font getNormalFont(TreeItem item)
  {
    if (m_normalFont == null)
    {
      m_normalFont = getFont(item, SWT.NORMAL);
    }

    return m_normalFont;
  }

  /**
   * Recursively change the labels: 1) below the root or 2) where Font is null or 3) up to
   * top of tree
   */
  private void updateParentLabel(TreeItem item, Font font, Integer status)
  {
    TreeItem parent = item.getParentItem();

    if (parent == null)
    {
      return;
    }

    IVersionControlItem vItem = (IVersionControlItem) parent.getData(TREE_ITEM_ITEM);

    if (font == null)
    {
      // A null font means the change marks every ancestor bold.
      font = getBoldFont(item);
    }

    // Update our Project status value if necessary
    if (VCUtils.isProjectItem(vItem))
    {
      Integer currentStatus = m_projectStatus.get(VCUtils.getProject(vItem));

      // During a pass a project's status only rises along UP_TO_DATE < OUT_OF_DATE < CONFLICTS.
      // One conflicted file therefore keeps the project conflicted even when later siblings are up
      // to date.
      if (currentStatus == null || status > currentStatus)
      {
        m_projectStatus.put(VCUtils.getProject(vItem), status);
      }
    }

    // Bold children change parent labels
    if (font.getFontData()[0].getStyle() > parent.getFont().getFontData()[0].getStyle())
    {
      // SWT.BOLD is greater than SWT.NORMAL, so this only ever turns a parent bold. The normal
      // font passed up by an unchanged child never un-bolds a parent.
      parent.setFont(0, font);
    }

    // Recursion ends at a top-level item, whose getParentItem is null.
    updateParentLabel(parent, font, status);
  }

  /**
   * Retrieves a Font instance based on the passed Font Style.
   */
  private Font getFont(TreeItem item, int style)
  {
    FontData[] datas = item.getFont().getFontData();

    for (FontData data : datas)
    {
      data.setStyle(style);
    }

    // Allocates a new Font on each call; getBoldFont and getNormalFont cache the result.
    return new Font(item.getFont().getDevice(), datas);
  }

  /**
   * Retrieves the item data structure from the internal cache.
   */
  private ItemDataStruct getStruct(IVersionControlItem item)
  {
    ItemDataStruct struct = null;

    if (m_statusThread != null)
    {
      struct = m_statusThread.getData(item);
    }

    return struct;
  }

  /**
   * Calls out for new struct data, if necessary, and updates the cache.
   */
  private ItemDataStruct getUpdatedStruct(IVersionControlItem item, boolean updateData)
  {
    // With updateData the status thread's cache is refreshed first and its new entry returned;
    // that entry may be null.
    if (m_statusThread != null && updateData)
    {
      // We need to update the data caches for our items.
      m_statusThread.updateDataCache(item);

      return m_statusThread.getData(item);
    }

    ItemDataStruct serverStruct = getStruct(item);
    ItemDataStruct updatedStruct = StatusThread.createOrUpdateStruct(item, null);

    if (serverStruct == null)
    {
      return updatedStruct;
    }

    // The cached status goes through clearLocalStatus and is then OR-ed with the status of a
    // freshly created struct. The cached struct itself is modified and returned.
    serverStruct.m_status = StatusThread.clearLocalStatus(serverStruct.m_status);
    serverStruct.m_status |= updatedStruct.m_status;

    return serverStruct;
  }

  /**
   * Updates all of the View properties on the provided TreeItem based on the ItemDataStruct provided.
   */
  private void updateTreeItem(TreeItem tItem, IVersionControlItem vItem)
  {
    updateTreeItem(tItem, vItem, false, false, false);
  }

  /**
   * If project has Status of Delete and we have not recorded it then add to our list for
   * additional processing.
   * 
   * @return True if project was deleted false if it is just missing/gone.
   */
  private boolean isProjectDeleted(IVersionControlItem item, ItemDataStruct struct)
  {
    // On first sighting the project is recorded with -1 as an unanswered placeholder.
    // handleProjectDelete later replaces it with the dialog result, and refreshLabels acts on that
    // result.
    if ((struct.m_status & ItemDataStruct.DELETED_FROM_SERVER) != 0 && VCUtils.isProjectItem(item))
    {
      // Has this already been processed
      if (!m_deletedProjects.containsKey(VCUtils.getProject(item)))
      {
        // Project is being deleted but this has not yet been processed
        m_deletedProjects.put(VCUtils.getProject(item), new Integer(-1));
      }

      return true;
    }

    return false;
  }

  /**
   * Ask user what to do in case project was deleted from Server
   */
  private void handleProjectDelete(IProject project)
  {
    // Are we already prompting?
    if (project == m_currentDeletedProject)
    {
      return;
    }

    m_currentDeletedProject = project;

    // Create the dialog and display
    DeletedProjectPromptDialog dialog =
        new DeletedProjectPromptDialog(m_tree.getShell(), project.getName());
    dialog.open();

    // Did the user ask for a restore
    if (dialog.getResult().equals(DeletedProjectPromptDialog.RESTORE))
    {
      if (!VCManagerSVN.restore(m_tree.getShell(), project))
      {
        // restore failed so lets re-prompt
        handleProjectDelete(project);
      }
      else
      {
        // The deleted local project has been restored - we need to remove from delList
        m_deletedProjects.remove(project);
      }
    }
    else
    {
      // Do later during refreshLabels updateStatus()
      m_deletedProjects.put(project, dialog.getResult());
    }
  }

  /**
   * Manage the Data structure and store the key
   * 
   * @param tItem
   * @param vItem
   * @param onlyChanges true to update the item only if one of its resources has changed
   * @param threadUpdate true to use the cached data as it is
   * @param updateData true to force our cache data updates (used after checkins)
   */
  private void updateTreeItem(TreeItem tItem, IVersionControlItem vItem, boolean onlyChanges,
      boolean threadUpdate, boolean updateData)
  {
    if (tItem.isDisposed())
    {
      return;
    }

    ItemDataStruct struct = getStruct(vItem);
    boolean foundAsParent = false;
    boolean foundOne = false;

    // Presume we should update the labels only
    if (onlyChanges)
    {
      /* Check to see if this item is out of date regardless */
      for (IResource r : vItem.getResources())
      {
        // remove both tests for a match and consumes it, so a changed resource marks at most one
        // item directly. A foundAsParent set by an earlier resource of this item ends the scan on
        // the next pass.
        if((foundOne = m_changedResources.remove(r)) || foundAsParent)
        {
          break;
        }
        
        for(IResource changedResource : m_changedResources)
        {
          if(changedResource == null || !changedResource.getProject().equals(r.getProject()))
          {
            continue;
          }
          // An item also counts as changed when one of its resources is a path prefix of a changed
          // resource in the same project. For example, folder /P/src matches a change to
          // /P/src/a.xml, so the change shows on its ancestors as well.
          if (r.getFullPath().isPrefixOf(changedResource.getFullPath()))
          {
            foundAsParent = true;
            break;
          }
          else if ((VC_ITEM_IDENTITY_MANAGER.equalsIgnoreCase(vItem.getDisplayName())
                    && VCUtils.getParent(vItem) instanceof ProjectItem)
                   || (VC_ITEM_MODELER_WS.equalsIgnoreCase(vItem.getDisplayName())
                       && VC_ITEM_IDENTITY_MANAGER.equalsIgnoreCase(VCUtils.getParent(vItem).getDisplayName())
                       && !VC_ITEM_MODELER_DIAGRAM_EXT.equalsIgnoreCase(changedResource.getFileExtension())))
          {
            // The identity manager item directly under a project, and the modeler workspace item
            // under the identity manager, match by project name, ignoring case, instead of by
            // path. A changed resource with the ModelerNodes_ extension does not count for the
            // modeler workspace item.
            String vItemPjtName = VCUtils.getProject(VCUtils.getRepresentativeResource(vItem)).getName();
            String chResPjtName = VCUtils.getProject(changedResource).getName();
            // The change may belong to a different project, so compare the project names.
            if (vItemPjtName.equalsIgnoreCase(chResPjtName))
            {
              foundAsParent = true;
              break;
            }
          }
        }
      }

      if (!foundOne && !foundAsParent)
      {
        return;
      }

      if (threadUpdate)
      {
        struct = getStruct(vItem);
      }
      else
      {
        // Force out retrieval of the new struct
        struct = getUpdatedStruct(vItem, updateData);
      }
    }

    // Set our data
    tItem.setData(TREE_ITEM_ITEM, vItem);

    // Set our base resource image (without any States)
    tItem.setImage(0, vItem.getIcon());

    // Should we set the Bold or Normal font
    if (onlyChanges && !updateData)
    {
      // Bold
      tItem.setFont(getBoldFont(tItem));
    }
    else
    {
      // Normal font
      tItem.setFont(getNormalFont(tItem));
    }

    // One entry per column created in createTree: name, status, date, user. The status column
    // carries only an image, so its text stays empty.
    String s[] = new String[4];
    s[0] = vItem.getDisplayName();
    s[1] = "";

    // Does it even contain any important data?
    if (struct == null)
    {
      // Blank label
      s[1] = "";
      s[2] = "";
      s[3] = "";

      // We have set all of our values
      tItem.setText(s);

      // We are done here.
      return;
    }

    // With the status zeroed, the item passes through the plain branches below, so no deleted
    // decoration or out-of-date marking reaches its parents.
    if (isProjectDeleted(vItem, struct))
    {
      // Forces the Project Decoration to not be applied
      struct.m_status = ItemDataStruct.NO_STATUS;
    }

    // Do not proceed if tItem is disposed
    if (tItem.isDisposed())
    {
      return;
    }

    // The branches below are a priority order: only the first matching test applies. Combinations
    // such as 0x400 with 0x20, or 8 with 0x20, must come before the single-bit tests.
    // getDisplayableStatus uses a similar order for the tooltip text.
    Image[] images = new Image[4];

    // Set the base icon accordingly
    images[0] = createImage(tItem.getDisplay(), vItem.getIcon(), struct);

    // Use the struct data to determine the status
    if ((struct.m_status & ItemDataStruct.DELETED_FROM_SERVER) != 0 && 
            (struct.m_status & ItemDataStruct.LOCAL_MODIFICATIONS) != 0)
    {
      // Text is needed for icon alignment
      s[0] = vItem.getDisplayName();

      // Set the tree and icon images
      updateParentLabel(tItem, null, OUT_OF_DATE);
      images[1] = CoreImages.getImage("icons/version_control/del_server_local_mod.png");

    }
    else if ((struct.m_status & ItemDataStruct.DELETED_FROM_SERVER) != 0)
    {
      // Text is needed for icon alignment
      s[0] = vItem.getDisplayName();

      // Set the tree and icon images
      updateParentLabel(tItem, null, OUT_OF_DATE);
      images[1] = CoreImages.getImage("icons/version_control/deleted_from_server_12.png");
    }
    else if (VCManagerSVN.getManager().isFromHistory(vItem))
    {
      // Text is needed for icon alignment
      s[0] = vItem.getDisplayName();

      // Set the icon image
      images[1] = CoreImages.getImage("icons/version_control/history_state_12.png");
    }
    else if ((struct.m_status & ItemDataStruct.UPDATES_AVAILABLE) != 0 &&
             (struct.m_status & ItemDataStruct.LOCAL_MODIFICATIONS) != 0)
    {
      // Text is needed for icon alignment
      s[0] = vItem.getDisplayName();

      // Set the tree and icon images
      images[1] = CoreImages.getImage("icons/version_control/file_added_conflict_12.png");
      updateParentLabel(tItem, null, CONFLICTS);
    }
    else if ((struct.m_status & ItemDataStruct.CONFLICTED) != 0)
    {
      // Text is needed for icon alignment
      s[0] = vItem.getDisplayName();

      // update parent to reflect conflicts
      updateParentLabel(tItem, null, CONFLICTS);
    }
    else if ((struct.m_status & ItemDataStruct.FILE_ADDED_CONFLICT) != 0)
    {
      // Text is needed for icon alignment
      s[0] = vItem.getDisplayName();

      // update parent to reflect conflicts
      updateParentLabel(tItem, null, CONFLICTS);
    }
    else if ((struct.m_status & ItemDataStruct.UPDATES_WITH_MERGE) != 0)
    {
      // Text is needed for icon alignment
      s[0] = vItem.getDisplayName();

      // Set the tree and icon images
      images[1] = CoreImages.getImage("icons/version_control/file_added_conflict_12.png");
      updateParentLabel(tItem, null, CONFLICTS);
    }
    // Locked element
    else if ((struct.m_status & ItemDataStruct.LOCKED) != 0)
    {
      // Text is needed for icon alignment
      s[0] = vItem.getDisplayName() + " (Locked)";

    }
    else if ((struct.m_status & ItemDataStruct.FILE_ADDED) != 0)
    {
      // Text is needed for icon alignment
      s[0] = vItem.getDisplayName();

      // Set the icon image
      images[1] = CoreImages.getImage("icons/version_control/new_resource_updates_avail_12.png");

      // Set the parent items icon image
      updateParentLabel(tItem, null, OUT_OF_DATE);
    }
    // Base element server updates found
    else if ((struct.m_status & ItemDataStruct.UPDATES_AVAILABLE) != 0 ||
             (struct.m_status & ItemDataStruct.NEW_RESOURCE_UPDATES_AVAILABLE) != 0)
    {
      // Text is needed for icon alignment
      s[0] = vItem.getDisplayName();

      // Set the icon image
      images[1] = CoreImages.getImage("icons/version_control/updates_available_v2_12.png");

      // Set the parent items icon image
      updateParentLabel(tItem, null, OUT_OF_DATE);
    }
    // Base element local modifications found
    else if ((struct.m_status & ItemDataStruct.LOCAL_MODIFICATIONS) != 0)
    {
      // Text is needed for icon alignment
      s[0] = vItem.getDisplayName();

      // Set the icon image
      images[1] = CoreImages.getImage("icons/version_control/local_modification_12.png");
    }
    // Unversioned element
    else if ((struct.m_status & ItemDataStruct.NOT_VERSIONED) != 0 )
    {
      // Text is needed for icon alignment
      s[0] = vItem.getDisplayName();

      // Set the icon image
      images[1] = CoreImages.getImage("icons/version_control/not_versioned_12.png");
    }
    // Is a child of a conflict or out of date
    else if (foundAsParent && !updateData)
    {
      // Text is needed for icon alignment
      s[0] = vItem.getDisplayName();

      // Make sure the parent is downmarked as OUT_OF_DATE
      updateParentLabel(tItem, null, OUT_OF_DATE);
    }
    else
    {
      // Text is needed for icon alignment
      s[0] = vItem.getDisplayName();

      // Make sure our parent has a normal font
      updateParentLabel(tItem, getNormalFont(tItem), UP_TO_DATE);
    }

    // images[0] is the base icon and images[1] the status icon, if any; the date and user columns
    // get no image.
    tItem.setImage(images);

    // Date is available and item is not unversioned
    if (struct.m_date != null && (struct.m_status & ItemDataStruct.NOT_VERSIONED) == 0)
    {
      // The date is left blank when bit 2 is set, the same bit that selects the not-versioned icon
      // above.
      s[2] = DateFormat.getInstance().format(struct.m_date);
    }
    else
    {
      s[2] = "";
    }

    s[3] = struct.m_user;

    // We have set all of our values
    tItem.setText(s);
  }

  /**
   * Updates the status of the view. None, Up To Date, Out Of Date or Conflicts.
   */
  private void updateStatus()
  {
    IVersionControlWindowContrib contrib =
        VCManagerSVN.getManager().getVersionControlWindowContribution();

    // If there is no contribution, do not try and make this
    if (contrib != null)
    {
      // Were there any projects even found
      if (m_projectStatus.size() == 0)
      {
        // -1 with an empty message tells the contribution there is no project to report.
        contrib.updateStatus(IVersionControlWindowContrib.NO_VERSION_CONTROL, "");

        return;
      }

      // We had some projects so lets walk through them and to build the message
      StringBuffer message = new StringBuffer();
      message.append(ViewMessages.status_title);
      // -1 remains only when every mapped project is skipped as not under version control; the
      // message then holds just the title.
      int status = IVersionControlWindowContrib.NO_VERSION_CONTROL;

      for (IProject project : m_projectStatus.keySet())
      {
        // only consider projects under version control
        if (!VCManagerSVN.isUnderVersionControl(project))
        {
          continue;
        }
        SVNClientException e = m_statusThread.getException(project);

        if (e != null)
        {
          // Expects the exception's cause to be a javahl ClientException; its APR error code picks
          // the message.
          if(((ClientException)e.getCause()).getAprError() == 210003) {
            // Server refused connection
            File file = VCUtils.getFile((IResource)project.getFile(".project").getParent());
            try
            {
              SVNUrl url = VCManagerSVN.getClientAdapter().getSingleStatus(file).getUrl();
              message.append("\n" + NLS.bind(ViewMessages.status_srv_refused, 
                                 project.getName(), url.getHost()));
            }
            catch (SVNClientException e2)
            {
              SVNUtils.logError(e2);
              message.append("\n" + NLS.bind(ViewMessages.status_srverr, project.getName()));
            }
          } 
          else if(((ClientException)e.getCause()).getAprError() == 200015)
          {
            // Realm has been cancelled
            message.append("\n" + 
                           NLS.bind(ViewMessages.status_srv_cancel, project.getName()));
          }
          else
          {
            // Server error
            message.append("\n" + NLS.bind(ViewMessages.status_srverr, project.getName()));
          }
          // 3 is above every project value, so once any project reports an exception the overall
          // status stays 3.
          status = IVersionControlWindowContrib.SRV_ERR;
          continue;
        }

        // We have more data to view and situation may have changed.
        int pStatus = m_projectStatus.get(project);
        status = Math.max(status, pStatus);

        // We have a good definitive value.
        switch (pStatus)
        {
          case IVersionControlWindowContrib.UP_TO_DATE:
            message.append("\n" + NLS.bind(ViewMessages.status_uptodate, project.getName()));
            break;
          case IVersionControlWindowContrib.OUT_OF_DATE:
            message.append("\n" + NLS.bind(ViewMessages.status_outofdate, project.getName()));
            break;
          case IVersionControlWindowContrib.CONFLICTS:
            message.append("\n" + NLS.bind(ViewMessages.status_conflict, project.getName()));
            break;
        }
      }

      // What we have to say to the world.
      contrib.updateStatus(status, message.toString());
    }
  }

  /**
   * Returns a list of Projects that are Out Of Date or have Conflicts. Only trust the data if
   * we had a valid status value in updateStatus().
   */
  public IProject[] getConflictAndOutOfDateProjects()
  {
    // Lets find all out Conflict and Out of Date Projects
    ArrayList<IProject> projects = new ArrayList<IProject>();

    for (IProject project : m_projectStatus.keySet())
    {
      if (m_projectStatus.get(project).intValue() == OUT_OF_DATE
          || m_projectStatus.get(project).intValue() == CONFLICTS)
      {
        projects.add(project);
      }
    }

    IProject[] rProjects = new IProject[projects.size()];
    projects.toArray(rProjects);

    return rProjects;
  }

  /**
   * Start and have a timer schedule the random runs
   */
  public void startUpdateThread()
  {
    // Starting twice has no effect; createPartControl and partOpened both call this.
    if (m_isStatusStarted)
    {
      // We have already been started.
      return;
    }

    // If the tree was disposed before we got here, best to get out
    if (m_tree.isDisposed())
    {
      return;
    }

    // Let it all begin.
    m_timer = new Timer("Version Status Updater Thread");
    // A cancelled java.util.Timer cannot schedule again, and a TimerTask can be scheduled only
    // once. So every start builds a fresh Timer and a fresh StatusThread.
    m_statusThread = new StatusThread(m_tree.getDisplay(), m_contentProvider, this);

    scheduleVCViewRefresh();

    m_isStatusStarted = true;
  }

  private void scheduleVCViewRefresh()
  {
    if(m_scheduleViewRefresh)
    {
      System.out.println("Version Control view refresh interval is " + (m_pollingInterval / 60000) + " minutes");
      // The first run comes after 30 ms. With polling on it repeats every m_pollingInterval ms,
      // for example 300000 for the 5 minute default; otherwise it runs once.
      m_timer.scheduleAtFixedRate(m_statusThread, 30L, m_pollingInterval);
    }
    else
    {
      System.out.println("Version Control view auto refresh is not enabled.");
      m_timer.schedule(m_statusThread, 30L);
    }
  }
  
  /**
   * Cancel the Timer and the StatusThread
   */
  public void stopUpdateThread()
  {
    // The flag is cleared first so resourceChanged ignores events while stopped; startUpdateThread
    // can run again afterwards.
    m_isStatusStarted = false;
    m_timer.cancel();
    m_statusThread.doStop();
  }

  /**
   * Clear all server data from internal caches.
   */
  public void clearUpdateThreadData()
  {
    m_statusThread.clear();
  }

  /**
   * Collapse the selected tree. If there is no selection, collapse all the tree elements.
   */
  public void doCollapseAction()
  {
    TreeItem[] selection = m_tree.getSelection();
    if (selection == null || selection.length == 0)
    {
      // Collapse all if nothing is selected.
      collapseTree(m_tree.getItems());
    }
    else
    {
      // Only the first selected item is collapsed, together with its subtree.
      collapseTree(selection[0]);
    }
  }

  /**
   * Expand the selected element tree. If there is no selection, expand all the items in the tree.
   */
  public void doExpandAction()
  {
    TreeItem[] selection = m_tree.getSelection();
    if (selection == null || selection.length == 0)
    {
      // Expand all if nothing is selected.
      expandTree(m_tree.getItems());
    }
    else
    {
      expandTree(selection[0]);
    }
    // restore selection
    if (selection != null)
    {
      // The selection is put back because expandTree moves it on Linux and Mac.
      m_tree.setSelection(selection);
    }
    else
    {
      m_tree.setSelection((TreeItem) null);
    }
  }

  /**
   * Helper for doCollapse. Recursively collapse tree items.
   */
  private void collapseTree(TreeItem... items)
  {
    for (TreeItem item : items)
    {
      if (item.getItemCount() > 0)
        item.setExpanded(false);
      collapseTree(item.getItems());
    }
  }

  /**
   * Helper for doExpand. Recursively expand tree items.
   */
  private void expandTree(TreeItem... items)
  {
    for (TreeItem item : items)
    {
      // Children are loaded before expanding, so expanding everything loads and queries every item
      // in the tree.
      loadItemChildren(item);

      if (item.getItemCount() > 0)
      {
        // We need to set some selection (it can be anything) to have the Right key work in order to move
        // into the expanded items of the tree.
        // Therefore we want to make sure we set the first child in managed tree as the selection for this tree item.
        if (Core.isLinux() || Core.isMac())
          m_tree.setSelection(item.getItem(0));
        item.setExpanded(true);
      }
      expandTree(item.getItems());
    }
  }

  /**
   * Update the VersionControlView tree elements by sending a status command.
   */
  public void doRefreshAction()
  {
    try
    {
      Core.getActiveShell().setCursor(CoreCursors.Wait);
      m_tree.setEnabled(false);
      m_viewRefreshAction.setEnabled(false);
      // recreate project list since refresh is used to recover from svn outside of eclipse
      VCManagerSVN.getManager().refreshProjectRoots();
      // following methods cause status call to server
      stopUpdateThread();
      // clearUpdateThreadData runs on the stopped thread's data before startUpdateThread creates
      // the new one.
      clearUpdateThreadData();
      startUpdateThread();
    }
    catch (Exception e)
    {
      SVNUtils.logError(e);
    }
    finally
    {
      // The tree and the refresh action are enabled again even when the refresh failed.
      m_tree.setEnabled(true);
      m_viewRefreshAction.setEnabled(true);
      Core.getActiveShell().setCursor(CoreCursors.Arrow);
    }
  }

  /**
   * recreate tree in order to update tree after SVN project name change causes ProjectItem name change
   */
  public void refresh()
  {
    if (m_tree != null && !m_tree.isDisposed())
    {
      m_tree.getDisplay().syncExec(new Runnable()
      {
        public void run()
        {
          refreshChildren();
        }
      });
    }
  }

  /**
   * Return true if the view is not disposed false otherwise.
   */
  public boolean isVisible()
  {
    return !m_tree.isDisposed();
  }

  /**
   * Delete the selected items
   */
  private void doDelete(IVersionControlItem[] vItems)
  {
    // Requires at least one item, since the title uses vItems[0].
    boolean doDelete =
        MessageLinkDialog.openQuestion(m_tree.getShell(), NLS.bind(
            ViewMessages.delete_title, vItems[0].getDisplayName()),
            ViewMessages.delete_question);
    if (!doDelete)
    {
      return;
    }

    // Create the array for our list.
    ArrayList<File> files = new ArrayList<File>();

    // Go through and create our items that we will act upon.
    for (IVersionControlItem item : vItems)
    {
      for (IResource resource : item.getResources())
      {
        // Add the file object to the lis
        files.add(VCUtils.getFile(resource));
      }
    }

    // Make sure we have items to work with
    if (files.size() > 0 && VCUtils.isProjectDir(files.get(0)))
    {
      // Only the first file decides. For a project directory the whole project is deleted and any
      // other files are ignored; otherwise all files are deleted and the items are passed on to
      // check-in.
      VCManagerSVN.deleteProject(files.get(0), m_tree.getShell());
      projectChanged();
    }
    else
    {
      VCManagerSVN.delete(files.toArray(new File[files.size()]));

      // Now we need to check the files in.
      VCManager.checkInItem(true, m_tree.getShell(), vItems);
    }
  }

  /**
   * Creates the right click menu popup.
   */
  private Menu createPopup()
  {
    final Menu menu = new Menu(m_tree.getShell(), SWT.POP_UP);
    menu.addMenuListener(new MenuListener()
    {

      public void menuHidden(MenuEvent e)
      {
      }

      public void menuShown(MenuEvent e)
      {
        // With nothing selected every entry is disabled, so the actions below can rely on
        // vItems[0].
        if (m_tree.getSelection().length == 0)
        {
          for (MenuItem menuItem : menu.getItems())
          {
            menuItem.setEnabled(false);
          }

          // Nothing is selected.
          return;
        }

        // Create our array that matches the Selection.
        TreeItem[] tItems = m_tree.getSelection();
        IVersionControlItem[] vItems = new IVersionControlItem[tItems.length];

        for (int i = 0; i < tItems.length; i++)
        {
          // Construct the array to match the selection currently made.
          vItems[i] = (IVersionControlItem) tItems[i].getData(TREE_ITEM_ITEM);
        }

        try
        {
          // Walk through the list and build the menu
          for (MenuItem menuItem : menu.getItems())
          {
            // Entries are told apart by their label text. Enablement looks at the first selected
            // item only, plus the selection size where checked.
            if (menuItem.getText().equals(ViewMessages.checkin))
            {
              // CheckIn is only allowed on items eligible for version control.
              menuItem.setEnabled(VCUtils.isEligibleForVersionControl(vItems[0]));
            }
            else if (menuItem.getText().equals(ViewMessages.revert))
            {
              // Revert is only allowed on items under version control
              menuItem.setEnabled(VCManagerSVN.isUnderVersionControl(vItems[0]));
            }
            else if (menuItem.getText().equals(ViewMessages.delete))
            {
              // Delete is only for sinlge project items that are under version control
              menuItem.setEnabled(VCManagerSVN.isUnderVersionControl(vItems[0])
                  && vItems.length == 1 && VCUtils.isProjectItem(vItems[0]));
            }
            else if (menuItem.getText().equals(ViewMessages.update))
            {
              menuItem.setEnabled(VCManagerSVN.isUnderVersionControl(vItems[0]));
            }
            else if (menuItem.getText().equals(ViewMessages.properties))
            {
              menuItem.setEnabled(VCManagerSVN.isUnderVersionControl(vItems[0])
                  && vItems.length == 1);
            }
            else if (menuItem.getText().equals(ViewMessages.history))
            {
              menuItem.setEnabled(VCManagerSVN.isUnderVersionControl(vItems[0])
                  && vItems.length == 1);
            }
            else if (menuItem.getText().equals(ViewMessages.compare))
            {
              menuItem.setEnabled(VCManagerSVN.isUnderVersionControl(vItems[0])
                  && vItems.length == 1);
            }
            else if (menuItem.getText().equals(ViewMessages.cleanup))
            {
              menuItem.setEnabled(VCManagerSVN.isUnderVersionControl(vItems[0])
                  && VCUtils.isProjectItem(vItems[0]));
            }
          }
        }
        catch (SVNClientException ex)
        {
          SVNUtils.logError(ex);
        }
      }
    });

    SelectionListener menuListener = new SelectionListener()
    {
      public void widgetSelected(SelectionEvent e)
      {
        // Grab the name.
        String name = ((MenuItem) e.widget).getText();

        // Create our default values
        TreeItem[] tItems = m_tree.getSelection();
        IVersionControlItem[] vItems = new IVersionControlItem[tItems.length];

        // Create the array of VersionControlItems
        for (int i = 0; i < tItems.length; i++)
        {
          // Construct the array to match the selection currently made.
          vItems[i] = (IVersionControlItem) tItems[i].getData(TREE_ITEM_ITEM);
        }

        // Grab the name of the pressed button and figure out what to do.
        if (name.equals(ViewMessages.checkin))
        {
          // Show the CheckInDialog
          VCManager.checkInItem(true, m_tree.getShell(), vItems);
        }
        else if (name.equals(ViewMessages.revert))
        {
          // Revert the selected items
          VCManager.revertItem(true, m_tree.getShell(), vItems);
        }
        else if (name.equals(ViewMessages.delete))
        {
          doDelete(vItems);
        }
        else if (name.equals(ViewMessages.update))
        {
          VCManager.updateItem(true, m_tree.getShell(), vItems);
        }
        else if (name.equals(ViewMessages.history))
        {
          // create the history dialog for the first item
          HistoryDialog.show(m_tree.getShell(), vItems[0]);
        }
        else if (name.equals(ViewMessages.compare))
        {
          // create the compare revisions for the first item
          doCompareRevisions(vItems[0]);
        }
        else if (name.equals(ViewMessages.properties))
        {
          // Show the properties dialog for the first item
          showProperties(vItems[0]);
        }
        else if (name.equals(ViewMessages.cleanup)) {
          IProject project = VCUtils.getProject(vItems[0]);
          File projectDir  = VCUtils.getFile(project);
          VCManagerSVN.cleanup(projectDir);
        }
      }

      public void widgetDefaultSelected(SelectionEvent e)
      {
      }
    };

    MenuItem item = new MenuItem(menu, SWT.PUSH);
    item.addSelectionListener(menuListener);
    item.setText(ViewMessages.cleanup);
    item.setImage(CoreImages.getImage("icons/enforcer/clean.gif"));

    item = new MenuItem(menu, SWT.PUSH);
    item.addSelectionListener(menuListener);
    item.setText(ViewMessages.checkin);
    item.setImage(CoreImages.getImage("icons/version_control/Commit_16.png"));

    item = new MenuItem(menu, SWT.PUSH);
    item.addSelectionListener(menuListener);
    item.setText(ViewMessages.update);
    item.setImage(CoreImages.getImage("icons/version_control/Update_16.png"));

    item = new MenuItem(menu, SWT.PUSH);
    item.addSelectionListener(menuListener);
    item.setText(ViewMessages.revert);
    item.setImage(CoreImages.getImage("icons/revert.gif"));

    item = new MenuItem(menu, SWT.PUSH);
    item.addSelectionListener(menuListener);
    item.setText(ViewMessages.delete);
    item.setImage(CoreImages.getImage("icons/delete.gif"));

    item = new MenuItem(menu, SWT.PUSH);
    item.addSelectionListener(menuListener);
    item.setText(ViewMessages.history);
    item.setImage(CoreImages.getImage("icons/history2.gif"));

    item = new MenuItem(menu, SWT.PUSH);
    item.addSelectionListener(menuListener);
    item.setText(ViewMessages.compare);
    item.setImage(CoreImages.getImage("icons/version_control/Compare_Revisions_16.png"));

    item = new MenuItem(menu, SWT.PUSH);
    item.addSelectionListener(menuListener);
    item.setText(ViewMessages.properties);

    return menu;
  }

  /**
   * Creates and opens a compare editor with the latest version of the file on the server on the
   * right, and the local file on the left. Note, not every item will have a compare editor.
   */
  private void doCompareRevisions(IVersionControlItem item)
  {
    //clear cancelled realms to make sure that that we can do compare.
    SVNUtils.clearCancelledRealms();
    IWorkbench workbench = PlatformUI.getWorkbench();
    IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();

    SVNCompareNavigator.showCompareEditor(item, window.getActivePage());
  }

  /**
   * Dynamically update the tool tip text for the status column.
   */
  private void updateTooltipText(MouseEvent event)
  {
    Point pt = new Point(event.x, event.y);

    // Gather some information about our position on the tree
    int colStart = m_tree.getColumn(0).getWidth() + m_tree.getGridLineWidth();
    int colEnd = colStart + m_tree.getColumn(1).getWidth();

    // With each Mouse Hover we want to update the tool tip text
    for (pt.x = 50; pt.x < colEnd; pt.x += 25)
    {
      // The row is found by probing the hovered y from x=50 in 25 pixel steps up to the end of the
      // status column. The tooltip is set only when the pointer lies strictly inside the status
      // column; with widths 200 and 50 and no grid lines, that means x between 200 and 250.
      TreeItem item = m_tree.getItem(pt);

      // Did we find an item while hovering over the status column.
      if (item != null && (event.x > colStart && event.x < colEnd))
      {
        IVersionControlItem vItem = (IVersionControlItem) item.getData(TREE_ITEM_ITEM);

        // Lets change the Tooltip to reflect the status of the item we are over
        m_tree.setToolTipText(getDisplayableStatus(vItem));
        return;
      }
    }

    // Our hover item is not in a place we can give use a pertinent tool tip
    m_tree.setToolTipText(null);
  }

  /**
   * Takes the Resource and returns a better String status.
   */
  private String getDisplayableStatus(IVersionControlItem item)
  {
    // Get the struct information
    ItemDataStruct struct = getStruct(item);

    return getDisplayableStatus(item, struct);
  }


  /**
   * Takes the Resource and returns a better String status.
   */
  private String getDisplayableStatus(IVersionControlItem item, ItemDataStruct struct)
  {
    String status = null;

    try
    {

      // Lets quit w/o hitting the server
      if (!VCManagerSVN.isUnderVersionControl(item))
      {
        status = ViewMessages.status_unversioned;

        return status;
      }

      // Now we have to break down the actual status to present
      if (struct == null)
      {
        status = ViewMessages.status_none;
      }
      else if ((struct.m_status & ItemDataStruct.DELETED_FROM_SERVER) != 0 && 
                  (struct.m_status & ItemDataStruct.LOCAL_MODIFICATIONS) != 0)
      {
        status = ViewMessages.status_deleted_conflict;
      }
      else if ((struct.m_status & ItemDataStruct.DELETED_FROM_SERVER) != 0)
      {
        status = ViewMessages.status_deleted_from_server;
      }
      else if ((struct.m_status & ItemDataStruct.UPDATES_AVAILABLE) != 0 &&
               (struct.m_status & ItemDataStruct.LOCAL_MODIFICATIONS) != 0)
        status = ViewMessages.status_updates_with_merge;
      else if ((struct.m_status & ItemDataStruct.UPDATES_WITH_MERGE) != 0)
        status = ViewMessages.status_updates_with_merge;
      else if (VCManagerSVN.getManager().isFromHistory(item))
      {
        status = ViewMessages.status_from_history;
      }
      else if ((struct.m_status & ItemDataStruct.CONFLICTED) != 0)
      {
        status = ViewMessages.status_conflicted;
      }
      else if ((struct.m_status & ItemDataStruct.FILE_ADDED_CONFLICT) != 0)
      {
        status = ViewMessages.status_file_duplicate;
      }
      else if ((struct.m_status & ItemDataStruct.LOCKED) != 0)
      {
        status = ViewMessages.status_locked;
      }
      else if ((struct.m_status & ItemDataStruct.FILE_ADDED) != 0)
      {
        status = ViewMessages.status_file_added;
      }
      // Server updates found
      else if ((struct.m_status & ItemDataStruct.UPDATES_AVAILABLE) != 0 ||
               (struct.m_status & ItemDataStruct.NEW_RESOURCE_UPDATES_AVAILABLE) != 0)
      {
        status = ViewMessages.status_updates;
      }
      // Local modifications found
      else if ((struct.m_status & ItemDataStruct.LOCAL_MODIFICATIONS) != 0)
      {
        status = ViewMessages.status_local_mods;
      }
      // No interesting status found
      else
      {
        status = ViewMessages.status_none;
      }

    }
    catch (SVNClientException e)
    {
      // Cause: server error
      SVNUtils.logError(e);

      // A client failure while checking is reported as unversioned.
      status = ViewMessages.status_unversioned;
    }

    return status;
  }

  /**
   * Open the Properties Dialog using the selected item.
   */
  private void showProperties(IVersionControlItem item)
  {
    PropertiesDialog.show(m_tree.getShell(), item, getDisplayableStatus(item));
  }

  /**
   * A change has occured. Let everyone know who cares
   */
  private void notifyListeners(IVersionControlItem item, int event)
  {
    IVersionControlViewSelectionListener[] listeners =
        VCManagerSVN.getManager().getListeners();

    // Every registered listener gets the event; codes other than the four constants are ignored.
    for (IVersionControlViewSelectionListener listener : listeners)
    {
      // Create the appropriate event for them
      switch (event)
      {
        case EXPAND:
          listener.itemExpanded(item);
          break;
        case COLLAPSE:
          listener.itemCollapsed(item);
          break;
        case SELECT:
          listener.itemSelected(item);
          break;
        case DOUBLE:
          listener.itemDoubleClicked(item);
          break;
      }
    }
  }

  /**
   * Save the state in the XML document.
   */
  private void doSaveState() {
    FileOutputStream out;
    XMLMemento memento = XMLMemento.createWriteRoot(VC_VIEW_STATE);
    // get selected paths
    memento.putString(SELECTED_PATH_KEY, getSelectedPaths());

    // get state of the tree
    memento.putString(EXPANDED_PATH_KEY, getTreeExpandedState());

    // get columns width
    TreeColumn[] columns = m_tree.getColumns();
    for (int i = 0; i < columns.length; i++) {
      // Widths are stored under COLUMN_KEY0, COLUMN_KEY1 and so on, the same keys doRestoreState
      // reads back.
      memento.putInteger(COLUMN_KEY + i, columns[i].getWidth());
    }

    // now save to disk
    out = null;
    try {
      File stateFile = getStateFileToSaveTo();
      if (stateFile != null) {
        out = new FileOutputStream(stateFile);

        // UTF-8 here matches the reader used in doRestoreState.
        OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8"); //$NON-NLS-1$
        memento.save(writer);
      }
    }
    catch (IOException e) {
      // Don't have the resources re-throw exception so simply
      // dump error.
      SVNUtils.logError(e);
    }
    finally {
    	if (out != null) {
    		try {
    			out.close();
    		}
    		catch (IOException e) {
    			SVNUtils.logError(e);
    		}
    	}
    }
  }

  /**
   * Restore the state from the XML document if it exists. XML is used as persistence to save content
   * relevant to current view: selected items, expand items, columns' width
   */
  private void doRestoreState()
  {
    try
    {
      // use the file if it exists
      File f = getStateFileToSaveTo();
      // Without a saved file every field keeps its default, and m_expandedState and
      // m_selectedPaths stay null; createPartControl checks both for null.
      if (!f.exists())
      {
        // file doesn't exist so OK
        return;
      }
      FileInputStream in = new FileInputStream(f);
      InputStreamReader reader = new InputStreamReader(in, "UTF-8");
      XMLMemento memento = XMLMemento.createReadRoot(reader);
      in.close();
      String persistedData;

      // restore from memento
      // expanded state
      if (memento.getString(EXPANDED_PATH_KEY) != null)
      {
        m_expandedState = new HashMap<String, Boolean>();
        persistedData = memento.getString(EXPANDED_PATH_KEY);

        // re-create the expandedState for the map from the string
        StringTokenizer st = new StringTokenizer(persistedData, ",");
        while (st.hasMoreTokens())
        {
          String token = st.nextToken();
          int index = token.indexOf("=");

          // A token without '=' makes indexOf return -1 and substring throw. That ends the restore
          // through the catch below, keeping the entries read so far.
          m_expandedState.put(token.substring(0, index),
              Boolean.valueOf(token.substring(index + 1)));
        }
      }

      // selection
      if (memento.getString(SELECTED_PATH_KEY) != null)
      {
        m_selectedPaths = new ArrayList<ArrayList<String>>();
        persistedData = memento.getString(SELECTED_PATH_KEY);

        StringTokenizer firstTokenizer = new StringTokenizer(persistedData, ";");
        while (firstTokenizer.hasMoreTokens())
        {
          String token = firstTokenizer.nextToken();
          StringTokenizer secondTokenizer = new StringTokenizer(token, ",");
          ArrayList<String> path = new ArrayList<String>();
          while (secondTokenizer.hasMoreTokens())
          {
            // StringTokenizer drops empty tokens, so the trailing ',' of each saved path adds no
            // element.
            path.add(secondTokenizer.nextToken());
          }
          m_selectedPaths.add(path);
        }
      }

      // columns
      int count = 0;
      // At most m_colWidths.length (4) widths are read; missing keys leave the defaults in place.
      while (memento.getInteger(COLUMN_KEY + count) != null &&
             count < m_colWidths.length)
      {
        m_colWidths[count] = memento.getInteger(COLUMN_KEY + count);
        count++;
      }
    }
    catch (Exception x)
    {
      // Don't have the resources re-throw exception so simply
      // dump error.
      SVNUtils.logError(x);
    }
  }

  private File getStateFileToSaveTo()
  {
    // State goes to a file in the plugin's state location rather than into the workbench memento.
    File pluginDirectory = Activator.getDefault().getStateLocation().toFile();
    return new File(pluginDirectory, VC_VIEW_STATE_FILE);
  }

  /**
   * On shutdown save whatever state we had.
   */
  public void saveState(IMemento memento)
  {
    // we take care of saving our own state rather than using the passed memento
    doSaveState();
  }

  /**
   * On startup restore whatever state we saved before shutdown.
   */
  public void init(IViewSite site, IMemento memento) throws PartInitException
  {
    // init runs before createPartControl, so the state read here is ready when the tree is built.
    super.init(site, memento);
    // take care of our own state reading rather than using passed memento
    doRestoreState();
  }

  private void handleActivate()
  {
  }

  protected IPartListener m_partListener = new IPartListener()
                                         {
                                           public void partActivated(IWorkbenchPart workbenchPart)
                                           {
                                             // Only this view's own activation counts, and none
                                             // while the workbench is closing.
                                             if (workbenchPart == VersionControlView.this &&
                                                 !PlatformUI.getWorkbench().isClosing())
                                             {
                                               handleActivate();
                                             }
                                           }

                                           public void partBroughtToTop(IWorkbenchPart workbenchPart)
                                           {
                                           }

                                           public void partClosed(IWorkbenchPart workbenchPart)
                                           {
                                             if (workbenchPart != VersionControlView.this) return;
                                             // For every time we are closed we want to save our layout
                                             doSaveState();
                                             // Stopping clears m_isStatusStarted, so resource
                                             // events are ignored until partOpened starts the
                                             // thread again.
                                             stopUpdateThread();
                                           }

                                           public void partDeactivated(
                                               IWorkbenchPart workbenchPart)
                                           {
                                           }

                                           public void partOpened(IWorkbenchPart workbenchPart)
                                           {
                                             startUpdateThread();
                                           }
                                         };

  /**
   * Cleanup anything that our plugin left behind
   */
  public void dispose()
  {
    if (m_contentProvider != null)
    {
      m_contentProvider.dispose();
    }

    if (m_propChangeListener != null)
    {
      SVNUtils.removeRealmPropertyChangeListener(m_propChangeListener);
    }

    // Listeners are removed in reverse order of registration; super.dispose runs last.
    getSite().getPage().removePartListener(m_partListener);
    ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);

    // Remove any and all listeners
    VCManager.removeChangeListener(this);
    Activator.getDefault().getPluginPreferences().removePropertyChangeListener(m_prefListener);

    // The label fonts were made by getFont for this view only.
    if (m_boldFont != null)
    {
      m_boldFont.dispose();
    }
    if (m_normalFont != null)
    {
      m_normalFont.dispose();
    }

    // Let the rest of the plugin do it's cleanup work too
    super.dispose();
  }

  /**
   * Remove all the listeners from the tree.
   */
  private void removeTreeListeners()
  {
    if (m_tree == null || m_tree.isDisposed())
    {
      return;
    }

    Listener[] treeListeners = m_tree.getListeners(SWT.Selection);
    for (Listener listener : treeListeners)
    {
      m_tree.removeListener(SWT.Selection, listener);
    }

    treeListeners = m_tree.getListeners(SWT.Expand);
    for (Listener listener : treeListeners)
    {
      m_tree.removeListener(SWT.Expand, listener);
    }

    treeListeners = m_tree.getListeners(SWT.Collapse);
    for (Listener listener : treeListeners)
    {
      m_tree.removeListener(SWT.Collapse, listener);
    }

    treeListeners = m_tree.getListeners(SWT.MouseDoubleClick);
    for (Listener listener : treeListeners)
    {
      m_tree.removeListener(SWT.MouseDoubleClick, listener);
    }

    treeListeners = m_tree.getListeners(SWT.MouseHover);
    for (Listener listener : treeListeners)
    {
      m_tree.removeListener(SWT.MouseHover, listener);
    }
  }
}
