/*
 * Shows one conflicted or duplicated item on a wizard page. The page offers a choice between the
 * local and server versions and shows the path, last author, date and commit comment from the
 * item's SVN status, above a conflict comparison viewer. performFinish dispatches on the input's
 * type. For duplicates, choosing the server version deletes the local resources. For text
 * conflicts, the working file is swapped for the chosen conflict file and each resource is then
 * marked resolved.
 */
package com.novell.core.versioncontrol.svn.impl;

import com.novell.core.ui.layout.GridBagConstraints;
import com.novell.core.ui.layout.GridBagLayout;
import com.novell.core.util.NLS;
import com.novell.core.versioncontrol.api.IVersionControlItem;
import com.novell.core.versioncontrol.impl.VCUtils;
import com.novell.core.versioncontrol.svn.compare.conflict.SVNConflictInput;
import com.novell.core.versioncontrol.svn.compare.conflict.SVNConflictViewer;
import com.novell.core.versioncontrol.svn.compare.conflict.SVNDuplicateConflictInput;

import java.awt.Insets;
import java.io.File;
import java.text.DateFormat;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.tigris.subversion.svnclientadapter.ISVNStatus;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNStatusKind;

/**
 * A wizard page for showing and managing conflict information.
 * 
 */
class ConflictsPage extends WizardPage
{
	private IVersionControlItem m_item;
	
	private Button m_chooseServer;
	private Button m_chooseLocal;
	
	/**
	 * Input for the comparison viewer; its runtime type decides in performFinish which resolution
	 * runs.
	 */
	private SVNConflictInput m_input;

	/**
	 * Module wizard page constructor.
	 */
	public ConflictsPage(IVersionControlItem item)
	{
		// Builds a default conflict input from the item; the other constructor accepts a prepared
		// one, such as a duplicate input.
		this(item, new SVNConflictInput(item));
	}
	
	public ConflictsPage(IVersionControlItem item, SVNConflictInput input)
	{
		super("Conflicts");
		m_item = item;
		m_input = input;
	}

	/**
	 * Lays out a single grid column and advances gridy by one per row: two radio buttons, path,
	 * author, date, comment label, comment text and viewer. Status is read once for the item's
	 * representative file.
	 */
	private Composite buildFileInfo(Composite parent, IVersionControlItem item) throws SVNClientException
	{
       ((ConflictsWizard)getWizard()).setWindowTitle(SVNMessages.conflict_title);
       setTitle(m_item.getDisplayName());
       setDescription(SVNMessages.conflict_page_message);

		Composite comp = new Composite(parent, SWT.WRAP);
		GridBagLayout layout = new GridBagLayout();
		comp.setLayout(layout);
				
		File file = VCUtils.getRepresentativeFile(item);
		
		ISVNStatus status = VCManagerSVN.getClientAdapter().getSingleStatus(file);
		
		m_chooseLocal = new Button(comp, SWT.RADIO);
		m_chooseLocal.setText(SVNMessages.conflict_choose_local);
		// Local is preselected, so finishing without touching the buttons keeps the local version.
		m_chooseLocal.setSelection(true);
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5,5,5,5);
		// These near-zero weights leave almost all spare space to the viewer row, whose weighty is
		// .9.
		gbc.weighty = .0001;
		gbc.weightx = .0001;
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		layout.setConstraints(m_chooseLocal, gbc);
		
		m_chooseServer = new Button(comp, SWT.RADIO);
		m_chooseServer.setText(SVNMessages.conflict_choose_server);
		gbc.gridy++;
		gbc.insets = new Insets(5,5,5,5);
		layout.setConstraints(m_chooseServer, gbc);
		
		Label lPath = new Label(comp, SWT.NONE);
		lPath.setText(NLS.bind(SVNMessages.conflict_path, VCUtils.getFullPath(m_item)));
		gbc.gridy++;
		gbc.insets = new Insets(15,5,5,5);
		layout.setConstraints(lPath, gbc);
		
		Label lUser = new Label(comp, SWT.NONE);
		// The author and date labels are hidden when the status has no value, but they keep their
		// grid rows.
		if (status.getLastCommitAuthor() != null)
			lUser.setText(NLS.bind(SVNMessages.conflict_user, status.getLastCommitAuthor()));
		else
			lUser.setVisible(false);
		gbc.gridy++;
		gbc.insets = new Insets(5,5,5,5);
		layout.setConstraints(lUser, gbc);
		
		Label lDate = new Label(comp, SWT.NONE);
		if (status.getLastChangedDate() != null)
			lDate.setText(NLS.bind(SVNMessages.conflict_data, DateFormat.getDateTimeInstance().format(status.getLastChangedDate())));
		else
			lDate.setVisible(false);
		gbc.gridy++;
		layout.setConstraints(lDate, gbc);
		
