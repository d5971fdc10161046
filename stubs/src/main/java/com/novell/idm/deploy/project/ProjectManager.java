// Stand-in for the product's project services: creates, opens and saves the current project.
package com.novell.idm.deploy.project;

import java.io.IOException;

import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

import com.novell.core.util.JavaUtil;
import com.novell.idm.model.Domain;
import com.novell.idm.model.DriverSet;
import com.novell.idm.model.IdentityVault;
import com.novell.idm.model.IdmCatalog;
import com.novell.idm.project.ProjectItem;

/**
 * Works on the platform's workspace. Failures are thrown as IllegalStateException.
 */
public class ProjectManager
{
    private static final ProjectManager s_manager = new ProjectManager();

    private ProjectItem m_project;

    public static ProjectManager getManager()
    {
        return s_manager;
    }

    public boolean doesProjectExists(String name)
    {
        return root().getProject(name).exists();
    }

    public void deleteProject(String name, boolean deleteContent, IProgressMonitor monitor)
    {
        try
        {
            root().getProject(name).delete(deleteContent, true, monitor);
        }
        catch (CoreException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
        if (m_project != null && m_project.getName().equals(name))
            m_project = null;
    }

    /**
     * Creates the project with an empty model and makes it the current project.
     */
    public ProjectItem addProjectv2(IProgressMonitor monitor, String name, String location)
    {
        try
        {
            root().getProject(name).create(monitor);
        }
        catch (CoreException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
        ProjectItem item = new ProjectItem(location, name);
        initProjectV2(item, monitor);
        return item;
    }

    /**
     * Opens the project, reads its model and makes it the current project.
     */
    public void initProjectV2(ProjectItem item, IProgressMonitor monitor)
    {
        try
        {
            item.open(monitor);
        }
        catch (CoreException | IOException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
        m_project = item;
    }

    public void initProject(ProjectItem item)
    {
        initProjectV2(item, new NullProgressMonitor());
    }

    /**
     * Saves the current project's model, if there is a current project, and the workspace.
     */
    public void saveProject(IProgressMonitor monitor)
    {
        if (m_project == null)
            return;
        try
        {
            m_project.save(monitor);
            ResourcesPlugin.getWorkspace().save(true, monitor);
        }
        catch (CoreException | IOException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public Domain getDomain()
    {
        return m_project.getDomain();
    }

    public IdmCatalog getCatalog()
    {
        return m_project.getCatalog();
    }

    /**
     * Adds a vault to the current project's domain; null values stay unset, the name defaults to
     * "Identity Vault".
     */
    public IdentityVault createDefaultIdentityVault(String name, String host, String userName,
            boolean withDriverSet, String password)
    {
        IdentityVault vault = new IdentityVault();
        vault.setName(JavaUtil.hasString(name) ? name : "Identity Vault");
        vault.setHost(host);
        vault.setUserName(userName);
        vault.setPassword(password);
        getDomain().getDomainItems().add(vault);
        if (withDriverSet)
            createDefaultDriverSet(null, vault);
        return vault;
    }

    /**
     * @param name null for "DriverSet"
     */
    public DriverSet createDefaultDriverSet(String name, IdentityVault vault)
    {
        DriverSet driverSet = new DriverSet();
        driverSet.setName(JavaUtil.hasString(name) ? name : "DriverSet");
        vault.getDriverSets().add(driverSet);
        return driverSet;
    }

    private static IWorkspaceRoot root()
    {
        return ResourcesPlugin.getWorkspace().getRoot();
    }
}
