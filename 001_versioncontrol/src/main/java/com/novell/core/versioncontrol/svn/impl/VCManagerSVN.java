/*
 * Runs Subversion working-copy operations for Eclipse workspace projects through svnClientAdapter:
 * version checks, add, delete, copy, rename, restore, update, revert and check-in. Static helpers
 * share one lazily built client adapter, plus a second one that serves a thread named "Version
 * Status Updater Thread"; both must first be built on the UI thread. The single instance holds the
 * project items, the content providers read from extension points and keyed by data type, the
 * exclusion rules, the helpers and the change listeners. Update, check-in and revert ask the
 * helpers to widen the set of items, let listeners veto or observe each phase, and run the
 * Subversion work inside progress dialogs or worker threads. Conflicts and deletions reported
 * through the package-level notify callbacks while an update runs are collected in lists, then
 * handled on the UI thread after the update.
 */
package com.novell.core.versioncontrol.svn.impl;

import com.novell.core.Core;
import com.novell.core.ui.MessageLinkDialog;
import com.novell.core.util.Log;
import com.novell.core.util.NLS;
import com.novell.core.versioncontrol.Activator;
import com.novell.core.versioncontrol.api.IVersionControlBackgroundHelper;
import com.novell.core.versioncontrol.api.IVersionControlChangeListener;
import com.novell.core.versioncontrol.api.IVersionControlContentProvider;
import com.novell.core.versioncontrol.api.IVersionControlHelper;
import com.novell.core.versioncontrol.api.IVersionControlItem;
import com.novell.core.versioncontrol.api.IVersionControlViewSelectionListener;
import com.novell.core.versioncontrol.api.VCDisplayNameStruct;
import com.novell.core.versioncontrol.api.VCManager;
import com.novell.core.versioncontrol.impl.CheckInCommentDialog;
import com.novell.core.versioncontrol.impl.CompoundProgressDialog;
import com.novell.core.versioncontrol.impl.DeleteModifiedFilesDialog;
import com.novell.core.versioncontrol.impl.DeleteProjectCommentDialog;
import com.novell.core.versioncontrol.impl.HistoryRevertDialog;
import com.novell.core.versioncontrol.impl.IVersionControlView;
import com.novell.core.versioncontrol.impl.IVersionControlWindowContrib;
import com.novell.core.versioncontrol.impl.IVersionLogDialog;
import com.novell.core.versioncontrol.impl.ProjectItem;
import com.novell.core.versioncontrol.impl.RestoreCommentDialog;
import com.novell.core.versioncontrol.impl.RevertPromptDialog;
import com.novell.core.versioncontrol.impl.TagCommentDialog;
import com.novell.core.versioncontrol.impl.VCUtils;
import com.novell.core.versioncontrol.svn.compare.conflict.SVNDuplicateConflictInput;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;
import org.tigris.subversion.svnclientadapter.ISVNDirEntry;
import org.tigris.subversion.svnclientadapter.ISVNInfo;
import org.tigris.subversion.svnclientadapter.ISVNProperty;
import org.tigris.subversion.svnclientadapter.ISVNStatus;
import org.tigris.subversion.svnclientadapter.SVNClientAdapterFactory;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNStatusKind;
import org.tigris.subversion.svnclientadapter.SVNUrl;
import org.tmatesoft.svn.core.SVNErrorCode;

public final class VCManagerSVN {
    /**
     * The single instance is created when the class loads, but its project items, providers and
     * exclusions stay empty until init runs, which getManager starts on first use.
     */
    private static final VCManagerSVN MANAGER = new VCManagerSVN();
    private static final String VERSION_CONTROL_URI = "/com.novell.core.versioncontrol";
    /**
     * Persistent project property written by setUnderVersionControl. The status checks in this
     * class ask Subversion for a URL and do not read this flag.
     */
    private static final QualifiedName VERSION_CONTROL_FLAG = new QualifiedName(VERSION_CONTROL_URI, "is_under_version_control");

    /**
     * Uses a null root provider as the "not yet initialised" marker. init assigns m_rootProvider
     * as its first statement, so a getManager call made while init is still loading extensions
     * returns at once instead of running init again.
     */
    public static VCManagerSVN getManager() {
        if (MANAGER.m_rootProvider == null) {
            MANAGER.init();
        }

        return MANAGER;
    }

    /**
     * Streams the pristine BASE revision of the file, that is, the last updated or committed
     * content without local edits. On a client error it logs and returns null, so callers must
     * handle a null stream.
     */
    public static InputStream getBaseVersion(File file) {
        try {
            return getClientAdapter().getContent(file, SVNRevision.BASE);
        }
        catch (SVNClientException e) {
            SVNUtils.logError(e);
            return null;
        }
    }

    /**
     * Moves the underlying files first, then refreshes both workspace resources at depth zero so
     * the workspace notices the change. The refresh runs even when the move failed, and the value
     * returned is only the move result.
     */
    public static boolean renameTo(IResource src, IResource dest) {
        boolean b = renameTo(VCUtils.getFile(src), VCUtils.getFile(dest));

        if (src != null && dest != null) {

            // If the adapter lookup yields null, only that side's refresh is skipped. A refresh
            // failure is logged and does not change the returned flag.
            IResource lsrc = src.getAdapter(IResource.class);
            IResource ldest = dest.getAdapter(IResource.class);

            try {
                if (lsrc != null) {
                    lsrc.refreshLocal(IResource.DEPTH_ZERO, null);
                }

                if (ldest != null) {
                    ldest.refreshLocal(IResource.DEPTH_ZERO, null);
                }
            }
            catch (CoreException e) {
                SVNUtils.logError(e);
            }
        }

        return b;
    }

    /**
     * An unversioned source is renamed with File.renameTo and its boolean is returned. A versioned
     * source goes through a forced Subversion move, so the history follows the file. Because
     * isUnderVersionControl answers false while the workbench is not running, a plain rename is
     * done then.
     */
    public static boolean renameTo(File src, File dest) {
        try {
            if (!isUnderVersionControl(src)) {
                return src.renameTo(dest);
            }
            else {
                // The move returns nothing, so success is true unless the client throws. A thrown
                // SVNClientException is logged and gives false.
                getClientAdapter().move(src, dest, true /* force */);
                return true;
            }
        }
        catch (SVNClientException e) {
            SVNUtils.logError(e);
            return false;
        }

    }

    /**
     * Same pattern as renameTo(IResource): copy the files, then refresh both resources at depth
     * zero, ignoring the copy result for the refresh.
     */
    public static boolean copy(IResource src, IResource dest) {
        boolean b = copy(VCUtils.getFile(src), VCUtils.getFile(dest));

        if (src != null && dest != null) {

            IResource lsrc = src.getAdapter(IResource.class);
            IResource ldest = dest.getAdapter(IResource.class);

            try {
                if (lsrc != null) {
                    lsrc.refreshLocal(IResource.DEPTH_ZERO, null);
                }

                if (ldest != null) {
                    ldest.refreshLocal(IResource.DEPTH_ZERO, null);
                }
            }
            catch (CoreException e) {
                SVNUtils.logError(e);
            }
        }

        return b;
    }

    /**
     * Unversioned sources are copied on disk by VCUtils. Versioned sources use a Subversion copy,
     * which schedules the destination with history. Either way the destination resource is then
     * refreshed in full depth.
     */
    public static boolean copy(File src, File dest) {
        try {
            if (!isUnderVersionControl(src)) {
                System.out.println("VCUtils copy");
                VCUtils.copy(src, dest);
            }
            else {
                System.out.println("client adapter copy");
                getClientAdapter().copy(src, dest);
            }
            try {
                System.out.println("refreshing files...");
                // A refresh failure is only logged, so the method still returns true after a
                // successful copy. Only client or I/O errors during the copy itself lead to false.
                VCUtils.getResource(dest).refreshLocal(IResource.DEPTH_INFINITE, null);
            }
            catch (CoreException e) {
                SVNUtils.logError(e);
            }
            return true;
        }
        catch (SVNClientException e) {
            SVNUtils.logError(e);
        }
        catch (FileNotFoundException e) {
            SVNUtils.logError(e);
        }
        catch (IOException e) {
            SVNUtils.logError(e);
        }
        return false;

    }

    /**
     * The project folder is taken as the parent of the .project file. Nothing happens and false is
     * returned unless the comment dialog is confirmed. On success an information dialog is shown
     * and true is returned.
     */
    public static boolean restore(Shell shell, IProject project) {

        final File file = VCUtils.getFile(project.getFile(".project").getParent());

        final RestoreCommentDialog commentDialog = new RestoreCommentDialog(shell, project.getName());
        commentDialog.open();
        // getReturnValue is false when the user cancels, so no repository change is made.
        if (!commentDialog.getReturnValue()) {
            return false;
        }

        try {
            ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
            // Runs forked and cancelable. A client error inside is logged, then wrapped in
            // InvocationTargetException so that the catch below shows it as an error dialog
            // instead of the success message.
            dialog.run(true, true, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

                    monitor.beginTask(SVNMessages.committing_changes, IProgressMonitor.UNKNOWN);

                    try {
                        doRestore(file, commentDialog.getComment());
                    }
                    catch (SVNClientException e) {
                        SVNUtils.logError(e);
                        throw new InvocationTargetException(e);
                    }

                    monitor.done();
                }
            });

