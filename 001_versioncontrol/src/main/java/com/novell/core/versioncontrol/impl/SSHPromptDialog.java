/*
 * Asks for SSH credentials for a realm: key store path, port, username and password, plus whether
 * to remember the password. The constructor supplies the realm, starting username, port and
 * checkbox state, and buildGUI lays the fields out in a form layout. okPressed copies each field
 * into a plain field so the getters still answer once the widgets are gone. The key store path and
 * username fields keep history under fixed keys, saved on OK. cancelPressed sets only the username
 * to null.
 */
package com.novell.core.versioncontrol.impl;

import com.novell.core.ui.widgets.HistoryTextField;
import com.novell.core.util.NLS;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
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

/**
 * Prompt dialog which asks the user for a username and password. Also prompts for a port number. Additionally prompts the
 * user for the path to their SSH keystore file. 
 */
public class SSHPromptDialog extends VersionControlAuthenticationDialog
{
	/**
	 * Keys under which the two history fields keep their entries.
	 */
	private static final String SSH_PATH_HIST = "VERSION_CONTROL_SSH_KEY_STORE_HISTORY"; //$NON-NLS-1$
	private static final String SSH_USER_HIST = "VERSION_CONTROL_SSH_USERNAME_HISTORY"; //$NON-NLS-1$
	
	private HistoryTextField m_keyStorePath;
	private Text m_port;
	private HistoryTextField m_username;
	private Text m_password;
	private Button m_rememberPassword;
	
	private String m_realm;
	private String m_sKeyStorePath;
	private int m_iPort;
	/**
	 * Starts as the username given to the constructor; OK replaces it with the field text and
	 * cancel sets it to null, so getUsername returns null after a cancel.
	 */
	private String m_sUsername;
	private String m_sPassword;
	private boolean m_bRememberPassword;
	
	private boolean m_defaultRemember;
	
	/**
	 * Port shown when the dialog opens; the chosen port is m_iPort, which stays 0 unless OK is
	 * pressed.
	 */
	private int m_defaultPort;
	
	public SSHPromptDialog(Shell parentShell, String realm, String username, int port, boolean remember)
	{
		super(parentShell);
		
		m_realm = realm;
		m_defaultRemember = remember;
		m_sUsername = username;
		m_defaultPort = port;
	}
	
	public void performHelp()
	{
		PlatformUI.getWorkbench().getHelpSystem().displayHelp("com.novell.core.versioncontrol.SSHPromptDialog");
	}
	
	@Override
	protected Control createDialogArea(Composite parent) 
	{
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.novell.core.versioncontrol.SSHPromptDialog");
		
		Composite composite = (Composite) super.createDialogArea(parent);
		
		/*
		 * Build the page.
		 */
		Control pageContainer = buildGUI(composite);
		GridData gd = new GridData(GridData.FILL_BOTH);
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
		shell.setText(VersionControlMessages.auth_title);
	}
	
	private void doBrowse()
	{
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
        // Starts the file dialog on the current path text; cancelling returns null and leaves the
        // field unchanged.
        dialog.setFileName(m_keyStorePath.getText());
        dialog.setText(VersionControlMessages.ssh_path_prompt);
        String s = dialog.open();
        
        if (s != null) 
        {
        	m_keyStorePath.setText(s);
        }
	}
	
	private Composite buildGUI(Composite parent)
	{
		setMessage(NLS.bind(VersionControlMessages.ssh_prompt, m_realm));
				
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new FormLayout());
		
		Label lKeyStorePath = new Label(c, SWT.NONE);
		lKeyStorePath.setText(VersionControlMessages.ssh_keystore);
		FormData data = new FormData();
		data.left = new FormAttachment(0, 10);
		data.top = new FormAttachment(2, 10);
		lKeyStorePath.setLayoutData(data);
		
		m_keyStorePath = new HistoryTextField(c, SSH_PATH_HIST);
		data = new FormData();
		// Each field column attaches to the key store label, so all fields start at the same x and
		// end at 75% of the width.
		data.left = new FormAttachment(lKeyStorePath, 10);
		data.top = new FormAttachment(2, 10);
		data.right = new FormAttachment(75, 0);
		m_keyStorePath.setLayoutData(data);
		
