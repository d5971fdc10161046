package com.novell.core.versioncontrol.api;

import com.novell.core.versioncontrol.impl.VCUtils;
import com.novell.core.versioncontrol.svn.impl.SVNUtils;
import com.novell.core.versioncontrol.svn.impl.VCManagerSVN;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.widgets.Shell;
import org.tigris.subversion.svnclientadapter.SVNClientException;

/**
 * 
 * Creates VCManager API for Version Control.
 * 
 * Registration for the different aspects of the Version Control are provided by
 * this class. They include the following:
 * <ul>
 * <li>
 * {@linkplain #addChangeListener(IVersionControlChangeListener) Change
 * Listeners}</li>
 * <li>
 * {@linkplain #addVersionControlBackgroundHelper(IVersionControlBackgroundHelper)
 * Background Helpers}</li>
 * <li>{@linkplain #addVersionControlHelper(IVersionControlHelper)
 * Version Control Helpers}</li>
 * <li>
 * {@linkplain #addViewSelectionListener(IVersionControlViewSelectionListener)
 * View Selection Listeners}</li>
 * 
 * </ul>
 * 
 * 
 */
public final class VCManager
{

    /**
     * Item type identifying version control project items.
     */
    public static final String VS_PROJECT_ITEM_TYPE = "VC_PROJECT_ITEM_TYPE";

    /**
     * Item type identifying items that cover all version control content.
     */
    public static final String VC_ALL_ITEM_TYPE = "VC_ALL_ITEM_TYPE";

    /**
     * The key used to retrieve user information for a version control item.
     */
    public static final String USER = "user";

    /**
     * The key used to retrieve repository location information for a version
     * control item.
     */
    public static final String REPOSITORY_LOCATION = "location";

    /**
     * The key used to retrieve the date information for a version control item.
     */
    public static final String DATE = "date";

    /**
     * Cached SVN manager; read only through getManager(), which fills it on first use.
     */
    private static VCManagerSVN g_managerImpl;

    /**
     * Fetches the SVN manager once and returns the cached instance afterwards. Several methods
     * below call VCManagerSVN statics directly and bypass this cache.
     */
    private static VCManagerSVN getManager()
    {
        if (g_managerImpl == null)
        {
            g_managerImpl = VCManagerSVN.getManager();
        }

        return g_managerImpl;
    }

    /**
     * This class only offers static methods and is made uninstantiable
     */
    private VCManager()
    {

    }

    /**
     * Used to get a copy of the basefile contents from the repository and
     * compare them to the local version of the file
     * 
     * @param file
     * @return The file contents.
     */
    public static java.io.InputStream getBaseVersion(File file)
    {
        return VCManagerSVN.getBaseVersion(file);
    }

    /**
     * Refreshes the complete workspace from the file system. Should only be used
     * when operations were made that did not propagate through Eclipse resource
     * system.
     */
    public static void refresh()
    {
        VCManagerSVN.refresh();
    }

    /**
     * Refreshes the specific set of resources passed into this method.
     * 
     * @param resources
     *            an array where the elements are resources to be refreshed
     */
    public static void refresh(IResource... resources)
    {
        VCManagerSVN.refresh(resources);
    }

    /**
     * Renames a resource.
     * 
     * @param src
     *            the file or folder to be renamed.
     * @param dest
     *            the new resource location.
     * @return Returns whether the rename was successful.
     */
    public static boolean renameTo(IResource src, IResource dest)
    {
        return VCManagerSVN.renameTo(src, dest);
    }

    /**
     * Moves an array of resources into a destination folder by renaming each
     * resource to a resource of the same name inside that folder.
     * 
     * @param src
     *            the files or folders to be moved.
     * @param destdir
     *            a destination folder. It must exist and be a folder.
     * @return the result of the last move. A partial move is possible if
     *         several source resources are processed.
     */
    public static boolean move(IResource[] src, IResource destdir)
    {

        // Rejects a missing destination and any resource that is not a folder. A project or the
        // workspace root fails too, since their types are PROJECT and ROOT rather than FOLDER.
        if (!destdir.exists() || destdir.getType() != IResource.FOLDER)
        {
            throw new IllegalArgumentException("The file " + destdir
                + " must exist and must be a directory.");
        }

        // Holds only the latest rename result, so a later success overwrites an earlier failure.
        // An empty src array returns false.
        boolean b = false;

        IWorkspaceRoot root =
            ResourcesPlugin.getWorkspace().getRoot();

        for (IResource r : src)
        {
            // The target is a handle under destdir named like the source. For example, destdir
            // /proj/lib and source a.jar give /proj/lib/a.jar.
            b = renameTo(r, root.getFile(new Path(destdir.getFullPath() + "/"
                + r.getName())));
        }

        return b;

    }

