/*
 * Asks whether to revert a project, showing two radio buttons under the project's name and icon
 * with OK and Cancel. okPressed maps the selected radio to REVERT or DONT_REVERT. Any other way of
 * closing leaves the result at CANCEL_UPDATE, so after the dialog returns a caller reading
 * getResult sees one of three outcomes.
 */
package com.novell.core.versioncontrol.impl;

import com.novell.core.CoreImages;
import com.novell.core.ui.dialogs.ResizingTitleAreaDialog;
import com.novell.core.ui.layout.GridBagConstraints;
import com.novell.core.ui.layout.GridBagLayout;

import java.awt.Insets;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class HistoryRevertDialog extends ResizingTitleAreaDialog
{
	/**
	 * CANCEL_UPDATE is the initial value; the other two codes are set only by okPressed.
	 */
	public static final int CANCEL_UPDATE = -1;
	public static final int REVERT = 0;
	public static final int DONT_REVERT = 1;

	private IProject m_project;
	private Button m_doRevert;
	private Button m_dontRevert;
	private int m_result = CANCEL_UPDATE;
	
	public HistoryRevertDialog(final Shell parentShell, IProject project) {
		super(parentShell);
		m_project = project;
		setPreferedMessageWidth(335);
	}

	public void performHelp() {
		PlatformUI.getWorkbench().getHelpSystem().displayHelp("com.novell.core.versioncontrol.HistoryRevertDialog");
	}

	protected Control createDialogArea(Composite parent) {
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.novell.core.versioncontrol.HistoryRevertDialog");
		Composite composite = (Composite) super.createDialogArea(parent);
		Control pageContainer = buildGUI(composite);
		final GridData gd = new GridData(GridData.FILL_BOTH);

		gd.widthHint = SWT.DEFAULT;
		gd.heightHint = SWT.DEFAULT;
		pageContainer.setLayoutData(gd);
		pageContainer.setFont(parent.getFont());
		return composite;
	}
	
	protected void createButtonsForButtonBar(Composite parent) 
	{
		// The inherited buttonPressed routes OK_ID and CANCEL_ID to okPressed and cancelPressed.
		// Only OK is flagged default, so Enter confirms.
		createButton(parent, IDialogConstants.OK_ID, 
				IDialogConstants.OK_LABEL, true);
		getButton(IDialogConstants.OK_ID).setEnabled(true);

		createButton(parent, IDialogConstants.CANCEL_ID, 
				IDialogConstants.CANCEL_LABEL, false);
		getButton(IDialogConstants.CANCEL_ID).setEnabled(true);
	}
	
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(VersionControlMessages.historyrevert_title);
	}

	private Composite buildGUI(final Composite parent) {
		setMessage(VersionControlMessages.historyrevert_message);
		setTitle(m_project.getName());
		
		setTitleImage(CoreImages.getImage("icons/project.gif")); 

		final Composite main = new Composite(parent, SWT.NONE);
		final GridBagLayout layout = new GridBagLayout();
		main.setLayout(layout);
		
		// Both radios share one parent composite, so SWT makes them mutually exclusive, and
		// preselecting this one makes not reverting the default.
		m_dontRevert = new Button(main, SWT.RADIO);
		m_dontRevert.setSelection(true);
		m_dontRevert.setText(VersionControlMessages.historyrevert_dontrevertbutton);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 5, 5, 5);
		// Near-zero weights keep the radios at their natural size in column 0, stacked in rows 0
		// and 1.
		gbc.weighty = .0001;
		gbc.weightx = .0001;
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		layout.setConstraints(m_dontRevert, gbc);
		
		m_doRevert = new Button(main, SWT.RADIO);
		m_doRevert.setText(VersionControlMessages.historyrevert_dorevertbutton);
		gbc.gridy++;
		layout.setConstraints(m_doRevert, gbc);
		
		// The spacer in row 2 takes weighty .9 and absorbs the spare height, so the radios stay at
		// the top.
		Composite spacer = new Composite(main, SWT.NONE);
		gbc.gridy++;
		gbc.weighty = .9;

		layout.setConstraints(spacer, gbc);
		return main;
	}
	
	@Override
	protected void okPressed() 
	{
		// Only the revert radio is tested, so any state where it is unselected counts as
		// DONT_REVERT.
		if (m_doRevert.getSelection())
		{
			m_result = REVERT;
		}
		else
		{
			m_result = DONT_REVERT;
		}
		super.okPressed();
	}
	
	/**
	 * Returns CANCEL_UPDATE unless OK was pressed.
	 */
	public int getResult()
	{
		return m_result;
	}

}
