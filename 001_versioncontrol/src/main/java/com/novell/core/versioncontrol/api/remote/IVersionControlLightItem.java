package com.novell.core.versioncontrol.api.remote;

import com.novell.core.versioncontrol.api.IVersionControlItemBase;

import java.io.IOException;
import java.io.InputStream;

public interface IVersionControlLightItem extends IVersionControlItemBase
{
	/**
	 * The file paths (passed to addAdditionalFile) that were added to this item and should be
	 * treated as though they belong to it.
	 * 
	 * @return The file paths that were passed to addAdditionalFile
	 */
	public String[] getAdditionalFilePaths();
	
	/**
	 * Registers an extra file with this item; its path is then returned by getAdditionalFilePaths.
	 * Reading the stream may throw IOException.
	 */
	public void addAdditionalFile(String file, InputStream stream) throws IOException;

	public String[] getLoadedPaths();

	public boolean hasComparableContents();
}