    /**
     * Renames the item represented by a {@link File} to another {@link File},
     * using the workspace files mapped to both locations.
     * 
     * @param src
     *            the file to be renamed.
     * @param dest
     *            the new name of the file.
     * @return the result of the last rename, false if no mapped workspace file
     *         was renamed.
     */
    public static boolean renameTo(File src, File dest)
    {
        boolean returnValue = false;

        // One file system location can map to several workspace files, for example through linked
        // resources or nested projects; each existing one is renamed.
        IFile[] srcIFiles = ResourcesPlugin.getWorkspace()
            .getRoot()
            .findFilesForLocation(new Path(src.getAbsolutePath()));

        for (IFile srcIFile : srcIFiles)
        {
            if (srcIFile.exists())
            {
                // Destination handles are looked up again for each existing source. If dest maps
                // to no workspace file, nothing is renamed and false is returned.
                IFile[] destIFiles = ResourcesPlugin.getWorkspace()
                    .getRoot()
                    .findFilesForLocation(new Path(dest.getAbsolutePath()));

                for (IFile destIFile : destIFiles)
                {
                    // When dest maps to several files, the same source is renamed to each in turn
                    // and only the last result is kept.
                    returnValue = renameTo(srcIFile, destIFile);
                }
            }
        }

        return returnValue;

    }

    /**
     * Moves an array of Files into a destination directory. This method will
     * NOT check for circular references or create the destination if it does
     * not exist.
     * 
     * @param src
     *            the files or folders to be moved.
     * @param destdir
     *            a destination File. It must exist and be a directory.
     * @return the result of the last move. A partial move is possible if
     *         several source files are processed.
     */
    public static boolean move(File[] src, File destdir)
    {

        // Checked on the file system, not in the workspace. A directory outside every project
        // passes here but then yields false from renameTo, because no workspace file maps to it.
        if (!destdir.exists() || !destdir.isDirectory())
        {
            throw new IllegalArgumentException("The file " + destdir
                + " must exist and must be a directory.");
        }

        boolean b = false;

        for (File f : src)
        {
            // Each file keeps its name inside destdir, so /work/a.txt moved to /work/out becomes
            // /work/out/a.txt; the result of the last file wins.
            b = renameTo(f, new File(destdir, f.getName()));
        }

        return b;

    }

    /**
     * Copies a given resource to another resource.
     * 
     * @param src
     *            the resource to copy
     * @param dest
     *            the new file
     * @return whether the copy was successful.
     */
    public static boolean copy(IResource src, IResource dest)
    {

        return VCManagerSVN.copy(src, dest);
    }

    /**
     * Copies the given resources into a destination folder, each to a resource
     * of the same name inside that folder.
     * 
     * @param src
     *            the resources to copy
     * @param destdir
     *            the destination location. This must exist and must be a
     *            folder.
     * 
     * @return the result of the last copy. A partial copy is possible if
     *         several source resources are processed.
     */
    public static boolean copy(IResource[] src, IResource destdir)
    {
        // Same rule as the resource move: destdir must exist and be a folder, not a project or the
        // root.
        if (!destdir.exists() || destdir.getType() != IResource.FOLDER)
        {
            throw new IllegalArgumentException("The file " + destdir
                + " must exist and must be a directory.");
        }

        // Only the last copy's result is returned; an empty src returns false.
        boolean b = false;

        IWorkspaceRoot root =
            ResourcesPlugin.getWorkspace().getRoot();

        for (IResource r : src)
        {
            // The copy goes to destdir's workspace path plus the source name, so /proj/src plus
            // b.txt gives /proj/src/b.txt.
            b = copy(r, root.getFile(new Path(destdir.getFullPath() + "/"
                + r.getName())));
        }

        return b;

    }

    /**
     * Copies a given file to another file.
     * 
     * @param src
     *            the file to copy
     * @param dest
     *            the new file
     * @return whether the copy was successful.
     */
    public static boolean copy(File src, File dest)
    {
        return VCManagerSVN.copy(src, dest);
    }

