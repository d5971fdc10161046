package com.novell.core.versioncontrol.impl;

import com.novell.core.Core;
import com.novell.core.util.Log;
import com.novell.core.versioncontrol.Activator;
import com.novell.core.versioncontrol.api.IVersionControlContentProvider;
import com.novell.core.versioncontrol.api.IVersionControlItem;
import com.novell.core.versioncontrol.api.VCManager;
import com.novell.core.versioncontrol.svn.impl.SVNUtils;
import com.novell.core.versioncontrol.svn.impl.VCManagerSVN;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.tigris.subversion.svnclientadapter.SVNClientException;

/**
 * Assorted utility methods for the version control API. 
 *
 */
public final class VCUtils {

	/**
	 * Paths are compared after backslashes become '/', so this matches on any platform. The
	 * leading slash keeps it from matching names that only end in ".svn".
	 */
	private static final String SVN_DIR_NAME = "/.svn";

	/**
	 * <p>Get the resource for a version control item.</p>
	 * 
	 * <p>Usually, if a version control item maps to an filesystem object, its a file. But in the case 
	 * of a projects version control item, its represented by a folder.</p>
	 */
	public static IResource getProjectResource(IVersionControlItem vci) {
		// Only project items map to a folder here. Every other item gives null.
		if (!(vci instanceof ProjectItem))
			return null;
		return ((ProjectItem) vci).getProjectFolderResource();
	}

	public static IResource[] getResources(final File... files) {
		final IResource[] resources = new IResource[files.length];
		for (int i = 0; i < files.length; i++)
			resources[i] = getResource(files[i]);
		return resources;
	}


	/**
	 * Builds a workspace-relative handle by cutting the workspace root's length off the file's
	 * absolute path. The handle may name a resource that does not exist.
	 */
	public static IResource getResource(final File file) {
		final IWorkspace workspace= ResourcesPlugin.getWorkspace();
		try {
			
			String path = file.getAbsolutePath();
			// For example, with root "/ws" and file "/ws/proj/a.txt", the path becomes
			// "/proj/a.txt". Only the root's length is used; the prefix itself is not checked.
			path = path.substring(workspace.getRoot().getLocation().toString().length());
			if (file.isDirectory())
				return workspace.getRoot().getFolder(new org.eclipse.core.runtime.Path(path));
			else
				return workspace.getRoot().getFile(new org.eclipse.core.runtime.Path(path));
		}
		catch (Exception ex) {
		}
		
		
		// Any exception while building the handle ends up here as null.
		return null;
	}

	/**
	 * <p>Gets an IResource of a file that is located under the specified IProject.</p>
	 * 
	 * <p>This method assumes an 'obvious' match and will generate an IllegalArgumentException if the 
	 * file is not found below the IProject. If either argument is null, null is returned.</p>
	 * 
	 * @param project The IProject
	 * @param file The File
	 * @return The IResource
	 */
	public static IResource getResource(final IProject project, final File file) {
		if (project == null || file == null)
			return null;

		final File fileWithAbsolutePath = file.getAbsoluteFile();
		// The project directory is taken as the workspace root location plus the project's full
		// path.
		final File projectWithAbsolutePath = new File(org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot().getLocation().toString(), 
				project.getFullPath().toString()).getAbsoluteFile();
		
		// This is a plain string prefix test on absolute paths. A file outside the project is an
		// error, not a null result.
		if (!fileWithAbsolutePath.toString().startsWith(projectWithAbsolutePath.toString()))
			throw new IllegalArgumentException("The file " + fileWithAbsolutePath + " is not contained in the project " + project);

		// For example, with root "/ws", project "/p" and file "/ws/p/src/A.java", this gives
		// "/src/A.java". findMember returns null if no such member exists.
		final String hierarchyOnly = fileWithAbsolutePath.toString().substring(projectWithAbsolutePath.toString().length());
		return project.findMember(hierarchyOnly);
	}

	public static File getFile(IResource resource) {
		return new File(VCUtils.getPath(resource).toString());
	}

	public static File getFile(IProject project) {
		// The project directory is found as the parent of its ".project" file handle.
		return getFile(project.getFile(".project")).getParentFile();
	}

	private static IPath getPath(final IResource resource) {
		// A resource without a local location falls back to its workspace-relative full path. The
		// resulting File is then not a real filesystem location.
		IPath path = resource.getLocation();
		if (path == null)
			path = resource.getFullPath();
		if (path == null)
			throw new IllegalArgumentException("Unable to get the path for the resource: " + resource);
		return path;
	}