		Label lComment = new Label(comp, SWT.NONE);
		lComment.setText(SVNMessages.conflict_comment);
		gbc.gridx = 0;
		gbc.insets = new Insets(15,5,5,5);
		gbc.gridy++;
		layout.setConstraints(lComment, gbc);
		
		Text commentText = new Text(comp, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		commentText.setText(SVNUtils.getLastCommitComment(file));
		commentText.setEditable(false);
		commentText.setBackground(commentText.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		gbc.gridy++;
		gbc.heightHint = 50;
		gbc.insets = new Insets(5,5,5,5);
		// gbc is reused, so this REMAINDER width also applies to the viewer row that follows.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		layout.setConstraints(commentText, gbc);
		
		SVNConflictViewer viewer = new SVNConflictViewer(comp, m_input.getCompareConfiguration());
		viewer.setInput(m_input);
		gbc.gridy++;
		gbc.heightHint = 400;
		gbc.insets = new Insets(5,5,5,5);
		gbc.widthHint = 500;
		gbc.weighty = .9;
		layout.setConstraints(viewer.getControl(), gbc);
		
       return comp;
	}
	
   public void performHelp() 
   {
       PlatformUI.getWorkbench().getHelpSystem().displayHelp("com.novell.core.versioncontrol.ConflictsPage");
   }	

	/**
	 * Builds the contents of the page.
	 */
    public void createControl(Composite parent)
	{
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.novell.core.versioncontrol.ConflictsPage");
       try
		{
            Composite comp = new Composite(parent, SWT.NONE);
			 // The composite is set as the page control before it is filled, so the page still has
			 // a control if building fails; the failure is only logged.
			 setControl(comp);
             comp.setLayout(new FillLayout());			
			 buildFileInfo(comp, m_item);

		}
		catch (Exception e)
		{
		   SVNUtils.logError(e);
		}
	}
    
	protected boolean performFinish()
	{
		if (m_input instanceof SVNDuplicateConflictInput)
		{
			return duplicateFinish();
		}
		else
		{
			return conflictFinish();
		}
	}
	
	/**
	 * When the server version is chosen, every resource of the item is deleted with force set;
	 * keeping the local version changes nothing. A CoreException is logged and true is still
	 * returned.
	 */
	private boolean duplicateFinish()
	{
		try
		{
			if (m_chooseServer.getSelection())
			{
				for (IResource r : m_item.getResources())
				{	
					r.delete(true,null);
				}											
			}
		}
		catch (CoreException e)
		{
			SVNUtils.logError(e);
		}

		return true;
	}
	
	/**
	 * For each conflicted resource the working file is deleted, and a conflict file is renamed
	 * onto its path. Once every swap succeeds, all resources are marked resolved. A client error
	 * is logged and true is returned, which lets the dialog close.
	 */
	private boolean conflictFinish()
	{
		try
		{
			if (m_chooseServer.getSelection())
			{
				for (IResource resource : m_item.getResources())
				{
					File file = VCUtils.getFile(resource);
					ISVNStatus status = VCManagerSVN.getClientAdapter().getSingleStatus(file);
				
					// Only conflicted files are swapped: the working file is deleted and the file
					// from getConflictNew() is renamed into its place. A failed rename stops before
					// anything is marked resolved, so the conflict files are kept.
					if (status.getTextStatus().equals(SVNStatusKind.CONFLICTED))
					{
						status.getFile().delete();
						if (!status.getConflictNew().renameTo(status.getFile()))
							return false;
					}
				}
			}
			else
			{
				for (IResource resource : m_item.getResources())
				{
					File file = VCUtils.getFile(resource);
					ISVNStatus status = VCManagerSVN.getClientAdapter().getSingleStatus(file);
				
					// Unlike the server branch, this one skips the swap when the conflict-working
					// path is a directory, and that resource is still marked resolved below.
					if (status.getTextStatus().equals(SVNStatusKind.CONFLICTED) && !status.getConflictWorking().isDirectory())
					{
						status.getFile().delete();
						if (!status.getConflictWorking().renameTo(status.getFile()))
							return false;
					}
				}			
			}
		
			for (IResource resource : m_item.getResources())
			{
				// Called for every resource of the item, whether or not it was conflicted.
				VCManagerSVN.getClientAdapter().resolved(VCUtils.getFile(resource));
			}
		}
		catch (SVNClientException e)
		{
			SVNUtils.logError(e);
		}
		return true;
	}
}
