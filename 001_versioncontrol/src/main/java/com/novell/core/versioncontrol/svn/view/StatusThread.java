/*
 * Builds a cache of Subversion status for the items in the version control view, running as a
 * timer task off the UI thread. Each run first collects local working-copy status for the
 * provider's top-level items that are not yet cached. It folds each item's file statuses into one
 * ItemDataStruct keyed by the item's representative resource. Unless the preference disables it, a
 * server pass then adds update, deletion and addition bits to those structs and gathers the
 * touched resources in a list, which UIUpdater hands to the view on the display thread. A stop
 * flag set by doStop is checked between items so a run can end early, and callers read results
 * through getData and getException.
 */
package com.novell.core.versioncontrol.svn.view;

import com.novell.core.CorePlugin;
import com.novell.core.util.Log;
import com.novell.core.versioncontrol.Activator;
import com.novell.core.versioncontrol.api.IVersionControlBackgroundHelper;
import com.novell.core.versioncontrol.api.IVersionControlItem;
import com.novell.core.versioncontrol.impl.ProjectItem;
import com.novell.core.versioncontrol.impl.VCUtils;
import com.novell.core.versioncontrol.svn.impl.RefreshableInputStream;
import com.novell.core.versioncontrol.svn.impl.SVNUtils;
import com.novell.core.versioncontrol.svn.impl.VCManagerSVN;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;
import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.svnclientadapter.ISVNStatus;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNNodeKind;
import org.tigris.subversion.svnclientadapter.SVNStatusKind;

/*
 * The job for getting status information. It does two things: 1- Gets local status information and most
 * recent revision 2- Gets server status information All info is added to a data structure and stored in a
 * hashmap. Use getData() to retrieve it.
 */
class StatusThread extends TimerTask {
	
	/**
	 * Supplies the items for both passes, starting from ROOT_ITEM when no parent is given.
	 */
	private VersionControlViewContentProvider m_provider;
	private Display m_display;
	
	/**
	 * Status cache keyed by representative resource. An entry makes doGetLocalData skip that item,
	 * so it is only queried again after clearData, clear or updateDataCache replaces it.
	 */
	private HashMap<IResource, ItemDataStruct> m_data;
	/**
	 * Exceptions from the server status query, keyed by project. Cleared at the start of every
	 * doGetServerData, so it only holds errors from the latest pass.
	 */
	private HashMap<IProject, SVNClientException> m_errorMap;
	/**
	 * Resources the view must redraw after a server pass. Callers check contains before adding to
	 * keep out duplicates, and it is emptied only when a pass contacts the server.
	 */
	private ArrayList<IResource> m_changedServerResources;
	
	private UIUpdater m_updater;
	
	/**
	 * Set by doStop and reset at the start of run; checked between items and before the UI update.
	 */
	private boolean m_shouldStop;
	/**
	 * When this preference holds the string "true", doGetServerData returns at once and no server
	 * status is gathered.
	 */
	private static final String STATUS_PREF = "com.novell.core.versioncontrol.nostatusthread";
	/**
	 * Repository statuses of files with server-side changes, keyed by File. A pass that does not
	 * contact the server reuses these entries to mark items again.
	 */
	private HashMap<File, ISVNStatus> m_serverStatusMap;
	private VersionControlView m_view;
	/**
	 * Tree items given to the latest doGetServerData and forwarded to the view by UIUpdater; timer
	 * runs pass null.
	 */
	private TreeItem[] m_parentTreeItems;
		
	public StatusThread(Display display,
						VersionControlViewContentProvider provider,
						VersionControlView view)
	{
		m_data = new HashMap<IResource, ItemDataStruct>();
		m_errorMap = new HashMap<IProject, SVNClientException>();
		m_changedServerResources = new ArrayList<IResource>();
		m_shouldStop = false;
		m_display = display;
		m_provider = provider;
		// One updater is created here and reused for every syncExec.
		m_updater = new UIUpdater();
		m_serverStatusMap = new HashMap<File, ISVNStatus>();
		m_view = view;
	}
	
	private 	int m_count = 0;