	public static File getRepresentativeFile(IVersionControlItem vci) {
		// For projects return the file representing the project.
		if (isProjectItem(vci))
			return getFile(((ProjectItem) vci).getProjectFolderResource());
		else {
			IResource[] resources = vci.getResources();
			if (resources == null || resources.length == 0)
				return null;

			if (resources.length == 1)
				return new File(getPath(resources[0]).toString());
			else {
				// With several resources, the most recently modified file wins. On equal
				// timestamps the earlier resource is kept. A missing file has lastModified 0, so
				// it loses to any existing one.
				File latest = new File(getPath(resources[0]).toString());
				long timeStamp = latest.lastModified();
				for (int i = 1; i < resources.length; i++) {
					File f = new File(getPath(resources[i]).toString());
					if (f.lastModified() > timeStamp) {
						latest = f;
						timeStamp = f.lastModified();
					}
				}
				return latest;
			}
		}
	}

	public static File[] getFiles(IVersionControlItem vci) {
		// Gives one File per resource, in the same order as getResources().
		IResource[] resources = vci.getResources();
		File[] files = new File[resources.length];
		for (int i = 0; i < resources.length; i++)
			files[i] = new File(getPath(resources[i]).toString());
		return files;
	}

	public static IResource getRepresentativeResource(IVersionControlItem vci) {
		if (vci.getResources() == null || vci.getResources().length == 0)
			return null;
		// Always the first resource, unlike getRepresentativeFile, which picks by modification
		// time.
		return vci.getResources()[0];
	}

	public static boolean isEligibleForVersionControl(IVersionControlItem vci) {
		// Eligible only means a representative file can be named. Whether it exists on disk is not
		// checked.
		File f = getRepresentativeFile(vci);
		if (f == null)
			return false;
		return true;
	}

	/**
	 * Returns true if the specified IResource is internal to the version
	 * control system. Currently, this implementation knows that Subversion
	 * has internal directories.
	 * 
	 * @param resource The resource to evaluate
	 * @return Returns true or false.
	 */
	public static boolean isSVNInternal(final IResource resource) {
		return isSVNInternal(getFile(resource));
	}

	/**
	 * Returns true if the specified file is internal to the version
	 * control system. Currently, this implementation knows that Subversion
	 * has internal directories.
	 * 
	 * @param file The file to evaluate
	 * @return Returns true or false, and if the argument is null, false is returned.
	 */
	public static boolean isSVNInternal(File file) {
		if (file == null)
			return false;

		// A plain file is judged by its parent directory, so any file inside a ".svn" directory
		// counts as internal.
		if (!file.isDirectory())
			file = file.getParentFile();

		if (file.toString().replace('\\', '/').indexOf(SVN_DIR_NAME) != -1)
			return true;
		return false;
	}

	/**
	 * Returns true if the specified File is recognized as a Project directory. This implementation
	 * looks for a directory that contains an entry named .project.
	 * 
	 * @param file The file to evaluate
	 * @return Returns true or false.
	 */
	public static boolean isProjectDir(File file) {
		if (!file.isDirectory())
			return false;

		for (String s : file.list())
			if (s.equals(".project"))
				return true;
		return false;
	}

	/**
	 * This method will return a top-level project's version control item parent. The parent must
	 * be a project. In other words, other objects, that are not projects, cannot be parents of 
	 * version control items.
	 * 
	 * @param child The version control item that has the parent project
	 * @return The version control item for the project. The version control item of the project is 
	 * 	           really look for the project that contains the child, so that's the parent.
	 */
	public static IVersionControlItem getParentProjectItem(IVersionControlItem child) {
		// Get child's project.
		IProject project = getProjectParent(child);
		if (project == null)
			return null;

		// Get project version control item.
		return VCManagerSVN.getManager().getProjectItem(project);
	}

	/**
	 * Finds the workspace project that holds the version control item, by walking up from the
	 * item's file to the first directory with a .project file that belongs to a workspace project.
	 * 
	 * @param child The child that resides in a project.
	 * @return The project, or null if the project could not be found.
	 */
	public static IProject getProjectParent(IVersionControlItem child) {
		// Check and see if project.
		if (isProjectItem(child))
			return getProject(child);

		// Get child's file.
		final File childFile = VCUtils.getRepresentativeFile(child).getParentFile();

		// Walks up from the item's directory to the filesystem root. A ".project" that belongs to
		// no workspace project, or a directory no longer on disk, does not stop the walk.
		File currFile = childFile;
		do {
			for (final File f : currFile.isDirectory() ? currFile.listFiles() : new File[0]) {
				if (!f.getName().equals(".project"))
					continue;

				// Found the .project file. This is the project.
				for (IProject p : org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot().getProjects())
					if (VCUtils.getFile(p).equals(currFile))
						return p;
			}
			currFile = currFile.getParentFile();
		} while (currFile != null);
		return null;
	}

