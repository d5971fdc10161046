/*
 * Carries the inputs of one update run from its caller to the code that performs it: the parent
 * shell, a file-to-item map, the project, the selected items, all affected files, an operation
 * code and a target revision. Values are stored as given, with no checks or copying, so the map
 * and arrays the getters return are the same instances the caller passed in.
 */
package com.novell.core.versioncontrol.svn.impl;

import com.novell.core.versioncontrol.api.IVersionControlItem;

import java.io.File;
import java.util.HashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Shell;
import org.tigris.subversion.svnclientadapter.SVNRevision;

/**
 * Holds the parameters of an update operation.
 */
class UpdateStruct
{
	private Shell m_shell;
	/**
	 * Keyed by File; entries changed by the caller after construction are visible through
	 * getItemMap.
	 */
	private HashMap<File, IVersionControlItem> m_itemMap;
	private IProject m_project;
	private IVersionControlItem[] m_items;
	private File[] m_allFiles;
	/**
	 * Stored and returned unchanged; this class gives the code no meaning.
	 */
	private int m_operation;
	private SVNRevision m_revision;
	
	public UpdateStruct(Shell shell, HashMap<File, IVersionControlItem> itemMap, IProject project, IVersionControlItem[] items,
			File[] allFiles, int operation, SVNRevision revision)
	{
		m_shell = shell;
		m_itemMap = itemMap;
		m_project = project;
		m_items = items;
		m_allFiles = allFiles;
		m_operation = operation;
		m_revision = revision;
	}
	
	public Shell getShell()
	{
		return m_shell;
	}
	
	public HashMap<File, IVersionControlItem> getItemMap()
	{
		return m_itemMap;
	}
	
	public IProject getProject()
	{
		return m_project;
	}
	
	public IVersionControlItem[] getItems()
	{
		return m_items;
	}
	
	public File[] getAllFiles()
	{
		return m_allFiles;
	}
	
	public int getOperation()
	{
		return m_operation;
	}
	
	public SVNRevision getRevision()
	{
		return m_revision; 
	}
}
