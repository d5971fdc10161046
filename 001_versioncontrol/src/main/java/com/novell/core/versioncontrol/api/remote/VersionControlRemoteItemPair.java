package com.novell.core.versioncontrol.api.remote;

import org.eclipse.core.resources.IProject;

/**
 * Holds the two sides of a remote compare and their project. Fields are set once in the
 * constructor and are never checked for null.
 */
public class VersionControlRemoteItemPair
{
	private IVersionControlRemoteItem m_left;
	private IVersionControlRemoteItem m_right;
	private IProject m_project;

	/**
	 * 
	 * @param left The left hand side of the compare
	 * @param right The right hand side of the compare
	 */
	public VersionControlRemoteItemPair(IVersionControlRemoteItem left, IVersionControlRemoteItem right, IProject project)
	{
		m_left = left;
		m_right = right;
		m_project = project;
	}
	
	public IVersionControlRemoteItem getLeft()
	{
		return m_left;
	}
	
	public IVersionControlRemoteItem getRight()
	{
		return m_right;
	}
	
	public IProject getProject()
	{
		return m_project;
	}
}
