/*
 * Represents a project's versioned item at one Subversion revision, for comparison. Construction
 * resolves the working copy's repository URL. It lists entries from a revision cache, or from the
 * local project for the WORKING revision, and has LightItemUtils initialize the wrapped item with
 * them. Later queries take a path and read it at the stored revision; failures are logged and
 * reported as null or 0.
 */
package com.novell.core.versioncontrol.svn.compare;

import com.novell.core.util.NLS;
import com.novell.core.versioncontrol.api.remote.IVersionControlLightItem;
import com.novell.core.versioncontrol.api.remote.IVersionControlRemoteItem;
import com.novell.core.versioncontrol.impl.VCUtils;
import com.novell.core.versioncontrol.svn.impl.SVNUtils;
import com.novell.core.versioncontrol.svn.impl.VCManagerSVN;

import java.io.InputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Image;
import org.tigris.subversion.svnclientadapter.ISVNDirEntry;
import org.tigris.subversion.svnclientadapter.ISVNInfo;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;

class SVNRemoteItem implements IVersionControlRemoteItem {

	private IProject m_project;

	private IVersionControlLightItem m_item;
	private SVNRevision m_revision;

	// path this remote item represents the difference for
	private String m_diffPath;

	public SVNRemoteItem(IProject project, IVersionControlLightItem item, SVNRevision revision, String diffPath) {
		m_project = project;
		m_item = item;
		m_revision = revision;
		m_diffPath = diffPath;
		initializeItem();
	}

	private void initializeItem() {
		try {
			// Any failure here is printed and swallowed, so construction still completes.
			ISVNInfo info = VCManagerSVN.getClientAdapter().getInfoFromWorkingCopy(VCUtils.getFile(m_project));
			ISVNDirEntry[] entries = null;

			if (!m_revision.equals(SVNRevision.WORKING)) {
				entries = SVNUtils.getCachedEntries(info.getUrl(), m_revision);
			}
			else {
				entries = LightItemUtils.getList(m_project);
			}

			LightItemWrapper lightItem = new LightItemWrapper(m_item, m_revision, null, null);
			LightItemUtils.initializeItem(lightItem, entries, info.getUrl(), m_project);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public long getModificationDate(String path) {

		try {

			ISVNInfo info = VCManagerSVN.getClientAdapter().getInfoFromWorkingCopy(VCUtils.getFile(m_project));

			// The path is appended to the working copy URL after a slash, for example base URL
			// plus "/src/A.java". The stored revision is passed twice, and the last-changed date
			// comes back as epoch milliseconds.
			return VCManagerSVN.getClientAdapter().getInfo(new SVNUrl(info.getUrl() + "/" + path), m_revision, m_revision).getLastChangedDate().getTime();
		}
		catch (Exception e) {
			SVNUtils.logError(e);
			return 0;
		}
	}

	@Override
	public InputStream getContents(String path) {
		try {
			return LightItemUtils.getContents(m_project, path, m_revision);
		}
		catch (Exception e) {

			SVNUtils.logError(e);

			// Callers receive null instead of an exception when the content cannot be read.
			return null;
		}
	}

	@Override
	public String[] getPaths() {
		return m_item.getLoadedPaths();
	}

	public boolean isEmpty() {
		return !m_item.hasComparableContents();
	}

	@Override
	public Object getData() {
		return m_item;
	}

	@Override
	public String getDataType() {
		return m_item.getDataType();
	}

	@Override
	public String getDisplayName() {

		// An unnamed item yields an empty label rather than a bound message.
		if (m_item.getDisplayName() == null) {
			return "";
		}

		return NLS.bind(CompareMessages.compare_revision, m_item.getDisplayName(), SVNUtils.toString(m_revision));
	}

	public String getShortDisplayName() {
		if (m_item.getDisplayName() == null) {
			return "";
		}
		String name = m_item.getDisplayName().replace("\\", "/");
		if (name.indexOf("/") != -1) {
			name = name.substring(name.lastIndexOf("/") + 1);
		}
		return NLS.bind(CompareMessages.compare_revision_short, name, SVNUtils.toString(m_revision));
	}

	public String toString() {
		return getDisplayName();
	}

	@Override
	public Image getIcon() {
		return m_item.getIcon();
	}

	@Override
	public String getDifferencePath() {
		return m_diffPath;
	}

}
