/*
 * Adapts one path of a remote item to the Eclipse compare element interfaces. Contents and
 * modification date are fetched for the stored path, while name, image and type come from the item
 * as a whole.
 */
package com.novell.core.versioncontrol.svn.compare;

import com.novell.core.versioncontrol.api.remote.IVersionControlRemoteItem;

import java.io.InputStream;

import org.eclipse.compare.IModificationDate;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;

public class SVNRemoteCompareItem implements IStreamContentAccessor, ITypedElement, IModificationDate {

	private IVersionControlRemoteItem m_item;
	private String m_path;

	public SVNRemoteCompareItem(IVersionControlRemoteItem item, String path) {
		m_item = item;
		m_path = path;
	}

	@Override
	public InputStream getContents() throws CoreException {
		return m_item.getContents(m_path);
	}

	@Override
	public Image getImage() {
		return m_item.getIcon();
	}

	@Override
	public long getModificationDate() {
		return m_item.getModificationDate(m_path);
	}

	@Override
	public String getName() {
		return m_item.getDisplayName();
	}

	@Override
	public String getType() {
		return m_item.getDataType();
	}

	/**
	 * SVNCompareViewer uses this text as the full pane label.
	 */
	@Override
	public String toString() {
		return getName();
	}
	
	/**
	 * SVNCompareViewer uses this shorter form for the pane labels in small mode.
	 */
	public String getShortName() {
		return m_item.getShortDisplayName();
	}
}