	/**
	 * The local pass must come first, so the server pass can pass the cached struct to
	 * createOrUpdateStruct and keep its local bits. A stop request between the passes skips the
	 * server pass and the view refresh. Only the local pass can throw SVNClientException here; the
	 * server pass logs its own failures.
	 */
	public void run()
	{
		try
		{
			m_shouldStop = false;
			m_count++;
			
			doGetLocalData(null);
			
			if (m_shouldStop)
				return;

			// Starts from the root items with no parent tree items and always contacts the server,
			// which also clears the previous server maps.
			doGetServerData(null, null, true);
			
			m_view.refresh();
		}
		catch (SVNClientException ce)
		{
			SVNUtils.logError(ce);
			ce.printStackTrace();
		}		
	}

	/**
	 * Called only when a pass contacts the server; passes without contact keep the previous server
	 * statuses.
	 */
	private void clearServerData()
	{
	    m_serverStatusMap.clear();
		m_changedServerResources.clear();
	}

	public void doStop() 
	{
		m_shouldStop = true;
	}

	private IResource getResource(IVersionControlItem item)
	{
		return VCUtils.getRepresentativeResource(item);
	}
	
	/**
	 * Returns null for an item without resources or not yet cached. Items with the same
	 * representative resource share one entry.
	 */
	public ItemDataStruct getData(IVersionControlItem item)
	{
		if (item.getResources() == null || item.getResources().length == 0)
			return null;

		return m_data.get(getResource(item));
	}

	/**
	 * Removing the entry makes the next doGetLocalData query this item again.
	 */
	protected void clearData(IVersionControlItem item) {
		if (item.getResources() == null || item.getResources().length == 0)
			return;

		m_data.remove(getResource(item));
	}

	public SVNClientException getException(IProject project) {
		return m_errorMap.get(project);
	}

	public void clear(){
		synchronized (m_data) {
			m_data.clear();
		}
	}

	// Runs on the UI thread. Used to schedule changes to the tree
	// items.
	private class UIUpdater implements Runnable {

		/**
		 * Does nothing once a stop is requested. The list is copied to an array while holding its
		 * lock, and background helpers are prompted right after the view gets the resources.
		 */
		public void run() {
			if (!m_shouldStop)
			synchronized (m_changedServerResources) {
				IResource[] chngd = m_changedServerResources
						.toArray(new IResource[m_changedServerResources.size()]);
				m_view.addChangedResources(true, false, m_parentTreeItems, chngd);
				promptBackgroundHelpers();
			}
		}
	}

	/**
	 * Each helper shows its gathered information and is then cleared, so what geBackgroundInfo
	 * collected in a server pass is shown once.
	 */
	private void promptBackgroundHelpers() {
		for (IVersionControlBackgroundHelper helper : VCManagerSVN.getManager()
				.getBackgroundHelpers()) {

			helper.promptWithBackgroundInfo();
			helper.clearBackgroundInfo();

		}
	}
	
	/**
	 * Walks only the direct children of parent, or of the root when parent is null; the overload
	 * it calls does not descend further. Each uncached child costs one status call on its
	 * representative file. A failing call throws out of the loop and leaves the remaining children
	 * unprocessed.
	 */
	public void doGetLocalData(IVersionControlItem parent) throws SVNClientException {
		IVersionControlItem[] children;
		if (parent == null) {
			children = m_provider.getChildren(VersionControlViewContentProvider.ROOT_ITEM);
		} else {
			children = m_provider.getChildren(parent);
		}

		for (int i = 0; i < children.length; i++) {
			if (m_data.containsKey(getResource(children[i])))
				continue;

			ISVNStatus[] statArray = VCManagerSVN
					.getStatusClientAdapter()
					.getStatus(
							VCUtils.getRepresentativeFile(children[i]), 
							true, true, false, true);
			// Keying by File lets getStructLocalFunction find the statuses of each of the item's
			// files.
			HashMap<File, ISVNStatus> statMap = new HashMap<File, ISVNStatus>();
			for (ISVNStatus status : statArray) {
				statMap.put(status.getFile(), status);
			}
			doGetLocalData(children[i], statMap);
			if (m_shouldStop)
				return;
		}
	}

	/**
	 * Items with no matching status get no entry, so they are queried again on the next run.
	 */
	private void doGetLocalData(IVersionControlItem item, HashMap<File, ISVNStatus> statMap) {
		ItemDataStruct data = getStructLocalFunction(item, statMap);
		if (data != null)
			m_data.put(getResource(item), data);
	}
	
