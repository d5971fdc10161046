// Stand-in for the directory administration library: a failed namespace call.
package com.novell.admin.ns;

public class NamespaceException extends Exception
{
    private static final long serialVersionUID = 1L;

    public NamespaceException(String message)
    {
        super(message);
    }
}
