// Stand-in for the product's project model: a workspace project and the model saved in it.
package com.novell.idm.project;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

import com.novell.idm.model.Domain;
import com.novell.idm.model.IdmCatalog;
import com.novell.idm.model.Model;

/**
 * The model (a {@link Domain} and an {@link IdmCatalog}) is kept in model.xmi in the project.
 */
public class ProjectItem
{
    public static final String MODEL_FILE = "model.xmi";

    /** Extension of the project's files for the documentation generator. */
    public static final String DOCGEN_EXTENSION = "docgen";

    private final IProject m_project;
    private Resource m_model;

    /**
     * @param location where the caller found the project; the project is the workspace's project
     *            of this name
     */
    public ProjectItem(String location, String name)
    {
        m_project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    }

    /**
     * @return the root of the model, in the resource of the model file
     */
    public EObject getProject()
    {
        return m_model.getContents().get(0);
    }

    /**
     * @return the locations of the project's *.docgen files
     */
    public IPath[] getDocGenFiles()
    {
        List<IPath> files = new ArrayList<IPath>();
        try
        {
            m_project.accept(resource -> {
                if (DOCGEN_EXTENSION.equals(resource.getFileExtension()))
                    files.add(resource.getLocation());
                return true;
            });
        }
        catch (CoreException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return files.toArray(new IPath[files.size()]);
    }

    public String getName()
    {
        return m_project.getName();
    }

    /**
     * Opens the project and reads its model, or starts an empty one.
     */
    public void open(IProgressMonitor monitor) throws CoreException, IOException
    {
        m_project.open(monitor);
        m_project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
        IFile file = m_project.getFile(MODEL_FILE);
        ResourceSet resources = new ResourceSetImpl();
        resources.getPackageRegistry().put(Model.PACKAGE.getNsURI(), Model.PACKAGE);
        m_model = new XMIResourceImpl(URI.createFileURI(file.getLocation().toOSString()));
        resources.getResources().add(m_model);
        if (file.exists())
            m_model.load(null);
        else
            m_model.getContents().addAll(List.of(new Domain(), new IdmCatalog()));
    }

    public void save(IProgressMonitor monitor) throws CoreException, IOException
    {
        m_model.save(null);
        m_project.getFile(MODEL_FILE).refreshLocal(IResource.DEPTH_ZERO, monitor);
    }

    public Domain getDomain()
    {
        return (Domain) m_model.getContents().get(0);
    }

    public IdmCatalog getCatalog()
    {
        return (IdmCatalog) m_model.getContents().get(1);
    }
}