	private ItemDataStruct getStructLocal(IVersionControlItem item, HashMap<File, ISVNStatus> statMap) {
	    File[] itemFiles = VCUtils.getFiles(item);
	    if (itemFiles == null || itemFiles.length == 0)
	        return null;
	    ArrayList<ISVNStatus> itemStatus = new ArrayList<ISVNStatus>();
	    for (File f : itemFiles) {
	        ISVNStatus status = statMap.get(f);
	        if (status != null)
	            itemStatus.add(status);
	    }
		
		if (itemStatus.size() == 0)
			return null;
		
		ISVNStatus tmp = itemStatus.get(0);
		for (ISVNStatus s : itemStatus) {
            if (s.getLastChangedRevision() != null)
            {
                if (tmp.getLastChangedRevision() == null || s.getLastChangedRevision().getNumber() > tmp.getLastChangedRevision().getNumber())
                    tmp = s;
            }
        }
		
		return new ItemDataStruct(
				tmp.getLastCommitAuthor(), 
				tmp.getLastChangedDate(),
				tmp.getLastChangedRevision(), 
				getLocalStatus(itemStatus.toArray(new ISVNStatus[itemStatus
						.size()])));
	}
	
	/**
	 * Author, date and revision come from the status with the highest last-changed revision; a
	 * null revision never replaces another. Example: revisions 12, null and 15 give the third
	 * status's data. If all are null, the first status is kept. The status bits are the OR over
	 * all matched statuses, starting from 0.
	 */
	private ItemDataStruct getStructLocalFunction(IVersionControlItem item, HashMap<File, ISVNStatus> statMap) {
	    File[] itemFiles = VCUtils.getFiles(item);
	    if (itemFiles == null || itemFiles.length == 0)
	        return null;
	    ArrayList<ISVNStatus> itemStatus = new ArrayList<ISVNStatus>();
	    for (File f : itemFiles) {
	        ISVNStatus status = statMap.get(f);
	        if (status != null)
	            itemStatus.add(status);
	    }
	    
	    if (itemStatus.size() == 0)
	        return null;
	    
	    ISVNStatus tmp = itemStatus.get(0);
	    for (ISVNStatus s : itemStatus) {
            if ( s.getLastChangedRevision() != null
                && (tmp.getLastChangedRevision() == null || s.getLastChangedRevision().getNumber() > tmp
                    .getLastChangedRevision().getNumber()))
            {
                tmp = s;
            }

        }
	      
		
    
    return new ItemDataStruct(
            tmp.getLastCommitAuthor(), 
            tmp.getLastChangedDate(),
            tmp.getLastChangedRevision(), 
            getLocalStatusFunction(itemStatus.toArray(new ISVNStatus[itemStatus
                    .size()]), 0));
}

	/**
	 * Queries the item's files again. With no struct given, it builds a new one like
	 * getStructLocalFunction. With a struct, only its local bits are recomputed and server bits
	 * such as UPDATES_AVAILABLE are kept. Items without files return the given struct unchanged,
	 * which may be null.
	 */
	protected static ItemDataStruct createOrUpdateStruct(IVersionControlItem item, ItemDataStruct struct) {
		File[] itemFiles = VCUtils.getFiles(item);
		if (itemFiles.length == 0)
			return struct;

        try {
			ISVNStatus[] status = VCManagerSVN.getStatusClientAdapter().getStatus(itemFiles);
			if (struct == null) {
	        	ISVNStatus tmp = status[0];
	    		for (ISVNStatus s : status) 
	                if (s.getLastChangedRevision() != null)
	                    if (tmp.getLastChangedRevision() == null || s.getLastChangedRevision().getNumber() > tmp.getLastChangedRevision().getNumber())
	                        tmp = s;
				return new ItemDataStruct(
						tmp.getLastCommitAuthor(), 
						tmp.getLastChangedDate(),
						tmp.getLastChangedRevision(), 
						getLocalStatus(status));
			} else {
				// The existing value passes through clearLocalStatus first, so stale local bits
				// are dropped before the new ones are ORed in.
				struct.m_status = getLocalStatus(status, struct.m_status);
				return struct;
			}
		} catch (SVNClientException e) {
	        System.out.println("An exception occured while getting information about item:" + item.getDisplayName());
			e.printStackTrace();
		}
		// A failed query with no struct to keep gives one with no data, which the callers read.
		return struct != null ? struct : new ItemDataStruct(null, null, null, ItemDataStruct.NO_STATUS);
	}

