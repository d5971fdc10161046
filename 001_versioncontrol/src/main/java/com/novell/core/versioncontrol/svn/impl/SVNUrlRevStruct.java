/*
 * Pairs an SVNUrl with an SVNRevision; both are kept exactly as passed to the constructor, null
 * included, with no setters.
 */
package com.novell.core.versioncontrol.svn.impl;

import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;

/**
 * Helper struct to hold a resource URL and revision
 * 
 */
class SVNUrlRevStruct
{
	private SVNUrl m_url;
	private SVNRevision m_revision;

	public SVNUrlRevStruct(SVNUrl url, SVNRevision revision)
	{
		m_url = url;
		m_revision = revision;
	}

	public SVNUrl getURL()
	{
		return m_url;
	}

	public SVNRevision getRevision()
	{
		return m_revision;
	}
}
