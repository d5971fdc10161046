/*
 * Drives one label and one ProgressIndicator owned by a CompoundProgressDialog, running every
 * widget update on the dialog's display thread so that work can be reported from another thread.
 * setLabel and setIndicator must be called before beginTask, setTaskName or worked, because those
 * calls dereference the widgets. done queues notifyDone with asyncExec, and subTask refuses the
 * request and points to the dialog's createSubTask.
 */
package com.novell.core.versioncontrol.impl;

import com.novell.core.util.NLS;

import org.eclipse.core.runtime.IProgressMonitorWithBlocking;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ProgressIndicator;
import org.eclipse.swt.widgets.Label;

/**
 * Progress monitor that reports to a CompoundProgressDialog.
 */
class ProgressMonitor implements IProgressMonitorWithBlocking
	{
		private CompoundProgressDialog m_dialog;
		private ProgressIndicator m_indicator;
		private Label m_label;
		private String m_labelText;

		/**
		 * Stays 0 until beginTask; the value UNKNOWN selects animated mode with no percentage in
		 * the label.
		 */
		private double m_totalWork;

		private double m_worked;

		private boolean m_isCanceled = false;

		public ProgressMonitor(CompoundProgressDialog dialog) {		
			m_dialog = dialog;
		}

		public void setLabel(Label label) {
			m_label = label;
		}

		public Label getLabel() {
			return m_label;
		}

		public void setIndicator(ProgressIndicator indicator) {
			m_indicator = indicator;
		}

		public ProgressIndicator getIndicator() {
			return m_indicator;
		}

		public void clearBlocked() {
			// Not implemented yet.
		}

		public void setBlocked(IStatus reason) {
			// Not implemented yet.
		}

		private void setLabelText(String name) {
			// The percentage is worked over total, so 30 of 120 shows 25. Before beginTask both
			// values are 0, 0/0 gives NaN, and the int cast turns that into 0.
			if (m_totalWork == UNKNOWN) {
				m_labelText = name;
				m_label.setText(name);
			} else {
				m_labelText = name;
				int percent = (int)((m_worked / m_totalWork) * 100);
				m_label.setText(NLS.bind(VersionControlMessages.task_title, name, "" 
						+  percent));
			}
		}

		public void beginTask(final String name, final int totalWork) {
			// Set before syncExec so that setLabelText, running on the UI thread, already sees the
			// new total.
			m_totalWork = totalWork;
			m_dialog.getDisplay().syncExec(new Runnable() {
				public void run() {
					setLabelText(name);
					if (totalWork == UNKNOWN) {
						m_indicator.beginAnimatedTask();
					} else {
						m_indicator.beginTask(totalWork);
					}
				}
			});
		}

		public void done() {
			// be sure done gets called on the UI thread only
			// after all the above syncs' and asyncs' have executed
			m_dialog.getDisplay().asyncExec(new Runnable() {
				public void run() {
					m_dialog.notifyDone(ProgressMonitor.this);
				}
			});
		}

		public void internalWorked(final double work) {
			// Skips the update once the indicator is disposed; otherwise m_worked is added to on
			// the UI thread together with the label and indicator.
			if (!m_indicator.isDisposed()) {
				m_dialog.getDisplay().syncExec(new Runnable() {
					public void run() {
						m_worked += work;
						setLabelText(m_labelText);
						m_indicator.worked(work);
					}
				});
			}
		}

		public boolean isCanceled() {
			return m_isCanceled;
		}

		protected void doSetCanceled(boolean value) {
			m_isCanceled = value;
		}

		/**
		 * Only stores the flag; nothing here notifies the dialog.
		 */
		public void setCanceled(boolean value) {
			m_isCanceled = value;
		}

		public void setTaskName(final String name) {
			// The label is set on the UI thread, as in beginTask.
			m_dialog.getDisplay().syncExec(new Runnable() {
				public void run() {
					setLabelText(name);
				}
			});
		}

		public void subTask(String name) {
			throw new IllegalArgumentException(
					"Creating a sub task in this way is not supported.  " +
					"Please call CompoundProgressDialog.createSubTask instead.");
		}

		public void worked(int work) {
			internalWorked(work);
		}
	}
