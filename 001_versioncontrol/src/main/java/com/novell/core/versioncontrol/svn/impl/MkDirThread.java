package com.novell.core.versioncontrol.svn.impl;

import com.novell.core.versioncontrol.impl.ProjectItem;
import com.novell.core.versioncontrol.impl.VCUtils;

import java.net.MalformedURLException;

import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNNotificationHandler;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;
import org.tigris.subversion.svnclientadapter.javahl.AbstractJhlClientAdapter;

/**
 * Creates the repository folder of a new project and makes the project folder a working copy of
 * it, so its files can then be added and checked in.
 * 
 */
class MkDirThread extends Thread
{
	private String m_url;
	private String m_comment;
	private ProjectItem m_item;
	/**
	 * Stays null on success; otherwise the failure, an authentication failure included.
	 */
	private Exception m_exception;

	/**
	 * Thrown by run() when the authentication failed or was cancelled, so the check-in stops.
	 */
	static class SVNAuthenticationException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		public SVNAuthenticationException(Throwable cause)
		{
			super(cause);
		}
	}

	public MkDirThread(String url, String comment, ProjectItem item)
	{
		m_url = url;
		m_comment = comment;
		m_item = item;
	}

	public ProjectItem getItem()
	{
		return m_item;
	}

	public String getComment()
	{
		return m_comment;
	}

	public Exception getException()
	{
		return m_exception;
	}

	/**
	 * A folder that already exists in the repository is used as it is. The project folder is then
	 * checked out in place: its files stay and become part of the working copy. Other errors are
	 * only recorded for getException().
	 */
	public void run()
	{
		try
		{
			SVNUrl url = new SVNUrl(m_url);
			if (!VCManagerSVN.existsOnServer(url))
			{
				mkdir(url);
			}
			VCManagerSVN.getClientAdapter().checkout(url, VCUtils.getFile(m_item.getProject()), SVNRevision.HEAD, true);
		}
		catch (SVNClientException e)
		{
			m_exception = e;
			// 170001 is a failed authorization, 200015 a cancelled one.
			if (VCManagerSVN.isAuthCancelError(e) || ((ClientException) e.getCause()).getAprError() == 170001)
			{
				throw new SVNAuthenticationException(e);
			}
		}
		catch (MalformedURLException e)
		{
			m_exception = e;
		}
	}

	/**
	 * Creates the folder and any missing parents in one commit. The adapter has no mkdir, so the
	 * JavaHL client is called directly, logged like SVNUtils.getCachedEntries logs its listing.
	 */
	private void mkdir(SVNUrl url) throws SVNClientException
	{
		SVNNotificationHandler notificationHandler = VCManagerSVN.getClientAdapter().getNotificationHandler();
		String comment = m_comment == null || m_comment.trim().length() == 0 ? SVNMessages.mkdir_commit_comment : m_comment;

		try
		{
			notificationHandler.setCommand(10);
			notificationHandler.logCommandLine("mkdir --parents -m \"" + comment + "\" " + url.toString());
			notificationHandler.setBaseDir();

			AbstractJhlClientAdapter adapter = (AbstractJhlClientAdapter) VCManagerSVN.getClientAdapter();
			adapter.getSVNClient().mkdir(new String[] {url.toString()}, comment, true, null);
		}
		catch (ClientException e)
		{
			notificationHandler.logException(e);
			throw new SVNClientException(e);
		}
	}
}
