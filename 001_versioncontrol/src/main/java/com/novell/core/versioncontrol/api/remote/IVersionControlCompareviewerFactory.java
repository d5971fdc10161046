/*
 * Declares a factory that builds an Eclipse compare Viewer, in a regular or small form, for a
 * light item inside a parent composite.
 */
package com.novell.core.versioncontrol.api.remote;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;

public interface IVersionControlCompareviewerFactory
{
	public Viewer getViewer(IVersionControlLightItem item, Composite parent, CompareConfiguration config);
	
	public Viewer getSmallViewer(IVersionControlLightItem item, Composite parent, CompareConfiguration config);
}
