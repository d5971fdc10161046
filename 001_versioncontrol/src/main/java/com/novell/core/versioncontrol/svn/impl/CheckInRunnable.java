/*
 * Runs a check-in as a progress-reporting operation, taking one of two paths depending on whether
 * a compound progress dialog was supplied. Both paths attach the monitor to the manager's listener
 * and add the files where needed. They then refresh the final items' properties, turn on
 * close-on-error and run the check-in thread's run() synchronously. The compound path also runs an
 * optional mkdir step first, reports each step as a sub-task and writes progress lines to the
 * dialog. Failures are caught and logged in run(), and the finally block always resets the
 * listener's close-on-error flag and monitor.
 */
package com.novell.core.versioncontrol.svn.impl;

import com.novell.core.util.NLS;
import com.novell.core.versioncontrol.api.IVersionControlItem;
import com.novell.core.versioncontrol.impl.CompoundProgressDialog;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;

/**
 * Class used to run the mkdir thread (if any) and checkin thread.
 * 
 */
class CheckInRunnable implements IRunnableWithProgress
{
    /**
     * Optional; when null, run() takes the plain path, with no sub-tasks and no log lines.
     */
    private CompoundProgressDialog m_compoundDialog;
    private File[] m_files;

    /**
     * Its run() is called directly rather than started, so the commit finishes on the calling
     * thread before this runnable goes on.
     */
    private CheckInThread m_cit;
    private IVersionControlItem[] m_finalItems;
    private IVersionControlItem m_topItem;
    /**
     * May be null; when present it runs first under its own sub-task and adds one unit to the
     * compound task.
     */
    private IRunnableWithProgress m_mkDirRunner;

    public CheckInRunnable(CompoundProgressDialog compoundDialog, File[] files, IVersionControlItem topItem, CheckInThread cit, IVersionControlItem[] finalItems, IRunnableWithProgress mkDirRunner)
    {
        m_compoundDialog = compoundDialog;
        m_files = files;
        m_cit = cit;
        m_finalItems = finalItems;
        m_topItem = topItem;
        m_mkDirRunner = mkDirRunner;
    }

    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
    {
        try
        {
            if (m_compoundDialog != null)
            {
                runWithCompoundProgress(monitor);
            }
            else
            {
                runWithoutCompoundProgress(monitor);
            }
        }
        catch (SVNClientException scex)
        {
            // Only this error code gets a dialog; its text is built from the first related object
            // of the SVN error message, reached by unwrapping the cause twice.
            if ( ((ClientException) scex.getCause()).getAprError() == 200009)
            {
                // Try to extract a better message from the nested SVNException
                try
                {
                    // The SVNException is wrapped by the ClientException
                    final SVNException actualException = (SVNException) ((ClientException) scex.getCause()).getCause();

                    final SVNErrorMessage svnErrorMsg = actualException.getErrorMessage();
                    final Object[] relatedObjects = svnErrorMsg.getRelatedObjects();

                    SVNUtils.logError(scex);
                    if (m_compoundDialog != null) m_compoundDialog.closeDialog();
                    final  IWorkbench workbench = PlatformUI.getWorkbench();
                    // The error dialog is opened through asyncExec because SWT widgets must be
                    // used on the display thread, and this runnable may be running on another
                    // thread.
                    workbench.getDisplay().asyncExec(new Runnable() {
                        public void run() {
                            IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
                            MessageDialog.openError(activeWorkbenchWindow.getShell(), "Error", NLS.bind(SVNMessages.err_newline, relatedObjects[0] ));
                        }
                    });
                }
                catch (Exception e)
                {
                    // Something bad happened.  Fall back to generic error message.
                    SVNUtils.logError(scex);
                    return;
                }
                return;
            }
            else
            {
                // Fall back to generic error message.
                System.out.println("((ClientException) e.getCause()).getAprError(): " + ((ClientException) scex.getCause()).getAprError());
                SVNUtils.logError(scex);
            }
        }
        catch (Exception ex)
        {
            // Any other failure closes the compound dialog before logging, so it does not stay
            // open after a failed commit.
            if (m_compoundDialog != null) m_compoundDialog.closeDialog();
            SVNUtils.logError(ex);
        } finally
        {
        	// reset the listener state regardless of the outcome
        	VCManagerSVN.getManager().getListener().setCloseOnError(false);
        	// These resets run even when a catch block returned early, so the next operation
        	// starts with close-on-error off and no monitor attached.
        	VCManagerSVN.getManager().getListener().clearProgressMonitor();
        }

        // Not reached when the error-code branch above returns, although the finally block still
        // runs in that case.
        monitor.done();
    }
    
