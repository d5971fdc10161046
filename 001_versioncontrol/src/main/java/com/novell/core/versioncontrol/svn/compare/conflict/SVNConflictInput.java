/*
 * Builds the input for a read-only compare editor that shows a Subversion text conflict on one
 * file. The constructor sets the ancestor, left and right labels and locks both sides.
 * getDifferences asks the SVN client adapter for the file's status and turns it into a DiffNode:
 * three-way when the file is conflicted, a one-item pair otherwise. SVNConflictViewer calls
 * getDifferences for each file it lists, and the item passed in here supplies the display name and
 * icon for every side.
 */
package com.novell.core.versioncontrol.svn.compare.conflict;

import com.novell.core.versioncontrol.api.IVersionControlItem;
import com.novell.core.versioncontrol.impl.VCUtils;
import com.novell.core.versioncontrol.svn.compare.LocalCompareItem;
import com.novell.core.versioncontrol.svn.impl.SVNMessages;
import com.novell.core.versioncontrol.svn.impl.VCManagerSVN;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.tigris.subversion.svnclientadapter.ISVNStatus;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNStatusKind;

public class SVNConflictInput extends CompareEditorInput {

	/**
	 * Versioned item whose display name and icon label each compare side; SVNConflictViewer also
	 * reads its resources through getItem.
	 */
	private IVersionControlItem m_item;

	public SVNConflictInput(IVersionControlItem item) {
		super(new CompareConfiguration());
		getCompareConfiguration().setAncestorLabel(
				SVNMessages.conflict_old_version);
		getCompareConfiguration().setLeftLabel(
				SVNMessages.conflict_local_version);
		getCompareConfiguration().setRightLabel(
				SVNMessages.conflict_server_version);
		getCompareConfiguration().setRightEditable(false);
		getCompareConfiguration().setLeftEditable(false);

		m_item = item;
	}

	public IVersionControlItem getItem() {
		return m_item;
	}

	/**
	 * Returns null after printing the trace when the status lookup throws SVNClientException; pm
	 * is not used, so callers may pass null.
	 */
	protected Object getDifferences(IProgressMonitor pm, IResource resource) {
		try {
			ISVNStatus status = VCManagerSVN.getClientAdapter()
					.getSingleStatus(VCUtils.getFile(resource));
			// For a conflict, the ancestor is the conflict-old file, right is the conflict-new
			// file and left is the working copy, matching the local/server labels.
			if (status.getTextStatus().equals(SVNStatusKind.CONFLICTED)) {
				// create items
				LocalCompareItem ancestor = new LocalCompareItem(status
						.getConflictOld(), m_item.getDisplayName(), m_item
						.getIcon());
				LocalCompareItem right = new LocalCompareItem(status
						.getConflictNew(), m_item.getDisplayName(), m_item
						.getIcon());
				File file = status.getConflictWorking();
				// When the status reports a directory for the working side, the resource's own
				// file is used so the left side has text content.
				if (file.isDirectory()) {
					file = VCUtils.getFile(resource);
				}
				LocalCompareItem left = new LocalCompareItem(file, m_item
						.getDisplayName(), m_item.getIcon());
				return new DiffNode(null, Differencer.CONFLICTING, ancestor,
						left, right);
			} else {
				// create items
				LocalCompareItem left = new LocalCompareItem(status.getFile(),
						m_item.getDisplayName(), m_item.getIcon());
				// A file not in conflict shows the same item on both sides, so no differences
				// appear.
				return new DiffNode(left, left);
			}
		} catch (SVNClientException e) {
			e.printStackTrace();
		}
		return null;
	}

	public Control createContents(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		label.setText("Here is my label...");
		return label;
	}

	@Override
	protected Object prepareInput(IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {
		return null;
	}
}
