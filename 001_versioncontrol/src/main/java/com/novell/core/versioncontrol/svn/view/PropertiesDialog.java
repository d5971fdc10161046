/*
 * Shows a read-only properties page for one version-controlled item inside a wizard dialog. show
 * builds the page and a PropertiesWizard, stores the caller's status text, and opens a
 * ResizingWizardDialog whose Finish button is hidden and whose Cancel button reads OK. When the
 * dialog creates the page, createControl calls buildGUI, which asks the SVN client adapter for the
 * item's status and log and lays out label/value rows in a two-column grid. m_status must be set
 * before the dialog opens, because buildGUI reads it at that point.
 */
package com.novell.core.versioncontrol.svn.view;

import com.novell.core.ui.dialogs.ResizingWizardDialog;
import com.novell.core.ui.layout.BorderLayout;
import com.novell.core.versioncontrol.api.IVersionControlItem;
import com.novell.core.versioncontrol.impl.VCUtils;
import com.novell.core.versioncontrol.svn.impl.SVNUtils;
import com.novell.core.versioncontrol.svn.impl.VCManagerSVN;

import java.text.DateFormat;
import java.util.Date;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.svnclientadapter.ISVNLogMessage;
import org.tigris.subversion.svnclientadapter.ISVNStatus;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNRevision;

class PropertiesDialog extends WizardPage
{
	private Wizard					m_wizard;
	private IVersionControlItem		m_item;
	private String					m_status;
	
	protected PropertiesDialog(IVersionControlItem item)
	{
		super("properties_dialog_page");
		
		// Marked complete at once because the page has nothing for the user to fill in.
		setPageComplete(true);
		
		m_item = item;
		setTitle(item.getDisplayName());
	}
	
	/** Shows the context help for this page. */
	@Override
	public void performHelp()
	{
		PlatformUI.getWorkbench().getHelpSystem().displayHelp("com.novell.core.versioncontrol.PropertiesDialog");
	}

	/**
	 * Creates the UI widgets for this wizard page.
	 * 
	 * @param parent
	 *            Parent composite for this page user interface.
	 */
	@Override
	public void createControl(Composite parent)
	{
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.novell.core.versioncontrol.PropertiesDialog");
		
		initializeDialogUnits(parent);
		Composite composite = new Composite(parent, SWT.NONE);
		setControl(composite);
		
		Control pageContainer = buildGUI(composite);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = SWT.DEFAULT;
		gd.heightHint = SWT.DEFAULT;
		pageContainer.setLayoutData(gd);
		
		pageContainer.setFont(parent.getFont());
	}
	
	/**
	 * The default cell spans both grid columns and fills horizontally with a 5-pixel gap above it;
	 * callers override the span and grab flags.
	 */
	private GridData getGD()
	{
		GridData data = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;
		data.verticalIndent = 5;
		data.horizontalIndent = 0;
		return data;
	}
	
