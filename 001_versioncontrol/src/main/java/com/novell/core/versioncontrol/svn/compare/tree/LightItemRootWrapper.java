/*
 * Top node of a tree of light-item wrappers, standing for a project rather than a repository
 * entry. It has no parent, item, path or revision. It shows the project's name and icon, and takes
 * its base resource from the versioned item.
 */
package com.novell.core.versioncontrol.svn.compare.tree;

import com.novell.core.CoreImages;
import com.novell.core.versioncontrol.api.IVersionControlItem;
import com.novell.core.versioncontrol.api.remote.IVersionControlLightItem;
import com.novell.core.versioncontrol.svn.compare.LightItemWrapper;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;
import org.tigris.subversion.svnclientadapter.SVNRevision;

class LightItemRootWrapper extends LightItemWrapper {

	private IProject m_project;
	private IVersionControlItem m_item;

	public LightItemRootWrapper(IProject project, IVersionControlItem item) {
		m_project = project;
		m_item = item;
	}

	public IProject getProject() {
		return m_project;
	}

	@Override
	public LightItemWrapper getParent() {
		return null;
	}

	/**
	 * Ignored, so the root always stays parentless.
	 */
	@Override
	public void setParent(LightItemWrapper parent) {
	}

	@Override
	public IResource getBase() {
		// Requires the item to have at least one resource; an empty array throws
		// ArrayIndexOutOfBoundsException.
		return m_item.getResources()[0];
	}

	@Override
	public IVersionControlLightItem getItem() {
		return null;
	}

	@Override
	public String getPath() {
		return null;
	}

	@Override
	public SVNRevision getRevision() {
		return null;
	}

	@Override
	public String toString() {
		return m_project.getName();
	}

	@Override
	public Image getIcon() {
		return CoreImages.getImage("icons/project.gif");
	}

}