    /**
     * Copies the given items into a destination directory, each to a file of
     * the same name inside that directory.
     * 
     * @param src
     *            the items to copy
     * @param destdir
     *            the destination location. This must exist and must be a
     *            directory.
     * 
     * @return the result of the last copy. A partial copy is possible if
     *         several source files are processed.
     */
    public static boolean copy(File[] src, File destdir)
    {

        // Checked on the file system; a missing or non-directory destdir throws before anything is
        // copied.
        if (!destdir.exists() || !destdir.isDirectory())
        {
            throw new IllegalArgumentException("The file " + destdir
                + " must exist and must be a directory.");
        }

        boolean b = false;

        for (File f : src)
        {
            // Keeps the source name inside destdir. Unlike the File move, each pair goes straight
            // to VCManagerSVN.copy without a workspace lookup.
            b = copy(f, new File(destdir, f.getName()));
        }

        return b;

    }

    /**
     * Deletes the given resource.
     * 
     * @param file
     *            a file or directory
     * @return whether the deletion was successful.
     */
    public static boolean delete(IResource file)
    {
        return VCManagerSVN.delete(file);
    }

    /**
     * Deletes the workspace files and containers mapped to the given
     * {@link File}.
     * 
     * @param file
     *            a {@link File} or directory
     * @return the result of the last deletion, false if nothing mapped to the
     *         location was deleted.
     */
    public static boolean delete(File file)
    {
        boolean returnValue = false;

        // The location is looked up as files first and then as containers, so a File can name
        // either a plain file or a directory.
        IFile[] mappedFiles = ResourcesPlugin.getWorkspace()
            .getRoot()
            .findFilesForLocation(new Path(file.getAbsolutePath()));

        for (IFile mappedFile : mappedFiles)
        {
            // Mapped files that no longer exist are skipped. returnValue reflects the last
            // deletion actually attempted, and containers come after files.
            if (mappedFile.exists())
            {
                returnValue = delete(mappedFile);
            }
        }

        IContainer[] containerFiles = ResourcesPlugin.getWorkspace()
            .getRoot()
            .findContainersForLocation(new Path(file.getAbsolutePath()));

        for (IContainer containerFile : containerFiles)
        {
            if (containerFile.exists())
            {
                returnValue = delete(containerFile);
            }
        }
        return returnValue;
    }

    /**
     * Adds a new listener to any UI view selection changes.
     * 
     * @param listener
     */
    public static void addViewSelectionListener(IVersionControlViewSelectionListener listener)
    {
        getManager().addViewSelectionListener(listener);
    }

    /**
     * Removes a view selection listener.
     * 
     * @param listener
     * @return true if it is removed
     */
    public static boolean removeViewSelectionListener(IVersionControlViewSelectionListener listener)
    {
        return getManager().removeViewSelectionListener(listener);
    }

    /**
     * registers the helper for use in the framework for operations like fetching
     * depedent projects for update and check-in.
     * 
     * @param helper
     */
    public static void addVersionControlHelper(IVersionControlHelper helper)
    {
        getManager().addVersionControlHelper(helper);
    }

    /**
     * removes a VC helper from the framework for use in fetching depedent
     * projects for update and check-in.
     * 
     * @param helper
     * @return true if it is removed
     */
    public static boolean removeVersionControlHelper(IVersionControlHelper helper)
    {
        return getManager().removeVersionControlHelper(helper);
    }

    /**
     * Registers the helper for use in the framework for handling background
     * operations like fetching dependent projects for update and check-in.
     * 
     * @param helper
     */
    public static void addVersionControlBackgroundHelper(IVersionControlBackgroundHelper helper)
    {
        getManager().addVersionControlBackgroundHelper(helper);
    }

    /**
     * removes a VC background helper from the framework.
     * 
     * @param helper
     * @return true if it is removed
     */
    public static boolean removeVersionControlBackgroundHelper(IVersionControlBackgroundHelper helper)
    {
        return getManager().removeVersionControlBackgroundHelper(helper);
    }

    /**
     * Determines if a given project is under version control.
     * 
     * @param project
     * 
     * @return true if the project is under version control.
     */
    public static boolean isUnderVersionControl(IProject project)
    {
        return VCManagerSVN.isUnderVersionControl(project);
    }

    /**
     * Determines if a given {@link File} has been locally modified or not.
     * 
     * @param file
     *            input for the check
     * 
     * @return true if the given file has been modified.
     */
    public static boolean isModified(File file)
    {
        return SVNUtils.isModified(file);
    }

    /**
     * Determines if a given File is under version control.
     * 
     * @param file
     * 
     * @return true if the given file is under version control, false if it is
     *         not or the check failed.
     */
    public static boolean isUnderVersionControl(File file)
    {
        try
        {
            return VCManagerSVN.isUnderVersionControl(file);
        }
        catch (SVNClientException e)
        {
            // A client exception is logged and reported as false, so callers cannot tell an
            // unversioned file from a failed check.
            SVNUtils.logError(e);

            return false;
        }
    }