	private Composite buildGUI(Composite parent)
	{
		// The grid composite sits in the centre region of the BorderLayout and is the control that
		// createControl receives.
		BorderLayout bl = new BorderLayout();
		parent.setLayout(bl);
		
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		bl.addLayoutComponent(c, "Center");
		
		try
		{
			final ISVNStatus status = VCManagerSVN.getClientAdapter().getSingleStatus(VCUtils.getRepresentativeFile(m_item));
			
			ISVNLogMessage[] logs = null;
			try
			{
				// Fetches the log from the working-copy base revision up to HEAD; on failure logs
				// stays null and the rest of the page is still built.
				logs = VCManagerSVN.getClientAdapter().getLogMessages(VCUtils.getRepresentativeFile(m_item), SVNRevision.BASE, SVNRevision.HEAD);
			}
			catch (SVNClientException e)
			{
				// Errors whose cause is a ClientException with APR error 160013 are dropped
				// silently; every other client failure is logged.
				if (!(e.getCause() instanceof ClientException) || ((ClientException)e.getCause()).getAprError() != 160013)
				{
					SVNUtils.logError(e);
				}
			}
			
			addProperty(c, ViewMessages.name, m_item.getDisplayName());
			// String concatenation turns a null URL or status into the text "null" instead of
			// throwing.
			addProperty(c, ViewMessages.location, "" + status.getUrl());
			addProperty(c, ViewMessages.status, "" + m_status);
			addProperty(c, ViewMessages.loaded_rev, "" + status.getRevision());
			
			String commentString = "";
			// Revision rows appear only when the log has entries and the first one has a message;
			// the latest revision comes from the last entry, while author, date and comment come
			// from the first.
			if (logs != null && logs.length != 0 && logs[0].getMessage() != null)
			{
		        addProperty(c, ViewMessages.latest_rev, "" + logs[logs.length - 1].getRevision());
		        addProperty(c, ViewMessages.prop_user, logs[0].getAuthor());
		        addProperty(c, ViewMessages.prop_date, formatDate(logs[0].getDate()));
		        commentString = logs[0].getMessage();
			}
			
			Label comment = new Label(c, SWT.NONE);
			comment.setText(ViewMessages.comment);
			GridData data = getGD();
			// The label takes one column with a 15-pixel gap above it, which separates the comment
			// from the property rows.
			data.horizontalSpan = 1;
			data.verticalIndent = 15;
			data.grabExcessHorizontalSpace = false;
			comment.setLayoutData(data);
			
			Text commentText = new Text(c, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
			commentText.setText(commentString);
			commentText.setEditable(false);
			commentText.setBackground(commentText.getDisplay().getSystemColor(SWT.COLOR_WHITE));
			data = getGD();
			// A two-column span cannot fit beside the one-column label, so the text box wraps onto
			// its own full-width row beneath it.
			data.horizontalSpan = 2;
			data.grabExcessHorizontalSpace = true;
			data.widthHint = 200;
			data.heightHint = 100;
			data.grabExcessVerticalSpace = true;
			commentText.setLayoutData(data);
			
			// Hidden only when the log fetch failed; an empty log still shows an empty comment
			// box.
			comment.setVisible(logs != null);
			commentText.setVisible(logs != null);
		}
		catch (SVNClientException e)
		{
			// The status lookup is the first call in the block, so on failure the page shows an
			// empty grid.
			SVNUtils.logError(e);
		}
		
		return c;
	}

	private String formatDate(Date date)
	{
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
	}
	
	/**
	 * Adds exactly two cells, a label and a read-only Text, so each call fills one complete grid
	 * row. The text uses the parent's background so it looks like a label but can still be
	 * selected.
	 */
	private void addProperty(Composite parent, String label, String value)
	{
		Label l = new Label(parent, SWT.NONE);
		l.setText(label);
		GridData data = getGD();
		data.horizontalSpan = 1;
		data.grabExcessHorizontalSpace = false;
		l.setLayoutData(data);
		
		Text t = new Text(parent, SWT.NONE);
		t.setText(value);
		t.setEditable(false);
		t.setBackground(parent.getBackground());
		data = getGD();
		data.horizontalSpan = 1;
		data.grabExcessHorizontalSpace = true;
		t.setLayoutData(data);
	}
	
	void okPressed()
	{
	}
	
	public static PropertiesDialog show(Shell shell, final IVersionControlItem item, final String status)
	{
		try
		{
			SVNUtils.clearCancelledRealms();

			final PropertiesDialog page = new PropertiesDialog(item);
			page.m_wizard = new PropertiesWizard(page);
			page.m_wizard.setWindowTitle(ViewMessages.properties_title);
			page.m_wizard.setNeedsProgressMonitor(true);
			page.m_status = status;
			
			ResizingWizardDialog dialog = new ResizingWizardDialog(shell, page.m_wizard, "com.novell.versioncontrol.propertiesdialog.size")
			{
				@Override
				protected void createButtonsForButtonBar(Composite parent)
				{
					super.createButtonsForButtonBar(parent);
					// With Finish hidden, only the relabelled Cancel button remains, so closing
					// goes through PropertiesWizard.performCancel, which always returns true.
					getButton(IDialogConstants.FINISH_ID).setVisible(false);
					getButton(IDialogConstants.CANCEL_ID).setText(IDialogConstants.OK_LABEL);
				}
				
				@Override
				protected Control createDialogArea(Composite parent)
				{
					setTitle(item.getDisplayName());
					setTitleImage(item.getIcon());
					return super.createDialogArea(parent);
				}
			};
			
			dialog.open();
			
			return page;
		}
		catch (Exception e)
		{
			SVNUtils.logError(e);
		}
		
		return null;
	}
}
