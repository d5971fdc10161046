// Stand-in for the product's project model: a driver of a driver set.
package com.novell.idm.model;

import org.eclipse.emf.common.util.EList;

import com.novell.designer.model.CString;

public class Driver extends Item
{
    public EList<IdmPackage> getInstalledPackages()
    {
        return list("installedPackages");
    }

    public DriverSet getDriverSet()
    {
        return (DriverSet) eContainer();
    }

    /**
     * @return the names of the objects the driver is security equivalent to
     */
    public EList<CString> getSecurityEquivalences()
    {
        return list("securityEquivalences");
    }

    public Application getApplication()
    {
        return (Application) get("application");
    }

    public void setApplication(Application application)
    {
        set("application", application);
    }

    /**
     * @param javaModule the class name of the driver's shim
     */
    public void setJavaModule(String javaModule)
    {
        set("javaModule", javaModule);
    }
}
