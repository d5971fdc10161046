// Stand-in for the product's project model: a server that runs a driver set.
package com.novell.idm.model;

public class Server extends Item
{
    public void setContext(String context)
    {
        set("context", context);
    }
}
