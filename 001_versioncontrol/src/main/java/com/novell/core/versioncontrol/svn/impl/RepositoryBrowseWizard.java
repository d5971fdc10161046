/*
 * Finish and Cancel both always close this wizard. Each one only tells the RepositoryBrowser page
 * which button ended the dialog, and the page keeps the outcome.
 */
package com.novell.core.versioncontrol.svn.impl;

import org.eclipse.jface.wizard.Wizard;

/**
 * Single-page wizard hosting the RepositoryBrowser page.
 */
class RepositoryBrowseWizard extends Wizard
{
    private RepositoryBrowser m_mainPage;

    public RepositoryBrowseWizard(RepositoryBrowser page)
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
     * The page keeps the chosen URL.
     */
    @Override
    public boolean performFinish()
    {
        m_mainPage.okPressed();
        return true;
    }

    @Override
    public boolean performCancel()
    {
        m_mainPage.cancelPressed();
        return true;
    }
}
