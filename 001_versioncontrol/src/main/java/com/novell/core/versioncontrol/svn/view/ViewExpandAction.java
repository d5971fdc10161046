package com.novell.core.versioncontrol.svn.view;

import com.novell.core.CoreImages;

import org.eclipse.jface.action.Action;

/**
 * Expand all the items in the tree
 */
class ViewExpandAction extends Action
{
	/** a reference to the owning view */
	private VersionControlView m_view;
	
	/**
	 * Construct a new action to expand all the items in the view.
	 * @param view
	 */
	public ViewExpandAction(final VersionControlView view)
	{
		m_view = view;
		
		setImageDescriptor(CoreImages.getImageDescriptor("icons/expand_all.gif"));
		setToolTipText(ViewMessages.expand_tooltip);
	}
	
	/**
	 * Expand all the items in the view
	 */
	public void run()
	{
		// The view performs the expansion. This action supplies just the toolbar icon and tooltip.
		m_view.doExpandAction();
	}
}
