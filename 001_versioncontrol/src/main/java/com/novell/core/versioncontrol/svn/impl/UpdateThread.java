/*
 * Runs an SVN update of a set of files at one revision as a workspace-modifying operation that can
 * also be started on its own thread through run(), which passes a null monitor. execute delegates
 * to doExecute and then always notifies the update dialog, so setUpdateDialog must be called
 * before running. doExecute calls the client adapter's update. When the update fails with the
 * DUPLICATE_UPDATE error code, it asks VCManagerSVN to resolve the duplicate and retries, but
 * gives up once the same path repeats. Callers read the outcome from getReturnCodes and
 * getException, and every attempt ends with the manager's update cleanup.
 */
package com.novell.core.versioncontrol.svn.impl;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNRevision;

@SuppressWarnings("restriction")
class UpdateThread extends WorkspaceModifyOperation implements Runnable
{
	/**
	 * APR error code that doExecute compares against, and the single return code stored when
	 * duplicate handling declines.
	 */
	public static final int DUPLICATE_UPDATE = 155000;
	private File[] m_files;
	private boolean m_recurse;
	private SVNRevision m_revision;
	private UpdateStruct m_struct;
	/**
	 * Stays null until an update succeeds or duplicate handling declines.
	 */
	private long[] m_returnCodes;
	private SVNClientException m_exception;
	private UpdateDialog m_updateDialog;
	/**
	 * Path of the last duplicate handled. It starts empty, so the first duplicate never trips the
	 * repeat check.
	 */
	private String m_duplicatePath = "";
	
	public UpdateThread(File[] files, boolean recurse, SVNRevision rev, UpdateStruct struct)
	{
		m_files = files;
		m_recurse = recurse;
		m_revision = rev;
		m_struct = struct;
	}
	
	public void setUpdateDialog(UpdateDialog dlg) {m_updateDialog = dlg;}
	/**
	 * Reads from the dialog, so this requires setUpdateDialog to have been called first.
	 */
	public File[] getUpdatedFiles() {return m_updateDialog.getUpdatedFiles();}
	
	
	/**
	 * Returns an empty array instead of null when no codes were stored, for example after a
	 * non-duplicate failure.
	 */
	public long[] getReturnCodes()
	{
		if (m_returnCodes == null)
			return new long[]{};
		else
			return m_returnCodes;
	}
	
	public SVNClientException getException()
	{
		return m_exception;
	}
	
	/**
	 * Any exception, including the RuntimeException for an unresolvable duplicate, is printed and
	 * swallowed, so the thread ends normally.
	 */
	public void run()
	{
		try 
		{			
			execute(null);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void execute(IProgressMonitor monitor) throws CoreException, InvocationTargetException, InterruptedException 
	{
		try 
		{
			doExecute(monitor);
		}
		finally
		{
			// Runs even when doExecute throws, so the dialog always learns that the command ended.
			m_updateDialog.commandReallyComplete();
		}
	}
	
	private void doExecute(IProgressMonitor monitor) throws CoreException, InvocationTargetException, InterruptedException 
	{
				try
				{
					m_returnCodes = VCManagerSVN.getClientAdapter().update(m_files, m_revision, m_recurse, true);
				}
				catch (SVNClientException e)
				{
					if (((ClientException)e.getCause()).getAprError() == DUPLICATE_UPDATE)
					{
						// The same path coming back after it was already handled means a retry
						// would loop, so stop with an exception.
						if (m_duplicatePath != null && 
							m_duplicatePath.trim().length() > 0 && 
							SVNUtils.getRelatedPath(((ClientException)e.getCause())).equals(m_duplicatePath))
						{
							throw new RuntimeException("Unable to resolve duplicate for path: " + m_duplicatePath);
						}
						// Recorded before handling, so the next failure can be compared against
						// this path.
						m_duplicatePath = SVNUtils.getRelatedPath(((ClientException)e.getCause()));
						//recursive call to update
						// the check for user input is in the outer if, 
						// in case there is another problem that's not this error
						if (VCManagerSVN.handleDuplicateFile(m_struct.getProject(), ((ClientException)e.getCause()), m_struct))
						{
							doExecute(monitor);
							return;
						}
						else // allows failure from inside then duplicate case
						{
							// After this, getReturnCodes returns {155000} and getException returns
							// e.
							m_returnCodes = new long[1];
							m_returnCodes[0] = DUPLICATE_UPDATE;
							m_exception = e;
							m_updateDialog.closeDialog();
						}
					}
					else if (((ClientException)e.getCause()).getAprError() == 155007)
					{
						// some kind of "cancelled by user" error
						// should probably not close, this probably came from authentication dialog so just get out
						return;
					}
					else 
					{
						// Other errors close the dialog first. Authentication cancels then return
						// quietly, and the rest are printed and logged.
						m_updateDialog.closeDialog();
						if (VCManagerSVN.isAuthCancelError(e))
							return;
						
						System.out.println("((ClientException) e.getCause()).getAprError(): " + ((ClientException)e.getCause()).getAprError());
						SVNUtils.logError(e);
						return;
					}
				}
				finally
				{
					// Runs after each attempt, whether it succeeded or failed, including each
					// nested retry.
					VCManagerSVN.getManager().handleUpdateCleanup(this, m_struct, m_revision);
				}
	}
	
	public String toString()
	{
		return "SVN UpdateThread";
	}
	
}
