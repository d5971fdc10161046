// Stand-in for the product's deploy services: an item to deploy or export.
package com.novell.idm.deploy.internal;

import com.novell.idm.model.Item;

public class DeployTarget
{
    private final Item m_item;

    /**
     * @param type the item's type code (IdmModel.mapItemToType)
     */
    public DeployTarget(int type, Item item)
    {
        m_item = item;
    }

    public Item getItem()
    {
        return m_item;
    }
}
