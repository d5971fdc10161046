/*
 * Workbench window action that starts snapshot creation through VCManager with the window's shell,
 * and on each selection change hands its action to the SVN manager as the checkin action.
 */
package com.novell.core.versioncontrol.actions;

import com.novell.core.versioncontrol.api.VCManager;
import com.novell.core.versioncontrol.svn.impl.VCManagerSVN;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class SnapshotAction implements IWorkbenchWindowActionDelegate
{
    private IWorkbenchWindow m_window;

    public void dispose()
    {
    }

    public void init(IWorkbenchWindow window)
    {
        m_window = window;
    }

    public void run(IAction action)
    {
        // Exceptions from snapshot creation are only printed, so they never propagate out of the
        // workbench action.
        try
        {
            // No project given: the manager lets the user pick one
            VCManager.createSnapshot(null, m_window.getShell());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void selectionChanged(IAction action, ISelection selection)
    {
        VCManagerSVN.getManager().setCheckinAction(action);
    }
}
