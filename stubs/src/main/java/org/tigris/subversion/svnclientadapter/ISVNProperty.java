// Replacement for the svnClientAdapter library's ISVNProperty, handing on to SVNKit.
package org.tigris.subversion.svnclientadapter;

/**
 * A versioned property.
 */
public interface ISVNProperty
{
    String getName();

    String getValue();
}
