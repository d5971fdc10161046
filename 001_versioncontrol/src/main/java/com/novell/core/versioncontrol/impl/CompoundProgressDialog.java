/*
 * Runs an operation in a non-blocking dialog that stacks a label row and a progress-bar row for
 * each task above a read-only log. run opens the dialog and hands the top monitor to ModalContext;
 * worker code may then add subtasks, append or clear log lines and signal completion, and each of
 * these is passed to the UI thread with syncExec. Task monitors live on a stack, m_subTaskIndex
 * tracks the next free grid row, and the log is moved below the last task whenever a task is added
 * or removed. Cancel marks every stacked monitor cancelled, and commandComplete enables OK and
 * disables Cancel.
 */
package com.novell.core.versioncontrol.impl;

import com.novell.core.ui.dialogs.ResizingTitleAreaDialog;
import com.novell.core.ui.layout.GridBagConstraints;
import com.novell.core.ui.layout.GridBagLayout;

import java.awt.Insets;
import java.lang.reflect.InvocationTargetException;
import java.util.Stack;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressIndicator;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * A dialog that tracks progress.  While progress is reported, a log of the
 * progress can be recorded and displayed to the user.
 * 
 * For each task a single bar is displayed to the user, along with an
 * optional message (e.g. 'processing item 15 of 20')
 * 
 * The dialog can also appear where there is no progress, only a log
 * of information.
 *
 */
public class CompoundProgressDialog extends ResizingTitleAreaDialog implements IVersionLogDialog {
	/**
	 * Set in buildGUI; the syncExec-based methods need the dialog area to be built first.
	 */
	private Display m_display;
	private String m_message;
	private String m_title;
	private String m_windowTitle;
	private Image m_titleImage;
	
	private ClearLog m_clearLog = new ClearLog();
	private CommandComplete m_complete = new CommandComplete();
	private CloseDialogRunner m_closeRunner = new CloseDialogRunner();
	
	/**
	 * Active task monitors with the main task at the bottom; notifyDone never pops the last one.
	 */
	private Stack<ProgressMonitor> m_tasks = new Stack<ProgressMonitor>();
	
	/**
	 * Next free grid row. Each task takes two rows, so the index is 2 after the main task and
	 * grows by 2 with each subtask.
	 */
	private int m_subTaskIndex = 0;
    private GridBagLayout m_layout;
    private Composite m_main;

    private Text m_log;
    
	public CompoundProgressDialog(Shell parentShell, String title, String windowTitle, String message) {
		this(parentShell, title, windowTitle, message, null);
	}

	public CompoundProgressDialog(Shell parentShell, String title, String windowTitle, String message, Image titleImage) {
		super(parentShell);
       	m_message = message;
       	m_title = title;
       	m_windowTitle = windowTitle;
       	m_titleImage = titleImage;
       	// Opening without blocking lets run continue into ModalContext after the dialog is shown.
       	setBlockOnOpen(false);
       	setPreferedMessageWidth(335);
	}

