/*
 * Presents an Eclipse project as an IVersionControlItem whose resource list starts with the
 * project folder (the parent of .project), then .project, <name>.proj and <name>.cproj. For a
 * project named Foo those are Foo, Foo/.project, Foo/Foo.proj and Foo/Foo.cproj. Callers may add
 * and remove resources, but entry 0 is guarded against removal both by value and by index. The
 * display name, toString and data all come from the project.
 */
package com.novell.core.versioncontrol.impl;

import com.novell.core.CoreImages;
import com.novell.core.versioncontrol.api.IVersionControlItem;

import java.util.ArrayList;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;

/**
 * A simple wrapper around IProjects to make them look like IVersionControlItems
 */
public class ProjectItem implements IVersionControlItem 
{
	/**
	 * Both fields hold the same handles as entries 0 and 1 of m_resources and are fixed at
	 * construction.
	 */
	private final IResource m_projectFolderResource;
	private final IResource m_projectFileResource;
	
	private ArrayList<IResource> m_resources = new ArrayList<IResource>();
	private IProject m_project;
	
	public ProjectItem(IProject project) 
	{
		m_project = project;
		
		m_projectFileResource = m_project.getFile(IProjectDescription.DESCRIPTION_FILE_NAME);
		m_projectFolderResource = m_project.getFile(IProjectDescription.DESCRIPTION_FILE_NAME).getParent();
		m_resources.add(m_project.getFile(IProjectDescription.DESCRIPTION_FILE_NAME).getParent());
		m_resources.add(m_project.getFile(IProjectDescription.DESCRIPTION_FILE_NAME));
		// These handles are added by name whether or not such files exist in the project.
		m_resources.add(m_project.getFile(m_project.getName() + ".proj")); //$NON-NLS-1$
		m_resources.add(m_project.getFile(m_project.getName() + ".cproj")); //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see com.novell.core.versioncontrol.api.IVersionControlItem#getResources()
	 */
	public IResource[] getResources()
	{
		// Copies the list into a new array, so changes to the returned array leave the list
		// unchanged.
		IResource[] resources = new IResource[m_resources.size()];
		return m_resources.toArray(resources);
	}

	protected IResource getProjectFolderResource() {
		return m_projectFolderResource;
	}
	
	protected IResource getProjectFileResource() {
		return m_projectFileResource;
	}
	
	public void addResource(IResource resource) {
		m_resources.add(resource);
	}
	
	public boolean removeResource(IResource resource) {
		// Compared by equals against entry 0, as the removal is. Any other resource is removed, and
		// the method returns false if it is not present.
		if (resource.equals(m_resources.get(0))) {
			throw new IllegalArgumentException("Deleting the project file is not allowed");
		}
		return m_resources.remove(resource);
	}
	
	/**
	 * Index 0 throws, and an index outside the list raises ArrayList's IndexOutOfBoundsException.
	 */
	public void removeResource(int index) {
		if (index == 0) {
			throw new IllegalArgumentException("Deleting the project file is not allowed");
		}
		m_resources.remove(index);
	}
	
	public Object getData()
	{
		return getProject();
	}

	/**
	 * Gets the project this represents.
	 * @return The project this represents.
	 */
	public IProject getProject()
	{
		return m_project;
	}
	
	public Image getIcon() 
	{
		return CoreImages.getImage("icons/project.gif");
	}
	
	public IContainer[] getInterestingDirectoriesForUpdates(){
		// Always empty, so a project adds no directories of its own for updates.
		return new IContainer[]{};
	}
	
	public String getDisplayName() 
	{
		return m_project.getName();
	}
	
	public String getDataType()
	{
		return "VC_PROJECT_ITEM_TYPE";
	}
	
	public boolean shouldAutomaticallyMerge() 
	{
		return true;
	}

	@Override
	public String toString() 
	{
		return getDisplayName();
	}

	@Override
	public int getLineEndingScheme() 
	{
		return IVersionControlItem.NATIVE;
	}

}