	/**
	 * Rebuilds the item's struct from scratch, which drops any server bits. It also forgets the
	 * server statuses of its files, so a later pass without server contact does not mark the item
	 * again.
	 */
	public void updateDataCache(IVersionControlItem updated) {
		ItemDataStruct updStruct = createOrUpdateStruct(updated, null);
		m_data.put(getResource(updated), updStruct);
		for (File file : VCUtils.getFiles(updated)) {
			if (m_serverStatusMap.containsKey(file)) {
				m_serverStatusMap.remove(file);
			}
		}
		
		// The comparisons use whole-value equality, so a struct with NOT_VERSIONED plus any other
		// bit matches neither branch. An unversioned item with a date is queued for redraw, while
		// NO_STATUS or bare NOT_VERSIONED removes queued entries.
		if (updStruct.m_date != null && updStruct.m_status == ItemDataStruct.NOT_VERSIONED
				&& !m_changedServerResources.contains(getResource(updated))){
			m_changedServerResources.add(getResource(updated));
		} else if ( updStruct.m_status == ItemDataStruct.NO_STATUS
				   || updStruct.m_status == ItemDataStruct.NOT_VERSIONED){
			for (IResource res : updated.getResources()) {
				for (IResource cachedres : m_changedServerResources) {
					try {
						// Entries match by name alone, and at most one is removed per resource;
						// the break also ends the iteration right after the list is changed.
						if (res.getName().compareTo(cachedres.getName()) == 0){
							m_changedServerResources.remove(cachedres);
							break;
						}
					} catch (Exception e){
						//ignore
					}
					
				}
			}
		}
	}

	private static int getLocalStatus(ISVNStatus[] status) {
		return getLocalStatus(status, 0);
	}
	
	/**
	 * For each status only the first matching branch sets a bit, so a modified file with conflict
	 * files yields LOCAL_MODIFICATIONS and not CONFLICTED. Conflict means a working conflict file
	 * exists and differs from the new one. Example: one UNVERSIONED and one ADDED status give
	 * NOT_VERSIONED | MARKED_FOR_ADDITION.
	 */
	private static int getLocalStatus(ISVNStatus[] status, int retStatus) {
		retStatus = clearLocalStatus(retStatus);
		
		for (ISVNStatus each : status) {
			if (each.getTextStatus().equals(SVNStatusKind.UNVERSIONED)) {
				retStatus |= ItemDataStruct.NOT_VERSIONED;
			} else if (each.getTextStatus().equals(SVNStatusKind.MODIFIED)) {
				retStatus |= ItemDataStruct.LOCAL_MODIFICATIONS;
			} else if (each.getTextStatus().equals(SVNStatusKind.DELETED)) {
				retStatus |= ItemDataStruct.SCHEDULED_FOR_DELETION;
			} else if (each.getConflictWorking() != null
					&& !each.getConflictWorking().equals(each.getConflictNew())) {
				retStatus |= ItemDataStruct.CONFLICTED;
			} else if (each.getTextStatus().equals(SVNStatusKind.ADDED)) {
				retStatus |= ItemDataStruct.MARKED_FOR_ADDITION;
			}
		}

		return retStatus;
	}
	
	/**
	 * Applies the same per-status rules and order as getLocalStatus; the given value is cleared of
	 * local bits before the ORs.
	 */
	private static int getLocalStatusFunction(ISVNStatus[] status, int retStatus) {
        retStatus = clearLocalStatus(retStatus);
        
        for (ISVNStatus each : status) {
            if (each.getTextStatus().equals(SVNStatusKind.UNVERSIONED)) {
                retStatus |= ItemDataStruct.NOT_VERSIONED;
            } else if (each.getTextStatus().equals(SVNStatusKind.MODIFIED)) {
                retStatus |= ItemDataStruct.LOCAL_MODIFICATIONS;
            } else if (each.getTextStatus().equals(SVNStatusKind.DELETED)) {
                retStatus |= ItemDataStruct.SCHEDULED_FOR_DELETION;
            } else if (each.getConflictWorking() != null
                    && !each.getConflictWorking().equals(each.getConflictNew())) {
                retStatus |= ItemDataStruct.CONFLICTED;
            } else if (each.getTextStatus().equals(SVNStatusKind.ADDED)) {
                retStatus |= ItemDataStruct.MARKED_FOR_ADDITION;
            }
        }

        return retStatus;        
	}

