/*
 * JFace action that sets a refresh icon and tooltip once, then calls the owning view's
 * doRefreshAction each time it runs.
 */
package com.novell.core.versioncontrol.svn.view;

import com.novell.core.CoreImages;

import org.eclipse.jface.action.Action;

class ViewRefreshAction extends Action {
	private VersionControlView m_view;

	public ViewRefreshAction(VersionControlView view) {
		super();
		m_view = view;
		setImageDescriptor(CoreImages.getImageDescriptor("icons/refresh.gif")); //$NON-NLS-1$
		setToolTipText(ViewMessages.refresh_tooltip);
	}

	public void run() {
		// The view passed to the constructor is never null-checked, so a null view fails here.
		m_view.doRefreshAction();
	}
}
