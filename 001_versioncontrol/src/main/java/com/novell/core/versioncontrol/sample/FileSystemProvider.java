package com.novell.core.versioncontrol.sample;

import com.novell.core.versioncontrol.api.IVersionControlContentProvider;
import com.novell.core.versioncontrol.api.IVersionControlItem;
import com.novell.core.versioncontrol.api.VCDisplayNameStruct;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Provides nodes for a browsing tree
 * 
 */
public class FileSystemProvider implements IVersionControlContentProvider {
	/**
	 * Caches one item per resource so repeated calls return the same instances, which both
	 * getParent methods look up; no entries are ever removed in this class.
	 */
	private HashMap<IResource, IVersionControlItem> m_items = new HashMap<IResource, IVersionControlItem>();

	/**
	 * Returns the children for the parent item: an item for each member of
	 * its container resource, reusing cached items
	 */
	public IVersionControlItem[] getChildren(IVersionControlItem parentItem) {
		// Items with no resources, such as NoFileItem, have no children.
		if (parentItem.getResources().length > 0) {
			if (parentItem.getResources()[0] instanceof IContainer) {
				try {
					// Passing true also lists phantom members.
					IResource[] children = ((IContainer)parentItem.getResources()[0]).members(true);
					IVersionControlItem[] items = new IVersionControlItem[children.length];
					for(int i = 0; i < children.length; i++) {
						// A resource seen before gets its cached item back instead of a new one.
						if (m_items.get(children[i]) == null) {
							items[i] = new FileSystemItem(children[i]);
							m_items.put(children[i], items[i]);
						} else {
							items[i] = m_items.get(children[i]);
						}
					}
					return items;
				} catch (CoreException ce) {
					// On failure, for example a missing or closed container, an empty array is
					// returned after printing the trace.
					ce.printStackTrace();
				}
			}
		}
		// return an empty array

		return new IVersionControlItem[0];
	}

	public IVersionControlItem getExistingItem(IContainer parentFolder,
			String filename, InputStream in) throws IOException {
		// not supported
		return null;
	}

	/**
	 * Gets the parent for the resource identified by the parameters of this call
	 */
	public IVersionControlItem getParent(IContainer parentFolder,
			String filename, InputStream in) throws IOException {
			// Finds the folder's item only if an earlier getChildren created it; otherwise null.
			// The file name and stream are not used.
			return m_items.get(parentFolder);
	}

	/**
	 * Gets the parent form the resource already in the browsing tree
	 */
	public IVersionControlItem getParent(IVersionControlItem item) {
		// The item must have at least one resource; a parent never reached through getChildren
		// yields null.
		return m_items.get(item.getResources()[0].getParent());
	}

	/**
	 * Returns true if this item has children
	 */
	public boolean hasChildren(IVersionControlItem item) {
		if (item.getResources().length == 0) {
			return false;
		}
		IResource resource = item.getResources()[0];
		if (resource instanceof IContainer) {
			// A missing container reports no children without calling members, which would throw.
			if (resource.exists() == false)
				return false;
			try {
				if (((IContainer)resource).members(true).length > 0) {
					return true;
				} else {
					return false;
				}
			} catch (CoreException ce) {
				ce.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Gets the display name for the passed in file as it appears to end users
	 */
	public VCDisplayNameStruct getDisplayName(File file) {
		// Every file shows its plain file name.
		return new VCDisplayNameStruct(file.getName(), true);
	}

	/**
	 * Does nothing for this provider
	 */
	public void clearCache() {
	}


}
