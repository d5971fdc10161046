/*
 * Pairs a workspace resource with a path string; both are fixed at construction and only read back
 * afterward.
 */
package com.novell.core.versioncontrol.svn.compare.tree;

import org.eclipse.core.resources.IResource;

class ResourcePathStruct {

	private String m_path;
	private IResource m_resource;

	public ResourcePathStruct(IResource resource, String path) {
		m_resource = resource;
		m_path = path;
	}

	public String getPath() {
		return m_path;
	}

	public IResource getResource() {
		return m_resource;
	}

}
