package com.novell.core.versioncontrol.api;

import org.eclipse.swt.graphics.Image;

/**
 * Item that represents version control data
 * 
 */
public interface IVersionControlItemBase
{

    /**
     * Used to retrieve an icon associated with this item.
     * 
     * @return The icon associated with this item.
     */
    Image getIcon();

    String getDisplayName();

    /**
     * Raw object behind the item; getDataType names its kind, so check that type before casting
     * it.
     */
    Object getData();

    /**
     * Determines the type of data held in the item. Uses this information to
     * find the manager for the item. Thus, this String should be unique to the
     * item type and return the same value every time the method is called.
     * 
     * @return The item type.
     * 
     */
    String getDataType();

}