	public static boolean isProjectItem(IVersionControlItem vci) {
		return (vci instanceof ProjectItem);
	}

	public static IProject getProject(IVersionControlItem projectVCI) {
		// The assert only runs with assertions enabled. Otherwise a non-project item fails with
		// ClassCastException on the cast.
		assert (projectVCI instanceof ProjectItem);
		return ((ProjectItem) projectVCI).getProject();
	}

	public static File getProjectFile(IVersionControlItem projectVCI) {
		assert (projectVCI instanceof ProjectItem);
		return VCUtils.getFile(((ProjectItem) projectVCI).getProjectFileResource());
	}

	/**
	 * Scans the available content providers for the specified version control
	 * item until one returns an item from the method call.
	 * 
	 * @param child
	 * 		  The child version control item to retrieve the parent version control item from.
	 * @return The parent item, or null if no provider returns one.
	 * @see IVersionControlContentProvider
	 */
	public static IVersionControlItem getParent(IVersionControlItem child) {
		// Go through the content providers
		IVersionControlContentProvider[] vces = VCManagerSVN.getManager().getProviders(child.getDataType());
		IVersionControlItem parent = null;
		// The first provider that returns a non-null parent decides. Later providers are not
		// asked.
		for (IVersionControlContentProvider ccp : vces) {
			parent = ccp.getParent(child);
			if (parent != null)
				return parent;
		}
		return null;
	}

	/**
	 * <p>Returns the split out path for a version control item, using "/" as the separator.</p>
	 * 
	 * @param vci
	 *            The child version control item to create the path from.
	 * @return The absolute path.
	 */
	public static String getFullPath(IVersionControlItem vci) {
		// Builds the path from the leaf up. For example, "A.java" under "src" under "proj" gives
		// "proj/src/A.java". vci must be non-null because the loop runs at least once.
		final StringBuffer sb = new StringBuffer();
		do {
			final String separatorString = "/";

			sb.insert(0, separatorString + vci.getDisplayName());
			vci = VCUtils.getParent(vci);
		} while (vci != null);

		// Drops the leading "/" added with the topmost name.
		return sb.toString().substring(1);
	}

	/**
	 * <p>Deletes the files and folders of the given version control items from the file system.</p>
	 * 
	 * @param items
	 *            The list of version control items to delete.
	 */
	public static void deleteItem(final IVersionControlItem... items) {
		for (final IVersionControlItem item : items)
			for (final IResource resource : item.getResources()) {
				File f = getFile(resource);
				if (f.exists()) {
					if (f.isDirectory())
						deleteDir(f);
					else
						f.delete();
				}
			}
	}

	/**
	 * Children are deleted first because File.delete fails on a non-empty directory.
	 */
	public static void deleteDir(File dir) {
		if (!dir.exists())
			return;

		for (File file : dir.listFiles())
			if (file.isDirectory())
				deleteDir(file);
			else
				file.delete();
		dir.delete();
	}

	public static IProject getProject(IResource res) {
		IWorkspaceRoot root = res.getWorkspace().getRoot();
		String resFile = res.toString();
		// The first character of the resource string is removed. On Windows, the first two
		// characters of the root location are also removed before the prefix test.
		String rootFile = root.getRawLocation().toString();
		if (Core.isLinux() || Core.isMac()) {
			resFile = resFile.substring(1);
		}
		else {
			// remove leading /
			resFile = resFile.substring(1);
			// Take first 2 chars off rootfile
			rootFile = rootFile.substring(2);
		}
		if (resFile.startsWith(rootFile)) {
			// The +1 skips the separator after the root. For example, "/ws/proj/src/A.java" with
			// root "/ws" gives "proj/src/A.java", then "proj". The remainder must contain a '/'
			// after the project name, or substring throws.
			resFile = resFile.substring(rootFile.length() + 1);
			resFile = resFile.substring(0, resFile.indexOf("/"));
			return root.getProject(resFile);

		}
		else {
			// A resource outside the raw root location gives its own project.
			return res.getProject();
		}
	}

