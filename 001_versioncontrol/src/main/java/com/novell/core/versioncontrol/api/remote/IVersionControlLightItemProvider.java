/*
 * Declares how light items are produced for a project, from a stream under a string reference or
 * from an object reference, along with parent lookup, sorting and reset.
 */
package com.novell.core.versioncontrol.api.remote;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IProject;

public interface IVersionControlLightItemProvider
{
	public IVersionControlLightItem getItem(IProject project, String reference, InputStream data) throws IOException;
	
	public IVersionControlLightItem getItem(IProject project, Object reference);

	public IVersionControlLightItem getParent(IVersionControlLightItem item);

	public Object getParentReference(IVersionControlLightItem item);
	
	public void reset();

	public void sort(IVersionControlLightItem[] items);
}
