package com.novell.core.versioncontrol.api;

import java.io.File;
import java.io.InputStream;

import org.eclipse.core.resources.IResource;
import org.eclipse.swt.widgets.Shell;

/**
 * Client hook for dependencies and conflict resolution. The operation argument is one of CHECK_IN
 * (1), UPDATE (2) or REVERT (3). In the array form of resolveConflict the arrays are parallel:
 * index i of localPathNames, tmpCopies, fileToMerge and fileToRevert belongs to resources[i].
 * Within a pair the local version sits at 0 and the conflict version at 1. fileToMerge and
 * fileToRevert are outputs written by the helper, so the caller must allocate them with enough
 * slots before the call. In the single-file form the File arguments cannot be replaced by the
 * helper, because java.io.File is immutable and Java passes references by value. That form can
 * only answer through its return value. Each resolve method returns false when the helper did not
 * handle the case.
 */
public interface IVersionControlHelper
{
    /**
     * Flag that indicates the dependencies are being gathered to execute a
     * commit operation
     */
    public static final int CHECK_IN = 1;

    /**
     * Flag that indicates the dependencies are being gathered to execute an
     * update operation
     */
    public static final int UPDATE = 2;

    /**
     * Flag that indicates the dependencies are being gathered to execute a
     * revert operation
     */
    public static final int REVERT = 3;

    /**
     * Used to get a list of modified resources a project depends on for the
     * requested operation
     * 
     * @param resources
     * @param operation
     *            One of the dependency options listed above.
     * @return A list of modified VC item dependencies.
     * 
     */

    IVersionControlItem[] getAdditionalItems(IVersionControlItem[] resources,
                                             int operation);

    /**
     * 
     * @param resources
     *            items corresponding to a project item
     * @param operation
     *            (one of CHECK_IN, UPDATE, REVERT)
     * @return An array of modified resources the project depends on
     */
    IResource[] getAdditionalResources(IVersionControlItem[] resources,
                                       int operation);

    /***************************************************************************
     * Used to resolve conflict on a file. This API should be implemented by the
     * client to perform necessary steps (ex: a. restoring the server version of
     * a file. b. retaining base version of a file) for conflict resolution
     * 
     * Ex: If it is known that the client wants to retain localPath1[0] and
     * revert baselocalFile1[1] and remote server file has to be used the
     * implementation will resemble something like this:
     * 
     * resolveConflict(...args) { // retain the local path1 fileToRetain[0] =
     * localPath1[0]; // revert the base local file versoin fileToRevert[0] =
     * baseLocalFile1[1]; return true; }
     * 
     * @param resources
     *            - array of IVersionControlItems that are modified or will be
     *            modified by the update
     * @param localPathNames
     *            - array of the fullpathnames of files associated with each
     *            project[i] (0 is local, 1 is conflict version)
     * @param tmpCopies
     *            - array of the temporary copies of the files associated with
     *            each project[i] (0 is local, 1 is conflict version)
     * @param fileToMerge
     *            - Fill in with the file that needs to be merged, usually local
     *            path (fileToMerge[i] must correspond to project[i])
     * @param fileToRevert
     *            - Fill in with the file that needs to be reverted, usually
     *            something temporary in a temp area (fileToRevert[i] must
     *            correspond to project[i])
     * @return true if this conflict resolution was handled by this helper
     */
    boolean resolveConflict(IVersionControlItem[] resources,
                            File[] localPathNames,
                            File[] tmpCopies,
                            File[] fileToMerge,
                            File[] fileToRevert);

    /***************************************************************************
     * Used to resolve conflict on a file. This API should be implemented by the
     * client to perform necessary steps (ex: a. restoring the server version of
     * a file. b. retaining base version of a file) for conflict resolution
     * 
     * @param localFilePath
     *            - path of the local file
     * @param tmpCopy
     *            - path of the copy from the server copy
     * @param fileToMerge
     *            - the file that needs to be merged, usually local path
     * @param fileToRevert
     *            - the file that needs to be reverted, usually something
     *            temporary in a temp area
     * @return true if this conflict resolution was handled by this helper
     */
    boolean resolveConflict(File localFilePath,
                            File tmpCopy,
                            File fileToMerge,
                            File fileToRevert);

    /**
     * <p>
     * Allows conflicts from different paths with the same filename (i.e.
     * C:/project1/MyClass.java and C:/project2/MyClass.java) to be handled.
     * </p>
     * 
     * @param dialogShell
     *            - Shell for parent of dialog
     * @param item
     *            - the item being resolved
     * @param files
     *            - an array of local files that match the filename of the
     *            project item
     * @param streams
     *            - an array of streams for the files
     * @return true if this helper performs duplicate conflict resolution
     *         processing
     */
    boolean resolveDuplicateConflict(Shell dialogShell,
                                     IVersionControlItem item,
                                     File[] files,
                                     InputStream[] streams);

    /**
     * Allows duplicate file conflicts to be handled
     * 
     * @param pathRefs
     *            - items referring to the duplicate
     * @param localFile
     *            - local file of the duplicate conflict
     * @return true if this helper handled the duplicate file
     */
    boolean resolveDuplicateFile(IVersionControlItem[] pathRefs, File localFile);

}