	public static IProject getCurrentProject() {
		IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		// With no active editor, or one without a resource, there is no current project, so the result is null.
		if (editor != null) {
			IResource res = editor.getEditorInput().getAdapter(IResource.class);
			return res == null ? null : getProject(res);
		}
		else {
			return null;
		}
	}

	/**
	 * Keeps the input order of the files that are under version control.
	 */
	public static File[] removeUnversionedFiles(File... files) {

		ArrayList<File> versionedFiles = new ArrayList<File>();
		for (File file : files) {
			if (VCManager.isUnderVersionControl(file))
				versionedFiles.add(file);
		}
		return versionedFiles.toArray(new File[versionedFiles.size()]);
	}

	/**
	 * Keeps only the topmost paths so a recursive operation visits each subtree once. Arrays.sort
	 * reorders the caller's array in place.
	 */
	public static File[] removeDupsForRecursion(File[] files) {
		// Sort the files so parents come right before their children.
		Arrays.sort(files, Comparator.comparing(f -> f.getPath() + File.separatorChar));


		ArrayList<File> aFiles = new ArrayList<File>();

		File current = null;
		for (File f : files) {
			if (current == null) {
				current = f;
				aFiles.add(f);
			}
			else {
				if (f.toString().length() > current.toString().length()) {
					// A sibling that shares a name prefix, such as "/a/bc" after "/a/b", is kept
					// because the next character is not a separator. It replaces current.
					if (f.toString().charAt(current.toString().length()) != File.separatorChar) {
						current = f;
						aFiles.add(f);
						continue;
					}
				}

				// An exact duplicate also matches here and is dropped.
				if (f.toString().startsWith(current.toString())) {
					// This is a child directory we already added.
					continue;
				}
				else {
					current = f;
					aFiles.add(f);
				}
			}
		}
		File[] f = new File[aFiles.size()];
		return aFiles.toArray(f);
	}

	public static IResource[] removeDupsForRecursion(IResource[] resources) {
		// Same pruning for resources, using '/' as the separator and ignoring the first character
		// of toString(). The caller's array is sorted in place.
		Arrays.sort(resources, new ResourceComparator());

		ArrayList<IResource> aResources = new ArrayList<IResource>();

		IResource current = null;
		for (IResource r : resources) {
			if (current == null) {
				current = r;
				aResources.add(r);
			}
			else {
				if (r.toString().length() > current.toString().length()) {
					if (r.toString().charAt(current.toString().length()) != '/') {
						current = r;
						aResources.add(r);
						continue;
					}
				}

				if (r.toString().substring(1).startsWith(current.toString().substring(1))) {
					// This is a child directory we already added.
					continue;
				}
				else {
					current = r;
					aResources.add(r);
				}
			}

		}

		IResource[] r = new IResource[aResources.size()];
		return aResources.toArray(r);
	}

