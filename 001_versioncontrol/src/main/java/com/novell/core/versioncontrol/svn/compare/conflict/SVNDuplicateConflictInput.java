/*
 * Variant of the conflict input that compares the local copy of a file with the repository copy at
 * a given revision, instead of with the conflict files SVN writes. getDifferences looks up the
 * file's status and derives its repository URL from it. It then pairs a local item with a remote
 * item at the stored revision in a two-sided conflicting node with no ancestor. Labels and
 * read-only sides match the parent's.
 */
package com.novell.core.versioncontrol.svn.compare.conflict;

import com.novell.core.versioncontrol.api.IVersionControlItem;
import com.novell.core.versioncontrol.impl.VCUtils;
import com.novell.core.versioncontrol.svn.compare.LocalCompareItem;
import com.novell.core.versioncontrol.svn.compare.RemoteCompareItem;
import com.novell.core.versioncontrol.svn.impl.SVNMessages;
import com.novell.core.versioncontrol.svn.impl.SVNUtils;
import com.novell.core.versioncontrol.svn.impl.VCManagerSVN;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.tigris.subversion.svnclientadapter.ISVNStatus;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;

public class SVNDuplicateConflictInput extends SVNConflictInput {

	private IVersionControlItem m_item;
	/**
	 * Revision at which the repository side is fetched for every resource compared.
	 */
	private SVNRevision m_revision;

	public SVNDuplicateConflictInput(IVersionControlItem item,
			SVNRevision revision) {
		super(item);
		getCompareConfiguration().setAncestorLabel(
				SVNMessages.conflict_old_version);
		getCompareConfiguration().setLeftLabel(
				SVNMessages.conflict_local_version);
		getCompareConfiguration().setRightLabel(
				SVNMessages.conflict_server_version);
		getCompareConfiguration().setRightEditable(false);
		getCompareConfiguration().setLeftEditable(false);

		m_item = item;
		m_revision = revision;
	}

	public IVersionControlItem getItem() {
		return m_item;
	}

	/**
	 * Any exception while reading the status or URL is logged and null is returned, leaving the
	 * viewer with no input.
	 */
	protected Object getDifferences(IProgressMonitor pm, IResource resource) {
		// create items
		try {
			ISVNStatus status = VCManagerSVN.getClientAdapter()
					.getSingleStatus(VCUtils.getFile(resource));
			// The URL is taken from the status, with an empty string as the second argument to
			// SVNUtils.getURL.
			SVNUrl url = SVNUtils.getURL(status, "");

			RemoteCompareItem right = new RemoteCompareItem(url, m_revision,
					m_item.getDisplayName(), m_item.getIcon());
			LocalCompareItem left = new LocalCompareItem(VCUtils
					.getFile(resource), m_item.getDisplayName(), m_item
					.getIcon());
			// With a null ancestor, only the local and remote versions are shown, though the node
			// is still flagged as conflicting.
			return new DiffNode(null, Differencer.CONFLICTING, null, left,
					right);
		} catch (Exception e) {
			SVNUtils.logError(e);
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
