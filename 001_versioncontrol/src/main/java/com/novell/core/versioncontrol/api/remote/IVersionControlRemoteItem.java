package com.novell.core.versioncontrol.api.remote;

import com.novell.core.versioncontrol.api.IVersionControlItemBase;

import java.io.InputStream;

/**
 * A remote item that can offer several paths; content and modification date are looked up per path
 * name.
 */
public interface IVersionControlRemoteItem extends IVersionControlItemBase
{
	/**
	 * Get a list of all of the paths available for this item.
	 * 
	 * @return The available paths.
	 */
	public String[] getPaths();
	
	/**
	 * Gets the path to use in creating the diffs that will be displayed by the remote compare viewer.
	 */
	public String getDifferencePath();
	
	/**
	 * Get the content for a particular path.  If possible callers should first retrieve
	 * the paths, then call this for the path they choose.
	 *   
	 * @param name The file path, a value from getPaths()
	 * @return The stream that contains the content of this item.
	 */
	public InputStream getContents(String name);
	
	public long getModificationDate(String name);
	
	public String getShortDisplayName();
}