	/**
	 * Keeps every bit except the five local ones.
	 */
	protected static int clearLocalStatus(int retStatus) {
		retStatus &= ~ItemDataStruct.NOT_VERSIONED;
		retStatus &= ~ItemDataStruct.LOCAL_MODIFICATIONS;
		retStatus &= ~ItemDataStruct.SCHEDULED_FOR_DELETION;
		retStatus &= ~ItemDataStruct.CONFLICTED;
		retStatus &= ~ItemDataStruct.MARKED_FOR_ADDITION;
		return retStatus;
	}
	
	/**
	 * CONFLICTED is in both this set and the local set, so clearing either one removes it.
	 */
	protected static int clearServerStatus(int retStatus) {
		retStatus &= ~ItemDataStruct.UPDATES_AVAILABLE;
		retStatus &= ~ItemDataStruct.NEW_RESOURCE_UPDATES_AVAILABLE;
		retStatus &= ~ItemDataStruct.UPDATES_WITH_MERGE;
		retStatus &= ~ItemDataStruct.CONFLICTED;
		retStatus &= ~ItemDataStruct.FILE_ADDED;
		retStatus &= ~ItemDataStruct.FILE_ADDED_CONFLICT;
		return retStatus;
	}
	
	/**
	 * Without server contact, each child goes straight to doGetServerStatusModificationData with
	 * whatever m_serverStatusMap still holds. The error map is cleared either way. A stop request
	 * skips the UI update.
	 */
	public void doGetServerData(IVersionControlItem parent, TreeItem[] tiParents, boolean contactServer) {
		String noSVNPref = CorePlugin.getInstance().getPluginPreferences().getString(STATUS_PREF);
		if (noSVNPref != null && noSVNPref.equals("true"))
			return;
		this.m_parentTreeItems = tiParents;
	    m_errorMap.clear();
	    if (contactServer) {
	        this.clearServerData();
	    }

	    // Add the repo status of each item
	    IVersionControlItem[] children;
	    if (parent == null) {
	      children = m_provider.getChildren(VersionControlViewContentProvider.ROOT_ITEM);
	    } else {
	      children = m_provider.getChildren(parent);
	    }

	    for (int i = 0; i < children.length; i++) {
	        doGetServerStatusData(children[i], contactServer);
	        if (m_shouldStop)
	          return;
        }

		if (m_shouldStop)
			return;

		// syncExec runs the updater on the display thread and blocks until it has finished.
		m_display.syncExec(m_updater);
	}

