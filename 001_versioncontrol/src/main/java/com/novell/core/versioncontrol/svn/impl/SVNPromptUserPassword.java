/*
 * Answers the Subversion client adapter's requests for logins, SSL trust and questions by opening
 * SWT dialogs and keeping what the user entered, so that the adapter's getters can read it back.
 * Each ask or prompt method first checks whether the calling thread has an active shell. If it
 * does, the method opens the dialog directly. If not, it looks itself up by reflection and hands
 * the same call to PromptRunnable together with the display from getDisplay(). A shared counter
 * limits how many of these hand-offs can happen in a row. Realms whose login was cancelled go into
 * a static list that makes later prompts for them fail at once and notifies registered listeners.
 */
package com.novell.core.versioncontrol.svn.impl;

import com.novell.core.versioncontrol.impl.SSHPromptDialog;
import com.novell.core.versioncontrol.impl.SSLPromptDialog;
import com.novell.core.versioncontrol.impl.SSLTrustPromptDialog;
import com.novell.core.versioncontrol.impl.UsernamePasswordDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.tigris.subversion.svnclientadapter.ISVNPromptUserPassword;

class SVNPromptUserPassword implements ISVNPromptUserPassword
{
	/**
	 * Property name carried by every event that addCancelledRealm fires, so listeners can tell
	 * these events apart.
	 */
	private static final String REALM_PROPERTY = "version_control_realm"; //$NON-NLS-1$

	private Thread m_uiThread;
	
	private String m_usr;
    private String m_pwd;
    private String m_certPath;
    private String m_certPass;
    /**
     * getSSHPort returns -1 until an SSH dialog has stored a port.
     */
    private int m_sshPort = -1;
    private String m_sshKeyStore;
    private String m_sshPassphrase;
    private boolean m_canSaveInformation = false;
    
    /**
     * Static, so a realm cancelled through one instance is also skipped by every other instance
     * until it is removed or the list is cleared.
     */
    private static ArrayList<String> g_cancelledRealms = new ArrayList<String>();
    private static ArrayList<IPropertyChangeListener> g_listeners = new ArrayList<IPropertyChangeListener>();

    /**
     * Add a listener that will be notified when a realm is added to the
     * cancelled realms list.
     * <p>
     * If the listener registers multiple times,
     * it will be notified multiple times.
     * </p>
     *
     * @param listener a property change listener
     */
	public static void addPropertyChangeListener(IPropertyChangeListener listener) {
		g_listeners.add(listener);
	}

	/**
	 * Remove a listener
	 * <p>
	 * Has no effect if the specified listener was not previously
	 * registered.
	 * </p>
	 * @param listener
	 * @return true on a successful remove, false otherwise
	 */
	public static boolean removePropertyChangeListener(IPropertyChangeListener listener) {
		return g_listeners.remove(listener);		
	}

	private static void addCancelledRealm(String realm) {
		g_cancelledRealms.add(realm);
		// The realm is the event source and the value goes from null to TRUE, so listeners read
		// the realm name from getSource().
		PropertyChangeEvent event = new PropertyChangeEvent(realm, REALM_PROPERTY, null, Boolean.TRUE);
		// Listeners run on the prompting thread in registration order, once per registration.
		for (IPropertyChangeListener listener : g_listeners)
			listener.propertyChange(event);		
	}
	
	/**
	 * Get a copy of the list of realms that were cancelled during authentication prompts.
	 * @return the list of cancelled realms
	 */
	public static String[] getCancelledRealms() {
		String[] s;
		// Copies the list into a new array while holding the list's monitor, so the caller gets a
		// snapshot that later adds and removes don't change.
		synchronized (g_cancelledRealms) {
			s = new String[g_cancelledRealms.size()];
			g_cancelledRealms.toArray(s);
		}
		return s;
	}
	
	public static boolean removeCancelledRealm(String realm) {
		return g_cancelledRealms.remove(realm);		
	}
	
	public static void clearCancelledRealms() {
		g_cancelledRealms.clear();
	}
	
	/**
	 * @param uiThread - the UI thread that owns the Display
	 */
	public SVNPromptUserPassword(Thread uiThread)
	{
		m_uiThread = uiThread;
	}
	
