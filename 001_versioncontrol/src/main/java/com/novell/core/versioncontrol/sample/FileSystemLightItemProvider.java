package com.novell.core.versioncontrol.sample;

import com.novell.core.versioncontrol.api.remote.IVersionControlLightItem;
import com.novell.core.versioncontrol.api.remote.IVersionControlLightItemProvider;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IProject;

/**
 * Item provider for file system
 * 
 */
public class FileSystemLightItemProvider implements
		IVersionControlLightItemProvider {

	/**
	 * returns item
	 * @param project - IProject
	 * @param path
	 * @param contents - InputStream
	 * @return IVersionControlLightItem
	 * @throws IOException
	 */
	public IVersionControlLightItem getItem(IProject project, String path,
			InputStream contents) throws IOException {
		// Built from the path alone; the project is ignored and the stream is neither read nor
		// closed.
		return new FileSystemLightItem(path);
	}

	/**
	 * Gets the item provider
	 * @return IVersionControlLightItem 
	 */
	public IVersionControlLightItem getItem(final IProject project, Object reference) {
		// References are never resolved by this provider.
		return null;
	}

	/**
	 * get parent item provider
	 * @return IVersionControlLightItem
	 */
	public IVersionControlLightItem getParent(IVersionControlLightItem child) {
		// Only items created by this provider can report a parent; any other item gets null.
		if (child instanceof FileSystemLightItem) {
			return ((FileSystemLightItem)child).getParent();
		} else {
			return null;
		}
	}

	/**
	 * Get parent reference
	 * @return Object
	 */
	public Object getParentReference(IVersionControlLightItem child) {
		// Parent references are never supplied.
		return null;
	}

	/**
	 * reset provider
	 */
	public void reset() {
	}

	/**
	 * sort items
	 * @param itemsToSort - IVersionControlLightItem[]
	 */
	public void sort(IVersionControlLightItem[] itemsToSort) {		
	}

}
