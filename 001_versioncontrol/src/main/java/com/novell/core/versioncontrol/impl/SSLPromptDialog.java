/*
 * Prompts for the path and password of an SSL client certificate for a realm, with a browse button
 * for the path and a remember-password checkbox whose starting state comes from the constructor.
 * createDialogArea builds the form through buildGUI and stretches it over the dialog area.
 * okPressed copies the widget values into plain fields before handing on to the superclass, and
 * callers then read them through getCertPath, getPassword and rememberPassword. If OK is never
 * pressed, both string getters return null and rememberPassword returns false.
 */
package com.novell.core.versioncontrol.impl;

import com.novell.core.ui.widgets.HistoryTextField;
import com.novell.core.util.NLS;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class SSLPromptDialog extends VersionControlAuthenticationDialog
{
	/**
	 * Passed as the history key of the certificate path field, so every instance of this dialog
	 * uses the same key.
	 */
	private static final String SSL_PATH_HIST = "VERSION_CONTROL_SSL_CERT_PATH_HISTORY";
	private HistoryTextField m_certPath;
	private Text m_password;
	private Button m_rememberPassword;
	private String m_realm;
	/**
	 * Filled only by okPressed, so they keep their defaults (null, false) when the dialog is
	 * cancelled.
	 */
	private String m_sCertPath;
	private String m_sPassword;
	private boolean m_bRememberPassword;
	private boolean m_defaultRemember;

	public SSLPromptDialog(Shell parentShell, String realm, boolean remember) 
	{
		super(parentShell);
		m_realm = realm;
		m_defaultRemember = remember;
	}

	public void performHelp()
	{
		PlatformUI.getWorkbench().getHelpSystem().displayHelp("com.novell.core.versioncontrol.SSLPromptDialog");
	}
	
	protected Control createDialogArea(Composite parent) 
	{
		// Uses the same help id as performHelp, so context help and the help button lead to the
		// same page.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.novell.core.versioncontrol.SSLPromptDialog");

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
	
	private void doBrowse()
	{
		// The chooser opens on the path already typed, and open() returns null on cancel, which
		// leaves the field untouched.
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN );
		dialog.setFileName(m_certPath.getText());
		dialog.setText(VersionControlMessages.cert_path_prompt);
		String s = dialog.open();

		if( s != null )
			m_certPath.setText(s);
	}
	
	private Composite buildGUI(Composite parent) 
	{
		setMessage(NLS.bind(VersionControlMessages.ssl_prompt, m_realm));

		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new FormLayout());

		Label lCertPath = new Label(c, SWT.NONE);
		lCertPath.setText(VersionControlMessages.cert_path);
		FormData data = new FormData();
		// Attachments are a percentage of the form plus a pixel offset: the first row starts at 2%
		// of the height plus 10px, and fields run from 10px right of their label to 75% of the
		// width.
		data.left = new FormAttachment(0, 10);
		data.top = new FormAttachment(2, 10);
		lCertPath.setLayoutData(data);

		m_certPath = new HistoryTextField(c, SSL_PATH_HIST);
		data = new FormData();
		data.left = new FormAttachment(lCertPath, 10);
		data.top = new FormAttachment(2, 10);
		data.right = new FormAttachment(75, 0);
		m_certPath.setLayoutData(data);

		Button browse = new Button(c, SWT.PUSH);
		browse.setText("..."); //$NON-NLS-1$
		data = new FormData();
		// The button starts 5px right of the path field, which ends at 75%, so it sits in the last
		// quarter of the form.
		data.left = new FormAttachment(m_certPath, 5);
		data.top = new FormAttachment(2, 10);

		// Both plain selection and default selection (such as Enter on the focused button) open
		// the chooser.
		browse.addSelectionListener(new SelectionListener(){
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				doBrowse();
			}	

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
				doBrowse();
			}		
		});
		
		browse.setLayoutData(data);
		
		Label lPassword = new Label(c, SWT.NONE);
		lPassword.setText(VersionControlMessages.cert_pass);
		data = new FormData();
		data.left = new FormAttachment(0, 10);
		data.top = new FormAttachment(lCertPath, 10);
		lPassword.setLayoutData(data);

		m_password = new Text(c, SWT.SINGLE | SWT.PASSWORD | SWT.BORDER);
		data = new FormData();
		// Left and top are both attached to the certificate label, so the password field lines up
		// with the path field above and starts 10px under that label.
		data.left = new FormAttachment(lCertPath, 10);
		data.top = new FormAttachment(lCertPath, 10);
		data.right = new FormAttachment(75, 0);
		m_password.setLayoutData(data);
		
		m_rememberPassword = new Button(c, SWT.CHECK);
		m_rememberPassword.setText(VersionControlMessages.remember_ssl);
		m_rememberPassword.setSelection(m_defaultRemember);
		data = new FormData();
		data.left = new FormAttachment(0, 10);
		data.top = new FormAttachment(lPassword, 25);
		data.right = new FormAttachment(75, 0);
		m_rememberPassword.setLayoutData(data);

		Label lSpacer = new Label(c, SWT.NONE);
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.top = new FormAttachment(m_password, 10);
		// An empty label with a fixed 200px width, so the form's computed size is at least that
		// wide, with 10px of space under the password field.
		data.width = 200;
		lSpacer.setLayoutData(data);
			
		return c;
	}

	protected void okPressed()
    {
		// The values are copied before super.okPressed so the getters still answer after the
		// dialog's widgets are gone.
		m_sCertPath = m_certPath.getText();
		m_sPassword = m_password.getText();
		m_bRememberPassword = m_rememberPassword.getSelection();
		super.okPressed();
    }
	
	public String getCertPath()
	{
		return m_sCertPath;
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