	private static class ResourceComparator<T> implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			// Ignores the first character of each string, so ordering depends only on the
			// remaining path text, with a separator after it so children follow their parent.
			return (o1.toString().substring(1) + '/').compareTo(o2.toString().substring(1) + '/');
		}
	}

	public static ArrayList<IVersionControlItem> getAllItems(IVersionControlItem... items) {
		ArrayList<IVersionControlItem> allItems = new ArrayList<IVersionControlItem>();
		// Gives a pre-order list in which each item comes before its descendants. The provider
		// tree must have no cycles, or the recursion never ends.
		for (IVersionControlItem item : items) {
			allItems.add(item);
			allItems.addAll(getAllItems(VCUtils.getChildren(item)));
		}
		return allItems;
	}

	public static IVersionControlItem[] getChildren(IVersionControlItem parent) {
		IVersionControlContentProvider[] ccps = VCManagerSVN.getManager().getProviders(parent.getDataType());
		ArrayList<IVersionControlItem> childItems = new ArrayList<IVersionControlItem>();
		for (IVersionControlContentProvider ccp : ccps) {
			// One failing provider is logged and skipped, so the other providers still add their
			// children. Duplicates across providers are kept.
			try {

				IVersionControlItem[] items = ccp.getChildren(parent);

				if (items != null) {
					for (IVersionControlItem child : items) {
						// Children that VCManagerSVN rejects as invalid are left out.
						if (VCManagerSVN.isValid(child))
							childItems.add(child);
					}
				}
			}
			catch (Exception e) {
				Log.error(Activator.getDefault(), "Error getting children of item " + parent.getDisplayName() +
					" from provider: " + ccp, e);
			}
		}

		IVersionControlItem[] items = new IVersionControlItem[childItems.size()];
		return childItems.toArray(items);
	}
	
	public static boolean hasChildren(IVersionControlItem parent) {
		IVersionControlContentProvider[] ccps = VCManagerSVN.getManager().getProviders(parent.getDataType());
		for (IVersionControlContentProvider ccp : ccps) {
			// Provider answers are not checked with isValid here. This can therefore be true while
			// getChildren returns an empty array.
			if (ccp.hasChildren(parent))
				return true;
		}
		return false;
	}

	public static String getRelativePath (IProject proj, IResource res) {
		String fProject = getFile(proj).getAbsolutePath();
		String fResource = getFile(res).getAbsolutePath();
		// For example, project "/ws/proj" and resource "/ws/proj/src/A.java" give "/src/A.java".
		// The leading separator is kept.
		return fResource.substring(fProject.length());
	}
	

	public static File[] removeNotUnderVersionControl(File[] files) {
		ArrayList<File> aFiles = new ArrayList<File>();
		for (File f : files)
			if (VCManager.isUnderVersionControl(f))
				aFiles.add(f);
		File[] ret = new File[aFiles.size()];
		aFiles.toArray(ret);
		
		return ret;
	}

	public static IVersionControlItem[] onlyModifiedItems(IVersionControlItem...items) {
		ArrayList<IVersionControlItem> modItems = new ArrayList<IVersionControlItem>();
		for (IVersionControlItem item : items) {
			// Unversioned items count as modified here.
			if (SVNUtils.isModifiedOrUnversioned(item))
				modItems.add(item);
		}
		
		items = new IVersionControlItem[modItems.size()];
		modItems.toArray(items);
		return items;
	}
	
	public static IVersionControlItem[] onlyModifiedVersionedItems(IVersionControlItem...items) {
		ArrayList<IVersionControlItem> modItems = new ArrayList<IVersionControlItem>();
		for (IVersionControlItem item : items) {
			try {
				// Unversioned items are excluded by the first test. An SVN error drops the item
				// after logging.
				if (VCManagerSVN.isUnderVersionControl(item) && SVNUtils.isModifiedOrUnversioned(item))
					modItems.add(item);
			}
			catch (SVNClientException e) {
				SVNUtils.logError(e);
			}
		}
		
		items = new IVersionControlItem[modItems.size()];
		modItems.toArray(items);
		return items;
	}
	
	public static IVersionControlItem[] addedLocallyAndModifiedVersionedItems(IVersionControlItem...items) {
		ArrayList<IVersionControlItem> modItems = new ArrayList<IVersionControlItem>();
		for (IVersionControlItem item : items) {
			try {
				boolean underVC = VCManagerSVN.isUnderVersionControl(item);
				// Keeps items that are versioned and modified, and all unversioned ones. An SVN
				// error drops the item after logging.
				if (underVC && SVNUtils.isModifiedOrUnversioned(item) || !underVC)
					modItems.add(item);
			}
			catch (SVNClientException e) {
				SVNUtils.logError(e);
			}
		}
		
		items = new IVersionControlItem[modItems.size()];
		modItems.toArray(items);
		return items;
	}
	
	// this will recursively copy files and folders from the src to the dest.
	public static boolean copy(File src, File dest) throws IOException {

        if (src.isDirectory()) {

            // If the destination directory does not exist, then copy does not work,
            //  so we create directory at this point.
            boolean created = dest.mkdirs();
            // mkdirs returns false when dest already exists, so copying into an existing directory
            // fails.
            if (created == false) {
            	return false;
            }

            //list all the directory contents
            for (File f: src.listFiles()) {
            	boolean copied = copy(f, new File(dest, f.getName()));
            	// Stops at the first failure. Whatever was already copied stays.
            	if (copied == false)
            		return false;
            }
            
            return true;

        } else {
        	// Single file
        	return copyFile(src, dest);
        }
    }
	
	
	private static boolean copyFile(File src, File dest) throws IOException {

		InputStream in = new FileInputStream(src);
		dest.createNewFile();
		// FileOutputStream truncates an existing dest.
		OutputStream out = new FileOutputStream(dest);
		try {
			final byte[] buf = new byte[4096];
			int read;
			// read returns -1 at end of stream, which ends the loop.
			while ((read = in.read(buf)) > 0) {
				out.write(buf, 0, read);
			}

			return true;
		} finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
	} 

}
