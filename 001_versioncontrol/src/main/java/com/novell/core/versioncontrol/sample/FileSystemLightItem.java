package com.novell.core.versioncontrol.sample;

import com.novell.core.CoreImages;
import com.novell.core.versioncontrol.api.remote.IVersionControlLightItem;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.graphics.Image;

/**
 * Light weight component for the File System
 *
 */
class FileSystemLightItem implements IVersionControlLightItem {

	private String m_path;
	
	/**
	 * Constructor
	 * @param path - path
	 */
	public FileSystemLightItem(String path) {
		m_path = path;
	}
	
	/**
	 * Get the parent of this light item
	 * @return IVersionControlLightItem
	 */
	public IVersionControlLightItem getParent() {
		// Only a slash after the first character counts: "a/b/c.txt" gives parent "a/b", while "a"
		// and "/a/b" give null. A null path throws here.
		if (m_path.indexOf("/") > 0) {
			return new FileSystemLightItem(m_path.substring(0, m_path.lastIndexOf("/")));
		} else {
			return null;
		}
	}
	
	/**
	 * get paths 
	 * @return String[]
	 */
	public String[] getLoadedPaths() {
		// A new array each call, so callers may change it freely.
		return new String[] { m_path };
	}
	
	/**
	 * add additional file
	 * @param path
	 * @param contents
	 * @throws IOException
	 */
	public void addAdditionalFile(String path, InputStream contents)
			throws IOException {
	}

	/**
	 * get additional file paths
	 * @return String[]
	 */
	public String[] getAdditionalFilePaths() {
		return new String[0];
	}

	/**
	 * Gets data for light item
	 * @return Object
	 */
	public Object getData() {
		return m_path;
	}

	/**
	 * gets data type of item
	 * @return String
	 */
	public String getDataType() {
		return "FileSystemLightItem";
	}

	/**
	 * Get display name of this light item
	 * @return String
	 */
	public String getDisplayName() {
		if (m_path != null) {
			// With no slash, lastIndexOf gives -1 and the whole path is returned: "a/b/c.txt"
			// gives "c.txt", "readme" gives "readme".
			return m_path.substring(m_path.lastIndexOf("/") + 1);
		}
		return null;
	}

	/**
	 * getIcon of light item
	 * @return Image
	 */
	public Image getIcon() {
		// A dot anywhere after the first character means a file, so "x.d/sub" shows a file icon
		// and ".project" a folder.
		if (m_path.indexOf(".") > 0) {
			return CoreImages.getImage("icons/file.gif");
		} else {
			return CoreImages.getImage("icons/folder.gif");
		}
	}

	/**
	 * Has contents for this item
	 */
	public boolean hasComparableContents() {
		// Same dot rule as the icon, but a null path yields false instead of throwing.
		if (m_path != null && m_path.indexOf(".") > 0) {
			return true;
		}
		return false;
	}

}