            Core.infoDlg(NLS.bind(SVNMessages.restore_done, project.getName()));
            return true;

        }
        catch (InvocationTargetException e) {
            MessageDialog.openError(shell, "Error", e.getMessage());
        }
        catch (InterruptedException e) {
            MessageDialog.openInformation(shell, "Cancelled", e.getMessage());
        }
        return false;
    }

    /**
     * Copies the folder's repository URL, as of the revision that SVNUtils.getPenultimateRevision
     * returns for the file, onto that same URL with the given comment. This is a URL-to-URL copy,
     * so it commits on the server and does not change the working copy.
     */
    private static void doRestore(File file, String comment) throws SVNClientException {
        ISVNStatus status = getClientAdapter().getSingleStatus(file);
        getClientAdapter().copy(status.getUrl(), status.getUrl(), comment, SVNUtils.getPenultimateRevision(file));
    }

    /**
     * Returns a flag indicating whether or not the specified file is under version control.
     *
     * @param f The file to check
     * @return <code>true</code> if the file is under version control, <code>false</code> otherwise.
     */
    public static boolean isUnderVersionControl(File f) throws SVNClientException {

        // The metadata directory itself is never under version control, and
        // nothing is checked while the workbench isn't running.
        if (f.getName().equals(".svn") || !PlatformUI.isWorkbenchRunning()) {
            return false;
        }

        // The single status is local, so no server round trip is needed for this check.
        ISVNStatus status = getClientAdapter().getSingleStatus(f);

        // A path counts as versioned when it has a repository URL, or when it is only scheduled
        // for addition. For example, a new file after svn add has no URL but status ADDED, so it
        // gives true; a plain unversioned file gives false.
        // isUnderVersionControl(IVersionControlItem) treats ADDED the opposite way.
        if (status.getUrl() == null && !status.getTextStatus().equals(SVNStatusKind.ADDED)) {
            return false;
        }

        return true;
    }

    /**
     * Unversion the projects and all associated files.
     *
     * @param projects Project to unversion.
     */

    public static void unversion(final IProject... projects) {
        // Strips the Subversion metadata from each project's folder inside a forked progress
        // dialog. On failure or cancel it logs, shows a dialog and returns early, so listeners are
        // only told about projects after the whole removal finished.
        try {
            ProgressMonitorDialog dialog = new ProgressMonitorDialog(Core.getActiveShell());
            dialog.run(true, true, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    // Do the unversion on the files
                    monitor.beginTask(SVNMessages.unversion_status, IProgressMonitor.UNKNOWN);

                    // Each project folder is walked separately. Projects are handled in the order
                    // given, and the repository is not contacted.
                    for (IProject project : projects) {
                        unversion(VCUtils.getFile(project));
                    }
                    monitor.done();
                }
            });
        }
        catch (InvocationTargetException e) {
            SVNUtils.logError(e);
            MessageDialog.openError(Core.getActiveShell(), "Error", e.getMessage());
            return;
        }
        catch (InterruptedException e) {
            SVNUtils.logError(e);
            MessageDialog.openInformation(Core.getActiveShell(), "Cancelled", e.getMessage());
            return;
        }

        // Notify the listeners of the unversion after the operation is done.
        for (IProject project : projects) {
            // notifyProjectUnversioned calls listeners without a per-listener catch, so an
            // exception from one listener ends the loop and propagates to the caller.
            getManager().notifyProjectUnversioned(project);
        }
    }

    /**
     * Recursive walk that deletes every directory named .svn below the given one. Plain files are
     * ignored, and a .svn directory is removed whole without descending into it first.
     */
    private static void unversion(File file) {
        if (!file.isDirectory()) {
            return;
        }

        if (file.getName().equals(".svn")) {
            VCUtils.deleteDir(file);
            return;
        }

        for (File child : file.listFiles()) {
            unversion(child);
        }
    }

    /**
     * Delete a single file, through version control if it is under version
     * control.
     *
     * @param file The file to delete.
     */
    public static boolean delete(IResource file) {
        // An unversioned file is deleted through the workspace with force. A versioned one is
        // first refreshed at depth zero, then scheduled for deletion with a forced Subversion
        // remove, which also deletes it from disk; the deletion reaches the repository only on the
        // next commit.
        try {

            // A file that is not under version control is deleted directly.
            if (!isUnderVersionControl(VCUtils.getFile(file))) {
                try {
                    file.delete(true, null);
                    return true;
                }
                catch (CoreException e) {
                    SVNUtils.logError(e);
                }
                return false;
            }

            if (file != null) {

                // The refresh keeps the workspace in sync with the disk before Subversion removes
                // the file.
                IResource lResource = file.getAdapter(IResource.class);

                if (lResource != null) {
                    lResource.refreshLocal(IResource.DEPTH_ZERO, null);
                }
            }

            File[] files = new File[] {
                VCUtils.getFile(file)
            };

            // Force lets locally modified or unversioned content be removed too. Any client or
            // workspace error gives false.
            getClientAdapter().remove(
                                      files, true /* force */);
            return true;
        }
        catch (SVNClientException e) {
            SVNUtils.logError(e);
        }
        catch (CoreException e) {
            SVNUtils.logError(e);
        }
        return false;
    }

    /**
     * Delete a single file, through version control if it is under version
     * control.
     *
     * @param file The file to delete.
     */
    public static boolean delete(File file) {
        // File variant of delete: plain File.delete for unversioned paths, whose result is
        // returned, otherwise a forced Subversion remove that yields true unless it throws.
        try {

            if (!isUnderVersionControl(file)) {
                return file.delete();
            }

            File[] files = new File[] {
                file
            };

            getClientAdapter().remove(files, true /* force */);
            return true;
        }
        catch (SVNClientException e) {
            SVNUtils.logError(e);
            return false;
        }
    }

    /**
     * Delete a project from the repository, using the name from its .project
     * file.
     *
     * @param file   The directory of the project.
     * @param shell  The shell to open the comment dialog on.
     */
    public static void deleteProject(File file, Shell shell) {

        // The project name shown in the confirmation dialog comes from the description stored in
        // the folder's .project file, not from the folder name.
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IPath path = new Path(new File(file, ".project").getPath());

        try {
            IProjectDescription description = workspace.loadProjectDescription(path);

            DeleteProjectCommentDialog dialog = new DeleteProjectCommentDialog(shell, description.getName());
            dialog.open();
            // A cancelled dialog returns before any job is scheduled, so nothing is removed.
            if (!dialog.getReturnValue())
                return;

            // The removal runs in a background job with short priority, so this method returns
            // before the repository is changed. A failure to read the description is only logged.
            Job job = new ProjectDeleteJob(file, dialog.getComment());
            job.setPriority(Job.SHORT);
            job.schedule();
        }
        catch (CoreException e) {
            SVNUtils.logError(e);
        }
    }

    /**
     * Delete a local project without deleting it from version control.
     *
     * @param projects Projects to delete.
     */
    public static void deleteLocalProject(final IProject... projects) {

        // Removes the projects from the workspace and disk in a background job, leaving the
        // repository untouched. Projects whose folder no longer exists are skipped.
        Job job = new Job(SVNMessages.delete_project_job)
        {
            protected IStatus run(IProgressMonitor monitor)
            {
                try {
                    // The first CoreException stops the loop, so later projects stay in place and
                    // the job ends with an ERROR status carrying the exception.
                    for (IProject project : projects) {
                        File file = VCUtils.getFile(project);
                        if (file.exists()) {
                            doDeleteLocalProject(file, monitor);
                        }
                    }
                    return Status.OK_STATUS;
                }
                catch (CoreException e) {
                    SVNUtils.logError(e);
                    return new Status(IStatus.ERROR, "com.novell.core.versioncontrol", e.getMessage(), e);
                }
            }
        };

        job.setPriority(Job.SHORT);
        job.schedule();
    }

    /**
     * Looks up the workspace project by the name recorded in .project, so a folder whose name
     * differs from its project name still resolves to the right project. Deletion removes content
     * and forces through unsynchronised resources.
     */
    private static void doDeleteLocalProject(File file, IProgressMonitor monitor) throws CoreException {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IPath path = new Path(new File(file, ".project").getPath());

        IProjectDescription description = workspace.loadProjectDescription(path);
        IProject project = workspace.getRoot().getProject(description.getName());
        project.delete(true /* delete content */, true /* force */, monitor);
    }

    /**
     * Commits a server-side removal of the folder's URL with the comment, then deletes the local
     * project. The local copy is only deleted after the repository removal succeeded; any failure
     * returns false.
     */
    static boolean doDeleteProject(File file, IProgressMonitor monitor, String comment) {
        try {
            ISVNStatus status = getClientAdapter().getSingleStatus(file);
            getClientAdapter().remove(new SVNUrl[] {
                    status.getUrl()
                }, comment);

            doDeleteLocalProject(file, monitor);
            return true;
        }
        catch (SVNClientException e) {
            // Client errors for which isAuthCancelError answers true are not logged; the method
            // still returns false for them.
            if (!isAuthCancelError(e)) {
                SVNUtils.logError(e);
            }
        }
        catch (CoreException e) {
            SVNUtils.logError(e);
        }
        return false;

    }

    /**
     * Removes every file through Subversion with force, with no versioned check beforehand, so an
     * unversioned path makes the client throw and the method return false.
     */
    public static boolean delete(File[] files) {
        try {
            getClientAdapter().remove(files, true /* force */);
            return true;
        }
        catch (SVNClientException e) {
            SVNUtils.logError(e);
            return false;
        }
    }

    /**
     * Runs a Subversion cleanup on the working copy at the given path; errors are only logged.
     */
    public static void cleanup(File file) {
        try {
            getClientAdapter().cleanup(file);
        }
        catch (SVNClientException e) {
            SVNUtils.logError(e);
        }
    }


    /**
     * Get the properties associated with a project under version control.
     *
     * @param project The project to get the properties of.
     * @return The properties for the project.
     */
    public static Properties getProjectProperties(IProject project) {

        // Finds the project's item by identity of its data with the project; if none matches the
        // result is null. A client error after that returns the Properties object with whatever
        // was set so far, possibly empty, rather than null.
        IVersionControlItem item = null;

        Properties props = new Properties();

        // m_projectItems is read through getManager, so calling this also initialises the manager
        // if needed.
        for (IVersionControlItem i : getManager().m_projectItems) {
            if (i.getData() == project) {
                item = i;
                break;
            }
        }

        if (item == null) {
            return null;
        }

        try {
            // The status of the item's representative file supplies the last commit author, last
            // changed date and repository URL.
            ISVNStatus status = getClientAdapter().getSingleStatus(VCUtils.getRepresentativeFile(item));
            props.setProperty("user", status.getLastCommitAuthor() + "");
            // The author, date and URL are turned into text by concatenation, so a missing value
            // is stored as the text "null".
            props.setProperty("date", status.getLastChangedDate() + "");
            props.setProperty("location", status.getUrl() + "");
        }
        catch (SVNClientException e) {
            SVNUtils.logError(e);
        }

        return props;
    }

    /**
     * Listeners for selection changes in the version control view. Duplicates are allowed, and
     * remove takes out only the first matching entry.
     */
    private ArrayList<IVersionControlViewSelectionListener> m_listeners = new ArrayList<IVersionControlViewSelectionListener>();

    /**
     * Add the specified listener to the list of listeners.
     *
     * @param listener The listener to add
     */
    public void addViewSelectionListener(IVersionControlViewSelectionListener listener) {
        m_listeners.add(listener);
    }

    /**
     * Attempt to remove this view selection listener from the list of listeners.
     *
     * @param listener The listener to remove.
     *
     * @return A flag indicating whether or not the listener was successfully removed
     */
    public boolean removeViewSelectionListener(IVersionControlViewSelectionListener listener) {
        return m_listeners.remove(listener);
    }

    /**
     * Get the list of listener currently installed to get notified about
     * selection changes in the version control view.
     *
     * @return The list of IVersionControlViewSelectionListener
     */
    public IVersionControlViewSelectionListener[] getListeners() {
        // Returns a copy as an array, so callers may iterate while listeners are added or removed.
        IVersionControlViewSelectionListener[] listeners = new IVersionControlViewSelectionListener[m_listeners.size()];
        return m_listeners.toArray(listeners);
    }

    /**
     * Helpers are asked, in the order they were added, for extra items and resources during
     * update, check-in and revert, and for conflict and duplicate resolution. For resolution the
     * first helper that reports success wins and the rest are not asked.
     */
    private ArrayList<IVersionControlHelper> m_helpers = new ArrayList<IVersionControlHelper>();

    /**
     * Add the specified IVersionControlHelper that wants to be able to provide
     * customized compare information.
     *
     * @param helper The helper to add.
     */
    public void addVersionControlHelper(IVersionControlHelper helper) {
        m_helpers.add(helper);
    }

    /**
     * Remove the specified IVersionControlHelper that are capable of providing
     * customized compare and conflict information.
     *
     * @param helper The helper to remove.
     *
     * @return a flag indicating whether or not the helper was removed
     */
    public boolean removeVersionControlHelper(IVersionControlHelper helper) {
        return m_helpers.remove(helper);
    }

    /**
     * Get the list of version control helpers that are performing customizations.
     *
     * @return The list of helpers.
     */
    public IVersionControlHelper[] getHelpers() {
        return m_helpers.toArray(new IVersionControlHelper[m_helpers.size()    ]);
    }

    /**
     * Background helpers are only stored and handed out by this class; nothing here calls them.
     */
    private ArrayList<IVersionControlBackgroundHelper> m_backgroundHelpers = new ArrayList<IVersionControlBackgroundHelper>();

    /**
     * Add the specified IVersionControlBackgroundHelper.
     *
     * @param helper The helper to add.
     */
    public void addVersionControlBackgroundHelper(IVersionControlBackgroundHelper helper) {
        m_backgroundHelpers.add(helper);
    }

    /**
     * Remove the specified background helper.
     *
     * @param helper The helper to remove.
     *
     * @return true if the helper was removed from the list of helpers.
     */
    public boolean removeVersionControlBackgroundHelper(IVersionControlBackgroundHelper helper) {
        return m_backgroundHelpers.remove(helper);
    }

    /**
     * Get the list of background helpers.
     *
     * @return The array of IVersionControlBackgroundHelper helpers.
     */
    public IVersionControlBackgroundHelper[] getBackgroundHelpers() {
        return m_backgroundHelpers.toArray(new IVersionControlBackgroundHelper[m_backgroundHelpers.size()]);
    }

    /**
     * Returns a flag indicating whether or not the given project is under version control.
     *
     * @param project The project to check
     * @return <code>true</code> if the project is under version control, <code>false</code> otherwise.
     */

    public static boolean isUnderVersionControl(IProject project) {
        // Checks the project's .project file: a missing file means not versioned; otherwise the
        // project is versioned only when that file has a repository URL. Unlike the File variant,
        // a .project that is only scheduled for addition gives false. Client errors are logged and
        // give false.
        if (project == null) {
            return false;
        }

        try {
            File f = VCUtils.getFile(project.getFile(".project"));

            // File doesn't exist
            if (f == null || !f.exists()) {
                return false;
            }

            ISVNStatus status = getClientAdapter().getSingleStatus(f);

            if (status.getUrl() != null) {
                return true;
            }
        }
        catch (SVNClientException e) {
            SVNUtils.logError(e);
        }

        return false;
    }

    /**
     * Returns a flag indicating whether any of the projects being modified are under
     * version control.
     *
     * @param rootDelta The workspace delta whose affected children are checked.
     * @return <code>true</code> if at least one project is under version control, <code>false</code> otherwise.
     */
    public static boolean isAnyProjectUnderVersionControl(IResourceDelta rootDelta) {
        // Looks only at the direct affected children of the delta, which for a workspace root
        // delta are the projects, and stops at the first versioned one. A null delta gives false.
        boolean foundUnderVersionControl = false;

        if (rootDelta == null) {
            return false;
        }

        for (IResourceDelta child : rootDelta.getAffectedChildren()) {
            if (isUnderVersionControl(child.getResource().getProject())) {
                foundUnderVersionControl = true;
                break;
            }
        }
        return foundUnderVersionControl;
    }

    /**
     * Set a flag indicating if the project is under version control.
     *
     * @param project    The project to set the flag on.
     * @param versioned  A flag indicating if the project is under version control.
     */

    private static void setUnderVersionControl(IProject project, boolean versioned) {
        // Passing null to setPersistentProperty removes the property, so an unversioned project
        // carries no flag at all rather than "false".
        try {
            if (versioned) {
                project.setPersistentProperty(VERSION_CONTROL_FLAG, "true");
            }
            else {
                project.setPersistentProperty(VERSION_CONTROL_FLAG, null);
            }
        }
        catch (CoreException ce) {
            SVNUtils.logError(ce);
        }

    }

    /**
     * Shared client used by every thread except the status updater thread. It stays null until
     * first creation succeeds, so creation is retried on later calls after a failure.
     */
    private static ISVNClientAdapter g_clientAdapter;
    /**
     * Second client, used only by the thread named "Version Status Updater Thread", so background
     * status polling does not share a client with user operations. initClientAdapters creates both
     * clients together.
     */
    private static ISVNClientAdapter g_statusClientAdapter;

    /**
     * Get the preferred client adapter for the plug-in.
     *
     * @return The client adapter in use.
     */
    public static ISVNClientAdapter getClientAdapter() {

        // Routing depends on the exact thread name, so any thread given this name, and only such a
        // thread, receives the status client.
        if (Thread.currentThread().getName().equals("Version Status Updater Thread")) {   //$NON-NLS-1$
            return getStatusClientAdapter();
        }

        // Creation is attempted only while the workbench runs. Outside it, a client that was never
        // created is returned as null, and callers such as isUnderVersionControl(File) bail out
        // first for the same reason.
        if (g_clientAdapter == null && PlatformUI.isWorkbenchRunning()) {

            // The client adapters have to be created in the UI thread.
            if (Display.getCurrent() == null) {
                // Display.getCurrent is null on any thread that is not an SWT display thread, so a
                // first call from a worker thread fails here instead of creating the client there.
                throw new IllegalStateException(
                                                "The verison control client adapter must be initialized"
                                                    + " in the UI thread and not in the thread: " + Thread.currentThread().getName());
            }

            try {
                // Creation errors are printed and logged, then swallowed, so the method may still
                // return null.
                VCSvnKitClientAdapterFactory.setup();
                initClientAdapters();
            }
            catch (Exception e) {
                e.printStackTrace();
                SVNUtils.logError(e);
            }

        }

        return g_clientAdapter;
    }

    /**
     * Unlike getClientAdapter this does not check that the workbench is running. It has the same
     * UI-thread rule, and it recreates both clients, replacing g_clientAdapter as well.
     */
    public static ISVNClientAdapter getStatusClientAdapter() {
        if (g_statusClientAdapter == null) {

            if (Display.getCurrent() == null) {
                throw new IllegalStateException(
                                                "The verison control client adapter must be initialized"
                                                    + " in the UI thread and not in the thread: " + Thread.currentThread().getName());
            }

            try {
                VCSvnKitClientAdapterFactory.setup();
                initClientAdapters();
            }
            catch (Exception e) {
                e.printStackTrace();
                SVNUtils.logError(e);
            }

        }
        return g_statusClientAdapter;
    }

    /**
     * Both clients use the client type the factory prefers and get a password prompt bound to the
     * calling thread, which the getters guarantee is a display thread. A fresh VCNotifyListener is
     * installed on both, so every call replaces m_listener and drops any progress monitor or
     * dialog set on the previous listener.
     */
    private static void initClientAdapters() throws Exception {

        String bestClientType = SVNClientAdapterFactory.getPreferredSVNClientType();

        g_clientAdapter = SVNClientAdapterFactory.createSVNClient(bestClientType);
        g_clientAdapter.addPasswordCallback(new SVNPromptUserPassword(Thread.currentThread()));
        // getManager may run init here if the manager was not used yet.
        getManager().m_listener = new VCNotifyListener();
        g_clientAdapter.addNotifyListener(getManager().m_listener);

        // The same listener object receives notifications from both clients.
        g_statusClientAdapter = SVNClientAdapterFactory.createSVNClient(bestClientType);
        g_statusClientAdapter.addPasswordCallback(new SVNPromptUserPassword(Thread.currentThread()));
        g_statusClientAdapter.addNotifyListener(getManager().m_listener);

    }

    /**
     * Recreate the client adapters.
     */
    public static void resetClientAdapter() {
        // Rebuilds both clients and the shared listener. There is no UI-thread check here, so the
        // password prompt is bound to whichever thread calls this.
        try {
            initClientAdapters();
        }
        catch (Exception e) {
            e.printStackTrace();
            SVNUtils.logError(e);
        }

    }

    /**
     * Receives the client notifications and is given the progress monitor, dialog and
     * close-on-error flag by update and check-in. It is replaced whenever the clients are
     * recreated.
     */
    private VCNotifyListener m_listener;

    /**
     * Creating the client creates the listener as a side effect. If creation fails or the
     * workbench is not running, this still returns null.
     */
    public VCNotifyListener getListener() {
        if (m_listener == null) {
            getClientAdapter();
        }
        return m_listener;
    }

    private IVersionControlView m_view;
    private ArrayList<IVersionControlChangeListener> m_changeListeners = new ArrayList<IVersionControlChangeListener>();
    private ArrayList<ProjectItem> m_projectItems = new ArrayList<ProjectItem>();
    /**
     * Maps a data type name to its providers. The key "VC_ALL_ITEM_TYPE" holds providers that
     * handle every type; a provider declared for several types sits in several lists.
     */
    private HashMap<String, ArrayList<IVersionControlContentProvider>> m_providers = new HashMap<String, ArrayList<IVersionControlContentProvider>>();
    private IVersionControlWindowContrib m_contrib;
    /**
     * A non-null value marks the manager as initialised. This provider lists the project items at
     * the top of the tree and is kept apart from m_providers.
     */
    private IVersionControlContentProvider m_rootProvider;
    private IAction m_updateAction;
    private IAction m_checkinAction;

    /**
     * Get-or-create lookup: asking for an unknown type stores an empty list under that key, so
     * later additions for the type land in the map.
     */
    private ArrayList<IVersionControlContentProvider> internalGetProviders(String dataType) {

        ArrayList<IVersionControlContentProvider> providers = m_providers.get(dataType);

        if (providers == null) {
            providers = new ArrayList<IVersionControlContentProvider>();
            m_providers.put(dataType, providers);
        }
        return providers;
    }

    /**
     * The display is taken from the registered view; with no view this returns null.
     */
    public static Display getDisplay() {
        if (getManager().m_view != null) {
            return getManager().m_view.getDisplay();
        }
        else {
            return null;
        }
    }

    /**
     * Get all of the content providers that can work with the specified data
     * type. This method always includes the IVersionControlContentProviders
     * that are capable of operating on all model types.
     *
     * @param dataType The data type to filter
     * @return The array of IVersionControlContentProvider objects.
     */
    public IVersionControlContentProvider[] getProviders(String dataType) {

        // Type-specific providers come first, followed by the all-type ones not already present.
        // For example, type X with [A, B] and all-type [B, C] gives [A, B, C]. The
        // internalGetProviders call also creates an empty all-type entry if none existed.
        ArrayList<IVersionControlContentProvider> providers = new ArrayList<IVersionControlContentProvider>();

        if (m_providers.get(dataType) != null) {
            providers.addAll(m_providers.get(dataType));
        }

        for (IVersionControlContentProvider provider : internalGetProviders("VC_ALL_ITEM_TYPE")) {
            if (!providers.contains(provider)) {
                providers.add(provider);
            }
        }

        IVersionControlContentProvider[] retVal = new IVersionControlContentProvider[providers.size()];
        return providers.toArray(retVal);
    }

    /**
     * Get a list of all installed providers regardless of the model types that
     * are supported.
     *
     * @return The list of IVersionControlContentProvider objects.
     */
    public IVersionControlContentProvider[] getAllProviders() {
        // Merges every list without duplicates. The order follows HashMap iteration, so it is not
        // defined, and getDisplayName, getParent and getExistingItem take the first match in this
        // order.
        ArrayList<IVersionControlContentProvider> fullList = new ArrayList<IVersionControlContentProvider>();

        for (ArrayList<IVersionControlContentProvider> list : m_providers.values()) {
            for (IVersionControlContentProvider provider : list) {
                if (!fullList.contains(provider)) {
                    fullList.add(provider);
                }
            }
        }

        IVersionControlContentProvider[] retVal = new IVersionControlContentProvider[fullList.size()];
        return fullList.toArray(retVal);
    }

    void notifyUpdate(String path) {
        File file = new File(path);

        // Each listener is called inside its own try, so one failing listener is logged and the
        // rest are still told.
        for (int i = 0; i < m_changeListeners.size(); i++) {
            try {
                m_changeListeners.get(i).fileUpdated(file);
            }
            catch (Exception e) {
                Log.error(Activator.getDefault(), "Error notifying update to: " + m_changeListeners.get(i), e);
            }
        }
    }

    void notifyMerge(String path) {
        File file = new File(path);

        for (int i = 0; i < m_changeListeners.size(); i++) {
            try {
                m_changeListeners.get(i).fileMerged(file);
            }
            catch (Exception e) {
                Log.error(Activator.getDefault(), "Error notifying merge to: " + m_changeListeners.get(i), e);
            }
        }
    }

    /**
     * Called from unversion after the removal finished. It has no per-listener catch.
     */
    private void notifyProjectUnversioned(IProject project) {
        for (int i = 0; i < m_changeListeners.size(); i++) {
            m_changeListeners.get(i).projectUnversioned(project);
        }
    }

    private void notifyProjectImport(IProject project) {
        for (int i = 0; i < m_changeListeners.size(); i++) {
            m_changeListeners.get(i).projectImported(project);
        }
    }

    /**
     * Update start and end notifications call listeners without a catch, so an exception ends the
     * loop.
     */
    void notifyUpdateCompleted(int operation, File... files) {
        for (int i = 0; i < m_changeListeners.size(); i++) {
            m_changeListeners.get(i).updateCompleted(operation, files);
        }
    }

    void notifyUpdateStarted(int operation, File... files) {
        for (int i = 0; i < m_changeListeners.size(); i++) {
            m_changeListeners.get(i).updateStarted(operation, files);
        }
    }

    /**
     * A veto: the first listener that returns false stops the update and later listeners are not
     * asked. With no listeners the update proceeds.
     */
    boolean notifyPreUpdate(int operation, IVersionControlItem[] items) {
        for (int i = 0; i < m_changeListeners.size(); i++) {
            if (!m_changeListeners.get(i).preUpdate(operation, items)) {
                return false;
            }
        }
        return true;
    }

    void notifyRevertStarted(File... files) {
        for (int i = 0; i < m_changeListeners.size(); i++) {
            m_changeListeners.get(i).revertStarted(files);
        }
    }

    void notifyRevertCompleted(File... files) {
        for (int i = 0; i < m_changeListeners.size(); i++) {
            m_changeListeners.get(i).revertCompleted(files);
        }

    }

    /**
     * Same veto rule as notifyPreUpdate, applied before a check-in in prepareCheckIn.
     */
    boolean notifyPreCheckin(IVersionControlItem[] items) {
        for (int i = 0; i < m_changeListeners.size(); i++) {
            if (!m_changeListeners.get(i).preCheckin(items)) {
                return false;
            }
        }
        return true;
    }

    void notifyPostCheckin(IVersionControlItem[] items) {
        for (int i = 0; i < m_changeListeners.size(); i++) {
            m_changeListeners.get(i).postCheckin(items);
        }
    }

    void notifyRevert(String path) {
        File file = new File(path);
        for (int i = 0; i < m_changeListeners.size(); i++) {
            m_changeListeners.get(i).fileReverted(file);
        }
    }

    void notifyAdd(String path) {
        File file = new File(path);

        for (int i = 0; i < m_changeListeners.size(); i++) {
            try {
                m_changeListeners.get(i).fileAdded(file);
            }
            catch (Exception e) {
                Log.error(Activator.getDefault(), "Error notifying add to: " + m_changeListeners.get(i), e);
            }
        }
    }

    /**
     * Records the path in m_deletedFiles before notifying. handleDeletes reads that list after the
     * update to find deleted paths that still exist locally.
     */
    void notifyDelete(String path) {
        addDeletedPath(path);

        File file = new File(path);

        for (int i = 0; i < m_changeListeners.size(); i++) {
            try {
                m_changeListeners.get(i).fileDeleted(file);
            }
            catch (Exception e) {
                Log.error(Activator.getDefault(), "Error notifying delete to: " + m_changeListeners.get(i), e);
            }
        }
    }

    void notifyRestore(String path) {
        File file = new File(path);

        for (int i = 0; i < m_changeListeners.size(); i++) {
            try {
                m_changeListeners.get(i).fileRestored(file);
            }
            catch (Exception e) {
                Log.error(Activator.getDefault(), "Error notifying restore to: " + m_changeListeners.get(i), e);
            }
        }
    }

    void notifyItemRestore(IVersionControlItem item) {

        for (int i = 0; i < m_changeListeners.size(); i++) {
            try {
                m_changeListeners.get(i).itemRestored(item);
            }
            catch (Exception e) {
                Log.error(Activator.getDefault(), "Error notifying restore to: " + m_changeListeners.get(i), e);
            }
        }
    }

    /**
     * Null until init ran; getParent falls back to this provider when no registered provider
     * claims a file.
     */
    public IVersionControlContentProvider getRootProvider() {
        return m_rootProvider;
    }

    /**
     * Fills the manager once: builds the root provider over m_projectItems, adds one ProjectItem
     * per workspace project, including closed ones, then reads the provider and exclusion
     * extension points.
     */
    private void init() {
        m_rootProvider = new IVersionControlContentProvider()
        {
            @Override
            public IVersionControlItem[] getChildren(IVersionControlItem parentItem) {
                // parentItem is ignored. The list is rebuilt on every call from projects that are
                // open and whose .project has a repository URL, so it costs one status query per
                // project.
                ArrayList<ProjectItem> items = new ArrayList<ProjectItem>();
                for (int i = 0; i < m_projectItems.size(); i++) {
                    ProjectItem item = m_projectItems.get(i);
                    // The accessibility check comes first, so closed projects are never queried.
                    if (item.getProject().isAccessible() && VCManagerSVN.isUnderVersionControl(item.getProject())) {
                        items.add(item);
                    }
                }
                return items.toArray(new IVersionControlItem[items.size()]);
            }

            @Override
            public IVersionControlItem getParent(IVersionControlItem item) {
                return null;
            }

            @Override
            public IVersionControlItem getParent(IContainer parentFolder, String filename, InputStream in) throws IOException {
                for (ProjectItem item : m_projectItems) {
                    // Matches an item whose first resource equals the folder. This relies on each
                    // ProjectItem having at least one resource.
                    if (item.getResources()[0].equals(parentFolder)) {
                        return item;
                    }
                }
                return null;
            }

            @Override
            public IVersionControlItem getExistingItem(IContainer parentFolder, String filename, InputStream in) throws IOException {
                return null;
            }

            // Ignores the item and answers true whenever any project item exists, even when
            // getChildren would filter them all out.
            @Override
            public boolean hasChildren(IVersionControlItem item) {
                if (m_projectItems.size() > 0) {
                    return true;
                }
                return false;
            }

            // Names an existing .project file after its project when its parent folder is a known
            // project folder; other files return null, letting the caller fall back.
            @Override
            public VCDisplayNameStruct getDisplayName(File file) {
                if (file.getName().equals(".project") && file.exists()) {
                    for (ProjectItem item : m_projectItems) {
                        if (VCUtils.getFile(item.getProject()).equals(file.getParentFile())) {
                            return new VCDisplayNameStruct(item.getProject().getName(), true);
                        }
                    }
                }
                return null;
            }

            @Override
            public void clearCache() {
                // Nothing is cached.
            }
        };

        // Projects are added in workspace order. refreshProjectRoots later rebuilds this list from
        // open projects only.
        IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();

        for (int i = 0; i < projects.length; i++) {
            m_projectItems.add(new ProjectItem(projects[i]));
        }

        // Every configuration element of the provider extension point yields one provider
        // instance, created through its "class" attribute.
        IExtension[] extensions = Platform.getExtensionRegistry().getExtensionPoint("com.novell.core.versioncontrol.vcprovider").getExtensions();
        for (int i = 0; i < extensions.length; i++) {
            IConfigurationElement[] providers = extensions[i].getConfigurationElements();
            for (int j = 0; j < providers.length; j++) {
                String className = providers[j].getAttribute("class");
                try {
                    IVersionControlContentProvider provider = (IVersionControlContentProvider) providers[j].createExecutableExtension("class");

                    // Each child element's value is a data type key the provider serves. A
                    // provider with no children is instantiated but registered under no type, so
                    // no lookup ever returns it.
                    IConfigurationElement[] dataTypes = providers[j].getChildren();
                    for (int k = 0; k < dataTypes.length; k++) {
                        internalGetProviders(dataTypes[k].getValue()).add(provider);
                    }
                }
                catch (CoreException ce) {
                    // A provider that cannot be created is logged and skipped; the others still
                    // load.
                    Log.error("Unable to find class: " + className, ce);
                }
            }
        }

        // "file" elements add exact file names and "pattern" elements add regular expressions to
        // the exclusion lists; any other element name is logged as a warning.
        extensions = Platform.getExtensionRegistry().getExtensionPoint("com.novell.core.versioncontrol.exclusion").getExtensions();
        for (IExtension extension : extensions) {
            IConfigurationElement[] elements = extension.getConfigurationElements();

            for (IConfigurationElement element : elements) {

                if (element.getName().equals("file")) {
                    addExcludedFile(element.getValue());
                }
                else if (element.getName().equals("pattern")) {
                    addExcludedFilePattern(element.getValue());
                }
                else {
                    Log.warning(NLS.bind(SVNMessages.invalid_element, element.getName()));
                }
            }
        }
    }

    /**
     * The first action set is kept and later ones are ignored.
     */
    public void setUpdateAction(IAction action) {
        // getClientAdapter is called first so the client and listener are created from this call,
        // which has to run on the UI thread.
        getClientAdapter();
        if (m_updateAction == null) {
            m_updateAction = action;
            updateActions();
        }
    }

    /**
     * Like setUpdateAction, only the first action is kept; no client is created here.
     */
    public void setCheckinAction(IAction action) {
        if (m_checkinAction == null) {
            m_checkinAction = action;
            updateActions();
        }
    }

    /**
     * Check-in is enabled when any open project exists. Update is enabled only when some open
     * project has a versioned .project file, which takes one status query per project until the
     * first match.
     */
    public void updateActions() {

        IProject[] projects = getProjects();

        if (m_checkinAction != null) {
            m_checkinAction.setEnabled(projects.length > 0);
        }

        if (m_updateAction == null) {
            return;
        }

        for (IProject project : projects) {
            if (isUnderVersionControl(project)) {
                m_updateAction.setEnabled(true);
                return;
            }
        }
        m_updateAction.setEnabled(false);
    }

    /**
     * Filters the workspace projects to accessible ones, keeping workspace order.
     */
    private IProject[] getProjects() {
        IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        ArrayList<IProject> aProjects = new ArrayList<IProject>();
        for (IProject project : projects) {
            if (project.isAccessible()) {
                aProjects.add(project);
            }
        }
        projects = new IProject[aProjects.size()];
        aProjects.toArray(projects);
        return projects;
    }

    /**
     * Skipped during an update so the items used by the running update are not swapped out.
     * Otherwise every ProjectItem is replaced by a new one for each open project, so item objects
     * held elsewhere no longer match by identity.
     */
    public void refreshProjectRoots() {
        if (m_inUpdate) {
            return;
        }

        IProject[] projects = getProjects();
        // The view is told only when the project count dropped, which covers closed or removed
        // projects; additions are not reported to it here.
        if (projects.length < m_projectItems.size() && m_view != null) {
            m_view.projectChanged();
        }

        m_projectItems.clear();

        for (int i = 0; i < projects.length; i++) {
            m_projectItems.add(new ProjectItem(projects[i]));
        }
        updateActions();
    }

    /**
     * Regular expressions matched against the whole path string with Pattern.matches, which must
     * match the entire text. For example, ".*\.tmp" matches "/ws/p/a.tmp" but "\.tmp" does not.
     */
    ArrayList<String> m_excludePatterns = new ArrayList<String>();

    /**
     * Exact file names without a path; a name matches a file in any folder.
     */
    ArrayList<String> m_excludedFiles = new ArrayList<String>();

    private static final String VIEW_ID = "com.novell.core.versioncontrol.view";

    public void addExcludedFile(String fileName) {
        m_excludedFiles.add(fileName);
    }

    public void addExcludedFilePattern(String pattern) {
        m_excludePatterns.add(pattern);
    }

    /**
     * Patterns are tried first, then names. Either list matching is enough to exclude the file.
     */
    private boolean isExcluded(File file) {
        for (String s : m_excludePatterns) {
            if (Pattern.matches(s, file.toString())) {
                return true;
            }
        }

        for (String s : m_excludedFiles) {
            if (s.equals(file.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the project's item by identity and updates it recursively to HEAD. If no item matches,
     * nothing happens.
     */
    public void updateWorkingCopy(IProject project, Shell shell) {
        for (ProjectItem item : m_projectItems) {
            if (item.getProject() == project) {
                updateItem(item, true, shell);
                break;
            }
        }
    }

    /**
     * getProjectItem creates and registers an item when the project has none, so resources are
     * never dropped for lack of an item.
     */
    public void addProjectResource(IProject project, IResource...resource) {
        ProjectItem item = getProjectItem(project);
        for (IResource r : resource) {
            item.addResource(r);
        }
    }

    public IResource[] getProjectResources(IProject project) {
        ProjectItem item = getProjectItem(project);
        return item.getResources();
    }

    public boolean removeProjectResource(IProject project, IResource resource) {
        ProjectItem item = getProjectItem(project);
        return item.removeResource(resource);
    }

    /**
     * Items are compared by project identity. An unknown project gets a new item appended to
     * m_projectItems, which later lookups then find.
     */
    public ProjectItem getProjectItem(IProject project) {
        for (ProjectItem item : m_projectItems) {
            if (project == item.getProject()) {
                return item;
            }
        }
        ProjectItem newItem = new ProjectItem(project);
        m_projectItems.add(newItem);
        return newItem;
    }

    /**
     * Lists the projects of all items, including any the root provider would hide because they are
     * closed or unversioned.
     */
    public IProject[] getProjectList() {
        ArrayList<IProject> projects = new ArrayList<IProject>();
        for (ProjectItem item : m_projectItems) {
            projects.add(item.getProject());
        }
        return projects.toArray(new IProject[projects.size()]);
    }

    /**
     * Makes sure the project has an item before listeners hear about the import.
     */
    public void notifyNewProject(IProject project) {
        getProjectItem(project);
        notifyProjectImport(project);
    }

    /**
     * Wraps the directory creation in a runnable that check-in runs first, inside the same
     * progress dialog. The item is then checked in recursively with the thread's comment.
     */
    private void doCreateSnapshot(final Shell shell, final MkDirThread thread) {
        IRunnableWithProgress mkDirRunner = new IRunnableWithProgress()
        {
            @Override
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                try {
                    // The listener reports client notifications to this dialog's monitor.
                    // checkInItem clears it again in its finally block.
                    getListener().setProgressMonitor(monitor);

                    monitor.beginTask(SVNMessages.create_project_dir, IProgressMonitor.UNKNOWN);
                    // run is called directly, not started, so the directory is created on the
                    // progress dialog's worker thread before the commit.
                    thread.run();
                }
                finally {
                    monitor.done();
                }
            }
        };
        IVersionControlItem[] items = new IVersionControlItem[] {
            thread.getItem()
        };
        // Because mkDirRunner is non-null, an empty comment becomes the placeholder, so no comment
        // dialog opens.
        checkInItem(items, true, shell, thread.getComment(), mkDirRunner);
        updateActions();
    }

    /**
     * Marks the container and every descendant team-private, which hides them from normal
     * workspace views and operations.
     */
    private static void setTeamDir(IContainer container) throws CoreException {
        container.setTeamPrivateMember(true);
        for (IResource resource : container.members()) {
            if (resource instanceof IContainer) {
                setTeamDir((IContainer) resource);
            }
            else {
                resource.setTeamPrivateMember(true);
            }
        }
    }

    /**
     * Walks all containers below the given one and marks any folder named .svn, with its contents,
     * team-private. The walk also descends into .svn folders after marking them.
     */
    public static void updateTeamDir(IContainer container) {
        try {
            if (!container.exists()) {
                return;
            }

            if (container.getName().equals(".svn")) {
                setTeamDir(container);
            }

            for (IResource resource : container.members()) {
                if (resource instanceof IContainer) {
                    updateTeamDir((IContainer) resource);
                }
            }
        }
        catch (CoreException e) {
            SVNUtils.logError(e);
        }
    }

    /**
     *
     * @param project The project to create the snapshot of. If this is <code>null</code>, then
     * the user will be prompted for the project.
     * @param shell The shell to open dialogs under.
     */
    public void createSnapshot(IProject project, Shell shell) {
        // The background status thread is stopped for the whole snapshot and restarted in finally,
        // on every path including the early returns.
        try {
            if (m_view != null) {
                m_view.stopUpdateThread();
            }

            // With no project given, the single open project is used if there is exactly one;
            // otherwise the add dialog decides.
            if (project == null) {
                IProject[] projects = getProjects();
                if (projects.length == 1) {
                    project = projects[0];
                }
            }

            // A project that is already versioned is checked in as is. Listeners hear
            // snapshotCreated before the check-in, whatever its outcome.
            if (project != null && isUnderVersionControl(project)) {
                // Check in the given version of the project

                for (ProjectItem item : m_projectItems) {
                    if (project == item.getProject()) {
                        for (IVersionControlChangeListener listener : m_changeListeners) {
                            listener.snapshotCreated(project);
                        }
                        checkInItem(item, true, shell);
                        break;
                    }
                }
                return;
            }

            // Lets the user choose the project, location and comment, and answers whether the
            // project was unversioned, already versioned or cancelled.
            ProjectAddDialog dialog = ProjectAddDialog.showAddDialog(shell, project);

            if (dialog.getReturnValue() == ProjectAddDialog.CANCELLED) {
                return;
            }

            else if (dialog.getReturnValue() == ProjectAddDialog.UNVERSIONED) {
                project = dialog.getProject();
                String comment = dialog.getComment();

                String url = dialog.getLocation();

                // The persistent flag is set before the repository directory is created, so it
                // stays set even if creation fails.
                setUnderVersionControl(project, true);

                ProjectItem item = getProjectItem(project);

                MkDirThread thread = new MkDirThread(url, comment, item);
                doCreateSnapshot(shell, thread);

                // Listeners are told, and the view opened, only when the directory thread recorded
                // no exception; otherwise the error is shown with the URL and logged.
                if (thread.getException() == null) {
                    showVersionControlView();
                    for (IVersionControlChangeListener listener : m_changeListeners) {
                        listener.snapshotCreated(project);
                    }
                }
                else {
                    Core.errorDlg(NLS.bind(SVNMessages.snapshot_error, url), thread.getException());
                    SVNUtils.logError(thread.getException());
                }
            }
            else if (dialog.getReturnValue() == ProjectAddDialog.VERSIONED) {
                project = dialog.getProject();

                for (ProjectItem item : m_projectItems) {
                    if (project == item.getProject()) {
                        for (IVersionControlChangeListener listener : m_changeListeners) {
                            listener.snapshotCreated(project);
                        }
                        IVersionControlItem[] items = new IVersionControlItem[] {
                            item
                        };

                        // An empty comment is replaced by the placeholder so prepareCheckIn skips
                        // its comment dialog. checkInItem then clears it, so the commit message is
                        // empty.
                        String comment = dialog.getComment();
                        if (comment == null || comment.length() == 0) {
                            comment = NO_COMMENT_COMMENT;
                        }
                        checkInItem(items, true, shell, comment);
                        break;
                    }
                }
            }
        }
        finally {
            if (m_view != null) {
                m_view.startUpdateThread();
            }
        }

    }

    public void setVersionControlView(IVersionControlView v) {
        m_view = v;
    }

    /**
     *
     * @param contrib The window contribution to keep.
     */
    public void setVersionControlWindowContribution(IVersionControlWindowContrib contrib) {
        m_contrib = contrib;
    }

    public IVersionControlWindowContrib getVersionControlWindowContribution() {
        return m_contrib;
    }

    /**
     * With no view this gives an empty array rather than null.
     */
    public IProject[] getConflictAndOutOfDateProjects() {
        if (m_view == null) {
            return new IProject[0];
        }
        return m_view.getConflictAndOutOfDateProjects();
    }

    /**
     * Unlike expandProject this does not check for a view, so a view must have been registered
     * first.
     */
    public void selectItem(IVersionControlItem item) {
        m_view.selectItem(item);
    }

    public void expandProject(IProject project) {
        if (m_view != null) {
            m_view.expandProject(project);
        }
    }

    /**
     * Wraps the item in an array and updates it to HEAD through updateItems.
     */
    public void updateItem(IVersionControlItem item, boolean recurse, Shell shell) {
        IVersionControlItem[] items = new IVersionControlItem[] {
            item
        };
        updateItems(items, recurse, shell);
    }

    public static void openImportWizard(Shell parent) {
        ImportProjectWizard.showWizard(parent);
    }

    public static void showVersionControlView() {
        showVersionControlView(IWorkbenchPage.VIEW_CREATE);
    }

    /**
     * asyncExec posts the work to the UI thread, so the view opens later and this returns at once.
     * If no window is active nothing is shown, and a part failure is only logged.
     */
    public static void showVersionControlView(final int mode) {
        final IWorkbench workbench = PlatformUI.getWorkbench();

        workbench.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
                if (window != null) {
                    IWorkbenchPage page = window.getActivePage();
                    try {
                        page.showView(VIEW_ID, null, mode);
                    }
                    catch (PartInitException e) {
                        SVNUtils.logError(e);
                    }
                }
            }
        });
    }

    /**
     * Overload that updates to the latest revision.
     */
    public void updateItems(IVersionControlItem[] items, boolean recurse, Shell shell) {
        updateItems(items, SVNRevision.HEAD, recurse, shell);
    }

    private boolean m_inUpdate = false;

    /**
     * Returns a flag indicating whether or not we are currently in an update.
     *
     * @return The flag indicating if a working copy update is in progress.
     */
    public boolean isInUpdate() {
        // Read by refreshProjectRoots to avoid rebuilding project items while an update runs.
        return m_inUpdate;
    }

    /**
     * Sets the in-update flag and the target revision for the duration of the update. The finally
     * block clears both, plus the current shell used by handleDuplicateConflict, so these values
     * exist only while an update runs.
     */
    public void updateItems(IVersionControlItem[] items, SVNRevision revision, boolean recurse, Shell shell) {
        m_inUpdate = true;
        try {
            m_updateRevision = revision;
            doUpdateItems(items, revision, recurse, shell);
        }
        finally {
            m_inUpdate = false;
            m_updateRevision = null;
            m_currentShell = null;
        }
    }

    protected void setCurrentShell(Shell shell) {
        m_currentShell = shell;
    }

    /**
     * Cursors are created once, lazily, on the current display and shared by update and check-in;
     * Display.getCurrent makes this valid only on the UI thread.
     */
    private static Cursor g_arrowCursor = null;
    private static Cursor g_waitCursor = null;

    /**
     * Target revision of the running update, read by handleDuplicateConflict to fetch the matching
     * repository content. It is null outside updateItems.
     */
    private SVNRevision m_updateRevision;

    public SVNRevision getUpdateRevision() {
        return m_updateRevision;
    }

    /**
     * Blocks until the update dialog closes. It collects the files of the items, asks listeners,
     * then runs an UpdateThread under an UpdateDialog; conflict and delete handling happens later
     * through handleUpdateCleanup.
     */
    private void doUpdateItems(IVersionControlItem[] items, SVNRevision revision, boolean recurse, Shell shell) {
        if (g_arrowCursor == null) {
            g_arrowCursor = new Cursor(Display.getCurrent(), SWT.CURSOR_ARROW);
            g_waitCursor = new Cursor(Display.getCurrent(), SWT.CURSOR_WAIT);
        }

        if (items == null || items.length == 0) {
            return;
        }

        // Stops with an error dialog if any item belongs to a project whose .project is not
        // versioned.
        if (!operationCheck(items)) {
            return;
        }

        // Check to see if the history needs to be reverted
        if (items[0] instanceof ProjectItem && isFromHistory(VCUtils.getRepresentativeFile(items[0]))) {
            // For a project updated to an older revision, the first local change found, meaning
            // any status other than unversioned or normal, opens the dialog once. Cancel ends the
            // update, a declined revert also ends it, and any other choice continues without
            // reverting.
            try {
                for (ISVNStatus status : getClientAdapter().getStatus(VCUtils.getRepresentativeFile(items[0]), true, false)) {
                    if (!status.getTextStatus().equals(SVNStatusKind.UNVERSIONED)
                        && !status.getTextStatus().equals(SVNStatusKind.NORMAL)) {
                        HistoryRevertDialog dialog = new HistoryRevertDialog(shell, VCUtils.getProject(items[0]));
                        dialog.open();

                        switch (dialog.getResult()) {
                            case HistoryRevertDialog.CANCEL_UPDATE:
                                return;

                            case HistoryRevertDialog.REVERT:
                                if (!revertItems(items, true, shell)) {
                                    return;
                                }
                                break;
                        }
                        break;
                    }
                }
            }
            catch (SVNClientException e) {
                SVNUtils.logError(e);
            }
        }

        // When we start a new update, it could be after one that was cancelled,
        // so clear the local data associated with the cancels.
        SVNUtils.clearCancelledRealms();

        try {
            // The wait cursor stays until just before the listeners' pre-update check and dialog;
            // the finally block restores the arrow.
            shell.setCursor(g_waitCursor);

            ISVNInfo info = null;

            // For a non-project item, walks up from its representative file to the first versioned
            // ancestor. This needs some ancestor to be versioned.
            if (!VCUtils.isProjectItem(items[0])) {
                File f = VCUtils.getRepresentativeFile(items[0]);
                while (!VCManager.isUnderVersionControl(f)) {
                    f = f.getParentFile();
                }
                // The working-copy info is read before updating, so its revision is the one the
                // files had before this update; UpdateStruct keeps it, and handleDeletes restores
                // kept items at that revision.
                info = getClientAdapter().getInfoFromWorkingCopy(
                                                                 f);
            }
            else {
                File projectFile = VCUtils.getProjectFile(items[0]);
                info = getClientAdapter().getInfoFromWorkingCopy(
                                                                 projectFile);
            }

            // Project-wide updates are controlled by a preference; only then are the helpers
            // consulted and the status thread stopped.
            boolean doProjectUpdate = Activator.getDefault().getPluginPreferences().getBoolean(
                                                                                               "com.novell.core.versioncontrol.projectUpdate");

            if (doProjectUpdate) {

                // Include the additional items of the helpers and stop the
                // background status updates.
                items = mergeArrays(items, getAdditionalItems(items, IVersionControlHelper.UPDATE));
                if (m_view != null) {
                    m_view.stopUpdateThread();
                }
            }

            HashMap<File, IVersionControlItem> itemMap = new HashMap<File, IVersionControlItem>();
            // itemMap records which item each file came from, so conflicts and deletions found
            // later can be reported per item.
            File[] files = getFiles(items, recurse, true, itemMap);

            if (doProjectUpdate) {
                files = mergeArrays(files, getAdditionalResources(items, IVersionControlHelper.UPDATE));
            }

            /*
             * A recursive update of a parent already covers its children, so
             * remove the duplicates.
             */
            if (recurse) {
                files = VCUtils.removeDupsForRecursion(files);
            }

            ArrayList<File> alFiles = new ArrayList<File>();

            for (File f : files) {
                alFiles.add(f);
            }

            /*
             * Unless a single project item is updated, also update the new
             * files on the server in the interesting directories of the items
             * that don't exist locally yet.
             */
            if (items.length != 1 || !(items[0] instanceof ProjectItem)) {
                for (File f : getNewRelevantFiles(items, recurse)) {
                    alFiles.add(f);
                }
            }

            if (alFiles.size() == 0) {
                Core.errorDlg(SVNMessages.no_file_update_warning);
                return;
            }

            files = new File[alFiles.size()];
            alFiles.toArray(files);

            // History marks are cleared before the update; handleUpdateCleanup sets them again
            // when the target is not HEAD.
            files = VCUtils.removeUnversionedFiles(files);

            clearHistoryProp(files);

            int updateOperation = IVersionControlChangeListener.UPDATE_TO_LATEST;

            // Update to a specific version only uses the first file, recursively.
            if (revision != SVNRevision.HEAD) {
                updateOperation = IVersionControlChangeListener.UPDATE_FROM_HISTORY;
                // Only the first file is kept. For example, files [/p, /q] become [/p], which is
                // then updated recursively.
                files = new File[] {
                    files[0]
                };
                recurse = true;
            }

            // A listener veto ends the update before any notification of a start.
            if (!notifyPreUpdate(updateOperation, items)) {
                return;
            }

            shell.setCursor(g_arrowCursor);

            notifyUpdateStarted(updateOperation, files);

            // Bundles what handleUpdateCleanup needs: shell, item map, project, items, files,
            // operation and the pre-update revision.
            final UpdateStruct struct = new UpdateStruct(shell, itemMap, internalGetProject(items[0]),
                                                         items, files, updateOperation, info.getRevision());
            final UpdateThread upThread = new UpdateThread(files, recurse, revision, struct);

            // Errors don't close the update dialog.
            getListener().setCloseOnError(false);
            // The dialog is registered as a change listener only while it is open, and it blocks
            // this UI-thread call until closed.
            UpdateDialog updateDialog = new UpdateDialog(shell, upThread, 999);
            upThread.setUpdateDialog(updateDialog);
            updateDialog.setProject(internalGetProject(items[0]));
            getListener().setDialog(updateDialog);

            VCManager.addChangeListener(updateDialog);

            updateDialog.setBlockOnOpen(true);
            updateDialog.open();

            VCManager.removeChangeListener(updateDialog);

            getListener().setCloseOnError(false);
        }
        catch (Exception e) {

            SVNUtils.logError(e);
        }
        finally {
            // startUpdateThread is called in every case, whether or not the preference branch
            // stopped the thread.
            if (m_view != null) {
                m_view.startUpdateThread();
            }
            shell.setCursor(g_arrowCursor);
        }
    }

    /**
     *
     * @param upThread The thread that did the update.
     */
    protected void handleUpdateCleanup(final UpdateThread upThread, final UpdateStruct struct, final SVNRevision revisionToUpdateTo) {
        // syncExec runs this on the UI thread and waits, so the update thread continues only after
        // conflicts, deletions, history marks and the workspace refresh are done.
        struct.getShell().getDisplay().syncExec(new Runnable()
        {
            @Override
            public void run() {
                try {
                    // Conflicts are handled before deletions. The conflict list is cleared
                    // afterwards so entries do not carry over to the next update. If
                    // handleConflicts throws, handleDeletes is skipped because both share one try.
                    handleConflicts(struct.getShell(), struct.getItemMap());
                    m_conflictedFiles.clear();
                    handleDeletes(struct.getShell(), struct.getItemMap(), struct.getRevision());
                }
                catch (SVNClientException e) {
                    SVNUtils.logError(e);
                }

                getListener().setCloseOnError(false);

                // One error dialog is shown for each return code equal to DUPLICATE_UPDATE, each
                // with the message of the thread's stored exception.
                for (long returnCode : upThread.getReturnCodes()) {
                    if (returnCode == UpdateThread.DUPLICATE_UPDATE) {
                        MessageDialog.openError(Core.getActiveShell(),
                                                SVNMessages.update_error_title,
                                                NLS.bind(SVNMessages.duplicate_update_error, upThread.getException().getMessage()));

                    }
                }

                // After updating to an older revision, every file of the update is marked with the
                // history property before the refresh, so later checks see the project as taken
                // from history.
                if (revisionToUpdateTo != SVNRevision.HEAD) {
                    try {
                        markFromHistory(struct.getAllFiles());
                    }
                    catch (SVNClientException e) {
                        SVNUtils.logError(e);
                    }
                    VCManagerSVN.refresh(struct.getItems(), true);
                }
                else {
                    VCManagerSVN.refresh(struct.getItems(), true);
                }

                // Listeners hear about completion only when at least one file was updated.
                if (upThread.getUpdatedFiles().length != 0) {
                    notifyUpdateCompleted(struct.getOperation(), upThread.getUpdatedFiles());
                }
            }
        });
    }

    /**
     * Resolves a path from an error message against each update root. For example,
     * "proj/src/a.xml" under root /ws/proj is tried as /ws/proj/proj/src/a.xml, then as
     * /ws/proj/src/a.xml with the first segment dropped. A path without "/" keeps all its text, so
     * it is tried twice unchanged.
     */
    private static File getFile(IProject project, String pathRelativeToUpdateRoot, UpdateStruct struct) {
        if (pathRelativeToUpdateRoot == null) {
            return null;
        }

        String pathTrim = pathRelativeToUpdateRoot.substring(pathRelativeToUpdateRoot.indexOf('/') + 1, pathRelativeToUpdateRoot.length());
        try {
            for (File file : struct.getAllFiles()) {
                File f = new File(file, pathRelativeToUpdateRoot);
                // A path counts as found when it exists on disk or Subversion knows it. The first
                // root that matches wins.
                if (f.exists() || isUnderVersionControl(f)) {
                    return f;
                }

                f = new File(file, pathTrim);
                if (f.exists() || isUnderVersionControl(f)) {
                    return f;
                }
            }
        }
        catch (SVNClientException e) {
            SVNUtils.logError(e);
        }
        return null;

    }

    /**
     *
     * @param clientException The exception naming the duplicate file.
     */
    protected static boolean handleDuplicateFile(IProject project, ClientException clientException, UpdateStruct struct) {
        // Resolves the path named by the exception; if it cannot be found the duplicate is
        // reported as unhandled.
        String pathRelativeToUpdateRoot = SVNUtils.getRelatedPath(clientException);
        File file = getFile(project, pathRelativeToUpdateRoot, struct);

        if (file == null) {
            return false;
        }

        // A duplicate that no longer exists locally only has its scheduled entry reverted,
        // non-recursively, and counts as handled.
        if (!file.exists()) {

            try {
                getClientAdapter().revert(file, false /* recurse */);
            }
            catch (SVNClientException e) {
                SVNUtils.logError(e);
                return false;
            }
            return true;
        }

        // For an existing file the helpers are asked in order; the first that resolves it ends the
        // search.
        for (IVersionControlHelper helper : getManager().m_helpers) {
            if (helper.resolveDuplicateFile(struct.getItems(), file)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Absolute paths reported as conflicted during an update, filled by addConflict and consumed
     * by handleConflicts.
     */
    private ArrayList<File> m_conflictedFiles = new ArrayList<File>();
    /**
     * Absolute paths reported as deleted during an update, filled by notifyDelete and consumed by
     * handleDeletes.
     */
    private ArrayList<File> m_deletedFiles = new ArrayList<File>();
    /**
     * Shell for dialogs raised by handleDuplicateConflict from the update's background thread; set
     * by setCurrentShell and cleared when updateItems ends.
     */
    private Shell m_currentShell;

    /**
     * Mime types that updateItemProperties writes: text for items that merge automatically, binary
     * for the others. Files already marked as octet-stream are left alone.
     */
    private static final String MIME_TEXT = "text/xml";
    private static final String MIME_BINARY = "application/binary";
    private static final String MIME_OCTET_BINARY = "application/octet-stream";

    private static final String NATIVE = "native";

    private static final String CRLF = "CRLF";

    private static final String LF = "LF";

    private static final String CR = "CR";

    /**
     * Property name that marks files updated to an older revision; markFromHistory sets it and
     * clearHistoryProp and updateItemProperties remove it.
     */
    private static final String HISTORY_PROP = "Novell_Designer_History_Information";

    /**
     * Placeholder comment that makes prepareCheckIn skip its comment dialog; checkInItem replaces
     * it with an empty comment before committing.
     */
    private static final String NO_COMMENT_COMMENT = "~~~~NO_COMMENT_COMMENT";

    /**
     * Stored as absolute paths so later contains checks match whatever form of the path the caller
     * uses.
     */
    void addConflict(String path) {
        m_conflictedFiles.add(new File(path).getAbsoluteFile());
    }

    private void addDeletedPath(String path) {
        m_deletedFiles.add(new File(path).getAbsoluteFile());
    }

    /**
     * Each resource is refreshed first so the workspace sees the merged content, and is marked
     * resolved only when it is versioned.
     */
    private void resolveItem(IVersionControlItem item) throws SVNClientException {
        for (IResource resource : item.getResources()) {
            try {
                resource.refreshLocal(IResource.DEPTH_INFINITE, null);
            }
            catch (CoreException e) {
                SVNUtils.logError(e);
            }
            File f = VCUtils.getFile(resource);
            if (VCManager.isUnderVersionControl(f)) {
                getClientAdapter().resolved(f);
            }
        }
    }

    /**
     * Collects every plain file below the directory, recursively. Directories themselves are not
     * included.
     */
    private ArrayList<File> findDeletedFiles(File directory) {

        ArrayList<File> files = new ArrayList<File>();

        for (File file : directory.listFiles()) {
            if (file.isDirectory()) {
                files.addAll(findDeletedFiles(file));
            }
            else {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * Offers to keep items whose files the update deleted on the server but which still exist
     * locally, and restores the chosen ones at the update's recorded revision.
     */
    private void handleDeletes(final Shell shell, HashMap<File, IVersionControlItem> itemMap, final SVNRevision revision) {
        if (m_deletedFiles.size() == 0) {
            return;
        }

        /*
         * Keep only the deleted paths that still exist locally, and replace
         * directories by the files in them.
         */
        for (int i = m_deletedFiles.size() - 1; i >= 0; i--) {
            if (!m_deletedFiles.get(i).exists()) {
                m_deletedFiles.remove(i);
            }
            else if (m_deletedFiles.get(i).isDirectory()) {
                File f = m_deletedFiles.remove(i);
                m_deletedFiles.addAll(findDeletedFiles(f));
            }
        }

        ArrayList<IVersionControlItem> deletedItems = new ArrayList<IVersionControlItem>();

        // Each deleted file that came from an item adds that item once, so the dialog lists items
        // rather than files.
        for (File f : itemMap.keySet()) {
            if (m_deletedFiles.contains(f.getAbsoluteFile())) {
                m_deletedFiles.remove(f);
                if (!deletedItems.contains(itemMap.get(f))) {
                    deletedItems.add(itemMap.get(f));
                }
            }
        }

        final IVersionControlItem[] items = new IVersionControlItem[deletedItems.size()];
        deletedItems.toArray(items);

        if (items.length == 0) {
            return;
        }
        final DeleteModifiedFilesDialog dialog = new DeleteModifiedFilesDialog(shell, items);
        dialog.open();

        try {
            ProgressMonitorDialog monitorDialog = new ProgressMonitorDialog(shell);
            // Only the items the dialog reports as saved are restored. Any exception stops the
            // remaining restores and is logged inside the runnable.
            monitorDialog.run(true, true, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

                    monitor.beginTask(SVNMessages.restoring_items, IProgressMonitor.UNKNOWN);

                    try {
                        for (IVersionControlItem item : dialog.getSavedItems()) {
                            SVNUtils.restoreItem(item, revision);
                        }
                    }
                    catch (Exception e) {
                        SVNUtils.logError(e);
                    }

                    monitor.done();
                }
            });
        }
        catch (InvocationTargetException e) {
            MessageDialog.openError(shell, "Error", e.getMessage());
        }
        catch (InterruptedException e) {
            MessageDialog.openInformation(shell, "Cancelled", e.getMessage());
        }
        // Cleared only on this path; the early returns above leave the list as it is.
        m_deletedFiles.clear();
    }

    /**
     * Resolves conflicts left by an update. File conflicts tied to an item are grouped by item;
     * the remaining unassociated files go to the helpers one by one; items no helper resolves get
     * the conflicts wizard.
     */
    private void handleConflicts(Shell shell, HashMap<File, IVersionControlItem> itemMap) throws SVNClientException {
        ArrayList<IVersionControlItem> conflictedItems = new ArrayList<IVersionControlItem>();

        // Files that belong to an item are removed from m_conflictedFiles, so the loop below sees
        // only conflicts with no item.
        for (File f : itemMap.keySet()) {
            if (isConflictedAfterUpdate(f)) {
                m_conflictedFiles.remove(f);
                if (!conflictedItems.contains(itemMap.get(f))) {
                    conflictedItems.add(itemMap.get(f));
                }
            }
        }

        /*
         * First let the helpers resolve the conflicted files that have no
         * associated version control item.
         */
        conflicts: for (File f : m_conflictedFiles) {
            ISVNStatus status = getClientAdapter().getSingleStatus(f);
            for (IVersionControlHelper helper : getHelpers()) {

                /*
                 * If it is a directory, the file reported as working is a file
                 * and associated with the directory.
                 */
                File conflictWorking = status.getConflictWorking();
                // When the working path is a directory, the conflicted path itself is passed as
                // the working file.
                if (conflictWorking.isDirectory()) {
                    conflictWorking = f;
                }

                // The first helper that resolves the file marks it resolved in Subversion, and the
                // labelled continue moves to the next file; if no helper succeeds, an error is
                // logged.
                if (helper.resolveConflict(status.getConflictNew(), status.getConflictOld(), conflictWorking, f)) {

                    getClientAdapter().resolved(f);
                    continue conflicts;
                }
            }
            Log.error(Activator.getDefault(), "Version Control Error",
                      new IllegalStateException("The file " + f + " is in " + "conflict and is not associated with a version control item.  " + "This conflict should have been resolved by a provider."));
        }

        // Iterates backwards because resolved items are removed from the list inside the loop.
        for (int i = conflictedItems.size() - 1; i >= 0; i--) {
            IVersionControlItem item = conflictedItems.get(i);

            IResource resources[] = item.getResources();

            // The four arrays are parallel by resource index: repository, base and working
            // versions of the conflict, and the file itself.
            File[] repositoryFiles = new File[resources.length];
            File[] baseFiles = new File[resources.length];
            File[] workingFiles = new File[resources.length];
            File[] files = new File[resources.length];

            for (int j = 0; j < resources.length; j++) {
                ISVNStatus status = getClientAdapter().getSingleStatus(VCUtils.getFile(resources[j]));

                repositoryFiles[j] = status.getConflictNew();
                baseFiles[j] = status.getConflictOld();
                if (status.getConflictWorking().isDirectory()) {
                    workingFiles[j] = status.getFile();
                }
                else {
                    workingFiles[j] = status.getConflictWorking();
                }
                files[j] = status.getFile();
            }

            for (IVersionControlHelper helper : getHelpers()) {
                if (helper.resolveConflict(new IVersionControlItem[] { item }, repositoryFiles, baseFiles, workingFiles, files)) {
                    resolveItem(item);

                    // A resolved item doesn't get the conflicts wizard.
                    conflictedItems.remove(item);
                    break;
                }
            }
        }

        try {
            for (IVersionControlItem item : conflictedItems) {
                ConflictsWizard.showWizard(shell, item);
            }
        }
        catch (Exception e) {
            SVNUtils.logError(e);
        }
    }

    /**
     *
     * @param item The item whose files are brought under version control.
     */
    protected static void resolveDuplicateItem(IVersionControlItem item) {
        // For each resource, the local file is set aside as "<name>.save". If the path is then not
        // versioned, it is fetched from the repository; the fetched copy is deleted and the saved
        // local file is moved back, so the local content remains at a path Subversion now tracks.
        for (IResource resource : item.getResources()) {
            File f = VCUtils.getFile(resource);
            File saveFile = new File(f + ".save");
            f.renameTo(saveFile);

            // Update the file from the repository while the local copy is set
            // aside, then put the local copy back.
            if (!VCManager.isUnderVersionControl(f)) {
                VCManager.updateFile(false, f);
            }
            f.delete();
            saveFile.renameTo(f);
            try {
                resource.refreshLocal(IResource.DEPTH_INFINITE, null);
            }
            catch (CoreException e) {
                SVNUtils.logError(e);
            }
        }
    }

    /**
     *
     * @param item The item with the duplicate conflict.
     */
    public void handleDuplicateConflict(final IVersionControlItem item) throws SVNClientException, MalformedURLException {

        // Builds the local files and, for non-directories, streams of the repository content at
        // the update's revision; directories keep a null stream entry.
        IResource[] resources = item.getResources();
        final File[] localFiles = new File[resources.length];
        final InputStream[] remoteResources = new InputStream[localFiles.length];

        for (int i = 0; i < localFiles.length; i++) {
            localFiles[i] = VCUtils.getFile(resources[i]);
            File f = VCUtils.getFile(resources[i]);

            if (!f.isDirectory()) {
                SVNUrl url = SVNUtils.getURL(getClientAdapter().getSingleStatus(f), "");
                // getUpdateRevision is only non-null while updateItems runs, so this method is
                // meant to be called during an update.
                remoteResources[i] = new RefreshableInputStream(url, getUpdateRevision());
            }
        }

        // The first helper that resolves the duplicate gets the item's files reconciled through
        // resolveDuplicateItem, and the wizard is skipped.
        for (IVersionControlHelper helper : getHelpers()) {
            if (helper.resolveDuplicateConflict(m_currentShell, item, localFiles, remoteResources)) {
                resolveDuplicateItem(item);
                return;
            }
        }

        try {
            /*
             * Code here comes from the background thread so it needs to be
             * synced with the UI thread to display UI.
             */
            m_currentShell.getDisplay().syncExec(new Runnable()
            {
                @Override
                public void run() {
                    // resolveDuplicateItem runs after the wizard returns, whatever the wizard did.
                    // m_currentShell must have been set through setCurrentShell.
                    ConflictsWizard.showWizard(m_currentShell, item, new SVNDuplicateConflictInput(item, getUpdateRevision()));
                    resolveDuplicateItem(item);
                }
            });
        }
        catch (Exception e) {
            SVNUtils.logError(e);
        }
    }

    /**
     * Compares absolute forms, matching how addConflict stores paths.
     */
    private boolean isConflictedAfterUpdate(File f) {
        return m_conflictedFiles.contains(f.getAbsoluteFile());
    }

    /**
     * Maps each project item's representative file to its project, then walks up from the item's
     * representative file until a match. For example, /ws/p/src/a.xml tries /ws/p/src/a.xml, then
     * /ws/p/src, then /ws/p, which matches project p. The map is rebuilt on every call.
     */
    private IProject internalGetProject(IVersionControlItem item) {
        HashMap<File, IProject> fProjects = new HashMap<File, IProject>();

        for (ProjectItem pItem : m_projectItems) {
            fProjects.put(VCUtils.getRepresentativeFile(pItem), pItem.getProject());
        }

        File f = VCUtils.getRepresentativeFile(item);

        if (f == null) {
            return null;
        }
        do {
            IProject p = fProjects.get(f);
            if (p != null) {
                return p;
            }
            f = f.getParentFile();
        }
        while (f != null);

        return null;
    }

    /**
     *
     * @param parent The directory to look for new files on the server.
     * @param items The items whose new files are wanted.
     */
    private static File[] getNewFiles(IContainer parent, ArrayList<IVersionControlItem> items) throws SVNClientException, IOException {
        // Finds files the server added to a folder that are missing locally, limited to those
        // whose containing item is in the given list.
        File file = VCUtils.getFile(parent);

        ISVNStatus status = getClientAdapter().getSingleStatus(file);

        // A folder without a repository URL cannot have server files, so nothing is returned.
        if (status.getUrl() == null) {
            return new File[0];
        }

        ISVNInfo info = getClientAdapter().getInfo(status.getUrl());

        // The server is listed only when the folder changed there after the working-copy revision.
        // For example, with working revision 10 and server last-changed revision 12, HEAD is
        // listed.
        if (info.getLastChangedRevision().getNumber() > status.getRevision().getNumber()) {
            ISVNDirEntry[] entries = getClientAdapter().getList(status.getUrl(), SVNRevision.HEAD, false);

            ArrayList<File> localFiles = new ArrayList<File>();

            for (File f : file.listFiles()) {
                localFiles.add(f);
            }

            ArrayList<File> newFiles = new ArrayList<File>();
            for (ISVNDirEntry entry : entries) {
                File changedFile = new File(file, entry.getPath());
                localFiles.remove(changedFile);
                // An entry is new when it changed after the folder's local last-changed revision
                // and does not exist on disk. With a local last-changed revision of 8, an entry
                // changed at 11 that is missing locally qualifies.
                if (entry.getLastChangedRevision().getNumber() > status.getLastChangedRevision().getNumber() &&
                    !changedFile.exists()) {

                    // Only keep the file if one of the items contains it.
                    if (items.contains(getContainingItem(status.getUrl().appendPath(entry.getPath()), parent))) {
                        newFiles.add(changedFile);
                    }
                }
            }

            File[] ret = new File[newFiles.size()];
            return newFiles.toArray(ret);
        }

        return new File[0];
    }

    /**
     *
     * @param item The item to check in.
     * @param recurse The flag indicating if the children should be checked in.
     * @param shell The shell to open dialogs under.
     */
    public void checkInItem(IVersionControlItem item, boolean recurse, Shell shell) {
        // A null comment means the comment dialog will be shown.
        checkInItem(item, recurse, shell, null);
    }

    /**
     * Wraps a single item and keeps the given comment.
     */
    public void checkInItem(IVersionControlItem item, boolean recurse, Shell shell, String comment) {
        IVersionControlItem[] items = new IVersionControlItem[] {
            item
        };
        checkInItem(items, recurse, shell, comment);
    }

    /**
     * Checkin the given items to the repository and put the files under version
     * control.
     *
     * @param items The items to check in.
     * @param recurse The flag indicating if the children should be checked in.
     * @param shell The shell to open dialogs under.
     */
    public void checkInItem(IVersionControlItem[] items, boolean recurse, Shell shell) {
        // Array overload with a null comment, so the user is prompted.
        checkInItem(items, recurse, shell, null);
    }

    /**
     * Collects the extra items every helper adds for the operation. A null answer is ignored and a
     * throwing helper is logged and skipped. Duplicates are kept here and removed by callers that
     * need to.
     */
    private IVersionControlItem[] getAdditionalItems(IVersionControlItem[] items, int operation) {

        ArrayList<IVersionControlItem> otherItems = new ArrayList<IVersionControlItem>();

        for (IVersionControlHelper helper : m_helpers) {
            try {
                IVersionControlItem[] helperItems = helper.getAdditionalItems(items, operation);
                if (helperItems != null) {
                    for (IVersionControlItem item : helperItems) {
                        otherItems.add(item);
                    }
                }
            }
            catch (Exception e) {
                Log.error(Activator.getDefault(), "Error getting children additional items from the helper: " + helper, e);
            }
        }

        return otherItems.toArray(new IVersionControlItem[otherItems.size()]);
    }

    /**
     * Same collection rule as getAdditionalItems, for workspace resources.
     */
    private IResource[] getAdditionalResources(IVersionControlItem[] items, int operation) {

        ArrayList<IResource> otherResources = new ArrayList<IResource>();

        for (IVersionControlHelper helper : m_helpers) {
            try {
                IResource[] helperResources = helper.getAdditionalResources(items, operation);
                if (helperResources != null) {
                    for (IResource resource : helperResources) {
                        otherResources.add(resource);
                    }
                }
            }
            catch (Exception e) {
                Log.error(Activator.getDefault(), "Error getting children additional resources from the helper: " + helper, e);
            }
        }

        return otherResources.toArray(new IResource[otherResources.size()]);
    }

    /**
     * Concatenates the two arrays in order, dropping null entries and keeping duplicates.
     */
    private IVersionControlItem[] mergeArrays(IVersionControlItem[] firstItems, IVersionControlItem[] secondItems) {
        ArrayList<IVersionControlItem> items = new ArrayList<IVersionControlItem>();
        for (IVersionControlItem item : firstItems) {
            if (item != null) {
                items.add(item);
            }
        }

        for (IVersionControlItem item : secondItems) {
            if (item != null) {
                items.add(item);
            }
        }
        return items.toArray(new IVersionControlItem[items.size()]);
    }

    /**
     * Appends the resources' files after the given files. Entries are not filtered, so a null file
     * from VCUtils.getFile stays in the array.
     */
    private File[] mergeArrays(File[] files, IResource[] resources) {

        File[] files2 = new File[files.length + resources.length];

        System.arraycopy(files, 0, files2, 0, files.length);

        for (int i = 0; i < resources.length; i++) {
            files2[i + files.length] = VCUtils.getFile(resources[i]);
        }

        return files2;
    }

    /**
     *
     * @param item The item whose files get their properties set.
     */
    void updateItemProperties(IVersionControlItem item) throws SVNClientException {

        // Sets the Subversion properties for each existing file of the item after it was added. It
        // drops the history mark, sets the mime type, end-of-line style and keywords, and leaves
        // directories and octet-stream files with only the history mark removed.
        for (IResource resource : item.getResources()) {

            File f = VCUtils.getFile(resource);

            // Properties are only set on files that exist.
            if (!f.exists()) {
                continue;
            }

            // Removed only when present, non-recursively, so the history mark does not reach the
            // repository with this check-in.
            if (getClientAdapter().propertyGet(f, HISTORY_PROP) != null) {
                getClientAdapter().propertyDel(f, HISTORY_PROP, false /* recurse */);
            }

            ISVNProperty mimeProp = getClientAdapter().propertyGet(f, "svn:mime-type");

            // Files already typed as application/octet-stream keep that type and get no
            // end-of-line or keyword properties.
            if (!f.isDirectory() && (mimeProp == null || !MIME_OCTET_BINARY.equals(mimeProp.getValue()))) {
                if (item.shouldAutomaticallyMerge()) {
                    // The mime type is written only when it differs, avoiding a property change on
                    // every check-in.
                    if (mimeProp == null || !MIME_TEXT.equals(mimeProp.getValue())) {
                        getClientAdapter().propertySet(f, "svn:mime-type", MIME_TEXT, false);
                    }
                }
                else {
                    if (mimeProp == null || !MIME_BINARY.equals(mimeProp.getValue())) {
                        getClientAdapter().propertySet(f, "svn:mime-type", MIME_BINARY, false);
                    }
                }

                try {
                    setEOLProp(item, f);
                }
                catch (SVNClientException e) {

                    // Fix the line endings of the file and try again.
                    if (((ClientException) e.getCause()).getAprError() == 200009) {
                        SVNUtils.fixLineEndings(item, f);
                        setEOLProp(item, f);
                    }
                    else {
                        throw e;
                    }
                }

                // Always update svn:keywords in case something changes.
                getClientAdapter().propertySet(f, "svn:keywords", "Rev Author Date", false);
            }
        }
    }

    /**
     * DEFAULT removes svn:eol-style if it is set; the other schemes write their value. A scheme
     * matching no case leaves the property unchanged.
     */
    private void setEOLProp(IVersionControlItem item, File f) throws SVNClientException {
        switch (item.getLineEndingScheme()) {
            case IVersionControlItem.DEFAULT:
                if (getClientAdapter().propertyGet(f, "svn:eol-style") != null) {
                    getClientAdapter().propertyDel(f, "svn:eol-style", false /* recurse */);
                }
                break;
            case IVersionControlItem.NATIVE:
                getClientAdapter().propertySet(f, "svn:eol-style", NATIVE, false);
                break;
            case IVersionControlItem.CRLF:
                getClientAdapter().propertySet(f, "svn:eol-style", CRLF, false);
                break;
            case IVersionControlItem.LF:
                getClientAdapter().propertySet(f, "svn:eol-style", LF, false);
                break;
            case IVersionControlItem.CR:
                getClientAdapter().propertySet(f, "svn:eol-style", CR, false);
                break;
        }
    }

    /**
     * Keeps the first occurrence by equals, preserving order, with a linear contains per item.
     */
    private IVersionControlItem[] removeDuplicates(IVersionControlItem[] items) {
        ArrayList<IVersionControlItem> newItems = new ArrayList<IVersionControlItem>();
        for (IVersionControlItem item : items) {
            if (!newItems.contains(item)) {
                newItems.add(item);
            }
        }
        return newItems.toArray(new IVersionControlItem[newItems.size()]);
    }

    /**
     * Keeps items that are not yet versioned by the item rule, which counts ADDED as unversioned,
     * and items with local changes. When the check fails the item is kept, so an error never drops
     * it from the check-in.
     */
    private IVersionControlItem[] removeUnModified(IVersionControlItem[] items) {
        ArrayList<IVersionControlItem> newItems = new ArrayList<IVersionControlItem>();

        for (IVersionControlItem item : items) {
            try {
                if (!isUnderVersionControl(item) || SVNUtils.isModified(item)) {
                    newItems.add(item);
                }
            }
            catch (SVNClientException e) {
                newItems.add(item);
                SVNUtils.logError(e);
            }
        }
        return newItems.toArray(new IVersionControlItem[newItems.size()]);
    }

    /**
     * An item whose project cannot be determined passes. The first item in an unversioned project
     * stops everything with an error dialog.
     */
    private boolean operationCheck(IVersionControlItem... items) {
        for (IVersionControlItem item : items) {

            IProject project = internalGetProject(item);

            if (project != null && !isUnderVersionControl(project)) {
                Core.errorDlg(NLS.bind(SVNMessages.operation_no_ver_error, project.getName()));
                return false;
            }
        }
        return true;
    }

    /**
     * Check in tags, regardless of their modification state.
     *
     * @param item The project item to check in
     * @param shell The shell to open dialogs under
     */

    public void checkInTags(IVersionControlItem item, Shell shell) {
        // Only project items are accepted.
        if (!VCUtils.isProjectItem(item)) {
            throw new IllegalArgumentException("You must check in tags for a project item");
        }

        final IProject project = ((ProjectItem) item).getProject();

        // Only the .project file is committed, non-recursively.
        final File[] pFiles = new File[] {
            VCUtils.getFile(project.getFile(".project"))
        };
        // Projects marked as taken from history have the mark removed before the commit and put
        // back after it, so the mark is not committed but stays on the working copy.
        final boolean fromHistory = isFromHistory(pFiles);

        final TagCommentDialog commentDialog = new TagCommentDialog(shell, project.getName());
        commentDialog.open();

        if (!commentDialog.getReturnValue()) {
            return;
        }

        final CheckInThread cit = new CheckInThread(pFiles, commentDialog.getComment(), false /* recurse */);

        try {
            ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
            dialog.run(true, true, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    try {
                        monitor.beginTask(SVNMessages.committing_changes, IProgressMonitor.UNKNOWN);

                        if (fromHistory) {
                            clearHistoryProp(pFiles);
                        }

                        // The thread is run directly inside the progress dialog's worker. Client
                        // errors from the history calls are logged there, so no error dialog
                        // appears for them.
                        cit.run();
                        if (fromHistory) {
                            markFromHistory(pFiles);
                        }
                        monitor.done();
                    }
                    catch (SVNClientException e) {
                        SVNUtils.logError(e);
                    }
                }
            });
        }
        catch (InvocationTargetException e) {
            MessageDialog.openError(shell, "Error", e.getMessage());
        }
        catch (InterruptedException e) {
            MessageDialog.openInformation(shell, "Cancelled", e.getMessage());
        }

        // The return code is read after the dialog closes, also after a cancel or failure.
        if (cit.getReturnCode() == CheckInThread.OUT_OF_DATE_ERROR) {
            MessageDialog.openWarning(shell,
                                      SVNMessages.out_of_date_warning_title,
                                      SVNMessages.out_of_date_warning);
        }
    }

    /**
     * Sets the mark recursively, so a directory passes it to everything beneath it.
     */
    private void markFromHistory(File... files) throws SVNClientException {
        for (File file : files) {
            getClientAdapter().propertySet(file, HISTORY_PROP, "true", true);
        }
    }

    /**
     * With exactly one file the deletion is recursive, otherwise each file is handled alone. For
     * example, [/p] clears the whole project folder, while [/p/a, /p/b] clears just those two
     * files. Missing files are skipped.
     */
    private void clearHistoryProp(File... files) throws SVNClientException {
        boolean onlyOne = false;

        if (files.length == 1) {
            onlyOne = true;
        }

        for (File file : files) {
            if (file.exists()) {
                try {
                    if (getClientAdapter().propertyGet(file, HISTORY_PROP) != null) {
                        getClientAdapter().propertyDel(file, HISTORY_PROP, onlyOne);
                    }
                }
                catch (SVNClientException svnCEx) {
                    // Entry-not-found, not-a-directory and property-not-found errors are ignored,
                    // so clearing a path that is not versioned or not marked is not an error; the
                    // cause must be a ClientException.
                    final int errCode = ((ClientException) svnCEx.getCause()).getAprError();
                    if (errCode != SVNErrorCode.ENTRY_NOT_FOUND.getCode() &&
                        errCode != SVNErrorCode.WC_NOT_DIRECTORY.getCode() &&
                        errCode != SVNErrorCode.PROPERTY_NOT_FOUND.getCode()) {
                        throw svnCEx;
                    }
                }
            }
        }
    }

    /**
     * True as soon as any versioned file carries the history mark. A client error stops the
     * search, is logged and gives false.
     */
    public boolean isFromHistory(File... files) {
        try {
            for (File file : files) {
                if (isUnderVersionControl(file) && getClientAdapter().propertyGet(file, HISTORY_PROP) != null) {
                    return true;
                }
            }
        }
        catch (SVNClientException e) {
            SVNUtils.logError(e);
        }
        return false;
    }

    /**
     * Resource variant: checks existence before asking Subversion, so missing files are skipped
     * instead of queried.
     */
    public boolean isFromHistory(IResource[] resources) {
        try {
            for (IResource resource : resources) {
                File f = VCUtils.getFile(resource);
                if (f.exists() && isUnderVersionControl(f) && getClientAdapter().propertyGet(f, HISTORY_PROP) != null) {
                    return true;
                }
            }
        }
        catch (SVNClientException e) {
            ((ClientException) e.getCause()).getAprError();
            SVNUtils.logError(e);
        }
        return false;
    }

    /**
     * Only project items can be taken from history; other items always give false.
     */
    public boolean isFromHistory(IVersionControlItem item) {
        if (VCUtils.isProjectItem(item)) {
            return isFromHistory(item.getResources());
        }

        return false;
    }

    /**
     * Adds the helpers' extra items, then removes duplicates and anything not new or changed, in
     * that order.
     */
    private IVersionControlItem[] getAdditionalCheckInItems(IVersionControlItem... items) {
        items = mergeArrays(items, getAdditionalItems(items, IVersionControlHelper.CHECK_IN));
        items = removeDuplicates(items);
        items = removeUnModified(items);
        return items;
    }

    /**
     * Starts from the item and all its descendants, runs the check-in filters, then keeps only
     * items that SVNUtils reports as modified or unversioned.
     */
    public IVersionControlItem[] getAllModifiedItems(IVersionControlItem item) {
        ArrayList<IVersionControlItem> lItems = VCUtils.getAllItems(item);

        IVersionControlItem[] items = lItems.toArray(new IVersionControlItem[lItems.size()]);

        items = getAdditionalCheckInItems(items);

        lItems.clear();
        for (IVersionControlItem candidate : items) {
            if (SVNUtils.isModifiedOrUnversioned(candidate)) {
                lItems.add(candidate);
            }
        }

        items = new IVersionControlItem[lItems.size()];
        lItems.toArray(items);
        return items;
    }

    /**
     * Prepares the items and files for a check-in. aItems, files and comment are filled in place
     * for the caller. Returns false when a listener vetoes, the user cancels, or nothing is left
     * to commit.
     */
    private boolean prepareCheckIn(ArrayList<IVersionControlItem> aItems, IVersionControlItem topItem, ArrayList<File> files, boolean recurse, Shell shell, StringBuffer comment) {
        IVersionControlItem[] items = new IVersionControlItem[aItems.size()];
        aItems.toArray(items);

        // Clear the background status data when a whole project is checked in.
        if (items.length == 1 && items[0] instanceof ProjectItem && m_view != null) {
            // Clearing the view's cached status before a whole-project check-in stops it from
            // showing stale states afterwards.
            m_view.clearUpdateThreadData();
        }

        try {
            // Cursors are created here too in case no update ran yet.
            if (g_arrowCursor == null) {
                g_arrowCursor = new Cursor(Display.getCurrent(), SWT.CURSOR_ARROW);
                g_waitCursor = new Cursor(Display.getCurrent(), SWT.CURSOR_WAIT);
            }

            shell.setCursor(g_waitCursor);

            // The wait cursor shows while listeners decide; the finally block restores the arrow
            // even after a veto.
            if (!notifyPreCheckin(items)) {
                return false;
            }
        }
        finally {
            shell.setCursor(g_arrowCursor);
        }

        // Keep the selected items before their children are added.
        IVersionControlItem[] topItems = new IVersionControlItem[items.length];
        System.arraycopy(items, 0, topItems, 0, items.length);

        // With recurse the item list grows to include every descendant; topItems keeps only the
        // selected ones for the dialog.
        if (recurse) {
            ArrayList<IVersionControlItem> allItems = VCUtils.getAllItems(items);
            items = allItems.toArray(new IVersionControlItem[allItems.size()]);
        }

        /*
         * Parents that are not under version control yet have to be checked
         * in with the items. Project items don't need this.
         */
        if (!VCUtils.isProjectItem(aItems.get(0))) {
            try {
                items = addParents(items);
                topItems = addParents(topItems);
            }
            catch (SVNClientException e) {
                SVNUtils.logError(e);
            }
        }

        // Both lists are filtered, so the dialog can show the full set and fall back to topItems
        // if the user turns off recursion.
        items = getAdditionalCheckInItems(items);
        topItems = getAdditionalCheckInItems(topItems);

        if (items.length == 0) {
            Core.warningDlg(SVNMessages.no_modified_files_warning);
            return false;
        }

        // A non-empty comment skips the dialog; the snapshot paths rely on this through the
        // placeholder comment.
        if (comment == null || comment.length() == 0) {
            CheckInCommentDialog dialog = new CheckInCommentDialog(shell, topItem, !VCUtils.isProjectItem(topItem), items, topItems);

            dialog.open();
            if (!dialog.getReturnValue()) {
                return false;
            }
            if (!dialog.shouldRecurse()) {
                recurse = false;
                items = topItems;
                if (items.length == 0) {
                    Core.warningDlg(SVNMessages.no_modified_files_warning);
                    return false;
                }
            }
            // The dialog's text is appended to the caller's buffer, which is how the comment
            // reaches checkInItem.
            comment.append(dialog.getComment());
        }

        try {
            for (int i = 0; i < items.length; i++) {

                IResource[] resources = items[i].getResources();
                // Checked once per item; the rule below then picks which of its files are sent.
                boolean underVC = isUnderVersionControl(items[i]);

                for (IResource resource : resources) {
                    File f = VCUtils.getFile(resource);

                    // When checking in under one parent only, we don't need
                    // folders since they can always be added at the lowest
                    // level.
                    if (underVC && !recurse) {
                        if (!f.isDirectory()) {
                            files.add(f);
                        }
                    }
                    else {
                        files.add(f);
                    }
                }
            }
        }
        catch (SVNClientException e) {
            SVNUtils.logError(e);
        }

        // Helper resources are added without the directory rule above.
        for (IResource resource : getAdditionalResources(items, IVersionControlHelper.CHECK_IN)) {
            files.add(VCUtils.getFile(resource));
        }

        if (files.size() == 0) {
            Core.warningDlg(SVNMessages.no_modified_files_warning);
            return false;
        }

        /*
         * Go through and remove any related files that are not yet in version
         * control but were deleted. Going backwards keeps the indices valid
         * while removing.
         */
        for (int i = files.size() - 1; i >= 0; i--) {

            // A missing file that has a repository URL is kept, because its deletion is part of
            // the commit; only missing files Subversion does not know are dropped with a warning.
            if (!files.get(i).exists()) {
                try {
                    if (getClientAdapter().getSingleStatus(files.get(i)).getUrl() != null) {
                        continue;
                    }
                }
                catch (SVNClientException e) {
                    SVNUtils.logError(e);
                }

                File rFile = files.remove(i);

                Log.warning("The file " + rFile + " was returned as a resource for a version " + "control item, but the resource does not exist and will be ignored.");
            }
        }

        // The caller's list is replaced by the final items so post-check-in notification covers
        // everything committed.
        aItems.clear();

        for (IVersionControlItem item : items) {
            aItems.add(item);
        }

        try {
            // Clearing here removes history marks before the commit. With exactly one collected
            // file the removal is recursive.
            clearHistoryProp(files.toArray(new File[files.size()]));
        }
        catch (Exception e) {
            SVNUtils.logError(e);
        }

        return true;

    }

    public void checkInItem(IVersionControlItem[] items, boolean recurse, Shell shell, String comment) {
        checkInItem(items, recurse, shell, comment, null);
    }

    /**
     * Commits the items. mkDirRunner, when non-null, creates the repository directory first inside
     * the same progress dialog. Failures revert files that were only scheduled for addition, so
     * they are added again next time.
     */
    public void checkInItem(IVersionControlItem[] items, boolean recurse, Shell shell, String comment, IRunnableWithProgress mkDirRunner) {
        try {

            // Forgets authentication realms cancelled earlier so the user is prompted again.
            SVNUtils.clearCancelledRealms();

            // Stop the background status updates while a project is checked in.
            if (items.length == 1 && items[0] instanceof ProjectItem && m_view != null) {
                m_view.stopUpdateThread();
            }

            // The first item names the dialog and decides the commit root, so the array must not
            // be empty.
            final IVersionControlItem topItem = items[0];
            final ArrayList<File> files = new ArrayList<File>();
            final ArrayList<IVersionControlItem> aItems = new ArrayList<IVersionControlItem>();

            for (IVersionControlItem item : items) {
                aItems.add(item);
            }

            StringBuffer sbComment = new StringBuffer();

            // For a snapshot with a blank comment the placeholder is used, so prepareCheckIn does
            // not prompt.
            if (mkDirRunner != null && (comment == null || comment.trim().length() == 0)) {
                sbComment.append(NO_COMMENT_COMMENT);
            }
            else if (comment != null) {
                sbComment.append(comment);
            }

            if (!prepareCheckIn(aItems, topItem, files, recurse, shell, sbComment)) {
                return;
            }

            // The placeholder comment is not committed.
            if (sbComment.toString().equals(NO_COMMENT_COMMENT)) {
                sbComment = new StringBuffer();
            }

            final File[] aFile = new File[files.size()];
            files.toArray(aFile);

            File[] filesToCheckIn = null;

            if (items[0] instanceof ProjectItem) {
                // A project item commits from the project's folder, recursively, so Subversion
                // finds every change itself instead of using the collected file list.
                filesToCheckIn = new File[1];
                filesToCheckIn[0] = VCUtils.getFile(VCUtils.getProjectResource(items[0]));
                recurse = true;
            }
            else if (mkDirRunner == null) {
                filesToCheckIn = aFile;
            }
            else {
                // A snapshot of a non-project item also commits from the project's folder, but
                // keeps the recurse value given.
                filesToCheckIn = new File[1];
                filesToCheckIn[0] = VCUtils.getFile(VCUtils.getProjectResource(items[0]));
            }

            // The thread is created before the dialog so its return code and exception can be read
            // after the dialog closes.
            final CheckInThread cit = new CheckInThread(filesToCheckIn, sbComment.toString(), recurse);

            final IVersionControlItem[] finalItems = new IVersionControlItem[aItems.size()];
            aItems.toArray(finalItems);

            // Snapshots and check-ins of more than 50 files get the compound
            // progress dialog.
            if (mkDirRunner != null || aFile.length > 50) {
                try {
                    CompoundProgressDialog dialog = new CompoundProgressDialog(
                                                                               shell,
                                                                               topItem.getDisplayName(),
                                                                               SVNMessages.checkin_window_title,
                                                                               NLS.bind(SVNMessages.checkin_message, aFile.length +
                                                                                                                     ""),
                                                                               topItem.getIcon());
                    dialog.run(true, true, new CheckInRunnable(dialog, aFile, topItem, cit, finalItems, mkDirRunner));
                }
                catch (InvocationTargetException e) {
                    MessageDialog.openError(shell, "Error", e.getMessage());
                }
                catch (InterruptedException e) {
                    MessageDialog.openInformation(shell, "Cancelled", e.getMessage());
                }
            }
            else {
                try {
                    ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
                    dialog.run(true, true, new CheckInRunnable(null, aFile, topItem, cit, finalItems, null));
                }
                catch (InvocationTargetException e) {
                    MessageDialog.openError(shell, "Error", e.getMessage());
                }
                catch (InterruptedException e) {
                    MessageDialog.openInformation(shell, "Cancelled", e.getMessage());
                }
            }

            // Each failure code reverts scheduled additions below the committed roots before
            // warning. Only a run with no recognised error code notifies listeners of a finished
            // check-in.
            if (cit.getReturnCode() == CheckInThread.OUT_OF_DATE_ERROR) {
                revertAddedFiles(filesToCheckIn);

                MessageDialog.openWarning(shell,
                                          SVNMessages.out_of_date_warning_title,
                                          SVNMessages.out_of_date_warning);
            }
            else if (cit.getReturnCode() == CheckInThread.CONFLICTED_ERROR) {
                revertAddedFiles(filesToCheckIn);

                MessageDialog.openWarning(shell,
                                          SVNMessages.conflict_commit_warning_title,
                                          SVNMessages.conflict_commit_warning);
            }
            else if (cit.getReturnCode() == CheckInThread.UNKNOWN_EXCEPTION) {
                revertAddedFiles(filesToCheckIn);

                Core.errorDlg(SVNMessages.checkin_error, cit.getException());

            }
            else if (cit.getReturnCode() == CheckInThread.DUPLICATE_ERROR) {
                revertAddedFiles(filesToCheckIn);

                Core.warningDlg(NLS.bind(SVNMessages.checkin_duplicate_error,
                                         cit.getException().getCause().getMessage()));

            }
            else {
                notifyPostCheckin(finalItems);
            }

        }
        finally {

            // Restart the background status updates stopped above.
            if (items.length == 1 && items[0] instanceof ProjectItem && m_view != null) {
                m_view.startUpdateThread();
            }

            // Detaches the progress monitor that doCreateSnapshot attached, on every path.
            getListener().clearProgressMonitor();
        }
    }

    /**
     * Walks local status recursively below each root and reverts, recursively, every entry
     * scheduled for addition. The first client error stops the walk and is logged.
     */
    private static void revertAddedFiles(File... files) {
        try {
            for (File file : files) {
                for (ISVNStatus status : getClientAdapter().getStatus(file, true /* descend */, false /* remote */)) {
                    if (status.getTextStatus().equals(SVNStatusKind.ADDED) && isUnderVersionControl(status.getFile())) {
                        getClientAdapter().revert(status.getFile(), true /* recurse */);
                    }
                }
            }
        }
        catch (SVNClientException e) {
            SVNUtils.logError(e);
        }
    }

    /**
     * After each item it appends its ancestors up to, but not including, the first versioned one.
     * For example, with folder a versioned and new folder b holding new file c, the list gets c's
     * item then b's item. Duplicates can appear and are removed later by
     * getAdditionalCheckInItems.
     */
    private static IVersionControlItem[] addParents(IVersionControlItem[] items) throws SVNClientException {
        ArrayList<IVersionControlItem> alItems = new ArrayList<IVersionControlItem>();

        for (IVersionControlItem item : items) {
            alItems.add(item);
            IVersionControlItem parent = VCUtils.getParent(item);

            // Add every parent up to the first one under version control.
            while (parent != null && !isUnderVersionControl(parent)) {
                alItems.add(parent);
                parent = VCUtils.getParent(parent);
            }
        }
        return alItems.toArray(new IVersionControlItem[alItems.size()]);
    }

    /**
     * Returns a flag indicating whether or not the specified item is under version control.
     *
     * @param item The item to check
     * @return <code>true</code> if the item is under version control, <code>false</code> otherwise.
     */
    public static boolean isUnderVersionControl(IVersionControlItem item) throws SVNClientException {

        // The representative file must exist; a missing one means not versioned.
        File f = VCUtils.getRepresentativeFile(item);

        if (f == null || !f.exists()) {
            return false;
        }

        // True when any resource has a repository URL and is not merely scheduled for addition, so
        // a freshly added item still counts as unversioned.
        for (IResource resource : item.getResources()) {
            ISVNStatus status = getClientAdapter().getSingleStatus(VCUtils.getFile(resource));
            if (status.getUrl() != null && !status.getTextStatus().equals(SVNStatusKind.ADDED)) {
                return true;
            }
        }
        return false;

    }

    /**
     * Overload without progress reporting or cancellation.
     */
    void addFilesIfNeeded(File[] files, boolean recurse) throws SVNClientException {
        addFilesIfNeeded(files, recurse, null, null);
    }

    /**
     * Adds missing files and, when recursing, the contents of directories. Cancellation is checked
     * before each file and before descending.
     */
    void addFilesIfNeeded(File[] files, boolean recurse, IProgressMonitor monitor, IVersionLogDialog dialog) throws SVNClientException {
        for (File f : files) {

            if (monitor != null && monitor.isCanceled()) {
                return;
            }

            // Some files are for project configuration and should be excluded.
            if (isExcluded(f)) {
                continue;
            }

            addFileIfNeeded(f, monitor, dialog);

            if (recurse && f.isDirectory()) {
                if (monitor != null && monitor.isCanceled()) {
                    return;
                }
                addFilesIfNeeded(f.listFiles(), recurse, monitor, dialog);
            }
        }
    }

    /**
     * Schedules one path for addition after making sure its parents are scheduled. Any name ending
     * in ".svn" is skipped, not only the metadata folder itself.
     */
    void addFileIfNeeded(File file, IProgressMonitor monitor, IVersionLogDialog dialog) throws SVNClientException {

        if (file.getName().endsWith(".svn")) {
            return;
        }

        ISVNStatus status = getClientAdapter().getSingleStatus(file);

        // Don't add something that is already there.
        if (status.getUrl() != null) {
            return;
        }

        // Don't add something that doesn't exist.
        if (!file.exists()) {
            return;
        }

        File parent = file.getParentFile();

        // Parents are handled first so Subversion sees a versioned parent. The recursion stops at
        // the first parent that has a URL or does not exist.
        if (parent != null) {
            addFileIfNeeded(parent, monitor, dialog);
        }

        // Each file actually added ticks the monitor once; the dialog log is written only when a
        // monitor is present.
        if (monitor != null) {
            monitor.worked(1);
            if (dialog != null) {
                dialog.append(NLS.bind(SVNMessages.addedfile, file.getName()));
            }
        }

        if (file.isDirectory()) {
            // Directories are added non-recursively; their contents are added by the caller's
            // recursion.
            getClientAdapter().addDirectory(file, false /* recurse */);
        }
        else {
            getClientAdapter().addFile(file);
        }
    }

    /**
     * Unlike addFilesIfNeeded this does not add parents, reports no progress and cannot be
     * cancelled.
     */
    void addFiles(File[] files, boolean recurse) throws SVNClientException {
        for (File file : files) {

            if (isExcluded(file)) {
                continue;
            }

            // A versioned path is skipped together with its subtree, because the continue comes
            // before the recursion.
            if (isUnderVersionControl(file)) {
                continue;
            }

            if (file.isDirectory()) {
                getClientAdapter().addDirectory(file, false /* recurse */);
                if (recurse) {
                    addFiles(file.listFiles(), recurse);
                }
            }
            else {
                getClientAdapter().addFile(file);
            }
        }
    }

    /**
     * Gathers the update folders of the items and, recursively, of all their children, keeping the
     * first occurrence of each folder by equals.
     */
    private static IContainer[] getInterestedDirectories(IVersionControlItem[] items) {
        ArrayList<IContainer> interestedDirectories = new ArrayList<IContainer>();
        for (IVersionControlItem item : items) {
            for (IContainer container : item.getInterestingDirectoriesForUpdates()) {
                interestedDirectories.add(container);
            }

            for (IContainer childDir : getInterestedDirectories(VCUtils.getChildren(item))) {
                interestedDirectories.add(childDir);
            }
        }

        ArrayList<IContainer> uniqueDirectories = new ArrayList<IContainer>();
        for (IContainer c : interestedDirectories) {
            if (!uniqueDirectories.contains(c)) {
                uniqueDirectories.add(c);
            }
        }

        IContainer[] containers = new IContainer[uniqueDirectories.size()];
        return uniqueDirectories.toArray(containers);
    }

    /**
     * Finds the item that owns a repository file by handing its content to the providers: an
     * existing item first, then a parent item. The stream is refreshed before getParent, so each
     * lookup reads from the start, and it is closed in every case.
     */
    private static IVersionControlItem getContainingItem(SVNUrl url, IContainer parent) throws SVNClientException, IOException {
        RefreshableInputStream in = new RefreshableInputStream(url);

        try {
            IVersionControlItem parentItem = getExistingItem(parent, url.getLastPathSegment(), in);

            if (parentItem != null) {
                return parentItem;
            }

            if (in != null) {
                in.refresh();
            }

            return getParent(parent, url.getLastPathSegment(), in);
        }
        finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Get the displayable name for the specified file. This name can be
     * customized by the content providers.
     *
     * @param file The file to get the name of.
     * @return The name of the first provider that gives one, otherwise the
     *         path of the file.
     */
    public static VCDisplayNameStruct getDisplayName(File file) {
        // Providers are asked in getAllProviders order; the root provider is not among them.
        for (IVersionControlContentProvider provider : getManager().getAllProviders()) {
            VCDisplayNameStruct struct = provider.getDisplayName(file);
            if (struct != null) {
                return struct;
            }
        }

        // Without a provider answer the full path is the name.
        return new VCDisplayNameStruct(file.toString(), true);
    }

    /**
     *
     * @param parentFolder The folder of the file.
     * @param filename The name of the file.
     * @param in The content of the file.
     */
    public static IVersionControlItem getParent(IContainer parentFolder, String filename, RefreshableInputStream in) throws IOException, SVNClientException {

        // Each provider may consume the stream, so it is refreshed after every call and the next
        // provider reads from the start.
        IVersionControlContentProvider[] providers = getManager().getAllProviders();
        IVersionControlItem parent = null;

        for (IVersionControlContentProvider provider : providers) {
            parent = provider.getParent(parentFolder, filename, in);
            if (in != null) {
                in.refresh();
            }
            if (parent != null) {
                return parent;
            }
        }

        // Fall back to the root provider.
        return getManager().getRootProvider().getParent(parentFolder, filename, in);
    }

    /**
     *
     * @param parentFolder The folder of the file.
     * @param filename The name of the file.
     * @param in The content of the file.
     */
    public static IVersionControlItem getExistingItem(IContainer parentFolder, String filename, RefreshableInputStream in) throws IOException, SVNClientException {

        // Same provider walk as getParent, with no root-provider fallback, so an unclaimed file
        // gives null.
        IVersionControlContentProvider[] providers = getManager().getAllProviders();
        IVersionControlItem parent = null;

        for (IVersionControlContentProvider provider : providers) {
            parent = provider.getExistingItem(parentFolder, filename, in);
            if (in != null) {
                in.refresh();
            }
            if (parent != null) {
                return parent;
            }
        }

        return null;
    }

    /**
     * Collects server-added files from every interesting folder of the items, checked against all
     * items including descendants.
     */
    private static File[] getNewRelevantFiles(IVersionControlItem[] items, boolean recurse) throws SVNClientException, IOException {

        IContainer[] containers = getInterestedDirectories(items);
        ArrayList<IVersionControlItem> allItems = VCUtils.getAllItems(items);

        ArrayList<File> newFiles = new ArrayList<File>();

        for (IContainer c : containers) {
            try {
                for (File f : getNewFiles(c, allItems)) {
                    newFiles.add(f);
                }
            }
            catch (SVNClientException e) {
                // A client error with code 170000 skips that folder only; any other code stops the
                // whole search. The cause must be a ClientException.
                if (((ClientException) e.getCause()).getAprError() != 170000) {
                    throw e;
                }
            }
        }
        return newFiles.toArray(new File[newFiles.size()]);
    }

    /**
     * Flattens the items' files depth-first, parents before children. itemMap keeps the last item
     * written for a file, so if a project item and its child both list /p/a.xml, the file maps to
     * the child.
     */
    private static File[] getFiles(IVersionControlItem[] items, boolean recurse, boolean includeExtraDirs, HashMap<File, IVersionControlItem> itemMap) throws SVNClientException {

        ArrayList<File> files = new ArrayList<File>();

        for (IVersionControlItem item : items) {
            for (IResource resource : item.getResources()) {
                File f = VCUtils.getFile(resource);

                files.add(f);

                itemMap.put(f, item);
            }

            if (recurse) {
                for (File f : getFiles(VCUtils.getChildren(item), recurse, includeExtraDirs, itemMap)) {
                    files.add(f);
                }
            }
        }

        File[] f = new File[files.size()];
        return files.toArray(f);
    }

    /**
     * Deduplicates through a HashSet, so the returned order is not defined.
     */
    private static IResource[] getResources(IVersionControlItem[] items, boolean recurse) {
        ArrayList<IResource> returnResources = new ArrayList<IResource>();

        for (IVersionControlItem item : items) {
            for (IResource resource : item.getResources()) {
                returnResources.add(resource);
            }

            if (recurse) {
                for (IResource r : getResources(VCUtils.getChildren(item), recurse)) {
                    returnResources.add(r);
                }
            }
        }

        HashSet<IResource> uniqueResources = new HashSet<IResource>(returnResources);

        IResource[] r = new IResource[uniqueResources.size()];
        return uniqueResources.toArray(r);
    }

    /**
     * Probes the URL with an info request. Success gives true, error code 170000 gives false, and
     * any other error is rethrown.
     */
    static boolean existsOnServer(SVNUrl url) throws SVNClientException {
        try {
            getClientAdapter().getInfo(url);
            return true;
        }
        catch (SVNClientException e) {
            if (((ClientException) e.getCause()).getAprError() == 170000) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Returns a flag indicating whether or not the given item is valid.
     */
    public static boolean isValid(IVersionControlItem item) {

        // Null items and items with a null resource array are invalid, the latter with a warning.
        // An item with no resources is valid.
        if (item == null) {
            return false;
        }

        if (item.getResources() == null) {
            Log.warning(NLS.bind(SVNMessages.invalid_item_null_resource_array_warning, item.getDisplayName(), item.getClass().getName()));
            return false;
        }

        boolean notExcluded = false;

        if (item.getResources().length == 0) {
            return true;
        }

        // A null resource or one without a file makes the item invalid at once.
        for (IResource resource : item.getResources()) {
            if (resource == null) {
                return false;
            }

            File f = VCUtils.getFile(resource);

            if (f == null) {
                return false;
            }

            if (!getManager().isExcluded(f)) {
                notExcluded = true;
            }
        }

        // At least one resource must not be excluded. For example, [a.tmp excluded, b.xml] is
        // valid, while [a.tmp] alone is not.
        if (!notExcluded) {
            return false;
        }

        return true;
    }

    /**
     *
     * @param item The item to revert.
     * @param recurse The flag indicating if the children should be reverted.
     */
    public void revertItem(IVersionControlItem item, boolean recurse, Shell shell) {
        // Wraps the item and discards revertItems' result.
        IVersionControlItem[] items = new IVersionControlItem[] {
            item
        };

        revertItems(items, recurse, shell);
    }

    /**
     *
     * @param items The items to revert.
     * @param recurse The flag indicating if the children should be reverted.
     */
    public boolean revertItems(IVersionControlItem[] items, boolean recurse, Shell shell) {
        // Overload that asks with a plain confirmation instead of listing the changed items.
        return revertItems(items, recurse, shell, false);
    }

    public boolean revertItems(IVersionControlItem[] items, boolean recurse, Shell shell, boolean showItems) {

        // Items in an unversioned project stop the revert before any dialog.
        if (!operationCheck(items)) {
            return false;
        }

        boolean doRevert = false;

        items = mergeArrays(items, getAdditionalItems(items, IVersionControlHelper.REVERT));

        // With showItems only the first item's tree is checked for locally added or modified
        // items; if there are none, the user is told and false is returned.
        if (showItems) {

            ArrayList<IVersionControlItem> aChildren = VCUtils.getAllItems(items[0]);

            IVersionControlItem[] children = new IVersionControlItem[aChildren.size()];
            aChildren.toArray(children);
            children = VCUtils.addedLocallyAndModifiedVersionedItems(children);

            if (children.length == 0) {
                MessageDialog.openInformation(shell, NLS.bind(SVNMessages.revert_title,
                                                              items[0].getDisplayName()),
                                              SVNMessages.revert_none);
                return false;
            }

            RevertPromptDialog dialog = new RevertPromptDialog(shell, items[0], children);

            dialog.open();

            doRevert = dialog.getReturnValue();
        }
        else {
            doRevert = MessageLinkDialog.openQuestion(shell,
                                                      NLS.bind(SVNMessages.revert_title,
                                                               items[0].getDisplayName()),
                                                      SVNMessages.revert_warning);
        }

        // Declining is the only path that returns false after the prompt; once confirmed the
        // method returns true even when the revert itself fails.
        if (!doRevert) {
            return false;
        }

        try {
            File[] files = getFiles(items, recurse, false /* includeExtraDirs */, new HashMap<File, IVersionControlItem>());

            files = mergeArrays(files, getAdditionalResources(items, IVersionControlHelper.REVERT));
            // Only versioned files are passed to the revert, since revert has nothing to undo on
            // unversioned paths.
            files = VCUtils.removeNotUnderVersionControl(files);

            notifyRevertStarted(files);

            final File[] revertFiles = files;

            ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
            // The progress dialog cannot be cancelled, so every file is attempted unless a client
            // error stops the loop; each reverted file is announced to listeners right away.
            dialog.run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask(SVNMessages.revert_progress, IProgressMonitor.UNKNOWN);

                    try {
                        for (File f : revertFiles) {
                            getClientAdapter().revert(f, recurse);

                            notifyRevert(f.toString());
                        }
                    }
                    catch (SVNClientException e) {
                        SVNUtils.logError(e);
                    }

                    monitor.done();
                }
            });

            // The workspace is refreshed after the revert so it shows the restored content before
            // listeners hear of completion.
            refreshFiles(VCUtils.getResources(files), recurse);

            notifyRevertCompleted(files);
        }
        catch (InvocationTargetException e) {
            MessageDialog.openError(shell, "Error", e.getMessage());
        }
        catch (InterruptedException e) {
            MessageDialog.openInformation(shell, "Cancelled", e.getMessage());
        }
        catch (SVNClientException e) {
            SVNUtils.logError(e);
        }

        return true;
    }

    /**
     * Only refreshes when a view is registered.
     */
    public static void refresh() {
        if (getManager().m_view != null) {
            getManager().m_view.refresh();
        }
    }

    public static void refresh(final IResource... resource) {
        if (getManager().m_view != null) {
            getManager().m_view.refresh(resource);
        }
    }

    /**
     *
     * @param resources The resources to refresh.
     * @param recurse The flag indicating if the refresh is recursive.
     */
    private static void refreshFiles(IResource[] resources, boolean recurse) {
        // Non-recursive refreshes still reach a container's direct children, because DEPTH_ONE is
        // used instead of DEPTH_ZERO; null entries are skipped.
        for (IResource resource : resources) {
            if (resource != null) {
                try {
                    resource.refreshLocal(recurse ? IResource.DEPTH_INFINITE : IResource.DEPTH_ONE, null);
                }
                catch (CoreException ce) {
                    SVNUtils.logError(ce);
                }
            }
        }
    }

    /**
     * Refreshes the resources of the items. When recursive, duplicates below another refreshed
     * folder are dropped first, since the deep refresh covers them.
     */
    private static void refresh(IVersionControlItem[] items, boolean recurse) {

        IResource[] resources = getResources(items, recurse);

        if (recurse) {
            resources = VCUtils.removeDupsForRecursion(resources);
        }

        for (IResource resource : resources) {
            try {
                resource.refreshLocal(recurse ? IResource.DEPTH_INFINITE : IResource.DEPTH_ONE, null);
            }
            catch (CoreException ce) {
                SVNUtils.logError(ce);
            }
        }
    }

    /**
     * Listeners are called in the order they were added. The same listener can be added twice and
     * then gets every event twice.
     */
    public void addChangeListener(IVersionControlChangeListener listener) {
        m_changeListeners.add(listener);
    }

    public boolean removeChangeListener(IVersionControlChangeListener listener) {
        return m_changeListeners.remove(listener);
    }

    /**
     * Returns true only when the wrapped ClientException has error code 200015; the cause must be
     * a ClientException.
     */
    static boolean isAuthCancelError(SVNClientException e) {
        if (((ClientException) e.getCause()).getAprError() == 200015) {
            return true;
        }
        return false;
    }

}
