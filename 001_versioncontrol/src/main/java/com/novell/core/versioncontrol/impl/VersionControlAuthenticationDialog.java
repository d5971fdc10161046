package com.novell.core.versioncontrol.impl;

import com.novell.core.ui.dialogs.ResizingTitleAreaDialog;

import org.eclipse.swt.widgets.Shell;

/**
 * The authentication dialog used by the Version Control API.
 *
 */
class VersionControlAuthenticationDialog extends ResizingTitleAreaDialog {
	/**
	 * The preferred width is set in the constructor, so it is in place before the dialog lays out
	 * its contents.
	 */
	public VersionControlAuthenticationDialog(final Shell parentShell) {
		super(parentShell);
		setPreferedMessageWidth(335);
	}
	
}