	/**
	 * The project comes from a project item's data or from the representative resource. The first
	 * probe checks the item against the server before the full status query. Any failure escaping
	 * to the outer catch is logged, and the modification pass below still runs.
	 */
	private void doGetServerStatusData(IVersionControlItem root, boolean contactServer) {
		if (m_shouldStop)
			return;

		File file = VCUtils.getRepresentativeFile(root);
		IProject project = null;
		if  (root instanceof ProjectItem)
		    project = (IProject) root.getData();
		else 
		    project =  VCUtils.getProject(VCUtils
                    .getRepresentativeResource(root));
		if (contactServer){
    		try {
    		    ISVNStatus[] aStat;
    		    try {
    		    	// Only whether these calls throw matters here; the info result is discarded.
    		    	ISVNStatus status = VCManagerSVN.getStatusClientAdapter().getSingleStatus(file);
                    VCManagerSVN.getStatusClientAdapter().getInfo(status.getUrl());
    		    } catch (SVNClientException ce) {
    		        // the listed error codes mark the item as unavailable on the server; others are rethrown
    		        if (((ClientException)ce.getCause()).getAprError() == 175007) {
    		        } else if (((ClientException)ce.getCause()).getAprError() == 160013) {
    		        } else if (((ClientException)ce.getCause()).getAprError() == 170000) {
    		        } else {
			            Log.warning(Activator.getDefault(), "Error getting project information: " + ((ClientException)ce.getCause()).getAprError(), ce);
    		            throw ce;
    		        }
		            // The listed codes from the server probe end work on this item here: it gets a
		            // fresh local struct plus bit 0x400 and is queued for the tree. The later pass
		            // through doGetServerStatusModificationData is skipped. Any other code is
		            // rethrown, logged by the outer catch, and processing then falls through to
		            // the doGetServerStatusModificationData call below.
		            ItemDataStruct data = createOrUpdateStruct(root, null);
                    data.m_status |= ItemDataStruct.DELETED_FROM_SERVER;
        			this.m_data.put(getResource(root), data);
        			if (!m_changedServerResources.contains(getResource(root)))
                        m_changedServerResources.add(getResource(root));
    		        return;
    		    }
    		    try {
    		        aStat = VCManagerSVN.getStatusClientAdapter().getStatus(file, true, false, true, true);
    		    } catch (SVNClientException ce) {
    		        // the listed error codes are recorded and skipped; others are rethrown
    		        m_errorMap.put(VCUtils.getProject(root), ce);
    		        if (((ClientException)ce.getCause()).getAprError() == 210003) {
    		        } else if (((ClientException)ce.getCause()).getAprError() == 200015) {
    		        } else if (((ClientException)ce.getCause()).getAprError() == 155005) {
                    } else if (((ClientException)ce.getCause()).getAprError() == 160005) {
    		        } else {
    		            ce.printStackTrace();
			            throw ce;
    		        }
    		        return;
    		    }


    			// Prompt all registered background helpers to retrieve their data
    			// on the project.
    			for (IVersionControlBackgroundHelper helper : VCManagerSVN
    					.getManager().getBackgroundHelpers()) {

    				// Helpers are told the project before the statuses are processed; their
    				// results are shown later by promptBackgroundHelpers.
    				helper.geBackgroundInfo(project);
    			}
    			
    			// Every returned status's resource is queued, whether or not it has server
    			// changes.
    			for (ISVNStatus svnStatus : aStat){
    				if (!m_changedServerResources.contains(VCUtils.getResource(svnStatus.getFile()))){
    					m_changedServerResources.add(VCUtils.getResource(svnStatus.getFile()));
    				}
    			}

    			for (ISVNStatus svnStatus : aStat) {
    				if (m_shouldStop)
    					return;

    				// Server modifications and deletions are recorded for the modification pass. A
    				// server addition is recorded only when the file also exists locally;
    				// otherwise handleAddedFile marks the parent. Unversioned entries are skipped.
    				if (svnStatus.getRepositoryTextStatus() == SVNStatusKind.MODIFIED){
    	                m_serverStatusMap.put(svnStatus.getFile(), svnStatus);
    	                
    				} else if (svnStatus.getRepositoryTextStatus() == SVNStatusKind.ADDED) {
    				    if (svnStatus.getFile().exists()) {
    				        m_serverStatusMap.put(svnStatus.getFile(), svnStatus);
    				    } else {
    				        handleAddedFile(svnStatus, project);
    				    }
    				} else if (svnStatus.getRepositoryTextStatus() == SVNStatusKind.UNVERSIONED || svnStatus.getTextStatus() == SVNStatusKind.UNVERSIONED) {
    	                    
    	            } else if (svnStatus.getRepositoryTextStatus() == SVNStatusKind.DELETED) {
    	                m_serverStatusMap.put(svnStatus.getFile(), svnStatus);
    				} else if (svnStatus.getTextStatus() == SVNStatusKind.MODIFIED) {
    	                // noop
    				} 
    			}

    		} catch (Exception e) {
    		    SVNUtils.logError(e);
    		}

		}

		// Runs on passes with and without server contact.
		doGetServerStatusModificationData(root, m_serverStatusMap);
    }