    /**
     * Adds a file name to be ignored by the version control system.
     * 
     * @param fileName
     */
    public static void addExcludedFile(String fileName)
    {
        getManager().addExcludedFile(fileName);
    }

    /**
     * Adds a pattern of a file name to be ignored by the version control system.
     * 
     * @param pattern
     */
    public static void addExcludedFilePattern(String pattern)
    {
        getManager().addExcludedFilePattern(pattern);
    }

    /**
     * Used to update a working copy in regards to a project.
     * 
     * @param project
     */
    public static void updateWorkingCopy(IProject project, Shell shell)
    {
        getManager().updateWorkingCopy(project, shell);
    }

    /**
     * Used to create a snapshot of a project
     * 
     * @param project
     *            project to commit to the repository, if null, this method will
     *            pop up a dialog asking the user to select which project to
     *            commit
     */
    public static void createSnapshot(IProject project, Shell shell)
    {
        // A null project is passed through unchanged; SnapshotAction calls this with null.
        getManager().createSnapshot(project, shell);
    }

    /**
     * Used to delete a project from version control
     * 
     * @param projects
     */
    public static void unversion(IProject... projects)
    {
        VCManagerSVN.unversion(projects);
    }

    /**
     * Used to select an item in the view
     * 
     * @param item
     */
    public static void selectItem(IVersionControlItem item)
    {
        getManager().selectItem(item);
    }

    /**
     * Used to update a project that has been modified remotely.
     * 
     * @param item
     * @param recurse
     * @param shell
     */
    public static void updateItem(boolean recurse,
                                  Shell shell,
                                  IVersionControlItem... item)
    {
        // The public signature puts the items last as varargs; the manager takes them first as an
        // array.
        getManager().updateItems(item, recurse, shell);
    }

    /**
     * Used to update files that have been modified remotely.
     * 
     * @param recurse
     * @param file
     */
    public static boolean updateFile(boolean recurse, File... file)
    {
        return SVNUtils.doFileUpdate(recurse, file);
    }

    /**
     * Used to update conflict items from a duplicate project (Project name).
     * 
     * @param item
     */
    public static void resolveDuplicateItemConflict(IVersionControlItem item)
    {
        try
        {
            // Any exception from the manager is logged here and never reaches the caller.
            getManager().handleDuplicateConflict(item);

        }
        catch (Exception e)
        {
            SVNUtils.logError(e);
        }
    }

    /**
     * Used to commit an item to the version control. Will ask for a commit
     * message at runtime.
     * 
     * @param recurse
     * @param shell
     * @param item
     */
    public static void checkInItem(boolean recurse,
                                   Shell shell,
                                   IVersionControlItem... item)
    {
        getManager().checkInItem(item, recurse, shell);
    }

    /**
     * Used to commit an item to version control
     * 
     * @param recurse
     *            Do we recurse through folders.
     * @param shell
     *            Used to access to the parent UI in order to determine the
     *            location pop-up dialogs.
     * @param commitMessage
     *            The comment to commit against the item
     * 
     * @param item
     */
    public static void checkInItem(boolean recurse,
                                   Shell shell,
                                   String commitMessage,
                                   IVersionControlItem... item)
    {
        getManager().checkInItem(item, recurse, shell, commitMessage);
    }

    /**
     * Used to revert an item that has been modified locally.
     * 
     * @param recurse
     * @param shell
     * @param item
     */
    public static void revertItem(boolean recurse,
                                  Shell shell,
                                  IVersionControlItem... item)
    {
        getManager().revertItems(item, recurse, shell, true);
    }

    /**
     * Used to retrieve properties associated with the specified project.
     * 
     * @param project
     * 
     * @return Properties root project properties if it exists, a new instance of
     *         Properties otherwise.
     */
    public static Properties getProjectProperties(IProject project)
    {
        return VCManagerSVN.getProjectProperties(project);
    }

    /**
     * Adds a new listener to Version Control changes.
     * 
     * @param listener
     */
    public static void addChangeListener(IVersionControlChangeListener listener)
    {
        getManager().addChangeListener(listener);
    }

    /**
     * Removes a version control change listener.
     * 
     * @param listener
     * @return if removal was successful
     */
    public static boolean removeChangeListener(IVersionControlChangeListener listener)
    {
        return getManager().removeChangeListener(listener);
    }

    /**
     * Opens import wizard for importing eclipse projects.
     * 
     */
    public static void openImportWizard(Shell parent)
    {
        VCManagerSVN.openImportWizard(parent);
    }

