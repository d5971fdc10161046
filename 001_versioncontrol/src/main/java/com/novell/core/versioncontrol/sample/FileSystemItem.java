package com.novell.core.versioncontrol.sample;

import com.novell.core.CoreImages;
import com.novell.core.versioncontrol.api.IVersionControlItem;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;

/**
 * File system item
 */
class FileSystemItem implements IVersionControlItem {

	/**
	 * A one-element array so getResources can hand it out as is; callers get this very array, and
	 * writing into it changes the item.
	 */
	private IResource[] m_resource = new IResource[1];
	
	/**
	 * Constructor
	 * @param resource - resource 
	 */
	public FileSystemItem(IResource resource) {
		m_resource[0] = resource;
	}

	/**
	 * Returns the resources mapped to this item
	 */
	public IResource[] getResources() {
		return m_resource;
	}

	/**
	 * Returns the data that this item represents
	 */
	public Object getData() {
		// return our resource
		return m_resource[0];
	}

	/**
	 * Returns the icon for this item: a folder icon for a container,
	 * otherwise a file icon
	 */
	public Image getIcon() {
		// if the resource object isa container show a folder icon
		if (m_resource[0] instanceof IContainer) {
			// Projects and folders are both containers, so both get the folder icon.
			return CoreImages.getImage("icons/folder.gif");
		} else {
			// otherwise show a file icon
			return CoreImages.getImage("icons/file.gif");
		}
	}

	/**
	 * Returns the text to show to the user
	 */
	public String getDisplayName() {
		// Requires the constructor to have been given a non-null resource.
		return m_resource[0].getName();
	}

	/**
	 * Returns a key representing the data type of this item.
	 */
	public String getDataType() {
		// NoFileItem returns the same key, so the data type alone does not tell them apart.
		return "FILE_SYSTEM_FILE_ITEM";
	}

	/**
	 * Gets the interesting updates for this resource. An interesting update
	 * causes an update to occur of all bound resources if the path changes. An
	 * interesting update is either a resource or a directory that is not in the
	 * same directory tree as the resource passed into the binding (a bound resource).
	 * However, an interesting update is in the same project as the bound resource.
	 * If you don't wan't an interesting update to cause all bound resources to
	 * be updated, don't return your data in this cal. Without an interesting update,
	 * only the bound resources that have changed will have there paths changed.
	 */
	public IContainer[] getInterestingDirectoriesForUpdates() {

		// in this item we have no consequential updates so we'll just return an
		// empty array
		return new IContainer[0];
	}

	/**
	 * Lists and trees that label by toString show the resource name.
	 */
	public String toString() {
		return getDisplayName();
	}

	/**
	 * This should return true if you consider the data linked to this item to
	 * be text based an you have text validation rules that let your Version
	 * Control provider automatically merge this data where its not possible to
	 * do so with binary data
	 */
	public boolean shouldAutomaticallyMerge() {
		// Always asks for automatic merging, whatever the file's content.
		return true;
	}
	
	public int getLineEndingScheme() {
		// NoFileItem returns DEFAULT here.
		return IVersionControlItem.NATIVE;
	}

}
