/*
 * Commits the given files through the shared client adapter and stores the outcome in fields that
 * the caller reads after run() returns, instead of throwing. On success the adapter's returned
 * value becomes the return code. A client error is mapped onto the code constants below, and the
 * exception is kept for the duplicate and unknown cases.
 */
package com.novell.core.versioncontrol.svn.impl;

import com.novell.core.versioncontrol.impl.IVersionLogDialog;

import java.io.File;

import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.svnclientadapter.SVNClientException;

/**
 * Runs in an independent thread and manages a check-in operation.
 * 
 */
class CheckInThread extends Thread
{
	private File[] m_files;
	private String m_comment;
	private boolean m_recurse;
    /**
     * Stays 0 on a fresh instance when the commit ends in an authentication cancel.
     */
    private long m_returnCode;
    private Exception m_exception;
    
    private IVersionLogDialog m_logDialog;
    
    /**
     * These values are compared with the APR error of the ClientException cause, and the same
     * values serve as return codes; UNKNOWN_EXCEPTION marks any unmatched code.
     */
    public final static long OUT_OF_DATE_ERROR = 160024;
    public final static long CONFLICTED_ERROR = 155015;
    public final static long DUPLICATE_ERROR = 175005;
    public final static long DUPLICATE_ERROR2 = 160020;
    public final static long UNKNOWN_EXCEPTION = -9999999;

	public CheckInThread(File[] files, String comment, boolean recurse)
	{
		m_files = files;
		m_comment = comment;
		m_recurse = recurse;
	}
	
    public void setLogDialog(IVersionLogDialog dialog)
    {
        m_logDialog = dialog;
    }
    
    public long getReturnCode()
    {
        return m_returnCode;
    }
    public Exception getException()
    {
        return m_exception;
    }
    
	public void run()
	{
		try
        {
			m_returnCode = VCManagerSVN.getClientAdapter().commit(m_files, m_comment, m_recurse);
		}
		catch (SVNClientException e)
		{
			// Any client error, including an authentication cancel, closes the attached log dialog
			// first.
			if (m_logDialog != null)
			{
			    m_logDialog.closeDialog();
			}
			if (VCManagerSVN.isAuthCancelError(e))
			{
				return;
			}
			
			// The codes 160024, 160028 and 160020 all report OUT_OF_DATE_ERROR without keeping the
			// exception, and so does 160013 below.
			if ((((ClientException)e.getCause()).getAprError() == OUT_OF_DATE_ERROR) || (((ClientException)e.getCause()).getAprError() == 160028) || (((ClientException)e.getCause()).getAprError() == CheckInThread.DUPLICATE_ERROR2))
			{
				m_returnCode = OUT_OF_DATE_ERROR;
			}
			else if (((ClientException)e.getCause()).getAprError() == 160013)
			{
				m_returnCode = OUT_OF_DATE_ERROR;
			}
			else if (((ClientException)e.getCause()).getAprError() == CheckInThread.CONFLICTED_ERROR)
			{
			    m_returnCode = CheckInThread.CONFLICTED_ERROR;
			}
			else if (((ClientException)e.getCause()).getAprError() == CheckInThread.DUPLICATE_ERROR)
			{
			    m_exception = e;
			    m_returnCode = CheckInThread.DUPLICATE_ERROR;
			}
			else if (((ClientException)e.getCause()).getAprError() == CheckInThread.DUPLICATE_ERROR2)
			{
			    m_exception = e;
			    m_returnCode = CheckInThread.DUPLICATE_ERROR2;
			}
			else
			{
			    // Unmatched codes are printed and logged, and the exception is kept for the
			    // caller.
			    System.out.println("((ClientException) e.getCause()).getAprError(): " + ((ClientException) e.getCause()).getAprError());
			    m_exception = e;
			    m_returnCode = CheckInThread.UNKNOWN_EXCEPTION;
			    SVNUtils.logError(e);
			}
		}
	}
	
	public String toString()
	{
		return "SVN CheckInThread";
	}
}
