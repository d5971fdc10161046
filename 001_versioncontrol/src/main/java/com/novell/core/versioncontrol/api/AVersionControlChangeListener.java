/*
 * Adapter that implements all IVersionControlChangeListener callbacks with empty bodies, so a
 * subclass overrides only the events it needs. The two veto hooks, preUpdate and preCheckin,
 * return true, so a subclass that leaves them alone never cancels an update or a checkin.
 */
package com.novell.core.versioncontrol.api;

import java.io.File;

import org.eclipse.core.resources.IProject;

public abstract class AVersionControlChangeListener
    implements IVersionControlChangeListener
{
    @Override
    public void fileAdded(File file)
    {
    }

    @Override
    public void fileDeleted(File file)
    {
    }

    @Override
    public void fileUpdated(File file)
    {
    }

    @Override
    public void fileMerged(File file)
    {
    }

    @Override
    public void updateCompleted(int updateType, File... files)
    {
    }

    @Override
    public void updateStarted(int updateType, File... files)
    {
    }

    @Override
    public boolean preUpdate(int updateType,
                             IVersionControlItem[] resources)
    {
        // Returning true lets the update go ahead. An override that returns false cancels it, as
        // the interface contract states.
        return true;
    }

    @Override
    public void revertStarted(File... files)
    {
    }

    @Override
    public void revertCompleted(File... files)
    {
    }

    @Override
    public void fileReverted(File file)
    {
    }

    @Override
    public void fileRestored(File file)
    {
    }

    @Override
    public void itemRestored(IVersionControlItem item)
    {
    }

    @Override
    public void snapshotCreated(IProject project)
    {
    }

    @Override
    public boolean preCheckin(IVersionControlItem[] selectedItems)
    {
        // As with preUpdate, true allows the checkin and false from an override cancels it.
        return true;
    }

    @Override
    public void postCheckin(IVersionControlItem[] selectedItems)
    {
    }

    @Override
    public void projectImported(IProject project)
    {
    }

    @Override
    public void projectUnversioned(IProject project)
    {
    }

}
