// Stand-in for the product's core utility plug-in: message bundles on org.eclipse.osgi.util.NLS.
package com.novell.core.util;

/**
 * Base class of the message classes; fills their public static String fields from the bundle.
 */
public class NLS extends org.eclipse.osgi.util.NLS
{
    protected NLS()
    {
    }
}
