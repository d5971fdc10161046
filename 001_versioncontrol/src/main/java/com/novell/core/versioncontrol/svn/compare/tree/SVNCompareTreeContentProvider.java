/*
 * Builds a tree of the items that differ between two Subversion revisions of a project item, for
 * display in a compare tree viewer. init runs doInit under a progress dialog. doInit asks
 * getChangedPaths for the changed project-relative paths, found by parsing "Index: " headers out
 * of diff output plus unversioned children. It then turns each path into a light item wrapper,
 * flags conflicts and links it under the shared root wrapper. The viewer methods getElements,
 * getChildren, getParent and hasChildren then walk those wrappers, starting from the ROOT_ITEM
 * sentinel.
 */
package com.novell.core.versioncontrol.svn.compare.tree;

import com.novell.core.util.NLS;
import com.novell.core.versioncontrol.api.IVersionControlItem;
import com.novell.core.versioncontrol.api.VCManager;
import com.novell.core.versioncontrol.api.remote.IVersionControlLightItem;
import com.novell.core.versioncontrol.api.remote.IVersionControlLightItemProvider;
import com.novell.core.versioncontrol.impl.VCUtils;
import com.novell.core.versioncontrol.svn.compare.CompareMessages;
import com.novell.core.versioncontrol.svn.compare.DelayedInputStream;
import com.novell.core.versioncontrol.svn.compare.LightItemProviderManager;
import com.novell.core.versioncontrol.svn.compare.LightItemUtils;
import com.novell.core.versioncontrol.svn.compare.LightItemWrapper;
import com.novell.core.versioncontrol.svn.impl.SVNUtils;
import com.novell.core.versioncontrol.svn.impl.VCManagerSVN;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Shell;
import org.tigris.subversion.svnclientadapter.ISVNDirEntry;
import org.tigris.subversion.svnclientadapter.ISVNInfo;
import org.tigris.subversion.svnclientadapter.ISVNStatus;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNStatusKind;
import org.tigris.subversion.svnclientadapter.SVNUrl;

/**
 * init must run before hasDifferences, getChildren or getParent, because they read
 * m_rootItemWrapper, which only doInit assigns.
 */
