/*
 * Workbench window action that updates one version-controlled workspace project. It keeps only the
 * projects VCManager reports as versioned, takes the single match directly or otherwise asks the
 * user through ProjectUpdateDialog, then calls VCManager.updateWorkingCopy with the window's
 * shell. init must run before run, because the shell comes from the stored window.
 */
package com.novell.core.versioncontrol.actions;

import com.novell.core.versioncontrol.api.VCManager;
import com.novell.core.versioncontrol.impl.ProjectUpdateDialog;
import com.novell.core.versioncontrol.svn.impl.VCManagerSVN;

import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Updates a working copy
 */
public class UpdateAction implements IWorkbenchWindowActionDelegate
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
        try
        {
            IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();

            IProject project = null;

            ArrayList<IProject> versionedProjects = new ArrayList<IProject>();

            for (IProject p : projects)
            {
                if (VCManager.isUnderVersionControl(p))
                {
                    versionedProjects.add(p);
                }
            }

            // The filtered list is copied back into an array of matching size, so projects now
            // holds only versioned projects.
            projects = new IProject[versionedProjects.size()];

            versionedProjects.toArray(projects);

            // Exactly one versioned project skips the dialog. With zero or several the dialog
            // decides; for example, two versioned projects among five open the dialog.
            if (projects.length == 1)
            {
                project = projects[0];
            }
            else
            {
                ProjectUpdateDialog dialog = new ProjectUpdateDialog(m_window.getShell());

                dialog.open();

                project = dialog.getProject();
            }

            // A null project, as when the dialog yields no choice, skips the update.
            if (project != null)
            {
                VCManager.updateWorkingCopy(project, m_window.getShell());
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void selectionChanged(IAction action, ISelection selection)
    {
        VCManagerSVN.getManager().setUpdateAction(action);
    }

}
