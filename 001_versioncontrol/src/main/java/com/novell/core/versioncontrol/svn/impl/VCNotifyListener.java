/*
 * Receives SVN client log callbacks, echoes each line to an optional IVersionLogDialog, and keeps
 * the last error text. Each logged line also polls an optional progress monitor and, if it is
 * cancelled, asks the client adapter to cancel the running operation. As a result, a cancel
 * request is noticed only when the client produces output. logCommandLine clears the stored error,
 * so getLastError reflects only the current command.
 */
package com.novell.core.versioncontrol.svn.impl;

import com.novell.core.versioncontrol.impl.IVersionLogDialog;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.tigris.subversion.svnclientadapter.ISVNNotifyListener;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNNodeKind;

/**
 * ISVNNotifyListener implementation
 */
class VCNotifyListener implements ISVNNotifyListener 
{
	/**
	 * When true, each error that is not treated as a message closes the dialog.
	 */
	boolean m_closeOnError = false;
	private String m_error;
	private IVersionLogDialog m_dialog;
	private IProgressMonitor m_monitor;
	
	public void setProgressMonitor(IProgressMonitor monitor)
	{
		m_monitor = monitor;
	}
	
	public void clearProgressMonitor()
	{
		m_monitor = null;
	}

	public void setDialog(IVersionLogDialog dlg)
	{
		m_dialog = dlg;
	}
	
	public IVersionLogDialog getDialog()
	{
		return m_dialog;
	}
	
	private boolean isCancelled()
	{
		if (m_monitor != null && m_monitor.isCanceled())
			return true;
		else
			return false;
	}
	
	private void log(String text)
	{
		if (m_dialog != null)
			m_dialog.append(text);
		
		// Checked on every logged line, so cancellation depends on output arriving.
		if (isCancelled())
		{
			try 
			{
				VCManagerSVN.getClientAdapter().cancelOperation();
			} 
			catch (SVNClientException e) 
			{
				SVNUtils.logError(e);
			}
		}
	}
	
	public String getLastError()
	{
		return m_error;
	}
	
	public void onNotify(File path, SVNNodeKind kind) 
	{
	}

	public void logCompleted(String message) 
	{
		log(message);
		// Called after the final message is appended, so the dialog shows it before completing.
		if (m_dialog != null)
			m_dialog.commandComplete();
	}

	public void setCommand(int command) 
	{
	}

	public void logCommandLine(String commandLine) 
	{
		log(commandLine);
		// Starting a new command forgets the previous error.
		m_error = null;
	}

	public void logMessage(String message) 
	{
		log(message);
	}
	
	protected void setCloseOnError(boolean closeOnError)
	{
		m_closeOnError = closeOnError;
	}

	public void logError(String error)
	{
		// Lines starting with "G  " or "GG " are logged as ordinary messages, so they neither set
		// m_error nor close the dialog.
		if (error.startsWith("G  ") || error.startsWith("GG "))
		{
			logMessage(error);
			return;
		}
		log(error);
		m_error = error;
		if (m_closeOnError && m_dialog != null)
			m_dialog.closeDialog();
	}

	public void logRevision(long revision, String path) 
	{
		log(revision + " : " + path);
	}
}
