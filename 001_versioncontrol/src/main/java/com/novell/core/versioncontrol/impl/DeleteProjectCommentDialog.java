/*
 * Asks for a free-text comment when a versioned project is deleted, showing the project name as
 * the title. okPressed copies the text into m_commentText and sets m_returnValue, and callers read
 * both through getComment and getReturnValue after the dialog closes.
 */
package com.novell.core.versioncontrol.impl;

import com.novell.core.CoreImages;
import com.novell.core.ui.dialogs.ResizingTitleAreaDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Shows up when a user deletes a versioned project.
 */
public class DeleteProjectCommentDialog extends ResizingTitleAreaDialog 
{
	private Text m_comment;
	protected String m_projectName;
	private String m_commentText;
	/**
	 * Stays false unless OK is pressed, so closing the dialog any other way reports no
	 * confirmation.
	 */
	private boolean m_returnValue = false;

	public DeleteProjectCommentDialog(final Shell parentShell, 
			final String projectName) {
		super(parentShell);
		m_projectName = projectName;
	}

	public void performHelp() {
		PlatformUI.getWorkbench().getHelpSystem().displayHelp(
				"com.novell.core.versioncontrol.DeleteProjectCommentDialog");
	}

	protected Control createDialogArea(Composite parent) {
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.novell.core.versioncontrol.DeleteProjectCommentDialog");
		Composite composite = (Composite) super.createDialogArea(parent);
		Control pageContainer = buildGUI(composite);
		final GridData gd = new GridData(GridData.FILL_BOTH);

		gd.widthHint = SWT.DEFAULT;
		gd.heightHint = SWT.DEFAULT;
		pageContainer.setLayoutData(gd);
		pageContainer.setFont(parent.getFont());
		return composite;
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(VersionControlMessages.delete_project_dialog_title);
	}

	/**
	 * Builds a full-width cell that grabs horizontal space and is indented VERTICAL_PADDING (5
	 * pixels) on both the left and the top.
	 */
	private GridData getGD() {
		final GridData data = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		data.horizontalAlignment = SWT.FILL;
		data.grabExcessHorizontalSpace = true;
		data.verticalIndent = DialogConstants.VERTICAL_PADDING;
		data.horizontalIndent = DialogConstants.VERTICAL_PADDING;
		return data;
	}

	private Composite buildGUI(final Composite parent) {
		setMessage(VersionControlMessages.delete_project_message);
		setTitle(m_projectName);
		
		setTitleImage(CoreImages.getImage("icons/project.gif")); 
		
		final Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(1, false));

		m_comment = new Text(c, SWT.BORDER | SWT.MULTI | SWT.WRAP
				| SWT.V_SCROLL);
		GridData gd = getGD();
		// Gives the multi-line, wrapping, scrollable comment box a fixed height of 150 pixels.
		gd.heightHint = 150;
		m_comment.setLayoutData(gd);

		return c;
	}

	@Override
	protected void okPressed() {
		// The text has to be copied before super.okPressed, which closes the dialog and disposes
		// the Text widget.
		m_commentText = m_comment.getText();
		m_returnValue = true;
		super.okPressed();
	}

	/**
	 * Null unless OK was pressed; it is an empty string if the box was left blank.
	 */
	public String getComment() {
		return m_commentText;
	}

	public boolean getReturnValue() {
		return m_returnValue;
	}
}
