package com.novell.core.versioncontrol.api;

import java.io.File;

import org.eclipse.core.resources.IProject;

/**
 * Receives version control events. Only preUpdate and preCheckin return a value, and false from
 * either cancels the operation. UPDATE_FROM_HISTORY (11) and UPDATE_TO_LATEST (12) are the update
 * types for the updateType parameters; their values do not overlap the operation flags 1 to 3 of
 * IVersionControlHelper. The File... parameters are varargs, so an implementation must accept a
 * call that passes zero files.
 */
public interface IVersionControlChangeListener
{
    /**
     * Specifies that a modified local copy is being updated from the server.
     */
    public static final int UPDATE_FROM_HISTORY = 11;

    /**
     * Specifies that a local copy is being updated to the latest version from
     * the server.
     */
    public static final int UPDATE_TO_LATEST = 12;

    /**
     * Called when a new file has been added to the repository.
     * 
     * @param file
     */
    void fileAdded(File file);

    /**
     * Called when a file has been deleted from the repository.
     * 
     * @param file
     */
    void fileDeleted(File file);

    /**
     * Called when a file has been updated in the repository.
     * 
     * @param file
     */
    void fileUpdated(File file);

    /**
     * Called when a file has been merged in the repository.
     * 
     * @param file
     */
    void fileMerged(File file);

    /**
     * Called when files have been completely updated.
     * 
     * @param updateType
     *            The type of update being performed.
     * @param files
     *            The files being updated.
     */
    void updateCompleted(int updateType, File... files);

    /**
     * Called when an update of files is starting.
     * 
     * @param updateType
     *            The type of update being performed.
     * @param files
     *            The (local) files being updated.
     */
    void updateStarted(int updateType, File... files);

    /**
     * Triggers when an update is about to start
     * 
     * @param updateType
     *            The type of update being performed.
     * @param items
     *            The files updating
     * @return true to allow the update to happen, false to cancel
     */
    boolean preUpdate(int updateType, IVersionControlItem[] items);

    /**
     * Called when files are about to be reverted to local base revision.
     * 
     * @param files
     *            The (local) files being reverted.
     */
    void revertStarted(File... files);

    /**
     * Called when files have been completely reverted.
     * 
     * @param files
     *            The (local) files being reverted.
     */
    void revertCompleted(File... files);

    /**
     * Called when a file has been reverted to original condition.
     * 
     * @param file
     */
    void fileReverted(File file);

    /**
     * Called when a file has been restored from the repository.
     * 
     * @param file
     */
    void fileRestored(File file);

    /**
     * Called when an item has been restored from the repository.
     * 
     * @param item
     */
    void itemRestored(IVersionControlItem item);

    /**
     * Called when a new snapshot has been created in the repository.
     * 
     * @param project
     */
    void snapshotCreated(IProject project);

    /**
     * Triggers upon check-in of files into the repository, before the checkin.
     * Return false to cancel the checkin
     * 
     * @param selectedItems
     * @return true to allow the checkin, false to cancel
     */
    boolean preCheckin(IVersionControlItem[] selectedItems);

    /**
     * Triggers upon check-in of files into the repository, after the checkin.
     * 
     * @param selectedItems
     */
    void postCheckin(IVersionControlItem[] selectedItems);

    /**
     * Called when a new project has been imported into the repository.
     * 
     * @param project
     */
    void projectImported(IProject project);

    /**
     * Called when a new project has been unversioned.
     * 
     * @param project
     */
    void projectUnversioned(IProject project);

}
