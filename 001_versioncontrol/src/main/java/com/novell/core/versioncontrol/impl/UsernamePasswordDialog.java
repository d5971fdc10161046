/*
 * Asks for a username and password for a realm, with the username prefilled and a remember
 * checkbox whose starting state comes from the constructor. createDialogArea builds the form
 * through buildGUI and stretches it over the dialog area. okPressed copies the three widget values
 * into fields before handing on to the superclass, and callers read them afterwards through
 * getUsername, getPassword and rememberPassword. If OK is never pressed, both string getters
 * return null and rememberPassword returns false.
 */
package com.novell.core.versioncontrol.impl;

import com.novell.core.util.NLS;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class UsernamePasswordDialog extends VersionControlAuthenticationDialog 
{
	private Text m_username;
	private Text m_password;
	private Button m_rememberPassword;
	private String m_sUsername;
	private String m_sPassword;
	private boolean m_bRememberPassword;
	private String m_realm;
	/**
	 * Fills the username field; SWT's Text.setText rejects null, so callers must pass a non-null
	 * username.
	 */
	private String m_defaultUsername;
	private boolean m_defaultRemember;

	public UsernamePasswordDialog(Shell parentShell, String realm, String username, boolean remember) 
	{
		super(parentShell);
		m_realm = realm;
		m_defaultUsername = username;
		m_defaultRemember = remember;
	}

	public void performHelp()
	{
		PlatformUI.getWorkbench().getHelpSystem().displayHelp("com.novell.core.versioncontrol.UsernamePasswordDialog");
	}
	
	protected Control createDialogArea(Composite parent) 
	{
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.novell.core.versioncontrol.UsernamePasswordDialog");

		Composite composite = (Composite)super.createDialogArea(parent);
		Control pageContainer = buildGUI(composite);
		
		// With SWT.DEFAULT hints the page keeps its preferred size while stretching to
		// fill the dialog area.
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = SWT.DEFAULT;
		gd.heightHint = SWT.DEFAULT;
		pageContainer.setLayoutData(gd);
		pageContainer.setFont(parent.getFont());
		return composite;
	}

	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText(VersionControlMessages.auth_title);
	}
	
	private Composite buildGUI(Composite parent) 
	{
		// The realm is placed into the prompt shown in the header above the form.
		setMessage(NLS.bind(VersionControlMessages.password_prompt, m_realm));

		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new FormLayout());

		Label lUsername = new Label(c, SWT.NONE);
		lUsername.setText(VersionControlMessages.username);
		FormData data = new FormData();
		data.left = new FormAttachment(0, 10);
		// The first row starts at 2% of the form height plus 10px, and the fields to its right end
		// at 75% of the width.
		data.top = new FormAttachment(2, 10);
		lUsername.setLayoutData(data);

		m_username = new Text(c, SWT.SINGLE | SWT.BORDER);
		m_username.setText(m_defaultUsername);
		data = new FormData();
		data.left = new FormAttachment(lUsername, 10);
		data.top = new FormAttachment(2, 10);
		data.right = new FormAttachment(75, 0);
		m_username.setLayoutData(data);

		Label lPassword = new Label(c, SWT.NONE);
		lPassword.setText(VersionControlMessages.password);
		data = new FormData();
		data.left = new FormAttachment(0, 10);
		data.top = new FormAttachment(lUsername, 10);
		lPassword.setLayoutData(data);

		m_password = new Text(c, SWT.SINGLE | SWT.PASSWORD | SWT.BORDER);
		data = new FormData();
		// Attached to the username label on both sides, so the password field lines up under the
		// username field and starts 10px below that label.
		data.left = new FormAttachment(lUsername, 10);
		data.top = new FormAttachment(lUsername, 10);
		data.right = new FormAttachment(75, 0);
		m_password.setLayoutData(data);
		
		m_rememberPassword = new Button(c, SWT.CHECK);
		m_rememberPassword.setText(VersionControlMessages.remember);
		// The checkbox starts from the constructor's flag, and its final state is read only in
		// okPressed.
		m_rememberPassword.setSelection(m_defaultRemember);
		data = new FormData();
		data.left = new FormAttachment(0, 10);
		data.top = new FormAttachment(lPassword, 25);
		data.right = new FormAttachment(75, 0);
		m_rememberPassword.setLayoutData(data);

		// An empty 200px-wide label that keeps the form at least that wide and adds 10px of space
		// under the password field.
		Label lSpacer = new Label(c, SWT.NONE);
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.top = new FormAttachment(m_password, 10);
		data.width = 200;
		lSpacer.setLayoutData(data);

		return c;
	}

	protected void okPressed()
    {
		// The values are read before super.okPressed so the getters still work after the dialog's
		// widgets are gone.
		m_sUsername = m_username.getText();
		m_sPassword = m_password.getText();
		m_bRememberPassword = m_rememberPassword.getSelection();
		super.okPressed();
    }
	
	/**
	 * Returns null if the dialog was cancelled, since only okPressed sets the field.
	 */
	public String getUsername()
	{
		return m_sUsername;
	}
	
	public String getPassword()
	{
		return m_sPassword;
	}	

	public boolean rememberPassword()
	{
		return m_bRememberPassword;
	}	
}
