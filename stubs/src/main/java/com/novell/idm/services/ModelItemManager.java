// Stand-in for the product's model services: the application a driver connects to.
package com.novell.idm.services;

import com.novell.idm.model.Application;
import com.novell.idm.model.Driver;
import com.novell.idm.model.IdmPackage;
import com.novell.idm.packages.PackageUtil;

public class ModelItemManager
{
    private static final ModelItemManager s_instance = new ModelItemManager();

    public static ModelItemManager getInstance()
    {
        return s_instance;
    }

    /**
     * @return a new application named as the driver, of the driver's best type
     */
    public Application getBestAvailableApp(Driver driver)
    {
        Application app = new Application();
        app.setName(driver.getName());
        app.setType(getBestAvailableAppType(driver));
        return app;
    }

    /**
     * @return the short name of the driver's base package, or "GenericApp" without one
     */
    public String getBestAvailableAppType(Driver driver)
    {
        IdmPackage base = PackageUtil.getBasePackage(driver);
        return base != null ? base.getShortName() : "GenericApp";
    }
}
