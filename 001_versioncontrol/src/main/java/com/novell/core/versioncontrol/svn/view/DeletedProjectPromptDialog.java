/*
 * Shows a dialog whose message names a project, with three radio choices (keep local, delete
 * local, restore) and only an OK button. When OK is pressed, the selected choice is recorded as
 * DELETE_LOCAL, KEEP_LOCAL or RESTORE. Keep local starts selected and remains the result if the
 * dialog closes without OK. Callers open the dialog and then read getResult.
 */
package com.novell.core.versioncontrol.svn.view;

import com.novell.core.ui.dialogs.ResizingTitleAreaDialog;
import com.novell.core.util.NLS;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog for prompting user as to whether they want to delete local project and/or files
 *
 */
class DeletedProjectPromptDialog extends ResizingTitleAreaDialog
{	
	/**
	 * m_result keeps only the int value, so getResult never returns these exact instances. Compare
	 * with equals, not ==.
	 */
	public static final Integer DELETE_LOCAL = new Integer(0);
	public static final Integer KEEP_LOCAL = new Integer(1);
	public static final Integer RESTORE = new Integer(2);
	
	private Button m_deleteLocal;
	private Button m_keepLocal;
	private Button m_restore;
	
	private String m_projectName;
	
	/**
	 * Initialized to 1, the value of KEEP_LOCAL, and changed only by okPressed.
	 */
	private int m_result  = KEEP_LOCAL;
	
	public DeletedProjectPromptDialog(Shell parentShell, String projectName) 
	{
		super(parentShell);
		setPreferedMessageWidth(300);

		m_projectName = projectName;
	}
	
	protected void createButtonsForButtonBar(Composite parent) 
	{
		// OK is the only button, so it is the only path that records a choice.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
	
	public void performHelp() 
	{
		PlatformUI.getWorkbench().getHelpSystem().displayHelp("com.novell.core.versioncontrol.DeleteProjectPromptDialog");
	}
	
	protected Control createDialogArea(Composite parent) 
	{
		// Uses the same help id as performHelp, so both open the same topic.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.novell.core.versioncontrol.DeleteProjectPromptDialog");
		Composite composite = (Composite) super.createDialogArea(parent);
		
		Control pageContainer = buildGUI(composite);
		GridData gd = new GridData(GridData.FILL_BOTH);
		// SWT.DEFAULT applies no width or height hint.
		gd.widthHint = SWT.DEFAULT;
		gd.heightHint = SWT.DEFAULT;
		pageContainer.setLayoutData(gd);
		pageContainer.setFont(parent.getFont());
		
		return composite;
	}
	
	protected void configureShell(Shell newShell) 
	{
		super.configureShell(newShell);
		newShell.setText(ViewMessages.project_deletion_warning_title);
	}
	
	private Composite buildGUI(Composite composite)
	{	
		// The message is bound with the project name before the controls are built.
		setMessage(NLS.bind(ViewMessages.project_deletion_message,m_projectName));
		Composite c = new Composite(composite, SWT.NONE);
		c.setLayout(new FormLayout());
		
		m_keepLocal = new Button(c,SWT.RADIO);
		m_keepLocal.setText(ViewMessages.project_delete_keep_local);
		// Preselected to match the default of m_result.
		m_keepLocal.setSelection(true);
		FormData data = new FormData();
		data.left = new FormAttachment(0,10);
		// The top edge sits at 2 percent of the container height plus 10 pixels.
		data.top = new FormAttachment(2, 10);
		m_keepLocal.setLayoutData(data);
		
		m_deleteLocal = new Button(c,SWT.RADIO);
		m_deleteLocal.setText(ViewMessages.project_delete_delete_local);
		data = new FormData();
		data.left = new FormAttachment(0,10);
		// Each button is attached 10 pixels below the previous one, so the buttons stack
		// vertically.
		data.top = new FormAttachment(m_keepLocal,10);
		m_deleteLocal.setLayoutData(data);
	
		m_restore = new Button(c,SWT.RADIO);
		m_restore.setText(ViewMessages.project_delete_restore);
		data = new FormData();
		data.left = new FormAttachment(0,10);
		data.top = new FormAttachment(m_deleteLocal,10);
		m_restore.setLayoutData(data);
		
		Label lSpacer = new Label(c,SWT.NONE);
		data = new FormData();
		data.left = new FormAttachment(0,0);
		data.top = new FormAttachment(m_restore,10);
		// Gives the form a 200-pixel preferred width and a gap below the last button.
		data.width = 200;
		lSpacer.setLayoutData(data);
		
		return c;
	}
	
	protected void okPressed()
	{
		// Radio buttons allow one selection, so at most one branch applies. If none is selected,
		// m_result keeps its value.
		if (m_deleteLocal.getSelection())
			m_result = DELETE_LOCAL;
		else if (m_keepLocal.getSelection())
			m_result = KEEP_LOCAL;
		else if (m_restore.getSelection())
			m_result = RESTORE;
				
		// Called after the choice is recorded, so the result is set before the dialog closes.
		super.okPressed();
	}
	
	public Integer getResult()
	{
		return m_result;
	}
	
	protected boolean canHandleShellCloseEvent()
	{
		return false;
	}
}
