/*
 * Checks out each repository URL at HEAD, recursively, into a folder of the destination named
 * after the URL's last path segment; for example, a URL ending in /projA goes to destDir/projA.
 */
package com.novell.core.versioncontrol.svn.impl;

import java.io.File;

import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;

/**
 * Runs in an independent thread and manages a check-out operation.
 * 
 */
class CheckoutThread extends Thread
{
	private SVNUrl[] m_projects;
	private File m_dest;
	
	public CheckoutThread(SVNUrl[] projects, File destDir)
	{
		m_projects = projects;
		m_dest = destDir;
	}

	public void run()
	{
		try
		{
			// The first client error ends the loop, so later URLs are not checked out; an
			// authentication cancel is dropped silently, and other errors are logged.
			for (SVNUrl url : m_projects)
			{
				VCManagerSVN.getClientAdapter().checkout(url, new File(m_dest, url.getLastPathSegment()), SVNRevision.HEAD, true);
			}
		}
		catch (SVNClientException e)
		{
			if (VCManagerSVN.isAuthCancelError(e))
			{
				return;
			}
			else
			{
				SVNUtils.logError(e);
			}
		}
	}
	
	public String toString()
	{
		return "SVN CheckoutThread";
	}
}
