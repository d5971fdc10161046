package com.novell.core.versioncontrol.svn.impl;

import com.novell.core.ui.dialogs.ResizingWizardDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Wizard dialog for the conflicts wizard with a single OK button.
 * 
 */
class ConflictWizardDialog extends ResizingWizardDialog
{

	public ConflictWizardDialog(Shell parentShell, ConflictsWizard newWizard)
	{
		super(parentShell, newWizard);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.WizardDialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		super.createButtonsForButtonBar(parent);
		
		// hide finish button; the cancel button acts as OK
		getButton(IDialogConstants.FINISH_ID).setVisible(false);
		
		// The relabelled cancel button is the only way to close the dialog.
		// ConflictsWizard.performCancel runs the page's finish logic, so pressing OK applies the
		// chosen resolution.
		getButton(IDialogConstants.CANCEL_ID).setText(IDialogConstants.OK_LABEL);
		
	}
}
