// Stand-in for the product's deploy services: an item was deployed.
package com.novell.idm.deploy.event;

import com.novell.idm.model.Item;

public class DeployEvent
{
    private final Item m_item;

    public DeployEvent(Item item, Object data)
    {
        m_item = item;
    }

    public Item getItem()
    {
        return m_item;
    }
}
