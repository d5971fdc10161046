package com.novell.core.versioncontrol.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IContainer;

/**
 * Instances of this interface can be registered to provide the tree structure
 * used in Version Control viewers.
 * 
 */

public interface IVersionControlContentProvider
{

    /**
     * Returns the child elements of the given file item. The file item is an
     * element of this provider's input.
     * 
     * @param item
     * @return the array of child items of the given element (valid object (size
     *         > 0) or valid object(size == 0) in case no children found, null
     *         shall be retured only on EXCEPTION)
     */
    IVersionControlItem[] getChildren(IVersionControlItem item);

    /**
     * Returns the parent for the given file item.
     * 
     * @param element
     * @return the parent
     */
    IVersionControlItem getParent(IVersionControlItem element);

    /**
     * Returns the parent for the given stream
     * 
     * @param file
     * @param fullStreamPathName
     *            in cases stream couldn't be mapped to a project file is not
     *            exist implementation of that function can use the name of a
     *            stream in order to qualify a parent on a base of some patterns
     * @param stream
     * @return the parent item
     */
    IVersionControlItem getParent(IContainer file,
                                  String fullStreamPathName,
                                  InputStream stream)
        throws IOException;

    /**
     * Returns existing base or derived item found according to the parameters
     * 
     * @param file
     * @param fullStreamPathName
     *            - Name of persistent Stream Name
     * @param input
     *            - Stream to get name if fullStreamPathName is not specified
     * @return - "merged" baseItem, or null if one could not be found
     */
    IVersionControlItem getExistingItem(IContainer file,
                                        String fullStreamPathName,
                                        InputStream input)
        throws IOException;

    /**
     * Returns whether the given file item has children.
     * 
     * @param item
     * @return whether the given element has children
     */
    boolean hasChildren(IVersionControlItem item);

    /**
     * Returns the display label and visibility for the given file.
     * 
     * @param temp
     * @return the display name data
     */
    VCDisplayNameStruct getDisplayName(File temp);

    /**
     * This method is used clear any cached information the manager may have to
     * construct the tree of Version Control items.
     */
    void clearCache();
}
