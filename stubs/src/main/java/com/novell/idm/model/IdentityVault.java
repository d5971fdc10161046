// Stand-in for the product's project model: an identity vault (directory tree) of a project.
package com.novell.idm.model;

import java.util.ArrayList;

import org.eclipse.emf.common.util.EList;

import com.novell.core.defs.StatusResult;
import com.novell.idm.deploy.internal.exporter.DeployExporter;

public class IdentityVault extends Item
{
    public String getHost()
    {
        return (String) get("host");
    }

    public void setHost(String host)
    {
        set("host", host);
    }

    public String getUserName()
    {
        return (String) get("userName");
    }

    public void setUserName(String userName)
    {
        set("userName", userName);
    }

    public String getPassword()
    {
        return (String) get("password");
    }

    public void setPassword(String password)
    {
        set("password", password);
    }

    public EList<DriverSet> getDriverSets()
    {
        return list("driverSets");
    }

    public EList<IdmPackage> getInstalledPackages()
    {
        return list("installedPackages");
    }

    /**
     * @return the servers of all driver sets of the vault
     */
    public EList<Server> getServers()
    {
        return list("servers");
    }

    public Domain getDomain()
    {
        return (Domain) eContainer();
    }

    /**
     * Deploys the vault to its directory tree (see DeployExporter.deployIdentityVault).
     */
    public void deploy(boolean b1, boolean b2, boolean b3,
            boolean doNotOverwrite, ArrayList<StatusResult> results)
    {
        DeployExporter.deployIdentityVault(this, doNotOverwrite, results);
    }
}
