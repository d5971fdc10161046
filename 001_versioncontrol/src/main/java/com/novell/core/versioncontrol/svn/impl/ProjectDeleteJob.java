package com.novell.core.versioncontrol.svn.impl;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Removes a project from the repository and then deletes it locally, in the background.
 */
class ProjectDeleteJob extends Job
{
	private File m_projectDir;
	private String m_comment;

	public ProjectDeleteJob(File projectDir, String comment)
	{
		super(SVNMessages.delete_job_name);
		m_projectDir = projectDir;
		m_comment = comment;
	}

	/**
	 * doDeleteProject logs its own failures, so a failed deletion only ends the job as cancelled.
	 */
	protected IStatus run(IProgressMonitor monitor)
	{
		if (VCManagerSVN.doDeleteProject(m_projectDir, monitor, m_comment))
		{
			return Status.OK_STATUS;
		}
		return Status.CANCEL_STATUS;
	}
}
