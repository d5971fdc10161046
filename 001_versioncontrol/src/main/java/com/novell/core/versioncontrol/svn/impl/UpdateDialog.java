package com.novell.core.versioncontrol.svn.impl;

import com.novell.core.ui.dialogs.ResizingTitleAreaDialog;
import com.novell.core.ui.layout.GridBagConstraints;
import com.novell.core.ui.layout.GridBagLayout;
import com.novell.core.util.NLS;
import com.novell.core.versioncontrol.api.IVersionControlChangeListener;
import com.novell.core.versioncontrol.api.IVersionControlItem;
import com.novell.core.versioncontrol.api.VCDisplayNameStruct;
import com.novell.core.versioncontrol.impl.IVersionLogDialog;
import com.novell.core.versioncontrol.impl.VCUtils;

import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.tigris.subversion.svnclientadapter.SVNClientException;

/**
 * -----------------------------------------------------------------------------
 * <p>
 * The implementation of the UpdateDialog UI component.
 * </p><p>
 * The UpdateDialog is used to prompt the user and run an update.
 * </p> 
 * -----------------------------------------------------------------------------
 */
class UpdateDialog extends ResizingTitleAreaDialog implements
		IVersionLogDialog, IVersionControlChangeListener
{
	//The multiline text box to print messages
	private Text m_log;
		
	//The runnable to execute when the dialog is built.
	private Runnable m_thread;
	
	//The display. This is necessary to run UI code from
	//a thread
	private Display m_display;
	
	/**
	 * One instance of each runnable is reused for every call. AppendLog carries its message in a
	 * field, so setMessage and syncExec must stay paired in appendInternal.
	 */
	private ClearLog m_clearLog = new ClearLog();
	
	private AppendLog m_appendLog = new AppendLog();

	private CommandComplete m_complete = new CommandComplete();
	
	private CloseDialogRunner m_closeRunner = new CloseDialogRunner();
	
	/**
	 * Visible and hidden files are counted separately so CommandComplete can choose among three
	 * summary lines.
	 */
	private int m_fileCount = 0;
	private int m_hiddenFileCount = 0;
		
	private int m_commandCount = 0;
	/**
	 * Number of commandComplete calls needed before OK is enabled. It defaults to 1.
	 */
	private int m_numCommands = 1;
	
	private IProject m_project;

	/**
	 * Each file appears once, in the order first reported.
	 */
	private List<File> m_updatedFiles = new ArrayList<File>();	
	
	/**
	 * -------------------------------------------------------------------------
	 * <p>
	 * The constructor for the UpdateDialog class.
	 * </p>
	 * @param parentShell The shell to show this dialog on top of. 
	 * @param thread The runner that executes the update.
	 * -------------------------------------------------------------------------
	 */
	public UpdateDialog(Shell parentShell, Runnable thread)
	{
		this(parentShell, thread, 1);
	}

	/**
	 * -------------------------------------------------------------------------
	 * <p>
	 * The constructor for the UpdateDialog class.
	 * </p>
	 * @param parentShell The shell to show this dialog on top of. 
	 * @param thread The runner that executes the update.
	 * -------------------------------------------------------------------------
	 */
	public UpdateDialog(Shell parentShell, Runnable thread, int numCommands)
	{
		super(parentShell);
		// Application modal and resizable, with close and maximize controls.
		setShellStyle(SWT.APPLICATION_MODAL | SWT.RESIZE | SWT.BORDER | SWT.TITLE | SWT.CLOSE | SWT.MAX | getDefaultOrientation());
		m_thread = thread;
		m_numCommands = numCommands;
	}
	
	/*
	 * Method declared on Window.  
	 */
	public void performHelp()
	{
		PlatformUI.getWorkbench().getHelpSystem().displayHelp("com.novell.core.versioncontrol.UpdateDialog"); //$NON-NLS-1$
	}

	/**
	 * -------------------------------------------------------------------------
	 * <p>
	 * This method is overridden to update the body area.
	 * </p>
	 * @param parent The parent composite to add this new composite to.
	 * -------------------------------------------------------------------------
	 */
	protected Control createDialogArea(Composite parent)
	{
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.novell.core.versioncontrol.UpdateDialog"); //$NON-NLS-1$
		Composite composite = (Composite) super.createDialogArea(parent);		
		Control pageContainer = buildGUI(composite);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = SWT.DEFAULT;
		gd.heightHint = SWT.DEFAULT;
		pageContainer.setLayoutData(gd);
		pageContainer.setFont(parent.getFont());		
		// The current shell is registered with the manager before the worker thread starts.
		VCManagerSVN.getManager().setCurrentShell(parent.getShell());

		// The worker starts only after buildGUI has set m_display and m_log, which its calls to
		// clear, appendInternal and commandComplete depend on.
		new Thread(m_thread).start();
		return composite;
	}

	/**
	 * -------------------------------------------------------------------------
	 * <p>
	 * This method is overridden to cancel the currently executing command before
	 * cancelling the dialog.
	 * </p>
	 * -------------------------------------------------------------------------
	 */
	protected void cancelPressed()
	{
		try
		{
			// Cancels the running operation first, then runs cleanup on the project's working copy
			// if one was set. m_project is cleared so cleanup runs at most once. Client errors are
			// logged, and the dialog still closes.
			VCManagerSVN.getClientAdapter().cancelOperation();
			if (m_project != null)
			{
				VCManagerSVN.getClientAdapter().cleanup(VCUtils.getFile(m_project));
				m_project = null;
			}
		} catch (SVNClientException e)
		{
			SVNUtils.logError(e);
		}
		super.cancelPressed();
	}

	/**
	 * -------------------------------------------------------------------------
	 * <p>
	 * This method is overridden to disable the OK button until the command completes.
	 * </p>
	 * @param parent The parent composite to place the buttons in.
	 * -------------------------------------------------------------------------
	 */
	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		// OK stays disabled until CommandComplete enables it. Cancel is available while the
		// command runs.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
		getButton(IDialogConstants.CANCEL_ID).setEnabled(true);
	}
	
	/**
	 * -------------------------------------------------------------------------
	 * <p>
	 * This method is overridden to set the title of the dialog.
	 * </p>
	 * @param shell The shell that contains this dialog.
	 * -------------------------------------------------------------------------
	 */
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText(SVNMessages.team_server_title);
	}

	/**
	 * -------------------------------------------------------------------------
	 * <p>
	 * This method creates the text box.
	 * </p>
	 * @param parent The parent composite to place the gui in.
	 * -------------------------------------------------------------------------
	 */
	private Composite buildGUI(Composite parent) 
	{
		// Captured for the worker thread, which uses it to run log updates on the UI thread.
		m_display = parent.getDisplay();
		setMessage(SVNMessages.log_title);
		
		Composite c = new Composite(parent, SWT.NULL);		
		GridBagLayout layout = new GridBagLayout();
		c.setLayout(layout);

		m_log = new Text(c, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		m_log.setBackground(m_display.getSystemColor(SWT.COLOR_WHITE));

		GridBagConstraints gbc = new GridBagConstraints();
		
		gbc.anchor = 12;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.weighty = 0.0001;
		gbc.weightx = 0.0001;
		gbc.gridy = 0;
		gbc.gridx = 1;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.gridwidth = 1;
		// Preferred size of the log area: 550 wide by 300 high.
		gbc.heightHint = 300;
		gbc.widthHint = 550;
		gbc.insets = new Insets(0, 0, 0, 0);
		layout.setConstraints(m_log, gbc);
		
		return c;
	}

	/**
	 * -------------------------------------------------------------------------
	 * <p>
	 * This runs the m_clearLog runnable.
	 * </p>
	 * -------------------------------------------------------------------------
	 */
	public void clear()
	{
		// Called from the worker thread. syncExec runs the change on the UI thread and blocks the
		// caller until it is done.
		m_display.syncExec(m_clearLog);		
	}

	/**
	 * -------------------------------------------------------------------------
	 * <p>
	 * Set the current project. If the dialog is cancelled, this project will be cleaned up.
	 * </p>
	 * @param project The current project
	 * -------------------------------------------------------------------------
	 */
	public void setProject(IProject project)
	{
		m_project = project;
	}

	/**
	 * -------------------------------------------------------------------------
	 * <p>
	 * Even though this message is here, it should never be called.
	 * </p>
	 * @param message The message to log
	 * -------------------------------------------------------------------------
	 */
	public void append(String message)
	{
	}

	/**
	 * -------------------------------------------------------------------------
	 * <p>
	 * This appends a string to the text box.
	 * </p>
	 * @param message The message to log
	 * -------------------------------------------------------------------------
	 */
	private void appendInternal(String message)
	{
		m_appendLog.setMessage(message);
		m_display.syncExec(m_appendLog);
	}

	/**
	 * -------------------------------------------------------------------------
	 * <p>
	 * This method is called then the command was successful.
	 * </p>
	 * -------------------------------------------------------------------------
	 */
	public void commandReallyComplete()
	{
		// Forces the count to the target so OK is enabled however many commands ran. For example,
		// with 3 commands and one completion so far, the count becomes 3, then 4 in
		// CommandComplete, which satisfies the >= test.
		m_commandCount = m_numCommands;
		commandComplete();
	}	
	
	/**
	 * -------------------------------------------------------------------------
	 * <p>
	 * This method is called then the command was successful.
	 * </p>
	 * -------------------------------------------------------------------------
	 */
	public void commandComplete()
	{
		m_display.syncExec(m_complete);
	}

	public void closeDialog()
	{
		m_display.syncExec(m_closeRunner);
	}
	
	/**
	 * -------------------------------------------------------------------------
	 * <p>
	 * The runnable that performs the close dialog.
	 * </p>
	 * -------------------------------------------------------------------------
	 */
	private class CloseDialogRunner implements Runnable
	{
		public void run()
		{
			UpdateDialog.this.close();
		}
	}
	
	/**
	 * -------------------------------------------------------------------------
	 * <p>
	 * The runnable that performs the command complete.
	 * </p>
	 * -------------------------------------------------------------------------
	 */
	private class CommandComplete implements Runnable
	{
		public void run()
		{
			// With m_numCommands of 2, the first call only raises the count to 1. The second
			// enables OK and writes the summary. Any further call writes the summary again.
			m_commandCount++;
			if (m_commandCount >= m_numCommands)
			{
				// getButton returns null before the button bar is created and a disposed button
				// once the dialog closed. Cancel is assumed to exist whenever OK does.
				if (getButton(IDialogConstants.OK_ID) != null && !getButton(IDialogConstants.OK_ID).isDisposed())
				{
					getButton(IDialogConstants.OK_ID).setEnabled(true);
					getButton(IDialogConstants.CANCEL_ID).setEnabled(false);
				}
				// Cleared so that cleanup is no longer run on cancel once the command has
				// finished.
				m_project = null;
				// The log is already disposed if the dialog closed while the worker was still
				// reporting.
				if (!m_log.isDisposed())
				{
					// Reports the visible file count when there is one. Otherwise it shows the
					// hidden-only message, or the none message when nothing was reported.
					if (m_fileCount > 0)
						m_log.append(NLS.bind(SVNMessages.commandComplete, m_fileCount + "") + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
					else
					{
						if (m_hiddenFileCount > 0)	
							m_log.append(SVNMessages.commandCompleteHidden + "\n"); //$NON-NLS-1$
						else
							m_log.append(SVNMessages.commandCompleteNone + "\n"); //$NON-NLS-1$
					}
				}
			}
		}
	}
	
	/**
	 * -------------------------------------------------------------------------
	 * <p>
	 * The runnable that clears the log.
	 * </p>
	 * -------------------------------------------------------------------------
	 */
	private class ClearLog implements Runnable
	{
		public void run()
		{
			m_log.setText(""); //$NON-NLS-1$
		}
	}
	
	/**
	 * -------------------------------------------------------------------------
	 * <p>
	 * The runnable that appends a message to the log.
	 * </p>
	 * -------------------------------------------------------------------------
	 */
	private class AppendLog implements Runnable
	{
		private String m_message;
		
		public void setMessage(String message)
		{
			m_message = message;
		}
		
		public void run()
		{
			if (!m_log.isDisposed())
			{
				m_log.append(m_message + "\n"); //$NON-NLS-1$
			}
		}
	}
	
	public void fileAdded(File file)
	{
		// Every reported file is recorded, but only visible files are counted toward m_fileCount
		// and logged by display name. The others only raise m_hiddenFileCount.
		VCDisplayNameStruct struct = VCManagerSVN.getDisplayName(file);
		addToUpdatedFiles(file);
		if (struct.isVisible())
		{
			m_fileCount++;
			appendInternal(NLS.bind(SVNMessages.addedfile, struct.getDisplayName()));
		}
		else
			m_hiddenFileCount++;
	}

	public void fileDeleted(File file)
	{
		VCDisplayNameStruct struct = VCManagerSVN.getDisplayName(file);
		addToUpdatedFiles(file);
		if (struct.isVisible())
		{
			m_fileCount++;
			appendInternal(NLS.bind(SVNMessages.deletedfile, struct.getDisplayName()));
		}
		else
			m_hiddenFileCount++;
	}

	/**
	 * Reverted files are neither recorded nor counted.
	 */
	public void fileReverted(File file) {
	}

	public void fileUpdated(File file)
	{
		VCDisplayNameStruct struct = VCManagerSVN.getDisplayName(file);
		addToUpdatedFiles(file);
		if (struct.isVisible())
		{
			m_fileCount++;
			appendInternal(NLS.bind(SVNMessages.updatedfile, struct.getDisplayName()));
		}
		else
			m_hiddenFileCount++;
	}
	
	public void fileMerged(File file)
	{
		VCDisplayNameStruct struct = VCManagerSVN.getDisplayName(file);
		addToUpdatedFiles(file);
		if (struct.isVisible())
		{
			m_fileCount++;
			appendInternal(NLS.bind(SVNMessages.mergedfile, struct.getDisplayName()));
		}
		else
			m_hiddenFileCount++;
	}

	public void fileRestored(File file)
	{
		VCDisplayNameStruct struct = VCManagerSVN.getDisplayName(file);
		addToUpdatedFiles(file);
		if (struct.isVisible())
		{
			m_fileCount++;
			appendInternal(NLS.bind(SVNMessages.restoredfile, struct.getDisplayName()));
		}
		else
			m_hiddenFileCount++;
	}

	public void itemRestored(IVersionControlItem item) {
		// do nothing
	}

	public void postCheckin(IVersionControlItem[] items) {
		// Not currently used for update
	}

	public boolean preCheckin(IVersionControlItem[] items) {
		// Not currently used for update
		return true;
	}

	public boolean preUpdate(int operation, IVersionControlItem[] items) {
		// Never vetoes the update
		return true;
	}

	public void projectImported(IProject project) {
		// Not currently used for update
	}

	public void projectUnversioned(IProject project) {
		// Not currently used for update
	}

	public void snapshotCreated(IProject project) {
		// Not currently used for update
	}

	public void revertCompleted(File... files) {
		// Not currently used for update
	}

	public void revertStarted(File... files) {
		// Not currently used for update
	}

	public void updateCompleted(int operation, File... files) {
		// Not currently used for update
	}

	public void updateStarted(int operation, File... files) {
		// Not currently used for update
	}

	private void addToUpdatedFiles(File file)
	{
		// contains is a linear scan, so recording n files takes on the order of n² comparisons.
		if (!m_updatedFiles.contains(file))
		{
			m_updatedFiles.add(file);
		}
	}

	public File[] getUpdatedFiles()
	{
		// Returns a new array in the recorded order. Changes to it do not affect the dialog's
		// list.
		File[] files = new File[m_updatedFiles.size()];
		return m_updatedFiles.toArray(files);
	}
}
