package com.novell.core.versioncontrol.svn.view;

import com.novell.core.versioncontrol.api.IVersionControlItem;

/**
 * Pulls the children from the provider for a parent item
 * in the UI
 *
 */
class ChildItemsRunnable implements Runnable
{
	private IVersionControlItem[] m_items;
	private IVersionControlItem m_parentItem;
	private VersionControlViewContentProvider m_provider;
	
	public ChildItemsRunnable(VersionControlViewContentProvider provider, IVersionControlItem parentItem)
	{
		m_parentItem = parentItem;
		m_provider = provider;
	}

	public void run()
	{
		m_items = m_provider.getChildren(m_parentItem);
	}
	
	/**
	 * Null until run has finished, so read it only after run returns.
	 */
	public IVersionControlItem[] getItems()
	{
		return m_items;
	}
}
