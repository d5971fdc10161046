package com.novell.core.versioncontrol.api;

import org.eclipse.core.resources.IProject;

/**
 * A helper to queue operations into the normal user flow for checkin and update
 * operations.
 * 
 * Registered via {@link VCManager#addVersionControlBackgroundHelper(IVersionControlBackgroundHelper)}.
 * 
 * 
 */

public interface IVersionControlBackgroundHelper
{
    /**
     * 
     * This method is to handle incoming files to an update.
     * 
     * @param incomingChangesProject
     *            Project. Not a VCProject.
     */
    public void geBackgroundInfo(IProject incomingChangesProject);

    /**
     * 
     * This method is to handle prompting during the UI flow of updating and
     * checking in files. Used to work with dialogs, compare, etc.
     * 
     */
    public void promptWithBackgroundInfo();

    /**
     * 
     * This method is to clear the Background Helper queue of items .
     */
    public void clearBackgroundInfo();

}