		Button browse = new Button(c, SWT.PUSH);
		browse.setText("..."); //$NON-NLS-1$
		data = new FormData();
		// The browse button sits 5 pixels to the right of the path field, on the same row.
		data.left = new FormAttachment(m_keyStorePath, 5);
		data.top = new FormAttachment(2, 10);
		browse.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e) 
			{
				doBrowse();
			}

			public void widgetDefaultSelected(SelectionEvent e) 
			{
				doBrowse();
			}
		});
		browse.setLayoutData(data);
		
		Label lPort = new Label(c, SWT.NONE);
		lPort.setText(VersionControlMessages.ssh_port);
		data = new FormData();
		data.left = new FormAttachment(0, 10);
		data.top = new FormAttachment(lKeyStorePath, 10);
		lPort.setLayoutData(data);
		
		m_port = new Text(c, SWT.BORDER | SWT.SINGLE);
		// The default port is turned into text, for example 22 becomes "22".
		m_port.setText(m_defaultPort + ""); //$NON-NLS-1$
		m_port.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) 
			{
				// An edit is accepted only when the text it inserts is all digits (a deletion inserts none).
				e.doit = e.text.chars().allMatch(Character::isDigit);
			}
		});
		data = new FormData();
		data.left = new FormAttachment(lKeyStorePath, 10);
		data.top = new FormAttachment(lKeyStorePath, 10);
		data.right = new FormAttachment(75, 0);
		m_port.setLayoutData(data);
		
		Label lUsername = new Label(c, SWT.NONE);
		lUsername.setText(VersionControlMessages.username);
		data = new FormData();
		data.left = new FormAttachment(0, 10);
		data.top = new FormAttachment(lPort, 10);
		lUsername.setLayoutData(data);
		
		m_username = new HistoryTextField(c, SSH_USER_HIST);
		m_username.setText(m_sUsername);
		data = new FormData();
		data.left = new FormAttachment(lKeyStorePath, 10);
		data.top = new FormAttachment(lPort, 10);
		data.right = new FormAttachment(75, 0);
		m_username.setLayoutData(data);
		
		Label lPassword = new Label(c, SWT.NONE);
		lPassword.setText(VersionControlMessages.cert_pass);
		data = new FormData();
		data.left = new FormAttachment(0, 10);
		data.top = new FormAttachment(lUsername, 10);
		lPassword.setLayoutData(data);
		
		m_password = new Text(c, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
		data = new FormData();
		data.left = new FormAttachment(lKeyStorePath, 10);
		data.top = new FormAttachment(lUsername, 10);
		data.right = new FormAttachment(75, 0);
		m_password.setLayoutData(data);
		
		m_rememberPassword = new Button(c, SWT.CHECK);
		m_rememberPassword.setText(VersionControlMessages.remember_ssl);
		m_rememberPassword.setSelection(m_defaultRemember);
		data = new FormData();
		data.left = new FormAttachment(0, 10);
		// The extra 25-pixel offset below the password label sets the checkbox apart from the
		// fields.
		data.top = new FormAttachment(lPassword, 25);
		data.right = new FormAttachment(75, 0);
		m_rememberPassword.setLayoutData(data);
		
        /*
         * Empty spacer label.
         */
		Label lSpacer = new Label(c, SWT.NONE);
		data = new FormData();
		// A 200-pixel-wide empty label below the password field gives the composite a preferred
		// width of at least 200 pixels.
		data.left = new FormAttachment(0, 0);
		data.top = new FormAttachment(m_password, 10);
		data.width = 200;
		lSpacer.setLayoutData(data);
		
		return c;
	}
	
	@Override
	protected void okPressed() 
	{
		m_keyStorePath.saveToHistory();
		m_username.saveToHistory();
		
		m_sUsername = m_username.getText();
		m_sKeyStorePath = m_keyStorePath.getText();
		m_keyStorePath.saveToHistory();
		
		// Parses the digits the verify listener let through, for example "2222" gives 2222.
		m_iPort = new Integer(m_port.getText());
		
		m_sPassword = m_password.getText();
		m_bRememberPassword = m_rememberPassword.getSelection();
		super.okPressed();
	}
	
	@Override
	protected void cancelPressed() 
	{
		m_sUsername = null;
		// Only the username is cleared; the other results keep whatever they held, and they are
		// set only in okPressed.
		super.cancelPressed();
	}
	
	public String getKeyStorePath()
	{
		return m_sKeyStorePath;
	}
	
	public String getPassword()
	{
		return m_sPassword;
	}
	
	public int getPort()
	{
		return m_iPort;
	}
	
	public String getUsername()
	{
		return m_sUsername;
	}
	
	public boolean rememberPassword()
	{
		return m_bRememberPassword;
	}
}
