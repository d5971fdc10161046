/*
 * Asks whether to trust a server certificate described by the info string, offering three radio
 * choices: accept permanently, accept for now (preselected), or reject. okPressed turns the
 * selected radio into one of the PromptUserPassword2 trust constants, and getResult returns that
 * value once the dialog is done. Only okPressed changes the result, so cancelling or closing the
 * dialog leaves it at Reject.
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
import org.eclipse.ui.PlatformUI;
import org.tigris.subversion.javahl.PromptUserPassword2;

public class SSLTrustPromptDialog extends VersionControlAuthenticationDialog 
{
	private Button m_accept;
	private Button m_acceptTemp;
	private Button m_reject;
	private String m_info;
	private int m_result = PromptUserPassword2.Reject; // reject by default

	public SSLTrustPromptDialog(Shell parentShell, String info) 
	{
		super(parentShell);
		m_info = info;
	}

	public void performHelp()
	{
		PlatformUI.getWorkbench().getHelpSystem().displayHelp("com.novell.core.versioncontrol.SSLTrustPromptDialog");
	}
	
	protected Control createDialogArea(Composite parent) 
	{
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.novell.core.versioncontrol.SSLTrustPromptDialog");

		Composite composite = (Composite)super.createDialogArea(parent);
		Control pageContainer = buildGUI(composite);
		
		GridData gd = new GridData(GridData.FILL_BOTH);
		// SWT.DEFAULT hints let the page keep its computed size while FILL_BOTH stretches it
		// across the dialog area.
		gd.widthHint = SWT.DEFAULT;
		gd.heightHint = SWT.DEFAULT;
		pageContainer.setLayoutData(gd);
		pageContainer.setFont(parent.getFont());
		return composite;
	}

	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText(VersionControlMessages.unknown_ca_title);
	}
	
	private Composite buildGUI(Composite parent) 
	{
		// The same info text appears both in the header message and in the body label below.
		setMessage(NLS.bind(VersionControlMessages.unknown_ca_subtitle, m_info));

		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new FormLayout());

		Label l = new Label(c, SWT.NONE);
		l.setText(NLS.bind(VersionControlMessages.unknown_ca, m_info));
		FormData data = new FormData();
		data.left = new FormAttachment(0, 10);
		data.top = new FormAttachment(2, 10);
		l.setLayoutData(data);

		// The three radios share composite c, so SWT keeps at most one of them selected at a time.
		m_accept = new Button(c, SWT.RADIO);
		m_accept.setText(VersionControlMessages.accept_cert);
		data = new FormData();
		data.left = new FormAttachment(0, 10);
		data.top = new FormAttachment(l, 10);
		m_accept.setLayoutData(data);

		m_acceptTemp = new Button(c, SWT.RADIO);
		m_acceptTemp.setText(VersionControlMessages.accept_cer_temp);
		m_acceptTemp.setSelection(true); // default is to accept this certificate just for now
		data = new FormData();
		data.left = new FormAttachment(0, 10);
		data.top = new FormAttachment(m_accept, 10);
		m_acceptTemp.setLayoutData(data);
		
		m_reject = new Button(c, SWT.RADIO);
		m_reject.setText(VersionControlMessages.reject_cert);
		data = new FormData();
		data.left = new FormAttachment(0, 10);
		data.top = new FormAttachment(m_acceptTemp, 10);
		m_reject.setLayoutData(data);

		// An empty 200px-wide label that sets a minimum width for the form and adds 10px of space
		// under the last radio.
		Label lSpacer = new Label(c, SWT.NONE);
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.top = new FormAttachment(m_reject, 10);
		data.width = 200;
		lSpacer.setLayoutData(data);

		return c;
	}

	protected void okPressed()
    {
		// The radios are checked in order and the first selected one wins; if none were selected,
		// m_result would keep its earlier value.
		if(m_accept.getSelection())
			m_result = PromptUserPassword2.AcceptPermanently;
		else if(m_acceptTemp.getSelection())
			m_result = PromptUserPassword2.AcceptTemporary;
		else if(m_reject.getSelection())
			m_result = PromptUserPassword2.Reject;
	
		super.okPressed();
    }
	
	public int getResult()
	{
		return m_result;
	}
}
