package com.novell.core.versioncontrol.svn.impl;

import org.eclipse.jface.wizard.Wizard;

/**
 * Single-page wizard hosting the ProjectAddDialog page.
 */
class ProjectAddWizard extends Wizard
{
    private ProjectAddDialog m_mainPage;

    public ProjectAddWizard(ProjectAddDialog page)
    {
        m_mainPage = page;
    }

    @Override
    public void addPages()
    {
        super.addPages();
        addPage(m_mainPage);
    }

    /**
     * A false result from the page keeps the wizard open.
     */
    @Override
    public boolean performFinish()
    {
        return m_mainPage.okPressed();
    }

    @Override
    public boolean performCancel()
    {
        m_mainPage.cancelPressed();
        return true;
    }
}
