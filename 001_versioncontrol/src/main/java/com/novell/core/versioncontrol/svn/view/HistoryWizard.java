package com.novell.core.versioncontrol.svn.view;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;

/**
 * Version history wizard hosting the single history page.
 */
class HistoryWizard extends Wizard
{
    /**
     * Creates the wizard for the given history page and enables the progress monitor.
     * 
     * @param mainPage The HistoryDialog calling this.
     */
    public HistoryWizard(HistoryDialog mainPage)
    {
        setNeedsProgressMonitor(true);
        m_mainPage = mainPage;
    }

    /**
     * Adds the main page.
     */
    public void addPages()
    {
        super.addPages();
        addPage(m_mainPage);
    }

    public void init(IWorkbench workbench, IStructuredSelection currentSelection)
    {
    }

    /**
     * Called when the user cancels the wizard.
     */
    public boolean performCancel()
    {
        m_mainPage.onClose();
        return true;
    }
    
    /**
     * Called when the finish button is pressed.
     */
    public boolean performFinish()
    {
        // Tags and column widths are saved before the update runs. okPressed calls onClose again
        // when it goes ahead, and a false result keeps the wizard open.
        m_mainPage.onClose();
        return m_mainPage.okPressed();
    }

    private HistoryDialog m_mainPage;
}
