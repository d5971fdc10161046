package com.novell.core.versioncontrol.svn.compare;

import org.eclipse.core.resources.IResource;

/**
 * We have to use a ResourceViewer as a container for IResources.
 * This is because Trees do not display the contents of IResources
 * in the way we want to display them.
 */
public class ResourceViewer {
    
    private IResource  m_resource;
    
    public ResourceViewer(IResource resource) {
        m_resource = resource;
    }
    
    public String toString() {
        // Shows only the resource name, so same-named resources in different folders display
        // alike.
        return m_resource.getName();
    }

    public IResource getResource() {
        return m_resource;
    }
}
