// Stand-in for the product's deploy services: deploy events and the extra directory data of drivers.
package com.novell.idm.deploy.event;

import java.util.List;

import org.w3c.dom.Element;

import com.novell.core.util.HeadlessLog;
import com.novell.idm.model.Driver;

/**
 * Nothing here contributes driver data or listens to deploys, so contributions are none and
 * events are only traced.
 */
public class EventManager
{
    private static final EventManager s_instance = new EventManager();

    public static EventManager getInstance()
    {
        return s_instance;
    }

    /**
     * @return the ds-object elements contributed for the driver, or null
     */
    public List<Element> deployItemContributions(Driver driver, boolean live)
    {
        return null;
    }

    public void deployEvent(DeployEvent event)
    {
        HeadlessLog.debug("Deployed " + event.getItem().getType() + " " + event.getItem().getName());
    }
}