    private void runWithoutCompoundProgress(IProgressMonitor monitor) throws Exception
    {
        VCManagerSVN.getManager().getListener().setProgressMonitor(monitor);
        monitor.beginTask(SVNMessages.committing_changes, IProgressMonitor.UNKNOWN);
        VCManagerSVN.getManager().addFilesIfNeeded(m_files, false); 
        // Only the item's first resource is checked; when it is a container, its team directory is
        // updated after the adds.
        if (m_topItem.getResources()[0] instanceof IContainer)
        {
            VCManagerSVN.updateTeamDir((IContainer)m_topItem.getResources()[0]);
        }
        // update item properties after the files are added to SVN.
        for (IVersionControlItem item : m_finalItems)
        {
            VCManagerSVN.getManager().updateItemProperties(item); 
        }
        // Close-on-error is switched on only just before the commit, so it does not apply to the
        // add and property steps.
        VCManagerSVN.getManager().getListener().setCloseOnError(true); 
        m_cit.run();
    }
    
    /**
     * Work is counted in whole units: 3 without a mkdir runner (add, properties, commit) or 4 with
     * one, and each step calls monitor.worked(1) when it finishes.
     */
    private void runWithCompoundProgress(IProgressMonitor monitor) throws Exception
    {
        m_cit.setLogDialog(m_compoundDialog);
        VCManagerSVN.getManager().getListener().setProgressMonitor(monitor);
        VCManagerSVN.getManager().getListener().setDialog(null);
        if (m_mkDirRunner==null) 
            monitor.beginTask(SVNMessages.committing_changes, 3);
        else 
            monitor.beginTask(SVNMessages.committing_changes, 4);

        if (m_mkDirRunner!=null)
        {
            IProgressMonitor sub = m_compoundDialog.createSubTask(SVNMessages.create_project_dir);
            try {
                m_mkDirRunner.run(sub);
            } catch (MkDirThread.SVNAuthenticationException authEx) {
                // Authentication failed: close the dialog and stop
                m_compoundDialog.closeDialog();
                // Returning here skips all later steps and their worked() calls; run() still
                // resets the listener and calls monitor.done().
                return ;
            }
            monitor.worked(1);
        }
        IProgressMonitor sub = null;
        sub = m_compoundDialog.createSubTask(SVNMessages.add_file_task_title);
        // The add sub-task is sized to the number of files, and the property sub-task to the
        // number of final items.
        sub.beginTask(SVNMessages.add_file_task_title, m_files.length);
        VCManagerSVN.getManager().addFilesIfNeeded(m_files, false, sub, m_compoundDialog);
        sub.done();
        monitor.worked(1);
        sub = m_compoundDialog.createSubTask(SVNMessages.prop_update_title);
        sub.beginTask(SVNMessages.prop_update_title, m_finalItems.length);
        int count = 0;
        for (int i=0; i<m_finalItems.length; i++) 
        {
            try {
                VCManagerSVN.getManager().updateItemProperties(m_finalItems[i]); 
                m_compoundDialog.append(NLS.bind(SVNMessages.prop_update_message, m_finalItems[i].getDisplayName()));
                sub.worked(1);
                count = 0;
            } catch (SVNClientException scex2) {
                // With this code the item is retried by decrementing i and incrementing count, and
                // each success resets count to 0. An item that keeps failing is tried 11 times: at
                // the eleventh failure count is already 10, so the error line is appended and the
                // exception is rethrown. Any other code is rethrown at once.
                if ( ((ClientException) scex2.getCause()).getAprError() == 155004) {
                    // Working copy is locked: retry the same item up to 10 times
                    if (count == 10) {
                        m_compoundDialog.append(SVNMessages.unable_to_lock_error);
                        throw scex2;
                    }
                    i--; // It will cause a retry...
                    count++;
                } else {
                    throw scex2;
                }
            }
        }
        sub.done();
        monitor.worked(1);
        VCManagerSVN.getManager().getListener().setCloseOnError(true);
        m_compoundDialog.append(SVNMessages.transmitting);
        sub =  m_compoundDialog.createSubTask(SVNMessages.commit_message);
        sub.beginTask(SVNMessages.commit_message, IProgressMonitor.UNKNOWN);
        m_cit.run();
        // After the commit the container is refreshed to full depth so the workspace picks up
        // on-disk changes, and then its team directory is updated. A failure here is only logged,
        // and the completion message is still appended.
        if (m_topItem.getResources()[0] instanceof IContainer)
        {
            try
            {
                IContainer container = (IContainer)m_topItem.getResources()[0];
                container.refreshLocal(IResource.DEPTH_INFINITE, null);
                VCManagerSVN.updateTeamDir(container);
            }
            catch(Exception ex)
            {
                SVNUtils.logError(ex);
            }
        }
        m_compoundDialog.append(SVNMessages.checkin_complete);
        m_compoundDialog.commandComplete();
        sub.done();
        monitor.worked(1);
    }
}
