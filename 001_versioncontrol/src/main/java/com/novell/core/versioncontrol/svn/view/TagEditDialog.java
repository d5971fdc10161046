package com.novell.core.versioncontrol.svn.view;

import com.novell.core.ui.dialogs.ResizingTitleAreaDialog;
import com.novell.core.util.NLS;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.tigris.subversion.svnclientadapter.SVNRevision;

/**
 * A dialog that lets the user enter the name for a tag.
 */
class TagEditDialog extends ResizingTitleAreaDialog
{
	private Text m_tagName;
	private SVNRevision m_revision; 
	private String m_name;

	/**
	 * Creates a new dialog with the given parent shell, revision and initial tag name.
	 * 
	 * @param parentShell  the parent shell
	 * @param  revision revision to display
	 * @param name initial tag name, may be null
	 */
	public TagEditDialog(final Shell parentShell, final SVNRevision revision, final String name)
	{
		super(parentShell);
		setPreferedMessageWidth(300);
		m_revision = revision;
		m_name = name;
	}

	public void performHelp()
	{
		PlatformUI.getWorkbench().getHelpSystem().displayHelp(
		"com.novell.core.versioncontrol.TagEditDialog");
	}

	/**
	 * Create the area of the dialog that shows the revision and lets the user enter the tag name.
	 */
	@Override
	protected Control createDialogArea(final Composite parent)
	{
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.novell.core.versioncontrol.TagEditDialog");
		final Composite composite = (Composite) super.createDialogArea(parent);
		final Control pageContainer = buildGUI(composite);
		final GridData gd = new GridData(GridData.FILL_BOTH);
		// SWT.DEFAULT means no size hint.
		gd.widthHint = SWT.DEFAULT;
		gd.heightHint = SWT.DEFAULT;
		pageContainer.setLayoutData(gd);
		pageContainer.setFont(parent.getFont());
		return composite;
	}

	@Override
	protected void configureShell(final Shell shell)
	{
		super.configureShell(shell);
		// m_revision must be non-null; it is also shown in the revision label.
		shell.setText(NLS.bind(ViewMessages.tag_title, m_revision.toString()));
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent)
	{
		super.createButtonsForButtonBar(parent);
		// OK starts disabled, even when an initial name was given, and is enabled only by the
		// modify listener after the user edits the field.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
	}

	/**
	 * Build the GUI showing the revision and a field for the tag name.
	 * 
	 * @param parent composite in which to place the GUI elements
	 * @return the composite created in this GUI
	 */
	private Composite buildGUI(final Composite parent)
	{
		setMessage(ViewMessages.tag_message);
		final Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new FormLayout());

		final Label lRev = new Label(c, SWT.NONE);
		lRev.setText(ViewMessages.tag_rev);
		FormData data = new FormData();
		data.left = new FormAttachment(0, 10);
		// Offset is 2% of the composite height plus 10 pixels, e.g. 14 pixels in a 200-pixel-high
		// area.
		data.top = new FormAttachment(2, 10);
		lRev.setLayoutData(data);

		final Label lRevVal = new Label(c, SWT.NONE);
		lRevVal.setText(m_revision.toString());
		data = new FormData();
		data.left = new FormAttachment(lRev, 10);
		data.top = new FormAttachment(2, 10);
		// Right edge sits at 75% of the width, e.g. 300 pixels in a 400-pixel-wide area.
		data.right = new FormAttachment(75, 0);
		lRevVal.setLayoutData(data);

		final Label lName = new Label(c, SWT.NONE);
		lName.setText(ViewMessages.tag_name);
		data = new FormData();
		data.left = new FormAttachment(0, 10);
		data.top = new FormAttachment(lRev, 10);
		lName.setLayoutData(data);

		m_tagName = new Text(c, SWT.SINGLE | SWT.BORDER);
		if (m_name != null)
			m_tagName.setText(m_name);
		data = new FormData();
		data.left = new FormAttachment(lName, 10);
		data.top = new FormAttachment(lRevVal, 10);
		data.right = new FormAttachment(75, 0);
		m_tagName.setLayoutData(data);
		m_tagName.addModifyListener(new ModifyListener()
		{
			public void modifyText(final ModifyEvent e)
			{
				// A name of only whitespace counts as empty. It keeps OK disabled and shows the
				// error text.
				if (m_tagName.getText() != null && m_tagName.getText().trim().length() > 0)
				{
					getButton(IDialogConstants.OK_ID).setEnabled(true);
					setErrorMessage(null);
					setMessage(ViewMessages.tag_message);
				}
				else
				{
					getButton(IDialogConstants.OK_ID).setEnabled(false);
					setErrorMessage(ViewMessages.tag_message_error);
				}
			}
		});

		final Label lSpacer = new Label(c, SWT.NONE);
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.top = new FormAttachment(m_tagName, 10);
		// This empty label keeps the form at least 200 pixels wide and adds 10 pixels below the
		// text field.
		data.width = 200;
		lSpacer.setLayoutData(data);

		return c;
	}

	@Override
	protected void okPressed()
	{
		// The text is read before super.okPressed() closes the dialog and disposes the field. It
		// is stored untrimmed, so surrounding spaces reach the caller.
		m_name = m_tagName.getText();
		super.okPressed();
	}

	@Override
	protected void cancelPressed()
	{
		// Null tells getTagName() callers the dialog was cancelled, replacing any initial name.
		m_name = null;
		super.cancelPressed();
	}

	/**
	 * Get the tag name entered by the user
	 * @return user entered tag name or null if the user canceled
	 */
	public String getTagName()
	{
		return m_name;
	}

}