    /**
     * Returns internal files used by the version control system.
     * 
     * @return the names of all internal files of this version control.
     */
    public static String[] getInternalVersionControlFiles()
    {
        // ".svn" is the Subversion working copy metadata directory. A new array is built on each
        // call, so a caller changing it affects no one else.
        return new String[]
            {
                ".svn"
            };
    }

    /**
     * Determines if a {@link IResource} belongs to a version control directory.
     * 
     * @param resource
     *            the {@link IResource} to test for a subfile in a version
     *            control directory
     * 
     * @return true if the {@link IResource} belongs to a version control
     *         directory.
     */
    public static boolean isVersionControlInternal(IResource resource)
    {
        return VCUtils.isSVNInternal(resource);
    }

    /**
     * Determines if a {@link File} belongs to a version control directory.
     * 
     * @param file
     *            the {@link File} to test for a subfile in a version control
     *            directory
     * 
     * @return true if the {@link File} belongs to a version control directory.
     */
    public static boolean isVersionControlInternal(File file)
    {
        return VCUtils.isSVNInternal(file);
    }

    /**
     * Adds a new resource to the root element of a repository.
     * 
     * @param project
     *            the project that is associated with the repository.
     * @param resource
     *            the resource to add as a child of the root element of the
     *            repository.
     */
    public static void addProjectResource(IProject project,
                                          IResource... resource)
    {
        getManager().addProjectResource(project, resource);
    }

    /**
     * Returns the {@link IResource}s belonging to a project.
     * 
     * @param project
     *            the {@link IProject} whose resources are to be returned
     * 
     * @return the {@link IResource}s belonging to the project.
     */
    public static IResource[] getProjectResources(IProject project)
    {
        return getManager().getProjectResources(project);
    }

    /**
     * Disassociates a {@link IResource} from its parent.
     * 
     * @param parent
     *            Matching parent for this resource
     * @param resource
     *            the project resource to remove
     */
    public static boolean removeProjectResource(IProject parent,
                                                IResource resource)
    {
        return getManager().removeProjectResource(parent, resource);
    }

    /**
     * Uses the SVN wildcard search to retrieve files matching the given
     * wildcard.
     * 
     * SVN wildcards are either --search <expression> or --search START*END.
     * Regex searching is done by adding a forward slash to the beginning of the
     * expression. For example, to search for all java classes one would use
     * either --search *.java or --search /.java$.
     * 
     * Note: search is based on names only and cannot have any slashes.
     * 
     * @param project
     *            - the project from which to search
     * @param searchString
     *            - the string to search for
     * @return - array of file names that match the expression
     * 
     */

    public static String[] findFiles(IProject project, String... searchString)
    {
        return SVNUtils.findFiles(project, searchString);
    }

    /***
     * This method will search for the java pattern.
     * 
     * @param project
     *            - the project from which to search
     * @param patternString
     *            - this string should be in the form of a regular expression.
     * @return - array of file names that match the expression
     */
    public static String[] findFilesRE(IProject project, String... patternString)
    {
        return SVNUtils.findFilesRE(project, patternString);
    }

    /**
     * get the local differences of a file as an inputstream
     * 
     * @param localFile
     * @return the diff
     */
    public static InputStream getLocalDifferences(File localFile)
    {
        return SVNUtils.getLocalDifferences(localFile);
    }

    public static String getLastChangeAuthor(File file)
    {
        return SVNUtils.getLastChangeAuthor(file);
    }

    public static Date getLastChangeDate(File file)
    {
        return SVNUtils.getLastChangeDate(file);
    }

    /**
     * Gets the server contents of a path within a project
     * 
     * @param sourceProject
     * @param item
     *            path of the item within the project
     * @return the server contents
     */
    public static InputStream getServerContents(IProject sourceProject,
                                                String item)
        throws IOException
    {
        return SVNUtils.getServerContents(sourceProject, item);
    }

    /**
     * Gets the server contents of a local file
     * 
     * @param file
     * @return the server contents
     */
    public static InputStream getServerContents(File file)
    {
        return SVNUtils.getServerContents(file);
    }

    /**
     * Maps a local file to its workspace resource
     * 
     * @param localFile
     * @return the resource for the file
     */
    public static IResource getResource(File localFile)
    {
        return VCUtils.getResource(localFile);

    }

    /**
     * Gets the project of the item's representative resource
     * 
     * @param item
     * @return the project of the item
     */
    public static IProject getProject(IVersionControlItem item)
    {
        // Only the item's representative resource decides which project is returned.
        return VCUtils.getProject(VCUtils.getRepresentativeResource(item));
    }

}
