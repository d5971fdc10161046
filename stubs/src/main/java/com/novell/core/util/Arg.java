// Stand-in for the product's core utility plug-in: argument checks.
package com.novell.core.util;

public class Arg
{
    /**
     * @return false for null
     */
    public static boolean checkNotNull(Object o)
    {
        return o != null;
    }
}