class SVNCompareTreeContentProvider  {

		
		/**
		 * Compared by reference, not equals: passing this exact constant to getChildren or
		 * getElements yields a one-element array holding the root wrapper.
		 */
		public static final String ROOT_ITEM = "root";
		public static final String VIEWER_ITEM = "viewer_item";
		/**
		 * Created at the start of doInit, filled with children through LightItemUtils.loadParents,
		 * and set back to null if the user cancels the progress dialog.
		 */
		private LightItemRootWrapper m_rootItemWrapper;
		/**
		 * The dialog runs the work forked and cancelable; failures are wrapped, logged through
		 * SVNUtils and not rethrown, so the caller only sees an empty or partial tree.
		 */
		public void init(final IProject project, final IVersionControlItem item, final SVNRevision left, final SVNRevision right, Shell shell) 
		{		
			try {
				ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
				dialog.run(true, true, new IRunnableWithProgress(){
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						try {
							doInit(project, item, left, right, monitor);	
						}
						catch (Exception ex) {
							ex.printStackTrace();
							// IRunnableWithProgress.run may only throw InvocationTargetException
							// or InterruptedException, so any other failure is wrapped to reach
							// the outer catch.
							throw new InvocationTargetException(ex);
						}
						monitor.done();
					}
				});
			}
			catch (InvocationTargetException ie) {
				SVNUtils.logError(ie);
			}
			catch (InterruptedException ie) {
				SVNUtils.logError(ie);
			}
		}
		private void doInit(IProject project, IVersionControlItem item, SVNRevision left, SVNRevision right, IProgressMonitor monitor) throws IOException, SVNClientException
		{
			m_rootItemWrapper = new LightItemRootWrapper(project, item);
			
			
			// An empty result returns early, leaving the root wrapper childless, so hasDifferences
			// reports false.
			ArrayList<ResourcePathStruct> changedPaths = getChangedPaths(project, item, right, left);
			
			if (changedPaths.size() == 0) {
				return;
			}
			// One unit of work per changed path; each directory and each successfully loaded item
			// advances the monitor by one.
			monitor.beginTask(NLS.bind(CompareMessages.diff_progress_title, item.getDisplayName()), changedPaths.size());
			
			File projectFile = VCUtils.getFile(m_rootItemWrapper.getProject());
			ISVNInfo projectInfo = VCManagerSVN.getClientAdapter().getInfoFromWorkingCopy(projectFile);
			
			ISVNDirEntry oldDirEntries[] = null;
			ISVNDirEntry newDirEntries[] = null;
			
			// Left-side directory entries come from the local project for WORKING, otherwise from
			// cached repository entries at the left revision.
			if (left.equals(SVNRevision.WORKING)) {
				oldDirEntries = LightItemUtils.getList(project);
			}
			else {
				oldDirEntries = SVNUtils.getCachedEntries(projectInfo.getUrl(), left);
			}
			
			Iterator<ResourcePathStruct> iterator = changedPaths.iterator();
			while (iterator.hasNext()) 
			{
				if (monitor.isCanceled())
				{
					// Cancelling discards the partly built tree rather than leaving a half-loaded
					// one.
					m_rootItemWrapper = null;
					return;
				}
							
				final ResourcePathStruct struct = iterator.next();
				
				File f = VCUtils.getFile(struct.getResource());
				
				InputStream in = null;
				// Directories count as progress but produce no item of their own.
				if (f.isDirectory()) {
					monitor.worked(1);
					continue;
				}
				else if (f.exists()) {
					in = new FileInputStream(f);
				}
				else 
				{
                    /*
                     * ask SVN for the item's info; if it is not in the working copy,
                     * build its URL from the project's URL
                     */
					ISVNInfo info = null;
                    boolean doLoad = false;
					try
					{
						info = VCManagerSVN.getClientAdapter().getInfoFromWorkingCopy(f);
					}
					catch (SVNClientException sce)//file does not exist in the working copy
					{
						info = projectInfo;
						doLoad = true;
					}
                    SVNUrl url = null;
                    // The item's own URL is used only when the working copy lookup succeeded;
                    // otherwise the URL is built from the project URL, e.g. base URL ".../proj"
                    // and path "src/A.java" give ".../proj/src/A.java".
                    if (info.getUrl() != null && !doLoad) {
						url = info.getUrl();
					}
					else {
						info = projectInfo;
						url = new SVNUrl(info.getUrl() + "/" + struct.getPath());
					}

					
					// A missing local file is read remotely at the left revision, or at the right
					// one when left is WORKING; if both sides are WORKING no stream is created.
					if (!left.equals(SVNRevision.WORKING)) {
						in = new DelayedInputStream(url, left);
					}
					else if (!right.equals(SVNRevision.WORKING))
					{
						in = new DelayedInputStream(url, right);
					}										
				}
				try 
				{
					IVersionControlLightItem remoteItem = LightItemUtils.getItem(project, struct.getPath(), in);
					
					if (remoteItem != null) 
					{					
		    		
						LightItemWrapper wrapper = new LightItemWrapper(remoteItem, left, struct.getPath(), struct.getResource());
						loadConflictedStatus(projectFile, wrapper, left, right);			
						
						// The item is first initialized against the left entries; if that fails,
						// the right-side entries are fetched once, kept in newDirEntries for later
						// paths, and the item is rebuilt at the right revision.
						if (!LightItemUtils.initializeItem(wrapper, oldDirEntries, projectInfo.getUrl(), project))//could not be loaded with left
						{
							//try going the other direction
							if (newDirEntries == null)
							{
								if (right.equals(SVNRevision.WORKING)) {
									newDirEntries = LightItemUtils.getList(project);
								}
								else {
									newDirEntries = SVNUtils.getCachedEntries(projectInfo.getUrl(), right);
								}
							}
							
							wrapper = new LightItemWrapper(remoteItem, right, struct.getPath(), struct.getResource());
							loadConflictedStatus(projectFile, wrapper, left, right);
        				
							//this will load the item with right
							LightItemUtils.initializeItem(wrapper, newDirEntries, projectInfo.getUrl(), project);							
							// Parents are linked with the same entries the item was initialized
							// from, so the tree path matches the revision the item was loaded at.
							LightItemUtils.loadParents(project, wrapper, m_rootItemWrapper, newDirEntries, projectInfo.getUrl());								
						}
						else //assign the parents
						{
							LightItemUtils.loadParents(project, wrapper, m_rootItemWrapper, oldDirEntries, projectInfo.getUrl());
						}
					
						monitor.worked(1);
					}
					else {
						// A path with no loadable item is only reported on standard output and
						// does not advance the monitor.
						System.out.println("Could not load the remote item for: " + project + ", " + struct.getPath());
					}
				}				
				finally
				{
					in.close();
				}
			}	
		}
		
		/**
		 * Marks an item conflicted when it is modified locally and the repository status of its
		 * text is also MODIFIED; this is checked only for WORKING against HEAD in either order.
		 */
		private void loadConflictedStatus(File projectFile, LightItemWrapper wrapper, SVNRevision left, SVNRevision right) throws SVNClientException
		{
			// only a WORKING against HEAD comparison can show a conflict
			if ((left.equals(SVNRevision.WORKING) && right.equals(SVNRevision.HEAD)) || 
					(right.equals(SVNRevision.WORKING) && left.equals(SVNRevision.HEAD))) {
				
	            //we need the file to get the status
				File f = new File(projectFile, wrapper.getPath().replace("/", File.separator));
				// Unversioned or unmodified files return without a status query.
				if (VCManager.isUnderVersionControl(f)) 
				{							
					
					if (VCManager.isModified(f) == false) {
						return;
					}
					
					
					// The final true asks the server for status, which is what fills in the
					// repository text status read below.
					ISVNStatus status[] = VCManagerSVN.getClientAdapter().getStatus(f, false, false, true);											
					
					if (status[0].getRepositoryTextStatus().equals(SVNStatusKind.MODIFIED)) {
						wrapper.setConflicted(true);
					}

					
				}
			}			
		}
		
		
		/**
		 * Turns a path from a diff header into a project-relative one: with parent "/ws/proj/src",
		 * input " A.java" becomes "/ws/proj/src/A.java" and, for project folder "/ws/proj",
		 * returns "src/A.java".
		 */
		private String trimProjectPath(String path, File parent)
		{  
			path = path.trim();

			String parentPath = parent.toString().replace('\\', '/');

			if (path.startsWith(parentPath) == false) {
				// make the path relative to the parent
				path = parentPath + "/" + path;
			}

			IProject project = m_rootItemWrapper.getProject();
			String file = VCUtils.getFile(project).toString().replace("\\", "/");

			if (path.startsWith(file)) {
				// The extra 1 drops the slash between the project folder and the relative path.
				return path.substring(file.toString().length() + 1);
			}
			else {
				// paths outside the project are returned as they are
				return path.trim();
			}
		}
		
		/**
		 * Get the changed paths below the item, each with its resource and
		 * project relative path.
		 * 
		 * @param project
		 * @param item
		 * @param left
		 * @param right
		 * @return the resource and project relative path of each changed entry
		 * @throws IOException
		 * @throws SVNClientException 
		 */
		private ArrayList<ResourcePathStruct> getChangedPaths(IProject project, IVersionControlItem item, SVNRevision left, SVNRevision right) 
		throws IOException, SVNClientException
		{  
			// Collects the resources of the item and all of its descendants as diff candidates.
			ArrayList<IVersionControlItem> allChildren = VCUtils.getAllItems(item);		
			ArrayList<IResource> aResources = new ArrayList<IResource>();
			for (IResource resource : item.getResources()) {
				aResources.add(resource);
			}
			
			for (IVersionControlItem child : allChildren) {
				for (IResource resource : child.getResources()) {
					aResources.add(resource);
				}
			}
			
			
			ArrayList<ResourcePathStruct> changedPaths = new ArrayList<ResourcePathStruct>();
			
			/**
			 * against the working copy, unversioned children count as changed
			 */
			if (left.equals(SVNRevision.WORKING) || right.equals(SVNRevision.WORKING))
			{				
				for (IVersionControlItem child : allChildren) {					
					if (VCManagerSVN.isUnderVersionControl(child) == false) 
					{
						for (IResource resource : child.getResources()) {
							aResources.remove(resource);
							ResourcePathStruct struct = new ResourcePathStruct(resource, resource.getProjectRelativePath().toString());
							if (!changedPaths.contains(struct)) {
								changedPaths.add(struct);
							}
						}						
					}
				}
			}

			IResource  allResources[] = new IResource[aResources.size()];
			aResources.toArray(allResources);
			aResources = null;
		
			// The remaining resources are diffed recursively (the final true of each diff call),
			// so the list is reduced before the loop.
			allResources = VCUtils.removeDupsForRecursion(allResources);
			
			for (IResource resource : allResources) 
			{			
				// Each diff writes to its own temporary file, marked for deletion when the JVM
				// exits.
				File out = File.createTempFile("novell", ".diff");
				out.deleteOnExit();
		
				File f = VCUtils.getFile(resource);

				ISVNInfo remote = VCManagerSVN.getClientAdapter().getInfoFromWorkingCopy(f);
				
				//nothing to diff when both sides are the working copy
				if (left.equals(SVNRevision.WORKING) && right.equals(SVNRevision.WORKING)) {
					// With both sides WORKING the loop ends on its first resource, so only the
					// unversioned entries gathered above are returned.
					break;
				}

				// A WORKING side diffs the local file against the URL at the other revision;
				// otherwise the URL is diffed against itself between the two revisions.
				if (left.equals(SVNRevision.WORKING)) {
					VCManagerSVN.getClientAdapter().diff(f, remote.getUrl(), right, out, true);
				}
				else if (right.equals(SVNRevision.WORKING)) {
					VCManagerSVN.getClientAdapter().diff(f, remote.getUrl(), left, out, true);
				}
				else {
					VCManagerSVN.getClientAdapter().diff(remote.getUrl(), left, remote.getUrl(), right, out, true);
				}
				
				
					InputStream in = null;
					try {
						in = new FileInputStream(out);			
						LineNumberReader lnr = new LineNumberReader(new InputStreamReader(in));		
						
						String s = null;
						while ((s = lnr.readLine()) != null) {
							if (!s.startsWith("Index: "))
								continue;
							// substring(6) keeps the space after "Index:", which trimProjectPath
							// removes with trim.
							String path = s.substring(6); //trim out "Index: "
							path = trimProjectPath(path, f);
							
						 	ResourcePathStruct struct = new ResourcePathStruct(project.getFile(new Path(path)), path);
							if (!changedPaths.contains(struct))
							{
								changedPaths.add(struct);
							}
						}
					}
					finally {
						if (in != null) {
							in.close();
						}
					}
			}
			
									
			return changedPaths;					
		}

		/**
		 * True when at least one changed item was linked under the root.
		 */
		public boolean hasDifferences() 
		{
			if (m_rootItemWrapper.hasChildren())
				return true;
			
			return false;
		}
	
		public LightItemWrapper[] getChildren(Object parentElement) 
		{			
			assert parentElement instanceof LightItemWrapper;
			// The sentinel check comes first because ROOT_ITEM is a string, not a wrapper.
			if (parentElement == ROOT_ITEM) {
				LightItemWrapper[] top = new LightItemWrapper[1];
				top[0] = m_rootItemWrapper;
				
				return top;
			}
			LightItemWrapper wrappers[] = ((LightItemWrapper)parentElement).getChildren();
			
			// With two or more children, the items are sorted by each registered provider in turn,
			// and the map restores each sorted item to its wrapper in the same array.
			if (wrappers.length > 1) {
				HashMap<IVersionControlLightItem, LightItemWrapper> map = new HashMap<IVersionControlLightItem, LightItemWrapper>();
				
				IVersionControlLightItem[] items = new IVersionControlLightItem[wrappers.length];
				
				for (int i = 0; i < wrappers.length; i++) {
					items[i] = wrappers[i].getItem();
					map.put(wrappers[i].getItem(), wrappers[i]);
				}
				
				for (IVersionControlLightItemProvider provider : LightItemProviderManager.getProviders()) {
					provider.sort(items);
				}
									
				for (int i = 0; i < items.length; i++) {
					wrappers[i] = map.get(items[i]);
				}
			}
			
			return wrappers;
		}

		public LightItemWrapper getParent(Object element) 
		{			
			assert element instanceof LightItemWrapper;
			// The sentinel and the root wrapper both end the walk up the tree.
			if (element == ROOT_ITEM || element == m_rootItemWrapper)
			{
				return null;
			}
			return ((LightItemWrapper)element).getParent();
		}

		public boolean hasChildren(Object element) 
		{ 
			// A null element counts as a leaf.
			if (element == null)
				return false;
			
			assert element instanceof LightItemWrapper;
			return ((LightItemWrapper)element).hasChildren(); 
		}

		public Object[] getElements(Object inputElement) 
		{
			// The viewer input is handled like a parent, so an input of ROOT_ITEM shows the root
			// wrapper as the single top element.
			return getChildren(inputElement);
		}
		
		public void dispose() 
		{
			
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) 
		{
			
		}
}
