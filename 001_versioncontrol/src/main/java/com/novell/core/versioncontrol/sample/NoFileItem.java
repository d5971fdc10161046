package com.novell.core.versioncontrol.sample;

import com.novell.core.versioncontrol.api.IVersionControlItem;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;

/**
 * Represents items without resources like software configuration items
 * 
 */
class NoFileItem implements IVersionControlItem {

	/**
	 * Always empty, so getResources returns a zero-length array and FileSystemProvider reports no
	 * children for this item.
	 */
	private IResource[] m_resource = new IResource[0];
	
	/**
	 * Constructor
	 */
	public NoFileItem() {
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
		// this item has no resource
		return m_resource.length > 0 ? m_resource[0] : null;
	}

	/**
	 * This item has no icon
	 */
	public Image getIcon() {
		// Callers must cope with a null icon.
		return null;
	}

	/**
	 * Returns the text to show to the user
	 */
	public String getDisplayName() {
		// Every NoFileItem shows the same fixed text.
		return "No Resource Item";
	}

	/**
	 * Returns a key representing the data type of this item.
	 */
	public String getDataType() {
		// The same key as FileSystemItem, so the data type cannot tell the two apart.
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
	 * toString shows the fixed display text.
	 */
	public String toString() {
		return getDisplayName();
	}

	/**
	 * Tells the Version Control system whether to attempt an automatic text merge for this data.
	 */
	public boolean shouldAutomaticallyMerge() {
		// This data is never merged automatically.
		return false;
	}

	/**
	 * This value indicates the line endings of the text for this data.
	 */
	public int getLineEndingScheme() {
		// FileSystemItem returns NATIVE here.
		return IVersionControlItem.DEFAULT;
	}

}
