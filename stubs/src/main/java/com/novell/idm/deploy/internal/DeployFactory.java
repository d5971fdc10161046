// Stand-in for the product's deploy services: creates model items in a driver set.
package com.novell.idm.deploy.internal;

import com.novell.idm.model.Driver;
import com.novell.idm.model.DriverSet;
import com.novell.idm.model.IdentityVault;
import com.novell.idm.model.Server;

public class DeployFactory
{
    public static Driver createDriver(DriverSet driverSet, String name)
    {
        Driver driver = new Driver();
        driver.setName(name);
        driverSet.getDrivers().add(driver);
        return driver;
    }

    /**
     * Adds the server to the driver set and to the servers of its vault.
     */
    public static Server createServer(DriverSet driverSet, String name, String context)
    {
        Server server = new Server();
        server.setName(name);
        server.setContext(context);
        driverSet.getServers().add(server);
        ((IdentityVault) driverSet.eContainer()).getServers().add(server);
        return server;
    }
}
