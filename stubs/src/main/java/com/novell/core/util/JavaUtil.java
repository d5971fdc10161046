// Stand-in for the product's core utility plug-in: string helpers.
package com.novell.core.util;

public class JavaUtil
{
    /**
     * @return true if s is not null and holds more than white space
     */
    public static boolean hasString(String s)
    {
        return s != null && s.trim().length() > 0;
    }
}
