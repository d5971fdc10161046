package com.novell.core.versioncontrol.svn.view;

import com.novell.core.CoreImages;

import org.eclipse.jface.action.Action;

/**
 * Collapse all the expanded items in the tree
 */
class ViewCollapseAction extends Action
{
	/** a reference to the owning view */
	private VersionControlView m_view;
	
	public ViewCollapseAction(final VersionControlView view)
	{
		m_view = view;
		
		setImageDescriptor(CoreImages.getImageDescriptor("icons/collapse_all.gif"));
		setToolTipText(ViewMessages.collapse_tooltip);
	}

	/**
	 * Collapse all expanded items in the view
	 */
	public void run()
	{
		// The view does the collapsing. This action only carries the icon and tooltip.
		m_view.doCollapseAction();
	}
}
