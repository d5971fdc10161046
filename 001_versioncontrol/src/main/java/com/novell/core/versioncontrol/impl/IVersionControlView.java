package com.novell.core.versioncontrol.impl;

import com.novell.core.versioncontrol.api.IVersionControlItem;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.widgets.Display;

/**
 * Interface representing the Version Control View.
 */
public interface IVersionControlView 
{
	/**
	 * @param item Item to select
	 */
	public void selectItem(IVersionControlItem item);

	/**
	 * Starts the update thread.
	 */
	public void startUpdateThread();

	/**
	 * Stops the update thread.
	 */
	public void stopUpdateThread();

	
	public void clearUpdateThreadData();

	/**
	 * Refreshes the display.
	 */
	public void refresh();

    /**
     * Refresh the resources.
     */
    public void refresh(final IResource... resources);

    /**
     * Returns the form's visibility.
     */
	public boolean isVisible();

	/**
	 * Varargs, so callers may pass any number of resources, including none.
	 */
	public void addChangedResources(IResource... resources);

	public void projectChanged();

	public void expandProject(IProject p);

	public IProject[] getConflictAndOutOfDateProjects();
	
	/**
	 * SWT widgets may only be touched on this display's thread. Other threads must go through
	 * syncExec or asyncExec.
	 */
	public Display getDisplay();
}
