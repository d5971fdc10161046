/*
 * Wraps the single PropertiesDialog page in a wizard. Cancel always succeeds, so the dialog's
 * OK-labelled cancel button closes it, and finish forwards to the page's okPressed.
 */
package com.novell.core.versioncontrol.svn.view;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;

class PropertiesWizard extends Wizard
{
	private PropertiesDialog m_mainPage;
	
	public PropertiesWizard(PropertiesDialog page)
	{
		setNeedsProgressMonitor(true);
		m_mainPage = page;
	}
	
	@Override
	public void addPages()
	{
		super.addPages();
		addPage(m_mainPage);
	}
	
	public void init(IWorkbench workbench, IStructuredSelection currentSelection)
	{
	}
	
	@Override
	public boolean performCancel()
	{
		return true;
	}
	
	@Override
	public boolean performFinish()
	{
		m_mainPage.okPressed();
		
		return true;
	}
}
