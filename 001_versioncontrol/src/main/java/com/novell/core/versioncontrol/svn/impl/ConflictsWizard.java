package com.novell.core.versioncontrol.svn.impl;

import com.novell.core.ui.dialogs.ResizingWizardDialog;
import com.novell.core.versioncontrol.api.IVersionControlItem;
import com.novell.core.versioncontrol.svn.compare.conflict.SVNConflictInput;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * A wizard for showing and managing conflict information.
 * 
 */
public class ConflictsWizard extends Wizard implements IImportWizard
{
	private ConflictsPage m_mainPage;

	private IVersionControlItem m_item;
	
	private SVNConflictInput m_input;

	/**
	 * Module wizard constructor.
	 */
	public ConflictsWizard(IVersionControlItem item)
	{
		this(item, null);
	}
	
	/**
	 * With a null input, the page builds its own SVNConflictInput from the item.
	 */
	public ConflictsWizard(IVersionControlItem item, SVNConflictInput input)
	{
		setNeedsProgressMonitor(false);
		m_item = item;
		m_input = input;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.IWizard#addPages()
	 */
	@Override
	public void addPages()
	{
		super.addPages();
		if (m_input != null)
		{
			m_mainPage = new ConflictsPage(m_item, m_input);
		}
		else
		{
			m_mainPage = new ConflictsPage(m_item);
		}
		addPage(m_mainPage);
	}

	/**
	 * Initializes the wizard title.
	 */
	public void init(IWorkbench workbench, IStructuredSelection currentSelection)
	{
		// Used only when the wizard is launched as an import wizard; buildFileInfo later replaces
		// this title with conflict_title.
		setWindowTitle(SVNMessages.import_wizard_title);
	}

	/**
	 * Cancel is relabelled OK by ConflictWizardDialog, so this applies the resolution. The page
	 * returns false only when a conflicted file could not be replaced, and the dialog stays open.
	 */
	public boolean performCancel()
	{
		return m_mainPage.performFinish();
	}
	
	
	/**
	 * Launches in its own dialog.
	 * 
	 * @param parent
	 * @param item item to show conflicts for
	 */
	public static void showWizard(Shell parent, IVersionControlItem item)
	{
		ResizingWizardDialog d;
        d = new ConflictWizardDialog(parent, new ConflictsWizard(item));
        d.open();	
	}
	
	/**
	 * Launches in its own dialog.
	 * 
	 * @param parent
	 * @param item item to show conflicts for
	 * @param input
	 */
	public static void showWizard(Shell parent, IVersionControlItem item, SVNConflictInput input)
	{
		ResizingWizardDialog d;
        d = new ConflictWizardDialog(parent, new ConflictsWizard(item, input));
        d.open();	
	}

	@Override
	public boolean performFinish()
	{
		// The finish button is hidden; the resolution is applied only through performCancel.
		return false;
	}
	
}
