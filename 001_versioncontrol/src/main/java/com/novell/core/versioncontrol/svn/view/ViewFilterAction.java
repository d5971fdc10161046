package com.novell.core.versioncontrol.svn.view;

import com.novell.core.CoreImages;

import org.eclipse.jface.action.Action;

/**
 * Let the user edit what project items are shown in the tree
 */
class ViewFilterAction extends Action
{
	/** a reference to the owning view */
	private VersionControlView m_view;
	
	/**
	 * Creates a new action to let the user edit what project items are shown
	 * @param view a reference to the parent view
	 */
	public ViewFilterAction(final VersionControlView view)
	{
		m_view = view;
		
		setImageDescriptor(CoreImages.getImageDescriptor("icons/view_settings.gif"));
		setToolTipText(ViewMessages.filter_tooltip);
	}
	
	public void run()
	{
		ViewFilterDialog dialog = new ViewFilterDialog(m_view.getViewSite().getShell(), m_view.getRootItems(), m_view.getFilters());
		dialog.open();
		// Filters change only when the user pressed OK. Cancel or closing the dialog leaves them
		// as they were. open() blocks until the dialog closes.
		if (dialog.getReturnValue())
			m_view.setFilters(dialog.getFilteredItems());
	}
}
