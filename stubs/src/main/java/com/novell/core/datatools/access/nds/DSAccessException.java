// Stand-in for the product's directory access: a failed directory connection.
package com.novell.core.datatools.access.nds;

public class DSAccessException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DSAccessException(String message)
    {
        super(message);
    }

    public String getDetails()
    {
        return getMessage();
    }
}
