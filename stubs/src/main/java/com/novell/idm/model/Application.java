// Stand-in for the product's project model: the connected application of a driver.
package com.novell.idm.model;

public class Application extends Item
{
    /**
     * @return the application type, e.g. "GenericApp"
     */
    @Override
    public String getType()
    {
        return (String) get("type");
    }

    public void setType(String type)
    {
        set("type", type);
    }
}
