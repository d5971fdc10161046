/*
 * Restore version of the project comment prompt: it keeps the inherited dialog and only changes
 * the window text, help topic, message, title and title image. The project name passed to the
 * constructor becomes the title.
 */
package com.novell.core.versioncontrol.impl;

import com.novell.core.CoreImages;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog that displays a prompt to the user about restoring archived areas. 
 */
public class RestoreCommentDialog extends DeleteProjectCommentDialog
{	
	public RestoreCommentDialog(Shell parentShell, String projectName) 
	{
		super(parentShell, projectName);
		setPreferedMessageWidth(350);
	}
	
	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText(VersionControlMessages.restore_comment);
	}
	
	@Override
	public void performHelp()
	{
		PlatformUI.getWorkbench().getHelpSystem().displayHelp("com.novell.core.versioncontrol.RestoreCommentDialog");
	}
	
	@Override
	protected Control createDialogArea(Composite parent) 
	{
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.novell.core.versioncontrol.RestoreCommentDialog");
		
		Composite composite = (Composite) super.createDialogArea(parent);
		
		// These calls come after super.createDialogArea, so they replace any message, title or
		// image the inherited area set.
		setMessage(VersionControlMessages.restore_message);
		setTitle(m_projectName);
		setTitleImage(CoreImages.getImage("icons/project.gif")); //$NON-NLS-1$
		
		return composite;
	}
}