	private Display getDisplay()
	{
		// The manager's display takes precedence; the thread given to the constructor is consulted
		// only when the manager has none.
		if (VCManagerSVN.getDisplay() != null)
		{
			return VCManagerSVN.getDisplay();
		}
		return Display.findDisplay(m_uiThread);
	}
	
	private Shell getShell()
	{
		// Only the current thread's display counts, so this is null on a thread without a Display,
		// or when that display has no active shell.
		Display display = Display.findDisplay(Thread.currentThread());
		if (display == null)
			return null;
		return display.getActiveShell();
	}
	
	private boolean canShowUI()
	{
		if (getShell() != null)
		{
			return true;
		}
		return false;
	}
	
	private Method getPromptMethod(String name, Class... clazzes)
	{
		try
		{
			// getDeclaredMethod searches only the runtime class, and the Boolean.TYPE and
			// Integer.TYPE entries must match the primitive parameters exactly. If the lookup
			// fails, the stack trace is printed and null is returned.
			Class<? extends SVNPromptUserPassword> clazz = getClass();
			return clazz.getDeclaredMethod(name, clazzes);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public String askQuestion(String realm, String question, boolean showAnswer, boolean maySave)
	{
		// m_count is shared by every ask and prompt method and counts entries that found no active
		// shell. The sixth such entry in a row (6 > 5) throws instead of handing off again.
		// Showing a dialog resets the count to 0.
		m_count++;
		if (m_count > 5) throwUIThreadException();
		if (canShowUI())
		{
			m_count = 0;
			InputDialog dialog = new InputDialog(getShell(), realm, question, "", null);
			// InputDialog returns a null value on cancel, and askQuestion passes that null on
			// without recording the realm as cancelled.
			dialog.open();
			return dialog.getValue();
		}
	
		Class[] args = {String.class, String.class, Boolean.TYPE, Boolean.TYPE};
		// Primitive arguments are autoboxed here to fit the Object array used for the reflective
		// call.
		Object[] vals = {realm, question, showAnswer, maySave};
		
		return new PromptRunnable<String>(this, getPromptMethod("askQuestion", args), vals).invoke(getDisplay());
	}
	
	public int askTrustSSLServer(String info, boolean allowPermanently)
	{
		m_count++;
		if (m_count > 5) throwUIThreadException();
		if (canShowUI())
		{
			m_count = 0;
			SSLTrustPromptDialog dialog = new SSLTrustPromptDialog(getShell(), info);
			dialog.open();
			return dialog.getResult();
		}
	
		Class[] args = {String.class, Boolean.TYPE};
		Object[] vals = {info, allowPermanently};
		
		// A null result from the hand-off is reported as 0.
		Integer result = new PromptRunnable<Integer>(this, getPromptMethod("askTrustSSLServer", args), vals).invoke(getDisplay());
		if (result == null)
			return 0;
		return result;
	}
	
	public boolean askYesNo(String realm, String question, boolean maySave)
	{
		m_count++;
		if (m_count > 5) throwUIThreadException();
		if (canShowUI())
		{
			m_count = 0;
			return MessageDialog.openQuestion(getShell(), realm, question);
		}

		Class[] args = {String.class, String.class, Boolean.TYPE};
		Object[] vals = {realm, question, maySave};
		return new PromptRunnable<Boolean>(this, getPromptMethod("askYesNo", args), vals).invoke(getDisplay());
	}
	
	public String getPassword()
	{
		return m_pwd;
	}
	
	public int getSSHPort()
	{
		return m_sshPort;
	}
	
	public String getSSHPrivateKeyPassphrase()
	{
		return m_sshPassphrase;
	}
	
	public String getSSHPrivateKeyPath()
	{
		return m_sshKeyStore;
	}
	
	public String getSSLClientCertPassword()
	{
		return m_certPass;
	}
	
	public String getSSLClientCertPath()
	{
		return m_certPath;
	}
	
	public String getUsername()
	{
		return m_usr;
	}
	/**
	 * Starts at 0 and is used by all the ask and prompt methods, not only the getters that it
	 * follows.
	 */
	private int m_count = 0;
	
	public boolean prompt(String realm, String username, boolean maySave)
	{
		// A realm cancelled earlier fails immediately, before the counter is touched or any dialog
		// is shown.
		if (g_cancelledRealms.contains(realm))
			return false;
		
		m_count++;
		if (m_count > 5) throwUIThreadException();
		if (canShowUI())
		{
			m_count = 0;
			UsernamePasswordDialog dialog = new UsernamePasswordDialog(getShell(), realm, username, false);
			dialog.open();
			m_usr = dialog.getUsername();
			m_pwd = dialog.getPassword();
			m_canSaveInformation = dialog.rememberPassword();
			// A null password means the dialog was cancelled, so the realm is recorded and later
			// prompts for it return false without asking.
			if (m_pwd == null) {
				addCancelledRealm(realm);
			}
			return m_pwd != null;
		}

		Class[] args = {String.class, String.class, Boolean.TYPE};
		Object[] vals = {realm, username, maySave};
		Boolean b = new PromptRunnable<Boolean>(this, getPromptMethod("prompt", args), vals).invoke(getDisplay());
		// A null result from the hand-off counts as a failed login.
		if (b == null)
			return false;
		return b;
	}
	
	public boolean promptSSH(String realm, String username, int port, boolean maySave)
	{
		if (g_cancelledRealms.contains(realm))
			return false;
		
		m_count++;
		if (m_count > 5) throwUIThreadException();
		if (canShowUI())
		{
			m_count = 0;
			SSHPromptDialog dialog = new SSHPromptDialog(getShell(), realm, username, port, false);
			dialog.open();
			m_sshPort = dialog.getPort();
			m_sshKeyStore = dialog.getKeyStorePath();
			// The dialog's single password fills both the key passphrase and the login password.
			m_sshPassphrase = dialog.getPassword();
			m_usr = dialog.getUsername();
			m_pwd = dialog.getPassword();
			
			// Unlike prompt, cancellation here is judged by a null username, while success still
			// depends on a non-null password.
			if (m_usr == null)				
				addCancelledRealm(realm);
			
			m_canSaveInformation = dialog.rememberPassword();
			return m_pwd != null;
		}

		Class[] args = {String.class, String.class, Integer.TYPE, Boolean.TYPE};
		Object[] vals = {realm, username, port, maySave};
		return new PromptRunnable<Boolean>(this, getPromptMethod("promptSSH", args), vals).invoke(getDisplay());
	}

	public boolean promptSSL(String realm, boolean maySave)
	{
		if (g_cancelledRealms.contains(realm))
			return false;
		
		m_count++;
		if (m_count > 5) throwUIThreadException();
		if (canShowUI())
		{
			m_count = 0;
			// The adapter's maySave flag is passed to this dialog, whereas prompt and promptSSH
			// pass a fixed false.
			SSLPromptDialog dialog = new SSLPromptDialog(getShell(), realm, maySave);
			dialog.open();
			m_certPath = dialog.getCertPath();
			m_certPass = dialog.getPassword();
			m_canSaveInformation = dialog.rememberPassword();
			
			// A null certificate password marks the realm as cancelled and makes the method return
			// false.
			if (m_certPass == null)
				addCancelledRealm(realm);
			
			return m_certPass != null;
		}

		Class[] args = {String.class, Boolean.TYPE};
		Object[] vals = {realm, maySave};
		return new PromptRunnable<Boolean>(this, getPromptMethod("promptSSL", args), vals).invoke(getDisplay());
	}
	
	private void throwUIThreadException() {
		// Resetting before the throw lets the next prompt on this instance start counting from 0
		// again.
		m_count = 0;
		throw new IllegalStateException("Unable to access UI thread from thread " + //$NON-NLS-1$
				Thread.currentThread() + " UI thread should be " + m_uiThread); //$NON-NLS-1$
	}
	
	public boolean promptUser(String realm, String username, boolean maySave) {
		// Shares prompt's cancelled-realm check, its dialog and the stored username and password.
		return prompt(realm, username, maySave);
	}
	
	public boolean userAllowedSave() {
		// Holds the remember-password choice from the last login, SSH or SSL dialog, and is false
		// before any of them runs.
		return m_canSaveInformation;
	}
}