	/**
	 * Handles a file added on the server that is absent locally. If an existing item is found for
	 * the parent folder and name, its cached struct gets NEW_RESOURCE_UPDATES_AVAILABLE but is not
	 * queued. Otherwise the parent item gets FILE_ADDED and is queued, and only when it has a
	 * cached struct. Directories get no stream.
	 */
	private void handleAddedFile(ISVNStatus repoStatus, IProject project) throws SVNClientException, IOException {
	    if (m_shouldStop)
	        return;
        File file = repoStatus.getFile();
        RefreshableInputStream in = null;
        if (!repoStatus.getNodeKind().equals(SVNNodeKind.DIR)) {
            in = new RefreshableInputStream(repoStatus.getUrl());
        }
                    IVersionControlItem parentItem = VCManagerSVN
                            .getExistingItem(VCUtils.getResource(file)
                                    .getParent(), file.getName(), in);
                    try{
                        if (parentItem != null) {
                            // A found item without a cached struct makes this line throw; the
                            // catch below logs the state.
                            m_data.get(getResource(parentItem)).m_status = m_data
                                    .get(getResource(parentItem)).m_status
                                    | ItemDataStruct.NEW_RESOURCE_UPDATES_AVAILABLE;

                        } else {
                            if (in != null) {
                                in.refresh();
                            }
                    
                        IVersionControlItem parent = VCManagerSVN.getParent((IContainer) VCUtils
                                .getResource(project, file.getParentFile()), file
                                .getName(), in);
                    if (parent != null && m_data.get(getResource(parent)) != null) {
                        m_data.get(getResource(parent)).m_status = m_data
                                .get(getResource(parent)).m_status
                                | ItemDataStruct.FILE_ADDED;
                        if (!m_changedServerResources
                                .contains(getResource(parent))) {
                            m_changedServerResources
                                    .add(getResource(parent));
                        }
                    }
                    }
                } catch (NullPointerException e) {
                    // Gathers the values that can be null in the lookup above, then prints and
                    // logs them.
                    StringBuffer sb = new StringBuffer();
                    sb.append("Null pointer in the status thread.\n");
                    sb.append("parentItem: " + parentItem + "\n");
                    if (parentItem != null){
                        sb.append("m_data.get(getResource(parentItem)): " + m_data.get(getResource(parentItem)) + "\n");
                        if (m_data.get(getResource(parentItem)) != null)
                        sb.append("m_data.get(getResource(parentItem)).m_status: " + m_data.get(getResource(parentItem)).m_status + "\n");
                    } else {
                        IVersionControlItem parent = VCManagerSVN.getParent((IContainer) VCUtils
                                .getResource(project, file.getParentFile()), file
                                .getName(), in);
                        sb.append("parent: " + parent + "\n");
                        sb.append("m_data.get(getResource(parent)): " + m_data.get(getResource(parent)) + "\n");
                    }
                    System.out.println(sb.toString());
                    Log.error(Activator.getDefault(), sb.toString(), e);
                } finally {
                    // Closed on every path once opened.
                    if (in != null) {
                        in.close();
                    }                    
                }
        
    }

    /**
     * The first of the item's resources whose file is in the map decides the status; items with no
     * match are left unchanged. The struct is refreshed through createOrUpdateStruct with the
     * cached one, so earlier server bits stay. Example: a file modified in the repository adds
     * UPDATES_AVAILABLE, and all of the item's resources are queued for redraw.
     */
    private void doGetServerStatusModificationData(IVersionControlItem item, HashMap<File,ISVNStatus> s )
	{

		if (m_shouldStop)
			return;

	    ISVNStatus mapStatus = null;
	    for (IResource res : item.getResources()) {
	        if(s.containsKey(VCUtils.getFile(res))){
	            mapStatus = s.get(VCUtils.getFile(res));
	            break;
	        }
        }
	    
	    if (mapStatus != null){
    		// A missing cache entry gives null here, and a fresh struct is built from the item's
    		// files.
    		ItemDataStruct data = createOrUpdateStruct(item, getData(item));
    		if (mapStatus.getRepositoryTextStatus() == SVNStatusKind.MODIFIED) {
    			data.m_status |= ItemDataStruct.UPDATES_AVAILABLE;
    			// repo has modified file
    		} else if (mapStatus.getRepositoryTextStatus() == SVNStatusKind.DELETED) {
    			data.m_status |= ItemDataStruct.DELETED_FROM_SERVER;
    		}  else if (mapStatus.getRepositoryTextStatus() == SVNStatusKind.ADDED) {
    			data.m_status |=  ItemDataStruct.FILE_ADDED_CONFLICT;
    		}
    		m_data.put(getResource(item), data);
    		for (IResource r : item.getResources()){
    		    if (!m_changedServerResources.contains(r))
    		        m_changedServerResources.add(r);
    		}
    			
	    }
	}
	
	
	private IVersionControlItem[] getChildren(IVersionControlItem parentItem) {
        ChildItemsRunnable cir = new ChildItemsRunnable(m_provider, parentItem);
        cir.run();
        return cir.getItems();
		
	}
	
}
