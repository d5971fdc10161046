// Stand-in for the product's project model: a driver set of an identity vault.
package com.novell.idm.model;

import org.eclipse.emf.common.util.EList;

public class DriverSet extends Item
{
    public String getContext()
    {
        return (String) get("context");
    }

    public void setContext(String context)
    {
        set("context", context);
    }

    /**
     * @param limit the number of entries kept in the driver set's log; 0 turns logging off
     */
    public void setLogLimit(int limit)
    {
        set("logLimit", limit);
    }

    public EList<Server> getServers()
    {
        return list("servers");
    }

    public EList<IdmPackage> getInstalledPackages()
    {
        return list("installedPackages");
    }

    public EList<Driver> getDrivers()
    {
        return list("drivers");
    }
}
