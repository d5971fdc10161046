/*
 * Lets the user pick one version-controlled workspace project and hands the choice back after the
 * dialog closes. buildGUI fills a read-only combo with a ProjectViewer wrapper for each project
 * that VCManager reports as under version control. It preselects the current project or, failing
 * that, the first workspace project. okPressed copies the chosen project into m_projectRet before
 * the dialog closes and cancelPressed clears it, so getProject is meaningful only once the dialog
 * has closed.
 */
package com.novell.core.versioncontrol.impl;

import com.novell.core.CoreImages;
import com.novell.core.versioncontrol.api.VCManager;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * A dialog which allows the user to select a project to be sent an update. 
 */
public class ProjectUpdateDialog extends VersionControlAuthenticationDialog
{
	/**
	 * Holds ProjectViewer wrappers rather than projects; the wrapper's toString supplies each
	 * entry's text.
	 */
	private ComboViewer m_projectCombo;
	/**
	 * The project to preselect, chosen in buildGUI; it need not be one that ends up in the combo.
	 */
	private IProject m_project;
	
	/**
	 * Result read by getProject: null until OK is pressed with a selection, and set back to null
	 * by cancel.
	 */
	private IProject m_projectRet;
	
	public ProjectUpdateDialog(Shell parentShell)
	{
		super(parentShell);
	}
	
	public void performHelp()
	{
		PlatformUI.getWorkbench().getHelpSystem().displayHelp(
		"com.novell.core.versioncontrol.ChooseProjectUpdateDialog");
	}
	
	@Override
	protected Control createDialogArea(Composite parent) 
	{
		// Uses the same help context id as performHelp, so both routes to help open the same
		// topic.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent,
		"com.novell.core.versioncontrol.ChooseProjectUpdateDialog");

		Composite composite = (Composite) super.createDialogArea(parent);
		
		/*
		 * Build the page.
		 */
		Control pageContainer = buildGUI(composite);
		GridData gd = new GridData(GridData.FILL_BOTH);
		// With SWT.DEFAULT hints the page container takes its computed preferred
		// size.
		gd.widthHint = SWT.DEFAULT;
		gd.heightHint = SWT.DEFAULT;
		pageContainer.setLayoutData(gd);
		pageContainer.setFont(parent.getFont());
		
		return composite;
	}
	
	@Override
	protected void configureShell(Shell shell) 
	{
		super.configureShell(shell);
		shell.setText(VersionControlMessages.update_dialog_title);
	}
	
	private Composite buildGUI(Composite parent)
	{
		/*
		 * Set the title and message. 
		 */
		setTitle(VersionControlMessages.update_dialog_title);
		setTitleImage(CoreImages.getImage("icons/project.gif")); //$NON-NLS-1$
		
		setMessage(VersionControlMessages.update_dialog_message);
		
		/*
		 * Create the inside of the dialog.
		 */
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new FormLayout());
		
		/*
		 * Create the project label.
		 */
		Label lProject = new Label(c, SWT.NONE);
		lProject.setText(VersionControlMessages.update_dialog_project);
		FormData data = new FormData();
		data.left = new FormAttachment(0, 10);
		// The top sits 2% down the composite plus 10 pixels; the combo uses the same attachment so
		// label and combo share a row.
		data.top = new FormAttachment(2, 10);
		lProject.setLayoutData(data);
		
		/*
		 * Project combo box.
		 */
		m_projectCombo = new ComboViewer(c, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		m_projectCombo.getCombo().setVisibleItemCount(15);
		
		data = new FormData();
		// Attaching to the label puts the combo 10 pixels to its right.
		data.left = new FormAttachment(lProject, 10);
		data.top = new FormAttachment(2, 10);
		m_projectCombo.getCombo().setLayoutData(data);
		
		/*
		 * Set up project elements.
		 */
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		
		// Without a current project the first workspace project, if any, is preselected.
		m_project = VCUtils.getCurrentProject();
		
		if (m_project == null && projects.length > 0)
		{		
			m_project = projects[0];
		}

		for (IProject project : projects)
		{
			// Projects not under version control are left out; if the preselected project is one
			// of them, the combo starts with nothing selected.
			if (VCManager.isUnderVersionControl(project))
			{
				ProjectViewer pv = new ProjectViewer(project);
				m_projectCombo.add(pv);
				
				if (project == m_project)
				{
					m_projectCombo.setSelection(new StructuredSelection(pv));
				}
			}
		}		
		
		return c;
	}
	
	@Override
	protected void okPressed() 
	{	
		// With no selection the combo index is -1; the null check turns a missing element into a
		// null result instead of a failed cast.
		Object selected = m_projectCombo.getElementAt(
				m_projectCombo.getCombo().getSelectionIndex());
		m_projectRet = selected == null ? null : ((ProjectViewer)selected).getProject();

		super.okPressed();
	}
	
	@Override
	protected void cancelPressed() 
	{
		m_projectRet = null;
		super.cancelPressed();
	}
	
	public IProject getProject()
	{
		return m_projectRet;
	}
	
	private class ProjectViewer
	{
		private IProject m_project;
		
		public ProjectViewer(IProject project)
		{
			m_project = project;
		}
		
		public IProject getProject()
		{
			return m_project;
		}
		
		@Override
		public String toString()
		{
			// The combo has no label provider set, so its default labelling uses toString and each
			// entry shows the project name.
			return m_project.getName();
		}
	}
}
