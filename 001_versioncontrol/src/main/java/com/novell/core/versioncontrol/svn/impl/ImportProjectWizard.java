/*
 * A wizard with a single ProjectImportPage, created in addPages; Finish hands the work to that
 * page's doImport, and its result decides whether the dialog closes. showWizard opens it from
 * code, while the import-wizard contribution reaches it through init, which ignores the workbench
 * and the selection.
 */
package com.novell.core.versioncontrol.svn.impl;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Opens import wizard for importing eclipse projects from the repository; also contributed as an
 * import wizard.
 */
public class ImportProjectWizard extends Wizard implements IImportWizard
{
    private ProjectImportPage m_mainPage;

    public ImportProjectWizard()
    {
        setNeedsProgressMonitor(true);
        setWindowTitle(SVNMessages.project_import_title);
    }

    public static void showWizard(Shell shell)
    {
        new WizardDialog(shell, new ImportProjectWizard()).open();
    }

    public void init(IWorkbench workbench, IStructuredSelection currentSelection)
    {
    }

    @Override
    public void addPages()
    {
        super.addPages();
        // m_mainPage stays null until the framework calls addPages, which happens before the
        // dialog shows, so performFinish can rely on it.
        m_mainPage = new ProjectImportPage();
        addPage(m_mainPage);
    }

    @Override
    public boolean performFinish()
    {
        // A false result leaves the wizard open, so the user can correct the page and press Finish
        // again.
        return m_mainPage.doImport();
    }
}
