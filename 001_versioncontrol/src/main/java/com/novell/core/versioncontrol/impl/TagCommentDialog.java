/*
 * Reuses the project comment dialog of DeleteProjectCommentDialog for tag comments, changing only
 * the shell text, the header message, the title, the title image and the help id.
 */
package com.novell.core.versioncontrol.impl;

import com.novell.core.CoreImages;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class TagCommentDialog extends DeleteProjectCommentDialog {
	public TagCommentDialog(Shell parentShell, String projectName)
	{
		super(parentShell, projectName);
	}
	
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText(VersionControlMessages.tag_comment);
	}

	@Override
	public void performHelp()
	{
		PlatformUI.getWorkbench().getHelpSystem().displayHelp("com.novell.core.versioncontrol.TagCommentDialog");
	}
	
	@Override
	protected Control createDialogArea(Composite parent) 
	{
		// The superclass builds the area first, so the message, title and image set afterwards
		// replace any it set; the title shows the inherited m_projectName.
		Composite composite = (Composite)super.createDialogArea(parent);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.novell.core.versioncontrol.TagCommentDialog");
		setMessage(VersionControlMessages.tag_message);
		setTitle(m_projectName);
		setTitleImage(CoreImages.getImage("icons/project.gif"));
		return composite;
	}
}