	public void performHelp() {
		PlatformUI.getWorkbench().getHelpSystem().displayHelp( "com.novell.core.versioncontrol.CompoundProgressDialog" );
	}	

	
	protected Control createDialogArea(Composite parent) {
		IWorkbench w = PlatformUI.getWorkbench();
		w.getHelpSystem().setHelp( parent, "com.novell.core.versioncontrol.CompoundProgressDialog" );

		
		Composite composite = (Composite) super.createDialogArea(parent);
		Control pageContainer = buildGUI(composite);

		
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = SWT.DEFAULT;
		gd.heightHint = SWT.DEFAULT;
		pageContainer.setLayoutData(gd);
		pageContainer.setFont(parent.getFont());

		return composite;
	}
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		// OK stays disabled until commandComplete enables it.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL,
			true);
		getButton(IDialogConstants.CANCEL_ID).setEnabled(true);
	}
	
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(m_windowTitle);
	}
	
	private Composite buildGUI(Composite parent) {
        m_display = parent.getDisplay();
        
		setMessage(m_message);
		setTitle(m_title);
		if(m_titleImage != null) {
			setTitleImage(m_titleImage);
		}
		
		m_main = new Composite(parent, SWT.NONE);
        m_layout = new GridBagLayout();
        m_main.setLayout(m_layout);
        // Reset before the main task is added, so its label and bar take rows 0 and 1 and the log
        // lands on row 2.
        m_subTaskIndex = 0;
		
        doCreateTask("main task",  new ProgressMonitor(this));
        m_log = new Text(m_main, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
        m_log.setBackground(m_display.getSystemColor(SWT.COLOR_WHITE));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(20, 5, 5, 5);
        // The log's weight is far above the task rows' 0.0001, so the log takes the extra vertical
        // space.
        gbc.weighty = 0.9;
        gbc.weightx = 0.0001;
        gbc.gridy = m_subTaskIndex;
        gbc.gridx = 0;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.gridwidth = 1;
        gbc.heightHint = 300;
        gbc.widthHint = 650;
        m_layout.setConstraints(m_log, gbc);
		return m_main;
	}
	
	/**
	 * Adds a label at row m_subTaskIndex and a progress bar on the row below, then moves the index
	 * past both. Example: with the index at 2, the label goes to row 2, the bar to row 3, and the
	 * index becomes 4.
	 */
	private void doCreateTask(String name, ProgressMonitor monitor) {
        Label label = new Label(m_main, SWT.NONE);
        label.setText(name);
		monitor.setLabel(label);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(10, 5, 5, 5);
        gbc.weighty = 0.0001;
        gbc.weightx = 0.0001;
        gbc.gridy = m_subTaskIndex;
        gbc.gridx = 0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        m_layout.setConstraints(label, gbc);
        
		ProgressIndicator indicator = new ProgressIndicator(m_main);
		monitor.setIndicator(indicator);
		gbc.gridy++;
		gbc.insets = new Insets(2, 5, 5, 5);
        m_layout.setConstraints(indicator, gbc);
        
        m_subTaskIndex = gbc.gridy + 1;
        
        // The log is still null while buildGUI creates the main task; later tasks move it down to
        // the new free row and lay the dialog out again.
        if(m_log != null) {
            gbc = m_layout.getConstraints(m_log);
            gbc.gridy = m_subTaskIndex;
            gbc.heightHint = 300;
            m_layout.setConstraints(m_log, gbc);
            m_main.getParent().layout();
            m_main.layout();
            m_main.getParent().redraw();
        }
        
        m_tasks.push(monitor);
	}
	
	/**
	 * Unwinds the stack from the top down to the given monitor, disposing each popped task's label
	 * and bar and moving the log up two rows per pop. The bottom task is never removed; when the
	 * given monitor is that task, its bar gets its remaining work. Popped monitors have disposed
	 * labels, so they skip that step.
	 */
	void notifyDone(ProgressMonitor monitor) {
		// There is nothing to lay out again once the dialog has closed.
		if(m_main.isDisposed()) {
			return;
		}

		ProgressMonitor current = m_tasks.peek();
		while(true) {
			if(m_tasks.size() > 1) {
				current.getLabel().dispose();
				current.getIndicator().dispose();
				m_subTaskIndex -= 2;
				m_tasks.pop();
	            GridBagConstraints gbc = m_layout.getConstraints(m_log);
	            gbc.gridy = m_subTaskIndex;
	            m_layout.setConstraints(m_log, gbc);
	            m_main.layout();
	            m_main.redraw();
			}

			if(current == monitor) {
				if(!current.getLabel().isDisposed()) {
					current.getIndicator().sendRemainingWork();
				}
				break;
			}
			
			current = m_tasks.peek();
		}
	}
	
	/**
	 * Marks every monitor still on the stack cancelled, not only the top one.
	 */
	protected void updateCancel() {
		for(ProgressMonitor monitor : m_tasks) {
			monitor.doSetCanceled(true);
		}
	}
	
	protected void cancelPressed() {
		updateCancel();
		super.cancelPressed();
	}
	
	/**
	 * The monitor is built on the calling thread and its widgets on the UI thread; syncExec makes
	 * sure the rows exist before the monitor is returned.
	 */
	public IProgressMonitor createSubTask(final String name) {
		final ProgressMonitor monitor = new ProgressMonitor(this);
		m_display.syncExec(new Runnable() {
			public void run() {
				doCreateTask(name, monitor);
			}
		});
		return monitor;
	}

	public void clear() {
		m_display.syncExec(m_clearLog);
	}

	private class ClearLog implements Runnable {
		public void run() {
			// The disposal check makes calls that arrive after the dialog closes do nothing.
			if (!m_log.isDisposed())
				m_log.setText("");
		}
	}
	
	public void append(String message) {
		// Each call's own runnable carries its message; syncExec makes it run before append returns.
		AppendLog appendLog = new AppendLog();
		appendLog.setMessage(message);
		m_display.syncExec(appendLog);
	}

	private class AppendLog implements Runnable {
		private String m_logMessage;
		
		public void setMessage(String message) {
			m_logMessage = message;
		}
		
		public void run() {
			if(!m_log.isDisposed()) {
				m_log.append(m_logMessage + "\n");
			}
		}
	}
	
	
	public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException {
		open();
		// Runs the runnable with the current top monitor, which is the main task unless subtasks
		// were already added.
		ModalContext.run(runnable, fork, m_tasks.peek(), m_display);
	}

	public void closeDialog() {
		m_display.syncExec(m_closeRunner);
	}
	
    private class CloseDialogRunner implements Runnable {
    	public void run() {
    		close();
    	}
    }
	
	public void commandComplete() {
		m_display.syncExec(m_complete);
	}

	private class CommandComplete implements Runnable {
		public void run() {
			// getButton returns null before the button bar exists, so completion signalled that
			// early leaves the buttons unchanged.
			if(getButton(IDialogConstants.OK_ID) != null) {
				getButton(IDialogConstants.OK_ID).setEnabled(true);
				getButton(IDialogConstants.CANCEL_ID).setEnabled(false);
			}
		}
	}
	
	/**
	 * Null until buildGUI has run.
	 */
	Display getDisplay() {
		return m_display;
	}
}
